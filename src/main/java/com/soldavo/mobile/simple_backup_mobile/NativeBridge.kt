/*
 * Connects a Flutter app to Android. One method channel routes named calls to the media and folder
 * repositories, permission and settings screens, sharing, auto-sync, a Wi-Fi multicast lock and a
 * foreground service, and an event channel pushes events back to Dart. Slow work runs on thread
 * pools, and its replies are posted back to the main looper. Folder picking and permission dialogs
 * store their Result in a pending field, and the host activity must forward its callbacks to
 * onFolderResult and onPermissionsResult, which complete that Result and clear the field.
 */
package com.soldavo.mobile.simple_backup_mobile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.net.toUri
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Allows at most one folder pick and one permission request at a time, by checking whether the
 * matching pending Result is non-null. The multicast lock is created on first use.
 */
class NativeBridge(private val appContext: Context) {
    private val channelName = "com.soldavo.app/channel"
    private val eventsName = "com.soldavo.app/events"
    private val permissionRequestCode = 4701
    /**
     * Default pool for async work. Thumbnails use their own pool of two threads, so thumbnail
     * requests do not wait behind queued chunk reads.
     */
    private val io = Executors.newFixedThreadPool(4)
    private val thumbs = Executors.newFixedThreadPool(2)
    /**
     * Replies and events are posted here so they reach Flutter on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val media = MediaRepository(appContext)
    private val folders = FolderRepository(appContext)
    /**
     * Non-null while the folder picker is open; a second pick is rejected until onFolderResult
     * clears it.
     */
    private var pendingFolderResult: MethodChannel.Result? = null
    /**
     * Read by onFolderResult to decide which folder slot the chosen tree is stored under.
     */
    private var pendingFolderKind = ""
    private var pendingPermissionResult: MethodChannel.Result? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Written by the stream handler and read inside main-thread posts. It is null while Dart is
     * not listening.
     */
    @Volatile private var eventSink: EventChannel.EventSink? = null

    /**
     * Set from outside. When it is null, folder picks and permission requests fail, and the
     * all-files settings screen is started from the application context instead.
     */
    @Volatile var activity: Activity? = null

