/*
 * Stand-in for androidx.work (not served here): a small working WorkManager with the members that
 * AutoSync and SyncWorker use. A request runs its worker on a background thread at once or, where
 * it has content-URI triggers, once one of those URIs (or a descendant, where asked) changes,
 * handing the changed URIs to the worker. Periodic work runs at once and then every interval until
 * cancelled. Unique work follows its policy. The network, battery and trigger-delay constraints
 * are held on the request and not waited for: the stand-in phone is always on an unmetered
 * network and never low on battery.
 */
package androidx.work

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

enum class NetworkType { UNMETERED }

enum class ExistingWorkPolicy { REPLACE, KEEP, APPEND_OR_REPLACE }

enum class ExistingPeriodicWorkPolicy { UPDATE }

class Constraints(
    val requiredNetworkType: NetworkType?,
    val requiresBatteryNotLow: Boolean,
    val contentUriTriggers: List<Pair<Uri, Boolean>>,
    val triggerContentUpdateDelayMillis: Long,
    val triggerContentMaxDelayMillis: Long,
) {
    class Builder {
        private var networkType: NetworkType? = null
        private var batteryNotLow = false
        private val triggers = ArrayList<Pair<Uri, Boolean>>()
        private var updateDelay = -1L
        private var maxDelay = -1L

        fun setRequiredNetworkType(networkType: NetworkType) = apply { this.networkType = networkType }
        fun setRequiresBatteryNotLow(requiresBatteryNotLow: Boolean) = apply { batteryNotLow = requiresBatteryNotLow }
        fun addContentUriTrigger(uri: Uri, triggerForDescendants: Boolean) = apply { triggers += uri to triggerForDescendants }
        fun setTriggerContentUpdateDelay(duration: Long, timeUnit: TimeUnit) = apply { updateDelay = timeUnit.toMillis(duration) }
        fun setTriggerContentMaxDelay(duration: Long, timeUnit: TimeUnit) = apply { maxDelay = timeUnit.toMillis(duration) }
        fun build() = Constraints(networkType, batteryNotLow, triggers.toList(), updateDelay, maxDelay)
    }
}

open class WorkRequest(val workerClass: Class<out Worker>, val constraints: Constraints?, val intervalMillis: Long)

class OneTimeWorkRequest(workerClass: Class<out Worker>, constraints: Constraints?) : WorkRequest(workerClass, constraints, 0) {
    class Builder(private val workerClass: Class<out Worker>) {
        private var constraints: Constraints? = null
        fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }
        fun build() = OneTimeWorkRequest(workerClass, constraints)
    }
}

class PeriodicWorkRequest(workerClass: Class<out Worker>, constraints: Constraints?, intervalMillis: Long) :
    WorkRequest(workerClass, constraints, intervalMillis) {
    class Builder(private val workerClass: Class<out Worker>, repeatInterval: Long, repeatIntervalTimeUnit: TimeUnit) {
        private val intervalMillis = repeatIntervalTimeUnit.toMillis(repeatInterval)
        private var constraints: Constraints? = null
        fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }
        fun build() = PeriodicWorkRequest(workerClass, constraints, intervalMillis)
    }
}

class WorkerParameters(val triggeredContentUris: List<Uri>)

abstract class Worker(context: Context, private val workerParams: WorkerParameters) {
    val applicationContext: Context = context.applicationContext
    val triggeredContentUris: List<Uri> get() = workerParams.triggeredContentUris

    abstract fun doWork(): Result

    class Result private constructor() {
        companion object {
            fun success() = Result()
        }
    }
}

class WorkManager private constructor(private val context: Context) {
    private val pool = Executors.newScheduledThreadPool(2)
    private val named = HashMap<String, MutableList<Work>>()

    @Synchronized
    fun enqueueUniqueWork(uniqueWorkName: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) {
        val last = live(uniqueWorkName).lastOrNull()
        if (last != null && policy == ExistingWorkPolicy.KEEP) return
        if (policy == ExistingWorkPolicy.REPLACE) cancelUniqueWork(uniqueWorkName)
        val work = Work(request)
        live(uniqueWorkName) += work
        if (last != null && policy == ExistingWorkPolicy.APPEND_OR_REPLACE) last.next = work else work.start()
    }

    /** UPDATE: work already there keeps its schedule and takes the new request. */
    @Synchronized
    fun enqueueUniquePeriodicWork(uniqueWorkName: String, policy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest) {
        val current = live(uniqueWorkName).lastOrNull()
        if (current != null) current.request = request else Work(request).also { live(uniqueWorkName) += it }.start()
    }

    @Synchronized
    fun cancelUniqueWork(uniqueWorkName: String) {
        named.remove(uniqueWorkName)?.forEach { it.cancel() }
    }

    private fun live(name: String) = named.getOrPut(name) { ArrayList() }.apply { removeAll { it.finished } }

    private inner class Work(@Volatile var request: WorkRequest) {
        var next: Work? = null
        var finished = false
        private var future: Future<*>? = null
        private var observer: ContentObserver? = null

        fun start() {
            val triggers = request.constraints?.contentUriTriggers.orEmpty()
            if (triggers.isNotEmpty()) {
                observer = object : ContentObserver(null) {
                    override fun onChange(selfChange: Boolean, uri: Uri?) = fire(listOfNotNull(uri))
                }.also { o -> triggers.forEach { (uri, descendants) -> context.contentResolver.registerContentObserver(uri, descendants, o) } }
            } else if (request.intervalMillis > 0) {
                future = pool.scheduleAtFixedRate({ run(emptyList()) }, 0, request.intervalMillis, TimeUnit.MILLISECONDS)
            } else {
                future = pool.submit { run(emptyList()); finish() }
            }
        }

        private fun fire(uris: List<Uri>) {
            synchronized(this@WorkManager) {
                if (observer == null) return
                stopObserving()
                future = pool.submit { run(uris); finish() }
            }
        }

        private fun run(uris: List<Uri>) {
            try {
                request.workerClass.getConstructor(Context::class.java, WorkerParameters::class.java)
                    .newInstance(context, WorkerParameters(uris)).doWork()
            } catch (error: Exception) {
                Log.e("WorkManager", "worker ${request.workerClass.name} failed", error)
            }
        }

        private fun finish() {
            synchronized(this@WorkManager) {
                if (!finished) {
                    finished = true
                    next?.start()
                }
            }
        }

        fun cancel() {
            finished = true
            stopObserving()
            future?.cancel(false)
        }

        private fun stopObserving() {
            observer?.let { context.contentResolver.unregisterContentObserver(it) }
            observer = null
        }
    }

    companion object {
        private var instance: WorkManager? = null

        /** One WorkManager for each application. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): WorkManager {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: WorkManager(app).also { instance = it }
        }
    }
}
