/*
 * Watches the activity's decor view through global layout callbacks and reports the window's
 * visible height to one of two listeners. bind registers a new instance on the decor view's
 * ViewTreeObserver, and every layout pass after that measures the visible display frame. Callbacks
 * continue until unbind is called on that same instance.
 */
package com.valmelor.gamesdk.plugin.base.widget

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Tells the window's visible height when the soft keyboard opens (shown) or closes (hidden).
 */
class KeyBoard private constructor(
    private val mDecorView: View,
    private val mShown: KeyboardListener,
    private val mHidden: KeyboardListener
) : ViewTreeObserver.OnGlobalLayoutListener {

    interface KeyboardListener {
        fun onHeightChanged(height: Int)
    }

    /**
     * Last visible frame height seen. It stays 0 until the first useful layout pass, which only
     * records a baseline, so the starting state is never reported.
     */
    private var mVisibleHeight = 0

    override fun onGlobalLayout() {
        val frame = Rect()
        mDecorView.getWindowVisibleDisplayFrame(frame)
        val height = frame.height()
        // Layout passes with an unchanged height report nothing, and neither do empty or negative
        // frames.
        if (height == mVisibleHeight || height <= 0) return
        val first = mVisibleHeight == 0
        mVisibleHeight = height
        if (first) return
        // The keyboard covers more than a fifth of the window when it is open.
        if (mDecorView.height - frame.bottom > mDecorView.height / 5) {
            // For example, a decor 2000 high with a frame bottom at 1200 leaves 800 covered, which
            // is more than 400, so shown is told the frame's height.
            mShown.onHeightChanged(height)
        } else {
            mHidden.onHeightChanged(height)
        }
    }

    fun unbind() {
        mDecorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }

    companion object {
        fun bind(activity: Activity, shown: KeyboardListener, hidden: KeyboardListener): KeyBoard {
            val decorView = activity.window.decorView
            return KeyBoard(decorView, shown, hidden).also {
                decorView.viewTreeObserver.addOnGlobalLayoutListener(it)
            }
        }
    }
}