    /**
     * Must run before Dart makes any call, because it installs both the event stream handler and
     * the method handler.
     */
    fun register(messenger: BinaryMessenger) {
        EventChannel(messenger, eventsName).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })
        MethodChannel(messenger, channelName).setMethodCallHandler { call, result -> handle(call, result) }
    }

    /** Sends [event] to the Dart side, on the main thread, while it listens. */
    fun sendEvent(event: Any?) {
        // The sink is read when the post runs, not when sendEvent is called, so an event is
        // dropped if listening stopped in between.
        main.post { eventSink?.success(event) }
    }

    /**
     * A branch replies inline, hands its work to async, or leaves the Result pending for
     * onFolderResult or onPermissionsResult.
     */
    private fun handle(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "pickBackupFolder" -> {
                val kind = call.argument<String>("kind") ?: ""
                val activity = activity
                // Rejects the call when there is no activity, when a picker is already open, or
                // when kind is not one of the five allowed values; for example, "videos" gets
                // FOLDER_UNAVAILABLE.
                if (activity == null || pendingFolderResult != null || kind !in setOf("photos", "music", "documents", "files", "receive")) {
                    result.error("FOLDER_UNAVAILABLE", "앱에서 폴더를 선택하세요.", null); return
                }
                // Stored before the picker starts so that onFolderResult can complete this exact
                // call.
                pendingFolderResult = result
                pendingFolderKind = kind
                // Requests read, persistable and prefix grants over the chosen tree.
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
                // Only the receive kind also asks for write access.
                if (kind == "receive") intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // Request code 4702 must match the check in onFolderResult, or the answer is
                // ignored.
                activity.startActivityForResult(intent, 4702)
            }
            "listBackupFolders" -> async(result) { folders.list() }
            "removeBackupFolder" -> async(result) {
                val kind = call.argument<String>("kind") ?: ""
                folders.remove(kind)
                true
            }
            "fetchFolderAssets" -> async(result) { folders.scan(call.argument<Int>("offset") ?: 0, call.argument<Int>("limit") ?: 500) }
            "savedIncomingReceipt" -> result.success(folders.savedReceipt(call.argument<String>("id") ?: ""))
            "saveIncomingFile" -> async(result) {
                // A missing name becomes "file", while relativePath is passed through even when it
                // is null.
                folders.saveIncoming(call.argument<String>("id") ?: "", call.argument<String>("path") ?: "", call.argument<String>("name") ?: "file", call.argument<String>("relativePath"))
            }
            "saveIncomingDirectory" -> async(result) {
                val relative = call.argument<String>("relativePath") ?: ""
                folders.saveIncomingDirectory(call.argument<String>("id") ?: "", relative)
            }
            "incomingPathExists" -> async(result) { folders.incomingPathExists(call.argument<String>("relativePath") ?: "") }
            "getMediaCounts" -> async(result) { media.counts() }
            "fetchMediaAssets" -> async(result) {
                // Defaults are filter "all", offset 0, limit 500, oldest first and minId 0. minId
                // is read as Number because the Flutter codec sends small ints as Integer and
                // large ones as Long.
                media.fetch(
                    call.argument<String>("mediaFilter") ?: "all",
                    call.argument<Int>("offset") ?: 0,
                    call.argument<Int>("limit") ?: 500,
                    call.argument<Boolean>("newestFirst") ?: false,
                    (call.argument<Number>("minId"))?.toLong() ?: 0,
                )
            }
            "checkMediaPermissions" -> result.success(permissionState())
            "hasAllFilesAccess" -> result.success(Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager())
            "requestMediaPermissions" -> requestPermissions(result)
            "openAllFilesAccessSettings" -> try {
                // Opens this package's all-files-access screen. NEW_TASK is needed when the screen
                // is started from the application context.
                val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, "package:${appContext.packageName}".toUri()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                (activity ?: appContext).startActivity(intent)
                result.success(null)
            } catch (error: Exception) {
                result.error("SETTINGS_UNAVAILABLE", error.message, null)
            }
            "acquireMulticastLock" -> try {
                // The lock is not reference counted, so any number of acquire calls is undone by a
                // single release.
                if (multicastLock == null) {
                    multicastLock = (appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                        .createMulticastLock("phonebackup-mdns")
                        .apply { setReferenceCounted(false) }
                }
                multicastLock?.acquire()
                result.success(null)
            } catch (error: Exception) {
                result.error("MULTICAST_LOCK_FAILED", error.message, null)
            }
            "releaseMulticastLock" -> {
                try {
                    // Releases only when the lock is held, ignores release errors, and always
                    // reports success.
                    if (multicastLock?.isHeld == true) multicastLock?.release()
                } catch (_: Exception) {
                }
                result.success(null)
            }
            "readAssetChunk" -> async(result) {
                // A missing assetId throws SourceUnavailableException, which async reports as
                // SOURCE_FILE_UNAVAILABLE. A missing length becomes 0.
                media.readChunk(
                    call.argument<String>("assetId") ?: throw SourceUnavailableException("assetId missing"),
                    (call.argument<Number>("offset"))?.toLong() ?: 0,
                    call.argument<Int>("length") ?: 0,
                    call.argument<String>("localUri"),
                )
            }
            "readAssetChunkHashed" -> async(result) {
                val bytes = media.readChunk(
                    call.argument<String>("assetId") ?: throw SourceUnavailableException("assetId missing"),
                    (call.argument<Number>("offset"))?.toLong() ?: 0,
                    call.argument<Int>("length") ?: 0,
                    call.argument<String>("localUri"),
                )
                // Hashes exactly the bytes that are returned and writes the hash as 64 lowercase
                // hex characters; for example, byte 0x0a becomes "0a".
                val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
                mapOf("bytes" to bytes, "sha256" to digest)
            }
            "getAssetThumbnail" -> async(result, executor = thumbs) {
                // A missing size defaults to a 200 by 200 thumbnail.
                media.thumbnail(call.argument<String>("assetId") ?: "", call.argument<Int>("width") ?: 200, call.argument<Int>("height") ?: 200)
            }
            "openExternalUrl" -> {
                val uri = (call.argument<String>("url") ?: "").toUri()
                if (uri.scheme != "https" || uri.host.isNullOrBlank()) {
                    result.error("INVALID_URL", "HTTPS URL required", null)
                } else {
                    try {
                        appContext.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        result.success(null)
                    } catch (_: Exception) {
                        result.error("NO_BROWSER", "Browser unavailable", null)
                    }
                }
            }
            "shareText" -> try {
                val intent = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, call.argument<String>("text") ?: "")
                // The chooser needs NEW_TASK because it is started from the application context.
                appContext.startActivity(Intent.createChooser(intent, "PC 설치 안내 공유").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                result.success(null)
            } catch (_: Exception) {
                result.error("SHARE_UNAVAILABLE", "Share unavailable", null)
            }
            "setAutoSync" -> try {
                // The argument is compared as Any?, so only a Boolean true enables auto-sync;
                // null, 1 or "true" disable it.
                if (call.argument<Any>("enabled") == true) AutoSync.enable(appContext) else AutoSync.disable(appContext)
                result.success(null)
            } catch (error: Exception) {
                result.error("AUTO_SYNC_FAILED", error.message, null)
            }
            "startForegroundService", "updateForegroundService" -> {
                // Progress defaults to 0 of 100, and title and message may be null extras.
                val intent = Intent(appContext, BackupForegroundService::class.java)
                    .putExtra("title", call.argument<String>("title"))
                    .putExtra("message", call.argument<String>("message"))
                    .putExtra("progress", call.argument<Int>("progress") ?: 0)
                    .putExtra("max", call.argument<Int>("max") ?: 100)
                try {
                    // Only a start on Android 8 or later uses startForegroundService; updates and
                    // older starts go through startService with the new extras.
                    if (call.method == "startForegroundService" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        appContext.startForegroundService(intent)
                    } else {
                        appContext.startService(intent)
                    }
                    result.success(null)
                } catch (error: Exception) {
                    result.error("FOREGROUND_SERVICE_FAILED", error.message, null)
                }
            }
            "stopForegroundService" -> {
                // Stopping is signalled as an intent action sent through startService, not through
                // stopService.
                appContext.startService(Intent(appContext, BackupForegroundService::class.java).setAction("com.soldavo.STOP"))
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Returns "granted", "limited", "permanentlyDenied" or "denied". On Android 13 or later,
     * "granted" needs both the image and the video permission.
     */
    private fun permissionState(): String {
        val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) has(Manifest.permission.READ_MEDIA_IMAGES) &&
            has(Manifest.permission.READ_MEDIA_VIDEO) else has(Manifest.permission.READ_EXTERNAL_STORAGE)
        if (granted) return "granted"
        // On Android 14 or later, a partial photo selection reports "limited" instead of a denial.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && has(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)) return "limited"
        // 이미 요청했고 시스템이 더 이상 다시 묻지 않으면 영구 거부로 본다
        val prefs = appContext.getSharedPreferences("perm", Context.MODE_PRIVATE)
        val asked = prefs.getBoolean("asked", false)
        val activity = activity
        // canAsk is true if any media permission would show a rationale. Without an activity it is
        // false, so after an earlier request this reports "permanentlyDenied".
        val canAsk = activity != null && mediaPermissions().any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
        return if (asked && !canAsk) "permanentlyDenied" else "denied"
    }

    private fun has(permission: String) = ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED

    private fun requestPermissions(result: MethodChannel.Result) {
        // Returns early without a dialog and without setting the asked flag.
        if (permissionState() == "granted") return result.success("granted")
        if (pendingPermissionResult != null) return result.error("BUSY", "permission request in progress", null)
        val activity = activity ?: return result.error("NO_ACTIVITY", "permission dialogs need the app to be open", null)
        // The Result is stored and the asked flag is set before the dialog opens, so later state
        // checks can tell "denied" from "permanentlyDenied".
        pendingPermissionResult = result
        appContext.getSharedPreferences("perm", Context.MODE_PRIVATE)
            .edit { putBoolean("asked", true) }
        // The notification permission is requested on Android 13 or later, but permissionState
        // does not check it.
        val permissions = mediaPermissions().toMutableList().apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), permissionRequestCode)
    }

    /**
     * Every level includes ACCESS_MEDIA_LOCATION. Android 14 and later also include the
     * user-selected permission, which lets "limited" be detected.
     */
    private fun mediaPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) arrayOf(Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED, Manifest.permission.ACCESS_MEDIA_LOCATION)
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.ACCESS_MEDIA_LOCATION)
        else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION)

    fun onFolderResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Ignores other request codes and results that arrive when no pick is pending.
        if (requestCode != 4702) return
        val result = pendingFolderResult ?: return
        // Cleared before replying so that a new pick can start right away.
        pendingFolderResult = null
        val uri = data?.data
        // A cancelled picker, or one with no URI, replies with null rather than an error.
        if (resultCode != Activity.RESULT_OK || data == null || uri == null) return result.success(null)
        try {
            // Passes the returned intent flags so the repository can see which grants were
            // actually given.
            folders.remember(pendingFolderKind, uri, data.flags)
            result.success(true)
        } catch (error: Exception) {
            result.error("FOLDER_PERMISSION", error.message, null)
        }
    }

    /**
     * Ignores the granted array and recomputes the state with permissionState. Nothing happens if
     * no request is pending.
     */
    fun onPermissionsResult(requestCode: Int) {
        if (requestCode != permissionRequestCode) return
        pendingPermissionResult?.success(permissionState())
        pendingPermissionResult = null
    }

    /**
     * Runs block on the executor and posts the reply to the main thread. Catch order matters
     * because Exception would swallow the two specific types if it came first. For example, a
     * SecurityException becomes FILE_PERMISSION_DENIED and an IOException becomes NATIVE_ERROR.
     */
    private fun async(result: MethodChannel.Result, executor: ExecutorService = io, block: () -> Any?) {
        executor.execute {
            try {
                val value = block()
                main.post { result.success(value) }
            } catch (error: SourceUnavailableException) {
                main.post { result.error("SOURCE_FILE_UNAVAILABLE", error.message, null) }
            } catch (error: SecurityException) {
                main.post { result.error("FILE_PERMISSION_DENIED", error.message, null) }
            } catch (error: Exception) {
                main.post { result.error("NATIVE_ERROR", error.message, null) }
            }
        }
    }
}
