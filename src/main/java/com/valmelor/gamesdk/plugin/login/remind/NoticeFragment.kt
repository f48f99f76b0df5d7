/*
 * Displays an announcement web page inside RemindingActivity. newInstance copies the required link
 * into the arguments, onViewCreated binds views and configures the WebView, and onActivityCreated
 * tints the host card and loads the link. Navigation started by the page hands the URL to
 * H5PageActivity and closes the host. The WebView is paused, resumed and destroyed along with the
 * fragment view.
 */
package com.valmelor.gamesdk.plugin.login.remind

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.valmelor.gamesdk.plugin.base.Colors
import com.valmelor.gamesdk.plugin.base.cardview.CardView
import com.valmelor.gamesdk.plugin.base.ktx.requireActivity
import com.valmelor.gamesdk.plugin.base.ktx.requireContext
import com.valmelor.gamesdk.plugin.base.ui.H5PageActivity
import com.valmelor.gamesdk.plugin.login.R

/**
 * 用于显示公告，确保 Fragment 在 RemindActivity 中领导。
 *
 */
@SuppressLint("SetJavaScriptEnabled")
class NoticeFragment : Fragment() {

  /**
   * Both are set in onViewCreated, which runs before the later lifecycle callbacks that use them.
   */
  private lateinit var mWebView: WebView
  private lateinit var mProgressBar: ProgressBar

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_notice, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    mWebView = view.findViewById(R.id.web_view)
    mProgressBar = view.findViewById(R.id.abc_progress)

    view.findViewById<View>(R.id.abc_close).setOnClickListener {
      // Closing finishes the whole host activity rather than just removing this fragment.
      requireActivity().finish()
    }

    setupWebSettings()
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // This cast requires the host to be RemindingActivity with a reminding_cardview view,
    // otherwise it throws.
    val cardview = (activity as RemindingActivity).findViewById<CardView>(R.id.reminding_cardview)
    cardview.setCardBackgroundColor(Colors.PRIMARY)
    // The arguments are set only by newInstance, which already rejects a missing link.
    val link = arguments!!.getString(KEY_LINK)
    if (link != null) {
      mWebView.loadUrl(link)
    }
  }

  override fun onResume() {
    super.onResume()
    // Forwarding resume and pause lets the WebView restart and suspend its page processing
    // together with the fragment.
    mWebView.onResume()
  }

  override fun onPause() {
    super.onPause()
    mWebView.onPause()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    try {
      // 这个方法能把内部占用释放掉。（保证 Activity 正确 gc）
      mWebView.stopLoading()
      mWebView.destroy()
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  private fun setupWebSettings() {
    val webSettings = mWebView.settings
    webSettings.javaScriptEnabled = true
    webSettings.javaScriptCanOpenWindowsAutomatically = true
    webSettings.domStorageEnabled = true
    webSettings.loadWithOverviewMode = true
    webSettings.useWideViewPort = true
    webSettings.builtInZoomControls = false
    webSettings.setAppCacheEnabled(true)
    webSettings.setSupportZoom(false)
    webSettings.defaultTextEncodingName = "UTF-8"
    // Page content is fetched from the network rather than from the cache on each load.
    webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
    mWebView.webChromeClient = object : WebChromeClient() {
      override fun onProgressChanged(view: WebView, newProgress: Int) {
        // The bar is shown on every progress update and hidden once progress reaches 100.
        mProgressBar.visibility = View.VISIBLE
        mProgressBar.progress = newProgress
        if (newProgress >= 100) {
          mProgressBar.visibility = View.GONE
        }
      }
    }
    mWebView.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // 页面跳出则新开Activity承载 H5 页面。
        H5PageActivity.starter(requireContext(), url)
        requireActivity().finish() // finishing RemindActivity
        // Returning true stops the WebView from loading the URL itself.
        return true
      }
    }
  }

  companion object {

    /**
     * Must match the key NoticeRemindHandling puts in the extras.
     */
    private const val KEY_LINK = "LINK"

    fun newInstance(extras: Bundle): NoticeFragment {
      // Throws when the extras lack the link, so a fragment is not created without a URL.
      val link = extras.getString(KEY_LINK)
          ?: throw IllegalArgumentException("Missing LINK extra.")
      val fragment = NoticeFragment()
      val arguments = Bundle().apply {
        putString(KEY_LINK, link)
      }
      fragment.arguments = arguments
      return fragment
    }
  }
}
