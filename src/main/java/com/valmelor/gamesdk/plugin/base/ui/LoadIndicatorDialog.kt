/*
 * Title-less dialog fragment whose whole view is a ProgressBar, always shown under one fixed tag.
 * When the user cancels it, for example with back, the cancel is passed to the hosting activity if
 * that activity implements OnCancelListener. Otherwise only the dialog closes.
 */
package com.valmelor.gamesdk.plugin.base.ui

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

/**
 * A spinner over the screen while a request runs; a cancel is passed to the activity when it
 * listens.
 */
class LoadIndicatorDialog : DialogFragment() {

    interface OnCancelListener {
        fun onCancel(dialog: DialogInterface)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ProgressBar(inflater.context)

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        (activity as? OnCancelListener)?.onCancel(dialog)
    }

    /**
     * Uses one fixed tag, so the fragment manager can look the dialog up by that tag.
     */
    fun show(fm: FragmentManager) = show(fm, TAG)

    companion object {
        private const val TAG = "LoadIndicatorDialog"

        fun newInstance() = LoadIndicatorDialog()
    }
}
