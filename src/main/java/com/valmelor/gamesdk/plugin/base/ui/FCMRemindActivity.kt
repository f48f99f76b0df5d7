/*
 * Shows an anti-addiction notice whose text depends on the case. The minor notice names the age
 * passed in, and the visitor notice says the one-hour trial is used up. The layout is built in
 * code from a title, the message and a full-width button that finishes the activity. starter
 * passes the case by name and the age, which defaults to 0.
 */
package com.valmelor.gamesdk.plugin.base.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.valmelor.gamesdk.plugin.base.Colors
import com.valmelor.gamesdk.plugin.base.widget.LoadingButton
import com.valmelor.gamesdk.util.dp

enum class FCMRemindCase {
    MINOR, VISITOR_OVER_DURATION_LIMIT
}

/**
 * The play-time notice of the anti-addiction rules for one case, closed by its button.
 */
class FCMRemindActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing case extra falls back to MINOR; valueOf throws on any name that is not one of
        // the constants.
        val case = FCMRemindCase.valueOf(intent.getStringExtra(KEY_CASE) ?: FCMRemindCase.MINOR.name)
        val message = when (case) {
            // For example, starter(context, MINOR, 16) puts 16 into the message; without an age
            // extra the message shows 0.
            FCMRemindCase.MINOR -> "您的实名信息显示您未满18周岁（${intent.getIntExtra(KEY_AGE, 0)}岁），" +
                "根据国家防沉迷规定，未成年人仅可在规定时段内游戏，请合理安排游戏时间。"
            FCMRemindCase.VISITOR_OVER_DURATION_LIMIT -> "您的游客体验时间已满1小时，" +
                "根据国家防沉迷规定，请完成实名认证后继续游戏。"
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(Color.WHITE)
            setPadding(24.dp, 24.dp, 24.dp, 24.dp)
            addView(TextView(context).apply {
                text = "防沉迷提示"
                textSize = 18f
                setTextColor(Color.BLACK)
            })
            addView(TextView(context).apply {
                id = android.R.id.message
                text = message
                setTextColor(Color.DKGRAY)
                setPadding(0, 16.dp, 0, 16.dp)
            })
            addView(LoadingButton(context).apply {
                id = android.R.id.button1
                text = "我知道了"
                setBackgroundColor(Colors.PRIMARY)
                // Finishing is the button's only action; back is not overridden, so it closes the
                // notice as well.
                setOnClickListener { finish() }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 44.dp))
        })
    }

    companion object {
        private const val KEY_CASE = "CASE"
        private const val KEY_AGE = "AGE"

        fun starter(context: Context, case: FCMRemindCase, age: Int = 0) {
            val intent = Intent(context, FCMRemindActivity::class.java)
                .putExtra(KEY_CASE, case.name)
                .putExtra(KEY_AGE, age)
            // A context that is not an activity, such as TrialService, needs the new-task flag to
            // start an activity.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
