/*
 * Draws a rounded card: a GradientDrawable with an 8 dp corner radius and a white fill serves as
 * the background, and its outline clips the children.
 */
package com.valmelor.gamesdk.plugin.base.cardview

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.FrameLayout
import com.valmelor.gamesdk.util.dp

/**
 * A FrameLayout on a rounded, coloured card that clips its children to the corners.
 */
class CardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val mCard = GradientDrawable().apply {
        cornerRadius = 8.dp.toFloat()
        setColor(Color.WHITE)
    }

    init {
        background = mCard
        // Clipping follows the background drawable's outline, so children reaching into the
        // corners are cut to the 8 dp radius.
        clipToOutline = true
    }

    /**
     * Changes only the fill colour; the corner radius stays.
     */
    fun setCardBackgroundColor(color: Int) {
        mCard.setColor(color)
    }
}
