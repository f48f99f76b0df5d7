/*
 * Shows a draggable floating button over the game as an application-level window, with all state
 * held by one shared FloaterImpl. show() must run first, because it captures the app context,
 * WindowManager, sensor, cutout data and screen size that every later call reads. The button's
 * WindowManager.LayoutParams are built once and then changed by drags, so hiding and showing again
 * through toggle() or recreation keeps the last position, while hide() drops them. A long drag
 * shows a close strip at the bottom, and releasing the button over it asks for confirmation in a
 * dialog. Turning the device face down and then face up toggles the button.
 */
package com.valmelor.gamesdk.plugin.floater

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

import com.valmelor.gamesdk.internal.floater.Floater
import com.valmelor.gamesdk.plugin.base.PluginCache
import com.valmelor.gamesdk.plugin.base.PluginHostCompat
import com.valmelor.gamesdk.plugin.login.R
import com.valmelor.gamesdk.util.Logger

internal class FloaterImpl private constructor() : Floater {

    private val mHandler = Handler(Looper.getMainLooper())

    private var mFloaterLayoutParams: WindowManager.LayoutParams? = null
    private var mFloaterView: FloaterView? = null
    private var mFloaterShowing = false

    private var mCloseHintView: FloaterCloseHintView? = null
    private var mCloseHintShowing = false

    private var mSensorManager: SensorManager? = null
    private var mSensor: Sensor? = null
    private var mFlipPhone = false
    /**
     * Reads the accelerometer's z axis. A value below minus standard gravity marks the device as
     * face down, and a later value above standard gravity toggles the button once and clears the
     * mark. For example, readings of -9.9 then 9.9 toggle the button, while 9.9 alone does
     * nothing.
     */
    private val sensorEventListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val zValue = event.values[2]
            if (zValue > SensorManager.GRAVITY_EARTH) {
                if (mFlipPhone) {
                    mFlipPhone = false
                    toggle()
                }
            } else if (zValue < -SensorManager.GRAVITY_EARTH) {
                mFlipPhone = true
            }
            // Each sensor event also passes the display's current rotation to the view, so the
            // view follows rotation while the listener is registered.
            mFloaterView?.let { floaterView ->
                val rotation = mWindowManager.defaultDisplay.rotation
                floaterView.onScreenRotationChanged(rotation)
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {

        }
    }

    private lateinit var mContext: Context
    private lateinit var mWindowManager: WindowManager
    /**
     * Screen size in px from computeScreenSize(), taken when show() runs and passed to both the
     * view and the layout factory.
     */
    private var mScreenWidth = 0
    private var mScreenHeight = 0
    /**
     * Stays 0 below Android P, where no cutout mode is read.
     */
    private var mDisplayCutoutMode = 0
    private var mScreenOrientation = Configuration.ORIENTATION_PORTRAIT

    private var mHasDisplayCutout = false
    private var mDisplayCutoutRect: Rect? = null

    companion object {
        private const val TAG = "FloaterImpl"

        /**
         * Created lazily with a double check under the class lock; because the constructor is
         * private, this is the only way to get an instance.
         */
        private var sInstance: FloaterImpl? = null

        fun getInstance(): Floater {
            if (sInstance == null) {
                synchronized(FloaterImpl::class.java) {
                    if (sInstance == null) {
                        sInstance = FloaterImpl()
                    }
                }
            }
            return sInstance!!
        }

        /**
         * Both sizes are in dp; the layout factory converts them with .dp.
         */
        private const val FLOATER_CLOSE_HINT_HEIGHT = 80

        private const val FLOATER_SIZE = 44
    }

    /**
     * The accelerometer listener is registered only when both the service and a sensor exist. The
     * screen size must be computed before showFloater(), because the view and the layout params
     * both use it.
     */
    override fun show(activity: Activity) {
        mContext = activity.applicationContext
        mWindowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        mSensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        if (mSensorManager != null) {
            mSensor = mSensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            if (mSensor != null) {
                mSensorManager!!.registerListener(sensorEventListener, mSensor, SensorManager.SENSOR_DELAY_UI)
            }
        }
        if (SDK_INT >= Build.VERSION_CODES.P) {
            // Falls back to the default cutout mode when the window or its attributes are missing.
            mDisplayCutoutMode = activity.window?.attributes?.layoutInDisplayCutoutMode
                    ?: WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            mHasDisplayCutout = activity.window.hasDisplayCutout()
            mDisplayCutoutRect = activity.window.getDisplayCutoutRect()
        }
        mScreenOrientation = activity.resources.configuration.orientation
        computeScreenSize()
        showFloater()
    }

