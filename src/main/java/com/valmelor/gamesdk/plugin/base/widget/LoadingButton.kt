/*
 * A centred, clickable TextView that saves its label, disables itself and shows a fixed loading
 * text in showLoading, then restores the label and re-enables in hideLoading.
 */
package com.valmelor.gamesdk.plugin.base.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

/**
 * A button-like TextView that shows progress and takes no clicks while loading.
 */
class LoadingButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr) {

    /**
     * Holds the label saved by the first showLoading and is null when not loading, so repeated
     * showLoading calls never save the loading text itself.
     */
    private var mText: CharSequence? = null

    init {
        gravity = Gravity.CENTER
        isClickable = true
    }

    fun showLoading() {
        if (mText == null) mText = text
        isEnabled = false
        text = "加载中…"
    }

    fun hideLoading() {
        mText?.let { text = it }
        mText = null
        isEnabled = true
    }
}
