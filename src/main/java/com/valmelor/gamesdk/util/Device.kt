/*
 * Device and app helpers: identity values (brand, model, wlan0 hardware address, IMEI with an
 * ANDROID_ID fallback), the app label, a storage permission check and a null-or-empty test. Reads
 * that can throw are caught and turned into fallback values, so these calls return strings rather
 * than fail.
 */
package com.valmelor.gamesdk.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import java.net.NetworkInterface

/**
 * Empty when Build reports null.
 */
val brand: String = Build.BRAND ?: ""

val model: String = Build.MODEL ?: ""

/**
 * The wlan0 hardware address, or the placeholder that Android gives apps when it hides it.
 */
@JvmName("contextGetMacAddress")
fun Context.getMacAddress(): String = getMacAddress(this)

/**
 * Finds wlan0 case-insensitively. A failed lookup, a missing interface or an empty address all
 * give the placeholder.
 */
fun getMacAddress(context: Context): String {
    val address = try {
        NetworkInterface.getNetworkInterfaces()?.toList()
            ?.firstOrNull { it.name.equals("wlan0", true) }?.hardwareAddress
    } catch (e: Exception) {
        null
    }
    if (address == null || address.isEmpty()) return "02:00:00:00:00:00"
    // Each byte becomes two uppercase hex digits, joined by colons.
    return address.joinToString(":") { String.format("%02X", it) }
}

/**
 * The device IMEI; ANDROID_ID when the IMEI can't be read.
 */
@SuppressLint("MissingPermission", "HardwareIds")
fun getImei(context: Context): String {
    // Reading deviceId without phone-state permission throws SecurityException, which is caught
    // here and treated as no IMEI.
    val imei = try {
        (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.deviceId
    } catch (e: Exception) {
        null
    }
    if (!imei.isNullOrEmpty()) return imei
    // Empty when ANDROID_ID is null too.
    return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}

fun Context.getAppName(): String = applicationInfo.loadLabel(packageManager).toString()

/**
 * True only when both the read and write external storage permissions are granted.
 */
fun Context.hasRWExternalStoragePermission(): Boolean =
    checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
        checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

fun String?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()