    override fun hide() {
        // Unlike toggle(), hide() also clears the cached gravity and the layout params, so the
        // next show builds new params from FloaterConfigCached.
        FloaterView.cleanCacheGravity()
        hideFloater()
        mFloaterLayoutParams = null
    }

    override fun update() {
        // The badge shows only when the unread count is above zero; nothing happens if no view
        // exists yet.
        val unread = PluginCache.getUserProfile().unread
        mFloaterView?.setBadgeVisibility(unread > 0)
    }

    override fun toggle() {
        if (mFloaterShowing) {
            hideFloater()
        } else {
            showFloater()
        }
    }

    override fun onResume() {
        if (mSensorManager != null && mSensor != null) {
            mSensorManager?.registerListener(sensorEventListener, mSensor, SensorManager.SENSOR_DELAY_UI)
        }
        // A button that is marked showing but whose window is not visible is rebuilt after 400 ms.
        // Any pending task is removed first, so repeated resumes leave only one queued.
        if (mFloaterShowing && mFloaterView != null &&
                mFloaterView!!.windowVisibility != View.VISIBLE) {
            mHandler.removeCallbacks(mRecreateFloaterTask)
            mHandler.postDelayed(mRecreateFloaterTask, 400)
        }
    }

    private var mRecreateFloaterRetried = false

    private val mRecreateFloaterTask = Runnable { recreateFloater() }

    /**
     * Rebuilds the button with a fresh view and the existing params. Removing the old view may
     * fail if it is no longer attached, and that failure is ignored. A failed add schedules one
     * more attempt only while mRecreateFloaterRetried is false, and it leaves mFloaterShowing
     * unchanged.
     */
    private fun recreateFloater() {
        Logger.debug(TAG, "重建悬浮窗")
        try {
            mWindowManager.removeView(mFloaterView)
        } catch (ignored: Exception) {

        }
        createNewFloater()
        try {
            mWindowManager.addView(mFloaterView, mFloaterLayoutParams)
        } catch (e: Exception) {
            if (!mRecreateFloaterRetried) {
                mHandler.postDelayed(mRecreateFloaterTask, 400)
                mRecreateFloaterRetried = true
            }
            return
        }
        mFloaterShowing = true
        mFloaterView?.startHalfHide()
    }

    /**
     * Stops sensor updates and drops any queued rebuild, so nothing runs while the host is paused.
     */
    override fun onPause() {
        if (mSensorManager != null) {
            mSensorManager?.unregisterListener(sensorEventListener)
        }
        mHandler.removeCallbacks(mRecreateFloaterTask)
    }

    private fun showFloater() {
        // A view that still exists counts as showing, so a second call never adds a duplicate
        // window.
        if (mFloaterShowing || mFloaterView != null) {
            // 请不要重复展示悬浮窗
            return
        }
        createNewFloater()
        // Params are built once and reused, so the last dragged position survives toggle() and
        // recreation.
        if (mFloaterLayoutParams == null) {
            mFloaterLayoutParams = newFloaterWindowLayoutParams(
                FLOATER_SIZE,
                mScreenWidth,
                mScreenHeight,
                mScreenOrientation,
                mDisplayCutoutMode,
                mHasDisplayCutout,
                mDisplayCutoutRect)
        }
        try {
            mWindowManager.addView(mFloaterView, mFloaterLayoutParams)
        } catch (e: Exception) {

        }
        mFloaterShowing = true
        mFloaterView?.startHalfHide()
    }

    /**
     * Relies on mContext and the screen fields set by show(); each new view gets a fresh motion
     * listener.
     */
    private fun createNewFloater() {
        mFloaterView = FloaterView(mContext).also { floaterView ->
            floaterView.setScreenSize(mScreenWidth, mScreenHeight)
            floaterView.setScreenOrientation(mScreenOrientation)
            floaterView.setHasDisplayCutout(mHasDisplayCutout)
            floaterView.setDisplayCutoutRect(mDisplayCutoutRect)
        }
        handleFloaterMotionEvent()
    }

