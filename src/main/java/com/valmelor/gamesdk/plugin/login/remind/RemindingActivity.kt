/*
 * Shows a reminder screen picked by an event passed in the launching Intent. starter packs the
 * event's int value and an optional Bundle into an Intent. onCreate checks them and puts either a
 * notice fragment built from that Bundle or a mobile-binding fragment into the container. The
 * activity also hosts the load indicator for its pages, showing a non-cancelable dialog and
 * removing it by tag.
 */
package com.valmelor.gamesdk.plugin.login.remind

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import com.valmelor.gamesdk.plugin.base.ktx.replaceFragment
import com.valmelor.gamesdk.plugin.base.ui.BaseActivity
import com.valmelor.gamesdk.plugin.base.ui.LoadIndicatorDialog
import com.valmelor.gamesdk.plugin.base.ui.LoadIndicatorView
import com.valmelor.gamesdk.plugin.login.R
import com.valmelor.gamesdk.util.Logger

/**
 * @param REMIND_EVENT 调用{@code RemindingActivity#starter(Context, RemindEvent)}
 * 时的必要参数，用于告知{@code RemindingActivity}显示那个消息通知页面。
 * @param EXTRAS 调用{@code RemindingActivity#starter(Context, RemindEvent, Bundle)}
 * 时的参数之一({@code RemindEvent}为{@code NOTICE}时)，用于传递通知消息。
 * */

/**
 *@description: 消息提醒Activity 用于显示绑定手机号、消息通知等页面
 *
 */
class RemindingActivity : BaseActivity(), LoadIndicatorView, LoadIndicatorDialog.OnCancelListener {

    companion object {
        private const val TAG = "RemindingActivity"
        private const val KEY_REMIND_EVENT = "REMIND_EVENT"
        private const val KEY_EXTRAS = "EXTRAS"

        /**
         * NOTICE must come with extras because onCreate force-unwraps that Bundle for NOTICE;
         * BINDING_MOBILE may omit it.
         */
        fun starter(ctx: Context, remindEvent: RemindEvent, extras: Bundle? = null) {
            if (remindEvent == RemindEvent.NOTICE && extras == null)
                throw IllegalArgumentException("extras is null")
            val intent = Intent(ctx, RemindingActivity::class.java)
            intent.putExtra(KEY_REMIND_EVENT, remindEvent.value)
            extras?.let {
                intent.putExtra(KEY_EXTRAS, it)
            }
            ctx.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reminding)

        if (intent == null) {
            Logger.err(TAG, "intent is null.")
            finish()
            return
        }

        if (!intent.hasExtra(KEY_REMIND_EVENT)) {
            Logger.err(TAG, "REMIND_EVENT intent's extra missing.")
            finish()
            return
        }


        // A non-int or missing value reads as -1, so zero or below is rejected before
        // RemindEvent.valueOf is reached.
        val remindEvent : Int = intent.getIntExtra(KEY_REMIND_EVENT, -1)

        if (remindEvent <= 0) {
            Logger.err(TAG, "Wrong REMIND_EVENT value.")
            finish()
            return
        }

        val fragment = when(RemindEvent.valueOf(remindEvent)) {
            RemindEvent.NOTICE -> NoticeFragment.newInstance(intent.getBundleExtra(KEY_EXTRAS)!!)
            RemindEvent.BINDING_MOBILE -> BindingMobileRemindFragment.newInstance()
        }

        replaceFragment(R.id.container, fragment)
    }

    override fun showLoadIndicator() {
        val dialog = LoadIndicatorDialog.newInstance()
        // Not cancelable, so tapping outside or pressing back cannot hide the dialog while work is
        // running.
        dialog.isCancelable = false
        dialog.show(this.supportFragmentManager)
    }

    override fun dismissLoadIndicator() {
        this.supportFragmentManager.findFragmentByTag("LoadIndicatorDialog")?.let {
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state.
            this.supportFragmentManager.beginTransaction()?.remove(it)?.commitAllowingStateLoss()
        }
    }

    /**
     * super is not called, so the back key never closes this screen.
     */
    override fun onBackPressed() {
        // mute
    }

    override fun onCancel(dialog: DialogInterface) {
        // mute
    }

}
