/*
 * Tests how the device id is resolved by calling getUUID in UUIDKt through reflection with the app
 * context. An id stored in Prefs under UUID takes precedence over the copy in XKSDK/.uuid on
 * external storage. An empty stored value falls through to that copy. With neither present, a new
 * 36-character id of hex digits and hyphens is created and written to both.
 */
package com.valmelor.gamesdk.plugin.login.internal

import android.Manifest
import android.content.Context
import android.os.Environment
import com.valmelor.gamesdk.internal.Prefs
import com.valmelor.gamesdk.startGame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UuidTest {

    private lateinit var context: Context
    /**
     * Deleted before every test so each one starts without an external copy.
     */
    private val external = File(Environment.getExternalStorageDirectory(), "XKSDK/.uuid")

    /** The device id as S_UUID resolves it once per process. */
    private fun resolve(): String = Class.forName("com.valmelor.gamesdk.plugin.login.internal.UUIDKt")
        .getDeclaredMethod("getUUID", Context::class.java).apply { isAccessible = true }
        .invoke(null, context) as String

    @Before
    fun setUp() {
        context = startGame().applicationContext
        // Storage permissions are granted so getUUID can read and write the external copy.
        shadowOf(context as android.app.Application).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        external.delete()
    }

    @Test
    fun theStoredIdComesFirstThenTheExternalCopy() {
        external.parentFile!!.mkdirs()
        external.writeText("external-id")
        Prefs.putString("UUID", "stored-id")
        assertEquals("stored-id", resolve())
        // An empty string in Prefs counts as no stored id.
        Prefs.putString("UUID", "")
        assertEquals("external-id", resolve())
    }

    @Test
    fun aNewIdIsStoredInBoth() {
        val id = resolve()
        assertTrue(id, id.matches(Regex("[0-9a-f-]{36}")))
        assertEquals(id, Prefs.getString("UUID"))
        assertEquals(id, external.readText())
    }
}
