/*
 * Builds, in code, a centred 300dp-wide panel with three parts: a white instruction line, a 90dp
 * animated tip image, and a row holding a cancel button and a hide button. The whole view tree is
 * assembled once in init through buildContent, so the ids used later already exist before the view
 * is attached. onAttachedToWindow finds the tip image by id and starts its background animation.
 * onDetachedFromWindow stops that animation again, but only while it is running. No click
 * listeners are set here, so the two buttons can only be told apart by their ids.
 */
package com.valmelor.gamesdk.plugin.floater

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import com.valmelor.gamesdk.plugin.login.R
import com.valmelor.gamesdk.util.getDp

internal class HideFloaterDialogView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        addView(
            buildContent(context),
            LayoutParams(getDp(300), LayoutParams.WRAP_CONTENT).apply {
                // The content has a fixed width of 300dp and wraps its height, so when this
                // FrameLayout is larger the panel sits in its middle.
                gravity = Gravity.CENTER
            }
        )
    }

    private fun buildContent(context: Context) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL

        addView(
            TextView(context).apply {
                gravity = Gravity.CENTER
                text = "翻一翻隐藏/显示悬浮窗"
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )

        addView(
            ImageView(context).apply {
                // The attach and detach hooks find the image by this id, so removing or changing
                // it stops the animation from being started or stopped.
                id = R.id.hide_floater_tip_image
                scaleType = ImageView.ScaleType.FIT_XY
                // The drawable is set as the background, not the image source, because both
                // lifecycle hooks read background; as a source, the animation would never start.
                background = getPluginDrawable(R.drawable.floater_hide_tip_anim)
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                getDp(90)
            ).apply {
                topMargin = getDp(12)
            }
        )

        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL

                addView(
                    Button(context).apply {
                        id = R.id.floater_cancel
                        text = "取消"
                        background = getPluginDrawable(R.drawable.floater_tip_btn_cancel)
                        setTextColor(Color.parseColor("#ff8200"))
                    },
                    LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        // Both buttons have zero width and weight 1, so they split the space left
                        // after the 16dp Space equally; for a 300dp row, each gets (300 − 16) / 2
                        // = 142dp.
                        weight = 1f
                    }
                )

                addView(
                    Space(context),
                    LinearLayout.LayoutParams(
                        getDp(16),
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                )

                addView(
                    Button(context).apply {
                        id = R.id.floater_hide
                        text = "隐藏"
                        background = getPluginDrawable(R.drawable.floater_tip_btn_ok)
                        setTextColor(Color.WHITE)
                    },
                    LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        weight = 1f
                    }
                )
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                getDp(40)
            ).apply {
                topMargin = getDp(12)
            }
        )
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val hideFloaterTipImage = findViewById<ImageView>(R.id.hide_floater_tip_image)

        (hideFloaterTipImage.background as? AnimationDrawable)?.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        val hideFloaterTipImage = findViewById<ImageView>(R.id.hide_floater_tip_image)

        (hideFloaterTipImage.background as? AnimationDrawable)?.takeIf { it.isRunning }?.stop()
    }
}
