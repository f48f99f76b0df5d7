/*
 * A dialog that shows a forbidden-login reason, passed in as an argument, with one button that
 * dismisses it. The style is set in onCreate, before the dialog is built, to drop the title bar.
 * onStart then sizes the window to 300 dp wide and content height, centred, which needs the dialog
 * window to exist. show(fm) adds it under a fixed tag.
 */
package com.valmelor.gamesdk.plugin.login

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valmelor.gamesdk.plugin.base.widget.LoadingButton
import com.valmelor.gamesdk.util.dp

internal class ForbiddenLoginAlertDialog : DialogFragment() {

  companion object {

    private const val TAG = "ForbiddenLoginAlert"

    private const val KEY_FORBID_REASON = "FORBID_REASON"

    fun newInstance(reason: String) = ForbiddenLoginAlertDialog().apply {
      arguments = Bundle().apply {
        putString(KEY_FORBID_REASON, reason)
      }
    }

  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
      inflater.inflate(R.layout.dialog_forbidden_login, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // If the dialog was built without newInstance, this is null and the message stays empty.
    view.findViewById<TextView>(R.id.message).text = arguments?.getString(KEY_FORBID_REASON)
    view.findViewById<LoadingButton>(R.id.abc_ok).apply {
      text = "确定"
      setOnClickListener { dismiss() }
    }
  }

  override fun onStart() {
    super.onStart()
    dialog?.apply {
      window?.setLayout(300.dp, ViewGroup.LayoutParams.WRAP_CONTENT)
      window?.setGravity(Gravity.CENTER)
    }
  }

  fun show(fm: FragmentManager) = super.show(fm, TAG)

}
