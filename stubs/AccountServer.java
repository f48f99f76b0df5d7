/*
 * Stand-in for the vendor's account server, which cannot be had here. It serves every call of
 * login/internal/HttpService.kt and the plugin base's own calls (heartbeat, real-name), in memory:
 * accounts, sessions, SMS codes (printed to standard output instead of sent), play time and the
 * floater position. Start: java [settings] stubs/AccountServer.java [port]   (default port 8080)
 * Settings (system properties):
 *   -Dgrade=N                 real-name alert grade given to every login (default 0)
 *   -Dnotice=URL              notice link given to every login
 *   -Dbanned=NAME:REASON,...  accounts that may not log in (code 1503 with the reason)
 *   -Dfloater=APPID:SIDE:PCT,...  floater side (1 left, 2 right) and height percent per app id
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class AccountServer {

    static class Account {
        String userId, username, password, mobile;
        boolean realname, visitor;
        LocalDate birthday;
        long playSeconds;
    }

    interface Handler {
        String handle(Map<String, String> form) throws Reply;
    }

    /** An error answer: {"code": code, "message": message}. */
    static class Reply extends Exception {
        final int code;

        Reply(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final Map<String, Account> accounts = new LinkedHashMap<>();
    static final Map<String, String> sessions = new HashMap<>();
    static final Map<String, String> smsCodes = new HashMap<>();
    static final Map<String, String> banned = new HashMap<>();
    static final Map<String, String> floaters = new HashMap<>();
    static final SecureRandom random = new SecureRandom();
    static int nextUserId = 10001;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        for (String ban : System.getProperty("banned", "").split(",")) {
            if (ban.contains(":")) banned.put(ban.substring(0, ban.indexOf(':')), ban.substring(ban.indexOf(':') + 1));
        }
        for (String floater : System.getProperty("floater", "").split(",")) {
            if (floater.split(":").length == 3) floaters.put(floater.split(":")[0], floater);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route(server, "index/checkLoginGov", AccountServer::autoLogin);
        route(server, "index/login_gov", AccountServer::login);
        route(server, "index/phone_login_gov", AccountServer::mobileLogin);
        route(server, "index/register", AccountServer::register);
        route(server, "index/oneclick_playgame_register", AccountServer::quickRegister);
        route(server, "index/sendMsgV2", AccountServer::sendSmsCode);
        route(server, "index/findback_pwd_in_app", AccountServer::findBackPassword);
        route(server, "index/bindMobile", AccountServer::bindMobile);
        route(server, "index/heartbeat", AccountServer::heartbeat);
        route(server, "index/realname_auth", AccountServer::realnameAuth);
        route(server, "Game/floatLocation", AccountServer::floatLocation);
        route(server, "game/permission", form -> "null");
        server.start();
        System.out.println("Account server stand-in on http://127.0.0.1:" + port + "/");
    }

    static void route(HttpServer server, String path, Handler handler) {
        server.createContext("/" + path, exchange -> {
            String answer;
            synchronized (AccountServer.class) {
                try {
                    String data = handler.handle(readForm(exchange));
                    answer = "{\"code\":0,\"message\":\"ok\",\"data\":" + data + "}";
                } catch (Reply e) {
                    answer = "{\"code\":" + e.code + ",\"message\":" + quote(e.getMessage()) + "}";
                }
            }
            System.out.println(path + " -> " + answer);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    // ---- calls ----

    static String autoLogin(Map<String, String> form) throws Reply {
        return session(account(form), false);
    }

    static String login(Map<String, String> form) throws Reply {
        String name = form.getOrDefault("username", "");
        Account account = accounts.values().stream()
                .filter(a -> a.username.equals(name) || name.equals(a.mobile)).findFirst().orElse(null);
        if (account == null || !account.password.equals(form.get("password"))) throw new Reply(1001, "用户名或密码错误");
        return session(account, false);
    }

    static String mobileLogin(Map<String, String> form) throws Reply {
        String mobile = form.getOrDefault("mobile", "");
        checkCode(mobile, "phonelogin", form.get("password"));
        Account account = accounts.values().stream().filter(a -> mobile.equals(a.mobile)).findFirst().orElse(null);
        boolean created = account == null;
        if (created) {
            account = create("m" + mobile, UUID.randomUUID().toString().substring(0, 8), false);
            account.mobile = mobile;
        }
        return session(account, created);
    }

    static String register(Map<String, String> form) throws Reply {
        String name = form.getOrDefault("username", "");
        if (name.length() < 6) throw new Reply(1002, "用户名不得小于6位");
        if (accounts.values().stream().anyMatch(a -> a.username.equals(name))) throw new Reply(1003, "用户名已存在");
        return session(create(name, form.getOrDefault("password", ""), false), true);
    }

    static String quickRegister(Map<String, String> form) throws Reply {
        String name;
        do {
            name = "yk" + (100000000 + random.nextInt(900000000));
        } while (exists(name));
        return session(create(name, form.getOrDefault("password", ""), true), true);
    }

    static String sendSmsCode(Map<String, String> form) throws Reply {
        String mobile = form.getOrDefault("mobile", "");
        String type = form.getOrDefault("type", "");
        if (!mobile.matches("1\\d{10}")) throw new Reply(1010, "手机号格式错误");
        boolean bound = accounts.values().stream().anyMatch(a -> mobile.equals(a.mobile));
        if (type.equals("findpwd") && !bound) throw new Reply(1011, "该手机号未绑定账号");
        if (type.equals("bind") && bound) throw new Reply(1012, "该手机号已绑定其他账号");
        if (!type.equals("phonelogin") && !type.equals("findpwd") && !type.equals("bind")) throw new Reply(1013, "未知的短信类型");
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile + "/" + type, code);
        System.out.println("SMS to " + mobile + " (" + type + "): " + code);
        return "null";
    }

    static String findBackPassword(Map<String, String> form) throws Reply {
        String mobile = form.getOrDefault("mobile", "");
        checkCode(mobile, "findpwd", form.get("smscode"));
        for (Account a : accounts.values()) {
            if (mobile.equals(a.mobile)) a.password = form.getOrDefault("password", "");
        }
        return "null";
    }

    static String bindMobile(Map<String, String> form) throws Reply {
        Account account = account(form);
        String mobile = form.getOrDefault("mobile", "");
        checkCode(mobile, "bind", form.get("encrypt"));
        account.mobile = mobile;
        return "null";
    }

    static String heartbeat(Map<String, String> form) throws Reply {
        Account account = account(form);
        account.playSeconds += Long.parseLong(form.getOrDefault("duration", "0"));
        return "null";
    }

    static String realnameAuth(Map<String, String> form) throws Reply {
        Account account = account(form);
        String id = form.getOrDefault("idcard", "");
        if (form.getOrDefault("realname", "").isEmpty()) throw new Reply(1020, "请输入真实姓名");
        LocalDate birthday;
        try {
            birthday = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (RuntimeException e) {
            throw new Reply(1021, "身份证号无效");
        }
        if (!id.matches("\\d{17}[\\dXx]")) throw new Reply(1021, "身份证号无效");
        account.realname = true;
        account.birthday = birthday;
        return profile(account, form.get("sessionid"), false);
    }

    static String floatLocation(Map<String, String> form) {
        String floater = floaters.get(form.getOrDefault("appId", ""));
        if (floater == null) return "null";
        String[] parts = floater.split(":");
        return "{\"buoy\":" + parts[1] + ",\"buoy_ratio\":" + parts[2] + "}";
    }

    // ---- accounts ----

    static boolean exists(String name) {
        return accounts.values().stream().anyMatch(a -> a.username.equals(name));
    }

    static Account create(String name, String password, boolean visitor) {
        Account account = new Account();
        account.userId = String.valueOf(nextUserId++);
        account.username = name;
        account.password = password;
        account.visitor = visitor;
        accounts.put(account.userId, account);
        System.out.println("new account " + name + " (" + account.userId + ")");
        return account;
    }

    /** The account of the form's userid and session; 未登录 when the session is unknown. */
    static Account account(Map<String, String> form) throws Reply {
        String userId = form.getOrDefault("userid", "");
        if (!userId.equals(sessions.get(form.getOrDefault("sessionid", ""))) || !accounts.containsKey(userId)) {
            throw new Reply(1004, "未登录");
        }
        return accounts.get(userId);
    }

    static void checkCode(String mobile, String type, String code) throws Reply {
        String sent = smsCodes.get(mobile + "/" + type);
        if (sent == null || !sent.equals(code)) throw new Reply(1014, "验证码错误");
        smsCodes.remove(mobile + "/" + type);
    }

    static String session(Account account, boolean created) throws Reply {
        String reason = banned.get(account.username);
        if (reason != null) throw new Reply(1503, reason);
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sessionId, account.userId);
        return profile(account, sessionId, created);
    }

    static String profile(Account account, String sessionId, boolean created) {
        LocalDate today = LocalDate.now();
        int age = account.birthday == null ? 0 : Period.between(account.birthday, today).getYears();
        boolean birthdayToday = account.birthday != null && account.birthday.getMonth() == today.getMonth()
                && account.birthday.getDayOfMonth() == today.getDayOfMonth();
        return "{\"userId\":" + quote(account.userId) + ",\"sessionId\":" + quote(sessionId)
                + ",\"username\":" + quote(account.username) + ",\"mobile\":" + quote(account.mobile)
                + ",\"avatar\":\"\",\"isRealnameAuth\":" + account.realname + ",\"age\":" + age
                + ",\"unread\":0,\"isNewRegister\":" + created
                + ",\"noticeLink\":" + quote(System.getProperty("notice"))
                + ",\"playDuration\":" + account.playSeconds + ",\"isBirthdayToday\":" + birthdayToday
                + ",\"realnameAlertGrade\":" + Integer.getInteger("grade", 0)
                + ",\"vipLevel\":0,\"vipPercent\":\"\",\"vipMoney\":\"\"}";
    }

    static String quote(String s) {
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
