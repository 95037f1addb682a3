package com.soldavo.mobile.simple_backup_mobile

import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class AutoSyncTest : AppTest() {
    private var photos = 0

    private fun addPhoto() = phone.addMedia(File(folder.root, "DCIM/Camera/new${photos++}.jpg").apply { writeText("jpeg") })

    private fun events(count: Int) = phone.serveUntil { dart.events.size >= count }

    @Test
    fun scansWhenPhotosAreAdded() {
        call("setAutoSync", "enabled" to true)
        assertTrue(events(1))
        assertEquals(mapOf("type" to "autoSyncScan"), dart.events[0])
        addPhoto()
        assertTrue(events(2))
        // The trigger is armed again once the scan ends.
        assertTrue(phone.serveUntil { shadowOf(phone.app.contentResolver).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isNotEmpty() })
        addPhoto()
        assertTrue(events(3))
    }

    @Test
    fun scansNoMoreWhenOff() {
        call("setAutoSync", "enabled" to true)
        assertTrue(events(1))
        call("setAutoSync", "enabled" to false)
        addPhoto()
        assertFalse(phone.serveUntil(500) { dart.events.size > 1 })
    }

    @Test
    fun catchesUpOnAppStartWhenOn() {
        phone.app.onCreate()
        assertFalse(phone.serveUntil(500) { dart.events.isNotEmpty() })
        call("setAutoSync", "enabled" to true)
        assertTrue(events(1))
        phone.app.onCreate()
        assertTrue(events(2))
        // Once the Dart side stops listening, events no longer reach it.
        dart.cancel()
        phone.app.onCreate()
        assertFalse(phone.serveUntil(500) { dart.events.size > 2 })
    }
}
