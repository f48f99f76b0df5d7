/*
 * Supplies a per-install identifier for login requests, read once per process into S_UUID. The
 * value comes from the preferences, or else from a hidden file on external storage. If neither has
 * one, a new value is generated and written to both places. The file lets the value survive
 * cleared app data, but only while storage permission is granted.
 */
package com.valmelor.gamesdk.plugin.login.internal

import android.content.Context
import android.os.Environment

import com.valmelor.gamesdk.internal.Prefs
import com.valmelor.gamesdk.plugin.base.PluginHostCompat
import com.valmelor.gamesdk.util.hasRWExternalStoragePermission

import java.io.File
import java.util.UUID

private const val KEY_UUID = "UUID"
private const val DIRECTORY = "XKSDK"
private const val FILENAME = ".uuid"

internal val S_UUID by lazy { getUUID(PluginHostCompat.context) }

// Looks in the preferences first, then on external storage, and generates a new one otherwise.
private fun getUUID(context: Context): String {
    var uuid = Prefs.getString(KEY_UUID)
    if (uuid.isNullOrEmpty()) {
        uuid = getExternalStorageUUID(context)
        // Null means there is no permission or no file, and in either case a new random UUID is
        // made.
        if (uuid == null) {
            uuid = generateUUID(context)
        }
    }
    return uuid
}

private fun generateUUID(context: Context): String {
    val uuid = UUID.randomUUID().toString()
    saveUUID(context, uuid)
    Prefs.putString(KEY_UUID, uuid)
    return uuid
}

private fun getExternalStorageUUID(context: Context): String? {
    if (!context.hasRWExternalStoragePermission()) return null
    val externalDir = File(Environment.getExternalStorageDirectory(), DIRECTORY)
    // The directory is created even when the code is only reading.
    if (!externalDir.exists()) externalDir.mkdirs()
    val uuidExternalFile = File(externalDir, FILENAME)
    if (!uuidExternalFile.exists()) return null
    return uuidExternalFile.readText()
}

private fun saveUUID(context: Context, uuid: String) {
    // Without permission the UUID is kept only in the preferences.
    if (!context.hasRWExternalStoragePermission()) return
    val externalDir = File(Environment.getExternalStorageDirectory(), DIRECTORY)
    if (!externalDir.exists()) externalDir.mkdirs()
    val uuidExternalFile = File(externalDir, FILENAME)
    uuidExternalFile.writeText(uuid)
}
