/*
 * The start (stand-in for the app's Dart side and the phone's user; see the README): launches the
 * app under Robolectric, as Android does, on a phone whose storage is the folder given, then reads
 * lines from standard input, each a channel method and optional JSON arguments, and prints each
 * reply, event, started activity and foreground notification on a line. End of input ends it.
 */
package phone

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Start {
    private val gson = GsonBuilder().serializeNulls().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

    @Test
    fun run() {
        val phone = Phone(File(System.getProperty("phone.storage")))
        phone.onActivity = { println(describe(it)) }
        phone.onService = { println(foreground(it)) }
        val dart = phone.launch()
        dart.onEvent = { println("event ${json(it)}") }
        dart.listen()
        val lines = LinkedBlockingQueue<String>()
        val ended = AtomicBoolean(false)
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine(lines::put)
            ended.set(true)
        }
        while (!ended.get() || lines.isNotEmpty()) {
            phone.serve()
            val line = lines.poll(10, TimeUnit.MILLISECONDS)
            if (line.isNullOrBlank()) continue
            val arguments = line.trim().substringAfter(' ', "").ifBlank { null }?.let { ints(gson.fromJson(it, Map::class.java)) }
            @Suppress("UNCHECKED_CAST")
            val reply = dart.call(line.trim().substringBefore(' '), arguments as Map<String, Any?>? ?: emptyMap())
            println(if (reply.notImplemented) "notImplemented" else if (reply.code != null) "error ${reply.code} ${reply.message}" else json(reply.value))
        }
        phone.serveUntil(1_000) { false }
    }

    private fun describe(intent: Intent): String {
        val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        return "activity ${intent.action} ${intent.data ?: ""}" + (inner?.let { " ${it.action} ${it.getStringExtra(Intent.EXTRA_TEXT)}" } ?: "")
    }

    private fun foreground(service: Service): String {
        val shown = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull()?.extras
        val wifi = shadowOf(service.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).activeLockCount
        val wake = ShadowPowerManager.getLatestWakeLock()?.isHeld == true
        return "notification " + (shown?.let {
            "${it.getCharSequence(Notification.EXTRA_TITLE)} | ${it.getCharSequence(Notification.EXTRA_TEXT)} | " +
                "${it.getInt(Notification.EXTRA_PROGRESS)}/${it.getInt(Notification.EXTRA_PROGRESS_MAX)}" +
                if (it.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)) " indeterminate" else ""
        } ?: "none") + "; wifi locks held: $wifi; wake lock held: $wake"
    }

    /** JSON numbers as the Flutter codec gives them: Integer when they fit, else Long or Double. */
    private fun ints(value: Any?) = leaves(value) { if (it is Long && it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it }

    private fun json(value: Any?): String =
        if (value is ByteArray) hex(value) else gson.toJson(leaves(value) { if (it is ByteArray) hex(it) else it })

    /** [value] with [leaf] applied to each value inside its maps and lists. */
    private fun leaves(value: Any?, leaf: (Any?) -> Any?): Any? = when (value) {
        is Map<*, *> -> value.mapValues { leaves(it.value, leaf) }
        is List<*> -> value.map { leaves(it, leaf) }
        else -> leaf(value)
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("phone.storage", File(args[0]).absolutePath)
            val result = JUnitCore().run(Start::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
