package com.soldavo.mobile.simple_backup_mobile

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers
import phone.MediaStoreProvider
import java.io.File
import java.security.MessageDigest

class ChannelJobsTest : AppTest() {
    private fun names(vararg arguments: Pair<String, Any?>) =
        (call("fetchMediaAssets", *arguments).value as List<*>).map { (it as Map<*, *>)["fileName"] }

    @Test
    fun countsPhotosWithRawAndVideos() {
        val bytes = File(folder.root, "DCIM/Camera").listFiles()!!.sumOf { it.length() }
        assertEquals(mapOf("photos" to 3L, "videos" to 1L, "totalBytes" to bytes), call("getMediaCounts").value)
    }

    @Test
    fun fetchesByFilterPageOrderAndMinId() {
        assertEquals(listOf("a.jpg", "b.jpg", "raw.dng"), names("mediaFilter" to "photos"))
        assertEquals(listOf("clip.mp4"), names("mediaFilter" to "videos"))
        assertEquals(listOf("b.jpg", "clip.mp4"), names("offset" to 1, "limit" to 2))
        assertEquals(listOf("raw.dng", "clip.mp4"), names("newestFirst" to true, "limit" to 2))
        assertEquals(listOf("clip.mp4", "raw.dng"), names("minId" to 2))
        val raw = (call("fetchMediaAssets", "minId" to 3).value as List<*>).single() as Map<*, *>
        assertEquals(listOf("android-4", "image/x-adobe-dng", "photo", "DCIM/Camera", 300L),
            listOf(raw["assetId"], raw["mimeType"], raw["mediaType"], raw["relativePath"], raw["fileSize"]))
    }

    @Test
    fun readsChunksHashesAndThumbnails() {
        val clip = File(folder.root, "DCIM/Camera/clip.mp4").readBytes()
        assertArrayEquals(clip.copyOfRange(4000, 5000), call("readAssetChunk", "assetId" to "android-3", "offset" to 4000, "length" to 1000).value as ByteArray)
        val hashed = call("readAssetChunkHashed", "assetId" to "android-3", "offset" to 0L, "length" to 5000).value as Map<*, *>
        val digest = MessageDigest.getInstance("SHA-256").digest(clip).joinToString("") { "%02x".format(it) }
        assertEquals(listOf(clip.toList(), digest), listOf((hashed["bytes"] as ByteArray).toList(), hashed["sha256"]))
        for (bad in listOf(mapOf("assetId" to "android-3", "offset" to 4001, "length" to 1000), mapOf("assetId" to "photo-1", "length" to 1),
            mapOf("length" to 1))) assertEquals("SOURCE_FILE_UNAVAILABLE", dart.call("readAssetChunk", bad).code)
        val jpeg = call("getAssetThumbnail", "assetId" to "android-1", "width" to 32, "height" to 32).value as ByteArray
        assertEquals(listOf(0xff.toByte(), 0xd8.toByte()), jpeg.take(2))
        assertNull(call("getAssetThumbnail", "assetId" to "android-4").value)
    }

    @Test
    fun fetchesWithoutRelativePathBeforeAndroid10() {
        // Android 9's media store has no relative_path column.
        MediaStoreProvider.current!!.execSQL("ALTER TABLE files DROP COLUMN relative_path")
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            val clip = MediaRepository(phone.app).fetch("videos", 0, 10).single()
            assertEquals(listOf("clip.mp4", ""), listOf(clip["fileName"], clip["relativePath"]))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun asksForMediaPermissions() {
        assertEquals("denied", call("checkMediaPermissions").value)
        phone.grantPermissions = false
        val first = dart.send("requestMediaPermissions")
        assertEquals("BUSY", call("requestMediaPermissions").code)
        assertTrue(phone.serveUntil { first.done })
        assertEquals(listOf("denied", "denied"), listOf(first.value, call("checkMediaPermissions").value))
        assertEquals("permanentlyDenied", call("requestMediaPermissions").value)
        shadowOf(phone.app).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        assertEquals("limited", call("checkMediaPermissions").value)
        phone.grantPermissions = true
        assertEquals(listOf("granted", "granted"), listOf(call("requestMediaPermissions").value, call("checkMediaPermissions").value))
        shadowOf(phone.app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        phone.close()
        assertEquals("NO_ACTIVITY", call("requestMediaPermissions").code)
    }

    @Test
    fun opensAllFilesAccessSettings() {
        assertEquals(false, call("hasAllFilesAccess").value)
        shadowOf(phone.app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        assertEquals(true, call("hasAllFilesAccess").value)
        call("openAllFilesAccessSettings")
        assertEquals(listOf(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, "package:${phone.app.packageName}"),
            listOf(started.single().action, started.single().dataString))
    }

    @Test
    fun holdsAndReleasesTheMulticastLock() {
        val wifi = shadowOf(phone.app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
        call("acquireMulticastLock")
        assertEquals(1, wifi.activeLockCount)
        call("releaseMulticastLock")
        assertEquals(0, wifi.activeLockCount)
    }

    @Test
    fun opensHttpsLinksAndSharesText() {
        assertEquals(listOf("INVALID_URL", "INVALID_URL"), listOf(call("openExternalUrl", "url" to "http://example.com").code,
            call("openExternalUrl", "url" to "https:///path").code))
        call("openExternalUrl", "url" to "https://example.com/setup")
        call("shareText", "text" to "install the PC app")
        assertEquals(listOf(Intent.ACTION_VIEW, Intent.ACTION_CHOOSER), started.map { it.action })
        assertEquals("https://example.com/setup", started[0].dataString)
        assertEquals("install the PC app", started[1].getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun showsProgressAndHoldsLocksInTheForeground() {
        val notifications = shadowOf(phone.app.getSystemService(NotificationManager::class.java))
        val wifi = shadowOf(phone.app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
        call("startForegroundService", "title" to "Backup", "message" to "3 of 10", "progress" to 3, "max" to 10)
        val shown = notifications.allNotifications.single().extras
        assertEquals(listOf("Backup", "3 of 10", 3, 10), listOf(shown.getCharSequence(Notification.EXTRA_TITLE).toString(),
            shown.getCharSequence(Notification.EXTRA_TEXT).toString(), shown.getInt(Notification.EXTRA_PROGRESS), shown.getInt(Notification.EXTRA_PROGRESS_MAX)))
        assertEquals(listOf(1, true), listOf(wifi.activeLockCount, ShadowPowerManager.getLatestWakeLock().isHeld))
        call("updateForegroundService", "title" to "Backup", "message" to "counting", "max" to 0)
        assertTrue(notifications.allNotifications.single().extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))
        call("stopForegroundService")
        assertEquals(listOf(0, 0, false), listOf(notifications.allNotifications.size, wifi.activeLockCount, ShadowPowerManager.getLatestWakeLock().isHeld))
    }

    @Test
    fun answersNotImplementedForOtherMethods() {
        assertTrue(call("formatPhone").notImplemented)
    }
}
