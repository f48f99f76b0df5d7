/*
 * Draws the floating ball, a logo with a hidden unread badge, and turns raw touches into listener
 * calls. The ball never moves its own window: it only reports target positions through
 * onLocationChange, and whoever owns the window applies them. A touch goes through DOWN, which
 * cancels a pending tuck and records the start, then MOVE, which drags past the touch slop and
 * reports one long drag, then UP or CANCEL, which either clicks or picks a side and snaps. Screen
 * size, orientation and cutout must be fed in through the setters before a snap can place the ball
 * correctly.
 */
package com.valmelor.gamesdk.plugin.floater

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import com.valmelor.gamesdk.plugin.login.R
import com.valmelor.gamesdk.util.dp

/**
 * The floating ball: a tap clicks, a drag moves its window, a drag held past the long-press time
 * asks for the close hint, and a release snaps it to the nearer side edge, where it tucks half
 * away after a few idle seconds.
 */
@SuppressLint("ViewConstructor")
class FloaterView(context: Context) : FrameLayout(context) {

    interface OnMotionEventListener {
        fun onClick()

        fun onLongDrag()

        fun onLocationChange(x: Int, y: Int)

        fun onTouchUp()
    }

    private val mBadge: View
    private var mListener: OnMotionEventListener? = null
    private var mScreenWidth = 0
    private var mScreenHeight = 0
    private var mScreenOrientation = Configuration.ORIENTATION_PORTRAIT
    private var mHasDisplayCutout = false
    private var mDisplayCutoutRect: Rect? = null
    /**
     * -1 until the first onScreenRotationChanged, which only records the rotation.
     */
    private var mRotation = -1

    /**
     * Distance in px a finger may travel before the touch counts as a drag rather than a tap.
     */
    private val mTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var mDownRawX = 0f
    private var mDownRawY = 0f
    private var mDownX = 0
    private var mDownY = 0
    private var mDownTime = 0L
    private var mDragging = false
    /**
     * Keeps onLongDrag to at most once per touch sequence.
     */
    private var mLongDragReported = false

    /**
     * Shifts the ball by half its width past its side's edge and dims it. For example, a 132 px
     * ball on the right moves 66 px to the right.
     */
    private val mHalfHide = Runnable {
        val half = width / 2f
        translationX = if (side() == Gravity.LEFT) -half else half
        alpha = 0.6f
    }

    init {
        addView(ImageView(context).apply { setImageDrawable(getPluginDrawable(R.drawable.ic_logo)) },
            LayoutParams(FLOATER_SIZE.dp, FLOATER_SIZE.dp))
        mBadge = View(context).apply {
            id = R.id.floater_badge
            background = getPluginDrawable(R.drawable.unread_badge)
            visibility = View.GONE
        }
        addView(mBadge, LayoutParams(10.dp, 10.dp, Gravity.TOP or Gravity.END))
    }

    fun setBadgeVisibility(visible: Boolean) {
        mBadge.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setScreenSize(width: Int, height: Int) {
        mScreenWidth = width
        mScreenHeight = height
    }

    fun setScreenOrientation(orientation: Int) {
        mScreenOrientation = orientation
    }

    fun setHasDisplayCutout(hasDisplayCutout: Boolean) {
        mHasDisplayCutout = hasDisplayCutout
    }

    fun setDisplayCutoutRect(rect: Rect?) {
        mDisplayCutoutRect = rect
    }

    fun setMotionEventListener(listener: OnMotionEventListener) {
        mListener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Null when the view is not in a WindowManager window. Positions then fall back to the
        // DOWN values or to 0.
        val params = layoutParams as? WindowManager.LayoutParams
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new touch brings a tucked ball fully back before anything else happens.
                removeCallbacks(mHalfHide)
                translationX = 0f
                alpha = 1f
                mDownRawX = event.rawX
                mDownRawY = event.rawY
                mDownX = params?.x ?: 0
                mDownY = params?.y ?: 0
                mDownTime = event.eventTime
                mDragging = false
                mLongDragReported = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - mDownRawX
                val dy = event.rawY - mDownRawY
                // Once either axis passes the slop, the touch stays a drag until it ends, even if
                // the finger comes back.
                if (!mDragging && (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop)) mDragging = true
                if (mDragging) {
                    // Reports the window's start plus the finger's travel. params.x and params.y
                    // read on UP reflect this only if the listener applied it.
                    mListener?.onLocationChange(mDownX + dx.toInt(), mDownY + dy.toInt())
                    // The time is measured from DOWN, so the first dragging MOVE at or past the
                    // long-press timeout reports the long drag, once.
                    if (!mLongDragReported && event.eventTime - mDownTime >= ViewConfiguration.getLongPressTimeout()) {
                        mLongDragReported = true
                        mListener?.onLongDrag()
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!mDragging) {
                    // A CANCEL without a drag does nothing here beyond restarting the tuck timer
                    // below.
                    if (event.actionMasked == MotionEvent.ACTION_UP) mListener?.onClick()
                } else {
                    mListener?.onTouchUp()
                    val x = params?.x ?: mDownX
                    // Picks the side from the ball's centre. On a screen 1080 wide, a 132 px ball
                    // at x 400 gives 400 + 66 = 466 < 540, so it goes left.
                    sCacheGravity = if (x + width / 2 < mScreenWidth / 2) Gravity.LEFT else Gravity.RIGHT
                    snapToSide(params?.y ?: mDownY)
                }
                // Every touch that ends, tap or drag, restarts the idle countdown.
                startHalfHide()
            }
        }
        return true
    }