    private fun hideFloater() {
        // Does nothing unless a view is showing. The references are cleared even if removal
        // throws, so a later showFloater() can add a new view.
        if (mFloaterView == null || !mFloaterShowing) {
            return
        }
        try {
            mWindowManager.removeView(mFloaterView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mFloaterView = null
        mFloaterShowing = false
    }

    private fun showCloseFloaterHint() {
        if (mCloseHintShowing || mCloseHintView != null) {
            return
        }
        mCloseHintView = FloaterCloseHintView(mContext)
        // The strip spans the screen width in px and is FLOATER_CLOSE_HINT_HEIGHT dp tall, placed
        // at the bottom.
        val params = newCloseFloaterWindowLayoutParams(
            mScreenWidth,
            FLOATER_CLOSE_HINT_HEIGHT)
        try {
            mWindowManager.addView(mCloseHintView, params)
        } catch (e: Exception) {
        }
        mCloseHintShowing = true
    }

    private fun hideCloseFloaterHint() {
        if (mCloseHintView == null || !mCloseHintShowing) {
            return
        }
        try {
            mWindowManager.removeView(mCloseHintView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mCloseHintView = null
        mCloseHintShowing = false
    }

    private fun handleFloaterMotionEvent() {
        mFloaterView?.setMotionEventListener(object : FloaterView.OnMotionEventListener {
            override fun onClick() {
                try {
                    // Starts the activity by class name from the host context.
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
                    // Activity, and any failure is only printed.
                    val context: Context = PluginHostCompat.context
                    val intent = Intent()
                    intent.setClassName(context, "com.valmelor.gamesdk.plugin.center.UserCenterActivity")
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onLongDrag() {
                showCloseFloaterHint()
            }

            override fun onLocationChange(x: Int, y: Int) {
                mFloaterView?.let { floaterView ->
                    mFloaterLayoutParams?.let { floaterLayoutParams ->
                        floaterLayoutParams.x = x
                        floaterLayoutParams.y = y
                        mWindowManager.updateViewLayout(floaterView, floaterLayoutParams)

                        mCloseHintView?.let { hintView ->
                            if (mCloseHintShowing) {
                                // While the close strip is showing, its close area is activated
                                // only when the dragged button overlaps it.
                                if (floaterView.checkIntersect(hintView.closeLocation)) {
                                    hintView.setCloseActivated()
                                } else {
                                    hintView.setCloseInactivated()
                                }
                            }
                        }
                    }
                }
            }

            override fun onTouchUp() {
                if (mFloaterView == null || !mCloseHintShowing || mCloseHintView == null) {
                    return
                }
                // Releasing over the close area asks for confirmation instead of hiding at once.
                // The strip is removed on every release that passes the checks above.
                if (mFloaterView!!.checkIntersect(mCloseHintView!!.closeLocation)) {
                    showHideFloaterTipDialog()
                }
                hideCloseFloaterHint()
            }
        })
    }

    private fun showHideFloaterTipDialog() {
        // The dialog needs the main activity as its context; without one, nothing is shown.
        val context = PluginHostCompat.getMainActivity() ?: return
        val hideDialog = Dialog(context).also { dialog ->
            dialog.window?.let {
                it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // requestFeature must be called before setContentView below, or the window rejects
                // it.
                it.requestFeature(Window.FEATURE_NO_TITLE)
                it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
        val dialogView = HideFloaterDialogView(mContext).also { theView ->
            theView.findViewById<View>(R.id.floater_cancel).setOnClickListener {
                hideDialog.dismiss()
            }
            theView.findViewById<View>(R.id.floater_hide).setOnClickListener {
                // Only the view is removed here, not through hide(), so the params and cached
                // gravity remain and toggle() brings the button back at the same place.
                hideFloater()
                hideDialog.dismiss()
            }
        }
        hideDialog.setContentView(dialogView)
        hideDialog.show()
    }

    /**
     * Uses the default display's size in px; it is recomputed only when show() runs.
     */
    private fun computeScreenSize() {
        val point = Point()
        mWindowManager.defaultDisplay.getSize(point)
        mScreenWidth = point.x
        mScreenHeight = point.y
    }

}
