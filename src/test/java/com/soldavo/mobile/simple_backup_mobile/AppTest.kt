package com.soldavo.mobile.simple_backup_mobile

import android.content.Intent
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import phone.DartSide
import phone.Phone
import unnamed.FlutterEngineCache
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** The app launched on a stand-in phone whose camera folder holds two photos, a video and a RAW photo. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val folder = TemporaryFolder()
    lateinit var phone: Phone
    lateinit var dart: DartSide
    val started = ArrayList<Intent>()

    @Before
    fun launch() {
        // The engine cache is static and outlives each test's application.
        FlutterEngineCache.getInstance().engines.clear()
        val camera = folder.newFolder("DCIM", "Camera")
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", File(camera, "a.jpg"))
        ImageIO.write(BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "jpg", File(camera, "b.jpg"))
        File(camera, "clip.mp4").writeBytes(ByteArray(5000) { it.toByte() })
        File(camera, "raw.dng").writeBytes(ByteArray(300) { 7 })
        phone = Phone(folder.root).apply { onActivity = { started += it } }
        dart = phone.launch().apply { listen() }
    }

    fun call(method: String, vararg arguments: Pair<String, Any?>) = dart.call(method, mapOf(*arguments))
}
