/*
 * A help screen in the login flow that inflates a fixed layout and wires its buttons. Two buttons
 * copy contact strings to the clipboard and confirm with a toast, one opens the dialer, and two go
 * back. It keeps no state. All wiring happens in onViewCreated, after the layout exists.
 */
package com.valmelor.gamesdk.plugin.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.valmelor.gamesdk.plugin.base.ktx.copyText
import com.valmelor.gamesdk.plugin.base.ktx.dial
import com.valmelor.gamesdk.plugin.base.ktx.toast
import com.valmelor.gamesdk.plugin.base.widget.LoadingButton

class LoginHelperFragment : BaseLoginFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_login_help, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Going back is left to the activity's back handling, so the host decides which screen
        // comes next.
        view.findViewById<View>(R.id.abc_back).setOnClickListener {
            requireActivity().onBackPressed()
        }
        view.findViewById<View>(R.id.copy_wx_num).setOnClickListener {
            copy("example_service")
        }
        view.findViewById<View>(R.id.copy_qq_num).setOnClickListener {
            copy("123456789")
        }
        view.findViewById<View>(R.id.dial).setOnClickListener {
            dial(requireContext(), "00000000000")
        }
        // The label is set in code, not in the layout. This button does the same as the back
        // arrow.
        view.findViewById<LoadingButton>(R.id.back_login).apply {
            text = "返回登录"
            setOnClickListener { requireActivity().onBackPressed() }
        }
    }

    /**
     * Both copy buttons use this helper: it copies through the context extension, then shows a
     * toast.
     */
    private fun copy(text: String) {
        requireContext().copyText(text)
        toast("复制成功")
    }

    companion object {
        fun newInstance(): LoginHelperFragment = LoginHelperFragment()
    }
}
