/*
 * Fills the screen with one WebView and loads the URL passed to starter; without a URL the page
 * stays blank. JavaScript and DOM storage are enabled, and the WebView is destroyed together with
 * the activity.
 */
package com.valmelor.gamesdk.plugin.base.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * A web page of the given url.
 */
class H5PageActivity : BaseActivity() {

    private lateinit var mWebView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mWebView = WebView(this)
        mWebView.settings.javaScriptEnabled = true
        mWebView.settings.domStorageEnabled = true
        // With a WebViewClient set, links the page follows load inside this WebView instead of
        // being handed to another app.
        mWebView.webViewClient = WebViewClient()
        setContentView(mWebView)
        intent.getStringExtra(KEY_URL)?.let { mWebView.loadUrl(it) }
    }

    override fun onDestroy() {
        mWebView.destroy()
        super.onDestroy()
    }

    companion object {
        private const val KEY_URL = "URL"

        fun starter(context: Context, url: String) {
            val intent = Intent(context, H5PageActivity::class.java).putExtra(KEY_URL, url)
            // A context that is not an activity needs the new-task flag.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
