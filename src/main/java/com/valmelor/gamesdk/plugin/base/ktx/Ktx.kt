/*
 * Small Android helpers for fragments, toasts, the clipboard, dialing and loading images from a
 * URL.
 */
package com.valmelor.gamesdk.plugin.base.ktx

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.widget.ImageView
import android.widget.Toast
import com.valmelor.gamesdk.internal.AsyncExecutor
import java.net.URL

fun FragmentActivity.replaceFragment(id: Int, fragment: Fragment, addToBackStack: Boolean = false) {
    val transaction = supportFragmentManager.beginTransaction().replace(id, fragment)
    if (addToBackStack) transaction.addToBackStack(null)
    // Allowing state loss lets the replace go through even after the activity saved its state, in
    // which case it may be missing after a restore.
    transaction.commitAllowingStateLoss()
}

fun Context.toast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

fun Fragment.toast(msg: String) {
    // Does nothing while the fragment is detached and has no context.
    context?.toast(msg)
}

fun Fragment.requireActivity(): FragmentActivity =
    activity ?: throw IllegalStateException("Fragment $this not attached to an activity.")

fun Fragment.requireContext(): Context =
    context ?: throw IllegalStateException("Fragment $this not attached to a context.")

fun Context.copyText(text: String) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The text is used as both the clip's label and its content.
    clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
}

/** Opens the dialer with the number filled in. */
fun dial(context: Context, number: String) {
    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
    // Needed so a context that is not an activity can start the dialer.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

/** Loads the image off the main thread; a failed load leaves the view as it is. */
fun ImageView.loadFormUrl(url: String?) {
    if (url.isNullOrEmpty()) return
    AsyncExecutor.runOnIoThread {
        val bitmap = try {
            // Any exception while opening or reading the URL becomes null, as does data that
            // BitmapFactory cannot decode.
            URL(url).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
        // Only a decoded bitmap is applied, and it is posted to the main thread because the view
        // is touched there.
        if (bitmap != null) AsyncExecutor.runOnUiThread { setImageBitmap(bitmap) }
    }
}
