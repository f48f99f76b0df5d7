/*
 * Prompt that asks the user to bind a mobile number. On creation it records the current time in
 * Prefs under a fixed key. Ignoring the prompt finishes the host activity. Choosing to bind
 * replaces this fragment in the container with BindingMobileFragment.
 */
package com.valmelor.gamesdk.plugin.login.remind

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.valmelor.gamesdk.internal.Prefs
import com.valmelor.gamesdk.plugin.base.ktx.replaceFragment
import com.valmelor.gamesdk.plugin.base.ktx.requireActivity
import com.valmelor.gamesdk.plugin.login.R

class BindingMobileRemindFragment : Fragment() {

    companion object {
        fun newInstance(): BindingMobileRemindFragment {
            return BindingMobileRemindFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Written on every onCreate, so recreating the fragment also refreshes the stored
        // timestamp.
        Prefs.putLong("LAST_REMIND_BINDING_MOBILE_TIME", System.currentTimeMillis())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_binding_mobile_remind, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.ignore).setOnClickListener {
            requireActivity().finish()
        }

        view.findViewById<View>(R.id.binding_mobile).setOnClickListener {
            val fragment = BindingMobileFragment.newInstance()
            // newInstance() is called with no argument, so the close button on the binding screen
            // stays visible.
            requireActivity().replaceFragment(R.id.container, fragment)
        }
    }

}
