/*
 * Builds the floater's drop target: a vertically centred column with a 44.getDp() square close
 * icon above a white hint label. While the floater is dragged, a caller reads closeLocation to
 * hit-test the icon on screen and switches its image between the active and normal drawables with
 * the two setters.
 */
package com.valmelor.gamesdk.plugin.floater

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.valmelor.gamesdk.plugin.login.R
import com.valmelor.gamesdk.util.getDp

class FloaterCloseHintView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    LinearLayout(context, attrs, defStyleAttr) {

    private val mCloseIcon: ImageView

    /**
     * Both icon states are loaded once in init, so the setters only swap references.
     */
    private val mActivated: Drawable
    private val mInactivated: Drawable

    init {
        gravity = Gravity.CENTER
        orientation = VERTICAL
        background = getPluginDrawable(R.drawable.bg_floater_hidden)
        mActivated = getPluginDrawable(R.drawable.floater_close_active)
        mInactivated = getPluginDrawable(R.drawable.floater_close_normal)

        // Must run before the findViewById below, or no child with R.id.floater_hide would exist
        // yet.
        buildContent(context)

        mCloseIcon = findViewById(R.id.floater_hide)
    }

    private fun buildContent(context: Context) {
        val ivClose = ImageView(context)
        ivClose.id = R.id.floater_hide
        ivClose.setImageDrawable(getPluginDrawable(R.drawable.floater_close_normal))
        addView(ivClose, LinearLayout.LayoutParams(44.getDp(), 44.getDp()))

        val tvHint = TextView(context).apply {
            text = "移动到此处隐藏"
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
        }
        addView(tvHint, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = 6.getDp()
        })
    }

    /**
     * Screen bounds of the icon: its on-screen origin plus the fixed 44.getDp() size from
     * buildContent, not its measured size; if 44.getDp() were 132, an icon at (100, 300) gives
     * Rect(100, 300, 232, 432).
     */
    val closeLocation: Rect get() {
        val p = IntArray(2)
        mCloseIcon.getLocationOnScreen(p)
        return Rect(p[0], p[1], p[0] + 44.getDp(), p[1] + 44.getDp())
    }

    fun setCloseActivated() {
        mCloseIcon.setImageDrawable(mActivated)
    }

    fun setCloseInactivated() {
        mCloseIcon.setImageDrawable(mInactivated)
    }
}
