/*
 * Draws a layout showing a username and password off-screen into a bitmap and saves it to the
 * shared pictures as a JPEG. createAccountScreenshot fills in the layout, colours the bracketed
 * game name, measures the layout at screen width with unbounded height, lays it out, draws it, and
 * then calls saveScreenshotToAlbum. That function uses MediaStore on Android Q and later, and
 * below Q writes a file directly and then runs a media scan. The storage permission check happens
 * only below Q, the same versions that take the direct-file path. Exceptions thrown while saving
 * become a failure toast rather than reaching the caller.
 */
package com.valmelor.gamesdk.plugin.login

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.valmelor.gamesdk.plugin.base.ktx.toast
import com.valmelor.gamesdk.util.Logger
import com.valmelor.gamesdk.util.getAppName
import com.valmelor.gamesdk.util.hasRWExternalStoragePermission
import java.io.File
import java.io.FileOutputStream

private const val TAG = "AccountScreenshot"
/**
 * The %s is replaced by the app name, and the 《 and 》 brackets around it are later used to find
 * the span to colour.
 */
private const val GAME_TEMPLATE = "此图为你在游戏《%s》中创建的临时账号和密码，请妥善保管。"

/**
 * # 创建账号截图
 */
internal fun createAccountScreenshot(context: Context, username: String, password: String) {

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        // Without the permission the function only logs an error and returns, so the user sees no
        // toast.
        if (context.hasRWExternalStoragePermission().not()) {
            Logger.err(TAG, "无外部存储空间读写权限，跳过创建账号截图")
            return
        }
    }

    // The layout is inflated with no parent and is never attached to a window, so it has to be
    // measured and laid out by hand before it can be drawn.
    LayoutInflater.from(context).inflate(R.layout.account_screenshot, null, false).apply {
        findViewById<TextView>(R.id.username).text = username
        findViewById<TextView>(R.id.password).text = password

        val text = GAME_TEMPLATE.format(context.getAppName())
        val start = text.indexOf("《")
        val end = text.indexOf("》")

        findViewById<TextView>(R.id.game_name).text = SpannableStringBuilder.valueOf(text).apply {
            setSpan(
                ForegroundColorSpan(Color.parseColor("#18C780")),
                start,
                end + 1,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
        }

        // EXACTLY pins the width to the screen, while UNSPECIFIED height lets the layout be as
        // tall as its content needs, and that height sets the bitmap size.
        val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
            context.resources.displayMetrics.widthPixels,
            View.MeasureSpec.EXACTLY
        )
        val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
            0,
            View.MeasureSpec.UNSPECIFIED
        )

        measure(widthMeasureSpec, heightMeasureSpec)

        val width = measuredWidth
        val height = measuredHeight
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        // layout gives each child its position at the measured size; without it, draw would not
        // place the children correctly on the canvas.
        layout(0, 0, width, height)
        draw(Canvas(bitmap))

        try {
            // The file name comes from the username, so a second screenshot for the same username
            // opens the same file below Q and overwrites it.
            saveScreenshotToAlbum(context, bitmap, "$username.jpg")
            context.toast("账号截图已保存到您的相册")
        } catch (e: Exception) {
            context.toast("保存账号截图失败")
        }
    }
}

private fun saveScreenshotToAlbum(context: Context, bitmap: Bitmap, filename: String) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        saveScreenshotToAlbumQ(context, bitmap, filename)
    } else {
        saveScreenshotToAlbumBelowQ(context, bitmap, filename)
    }
}

internal fun saveScreenshotToAlbumBelowQ(context: Context, bitmap: Bitmap, filename: String) {
    File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
        filename
    ).let {
        // FileOutputStream truncates any existing file; after writing the JPEG at quality 100,
        // scanFile asks the media scanner to index the new path so it shows up in the gallery.
        val out = FileOutputStream(it)
        bitmap.compress(
            Bitmap.CompressFormat.JPEG,
            100,
            out
        )
        out.close()

        MediaScannerConnection.scanFile(context, arrayOf(it.path), null, null)
    }
}

internal fun saveScreenshotToAlbumQ(
    context: Context,
    bitmap: Bitmap,
    filename: String
): Unit = ContentValues().run {
    // The display name has the .jpg suffix removed, and the MIME type below declares the image
    // format.
    put(MediaStore.Images.Media.DISPLAY_NAME, filename.removeSuffix(".jpg"))
    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")

    val resolver = context.contentResolver
    // A null from insert or from openFileDescriptor is turned into a thrown Exception, which
    // createAccountScreenshot catches and reports with the failure toast.
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, this)
        ?: throw Exception("Can't insert image")

    val descriptor = resolver.openFileDescriptor(uri, "w")
        ?: throw Exception("Can't open the uri")

    // use closes the output stream after compressing, and the descriptor is then closed
    // separately.
    FileOutputStream(descriptor.fileDescriptor).use { out ->
        bitmap.compress(
            Bitmap.CompressFormat.JPEG,
            100,
            out
        )
    }
    descriptor.close()
}
