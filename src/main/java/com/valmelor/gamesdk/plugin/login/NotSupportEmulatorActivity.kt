/*
 * Shows a notice that emulators are not supported. The activity holds a single container and
 * places the alert fragment in it on first creation. The alert's confirm button replaces it with
 * BindingMobileFragment, created with false. The back key is ignored, so the notice cannot be
 * closed that way.
 */
package com.valmelor.gamesdk.plugin.login

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.valmelor.gamesdk.plugin.base.ktx.replaceFragment
import com.valmelor.gamesdk.plugin.base.ui.BaseActivity
import com.valmelor.gamesdk.plugin.base.widget.LoadingButton
import com.valmelor.gamesdk.plugin.login.remind.BindingMobileFragment

class NotSupportEmulatorActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_not_support_emulator)

        // This runs only on a fresh start. After recreation, the fragment already in the container
        // is restored. Replacing it again would, for example, send the user back to the alert
        // after a rotation during the binding step.
        if (savedInstanceState == null) {
            replaceFragment(R.id.container, NotSupportEmulatorAlertFragment.newInstance())
        }
    }

    class NotSupportEmulatorAlertFragment : Fragment() {
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            return inflater.inflate(R.layout.fragment_not_support_emulator_alert, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            // The label is set in code. The click replaces the alert through the activity, inside
            // the same container the activity set up.
            view.findViewById<LoadingButton>(R.id.ok).apply {
                text = "确定"
                setOnClickListener {
                    requireActivity().replaceFragment(
                        R.id.container,
                        BindingMobileFragment.newInstance(false)
                    )
                }
            }
        }

        companion object {
            fun newInstance(): NotSupportEmulatorAlertFragment = NotSupportEmulatorAlertFragment()
        }
    }

    /**
     * The empty body never calls super, so the back key does nothing on this screen.
     */
    override fun onBackPressed() {
        // forbid
    }
}
