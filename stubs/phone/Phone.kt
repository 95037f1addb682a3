/*
 * Stand-in for the phone (a device) and its user, over a folder of files on this machine: its media
 * store and document storage (see those providers), the services that the app starts, run as
 * Android runs them, and the user's part: a folder picker is answered with the storage folder's
 * subfolder named by the kind that the user asked for (made if missing), a permission dialog by
 * granting what it asks (or refusing: the first time the app may ask again, then no more), and any
 * other activity that the app starts goes to [onActivity].
 * [DartSide] plays the app's Dart side on the engine's channels. The start and the tests use both.
 */
package phone

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowEnvironment
import unnamed.FlutterActivity
import java.io.File

class Phone(val storage: File) {
    val app: Application = RuntimeEnvironment.getApplication()
    private var launched: ActivityController<Activity>? = null
    val activity: Activity? get() = launched?.get()
    /** The user's answers: pick the folder (else cancel), grant what is asked (else refuse). */
    var pickFolders = true
    var grantPermissions = true
    internal var kindToPick = ""
    var onActivity: (Intent) -> Unit = {}
    var onService: (Service) -> Unit = {}
    private val refused = HashSet<String>()
    private val services = HashMap<String, ServiceController<Service>>()

    init {
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media").storage = storage
        Robolectric.buildContentProvider(DocumentStorageProvider::class.java).create(ProviderInfo().apply {
            authority = DocumentStorageProvider.AUTHORITY
            exported = true
            grantUriPermissions = true
            readPermission = android.Manifest.permission.MANAGE_DOCUMENTS
            writePermission = android.Manifest.permission.MANAGE_DOCUMENTS
        }).get().storage = storage
        ShadowEnvironment.addExternalDir(storage.path)
        // All-files access goes by its permission, refused until the user grants it.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_DEFAULT)
        storage.walk().filter { it.isFile }.sorted().forEach(::addMedia)
    }

    /** The media scanner's part: [file] joins the media store. */
    fun addMedia(file: File) {
        app.contentResolver.insert(MediaStore.Files.getContentUri("external"), ContentValues().apply { put(MediaStore.MediaColumns.DATA, file.path) })
    }

    /** Launches the app's launcher activity, as the home screen does, and gives the Dart side on its engine. */
    fun launch(): DartSide {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        launched = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        return DartSide(this, (activity as FlutterActivity).flutterEngine.dartExecutor.binaryMessenger)
    }

    /** The user closes the app. */
    fun close() {
        launched?.destroy()
        launched = null
    }

    /** Runs what waits on the main thread and answers what the app started. */
    fun serve() {
        shadowOf(Looper.getMainLooper()).idle()
        val shadowApp = shadowOf(app)
        while (true) {
            val started = shadowApp.nextStartedActivity ?: break
            when (started.action) {
                Intent.ACTION_OPEN_DOCUMENT_TREE -> answerPicker(started)
                PackageManager.ACTION_REQUEST_PERMISSIONS -> answerPermissions(started)
                else -> onActivity(started)
            }
        }
        while (true) runService(shadowApp.nextStartedService ?: break)
    }

    /** Serves until [done] or [millis] pass; whether [done]. */
    fun serveUntil(millis: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (true) {
            serve()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(2)
        }
    }

    private fun answerPicker(request: Intent) {
        val activity = activity!!
        if (!pickFolders) return shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        File(storage, kindToPick).mkdirs()
        val tree = DocumentsContract.buildTreeDocumentUri(DocumentStorageProvider.AUTHORITY, kindToPick)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION))
    }

    private fun answerPermissions(request: Intent) {
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        if (grantPermissions) shadowOf(app).grantPermissions(*names)
        else names.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, refused.add(it)) }
        shadowOf(activity!!).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, names.map { app.checkSelfPermission(it) }.toIntArray()))
    }

    @Suppress("UNCHECKED_CAST")
    private fun runService(intent: Intent) {
        val name = intent.component!!.className
        val controller = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
        val service = controller.get().apply { onStartCommand(intent, 0, 1) }
        if (shadowOf(service).isStoppedBySelf) services.remove(name)!!.destroy()
        onService(service)
    }
}

/** The app's Dart side: calls on com.soldavo.app/channel and listens on com.soldavo.app/events. */
class DartSide(private val phone: Phone, private val messenger: BinaryMessenger) {
    val events = ArrayList<Any?>()
    var onEvent: (Any?) -> Unit = { events += it }

    fun listen() = EventChannel(messenger, "com.soldavo.app/events").listen(null, object : EventChannel.EventSink {
        override fun success(event: Any?) = onEvent(event)
    })

    fun cancel() = EventChannel(messenger, "com.soldavo.app/events").cancel(null)

    /** Calls [method]; its reply comes as the phone is served. */
    fun send(method: String, arguments: Map<String, Any?> = emptyMap()): Reply {
        if (method == "pickBackupFolder") phone.kindToPick = arguments["kind"] as? String ?: ""
        return Reply().also { MethodChannel(messenger, "com.soldavo.app/channel").invokeMethod(method, arguments, it) }
    }

    /** Calls [method] and serves the phone until its reply. */
    fun call(method: String, arguments: Map<String, Any?> = emptyMap()): Reply =
        send(method, arguments).also { reply -> check(phone.serveUntil { reply.done }) { "no reply to $method" } }
}

class Reply : MethodChannel.Result {
    var done = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        value = result
        done = true
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        code = errorCode
        message = errorMessage
        done = true
    }

    override fun notImplemented() {
        notImplemented = true
        done = true
    }
}