    /** Tucks the ball half behind its edge after a few idle seconds. */
    fun startHalfHide() {
        removeCallbacks(mHalfHide)
        postDelayed(mHalfHide, HALF_HIDE_DELAY)
    }

    /**
     * True when the ball's on-screen bounds overlap the given rect.
     */
    fun checkIntersect(rect: Rect): Boolean {
        val p = IntArray(2)
        getLocationOnScreen(p)
        return Rect.intersects(rect, Rect(p[0], p[1], p[0] + width, p[1] + height))
    }

    /** Re-places the ball on its side of the turned screen. */
    fun onScreenRotationChanged(rotation: Int) {
        // Only a switch between the 0/180 and 90/270 rotation groups swaps the stored width and
        // height. A 0 to 180 turn just records the rotation.
        if (rotation == mRotation) return
        val wasLandscape = mRotation == Surface.ROTATION_90 || mRotation == Surface.ROTATION_270
        val isLandscape = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270
        val first = mRotation == -1
        mRotation = rotation
        if (first || wasLandscape == isLandscape) return
        mScreenWidth = mScreenHeight.also { mScreenHeight = mScreenWidth }
        mScreenOrientation = if (isLandscape) Configuration.ORIENTATION_LANDSCAPE else Configuration.ORIENTATION_PORTRAIT
        val y = (layoutParams as? WindowManager.LayoutParams)?.y ?: 0
        // Keeps the ball inside the new height. For example, y 1500 on a new height of 1080 with a
        // 132 px ball becomes 948.
        snapToSide(Math.min(y, mScreenHeight - FLOATER_SIZE.dp))
    }

    /**
     * Places the ball at x 0 on the left, or at the screen width minus the ball size on the right.
     * In landscape on the left, a y that overlaps the cutout's vertical span is lifted so the ball
     * ends just above it: with a cutout from 900 to 1100 and a 132 px ball, y 850 becomes 768.
     */
    private fun snapToSide(y: Int) {
        var top = y
        val cutout = mDisplayCutoutRect
        if (side() == Gravity.LEFT && mHasDisplayCutout && cutout != null &&
            mScreenOrientation == Configuration.ORIENTATION_LANDSCAPE && top + FLOATER_SIZE.dp > cutout.top && top < cutout.bottom) {
            top = cutout.top - FLOATER_SIZE.dp
        }
        mListener?.onLocationChange(if (side() == Gravity.LEFT) 0 else mScreenWidth - FLOATER_SIZE.dp, top)
    }

    /**
     * The side chosen by the last drag wins. Otherwise a cached config gravity of 1, or no config
     * at all, means left, and anything else means right.
     */
    private fun side(): Int = sCacheGravity
        ?: if (FloaterConfigCached.get()?.gravity ?: 1 == 1) Gravity.LEFT else Gravity.RIGHT

    companion object {
        private const val FLOATER_SIZE = 44
        private const val HALF_HIDE_DELAY = 3000L

        /**
         * Process-wide and shared by every instance, so a new ball reuses the last dragged side
         * until cleanCacheGravity clears it.
         */
        private var sCacheGravity: Int? = null

        fun cleanCacheGravity() {
            sCacheGravity = null
        }
    }
}
