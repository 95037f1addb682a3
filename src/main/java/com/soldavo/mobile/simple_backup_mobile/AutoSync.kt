package com.soldavo.mobile.simple_backup_mobile

import android.content.Context
import android.provider.MediaStore
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Configures WHEN automatic sync runs. Two mechanisms:
 *
 *  - Content-URI trigger: runs a scan when MediaStore images or videos change.
 *  - Periodic: the safety net.
 *
 * [catchUp] runs one scan without waiting for either. [disable] cancels all
 * three names.
 */
object AutoSync {
    /**
     * WorkManager keeps work by these names across restarts, so renaming one leaves the old work
     * running under the old name, where disable no longer reaches it.
     */
    private const val PERIODIC = "auto_sync_periodic"
    private const val TRIGGER = "auto_sync_trigger"
    private const val CATCH_UP = "auto_sync_catchup"

    // Remembers whether auto-sync is enabled.
    private const val PREFS = "autosync"

    /**
     * Unmetered network and battery not low apply to every path. Only the trigger request adds
     * media URIs; the periodic and catch-up requests run on schedule or on demand.
     */
    private fun constraints(media: Boolean): Constraints =
        Constraints.Builder()
            .setRequiredNetworkType(NetworkType.UNMETERED)
            .setRequiresBatteryNotLow(true)
            .apply {
                if (media) {
                    addContentUriTrigger(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)
                    addContentUriTrigger(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true)
                    // One burst of captures becomes one wake-up.
                    setTriggerContentUpdateDelay(15, TimeUnit.SECONDS)
                    // With the 15 s update delay, the run waits for 15 s with no change, but never
                    // more than 60 s after the first one; a photo every 5 s for two minutes still
                    // wakes it at 60 s.
                    setTriggerContentMaxDelay(60, TimeUnit.SECONDS)
                }
            }
            .build()

    /**
     * Watch for new media.
     *
     * [policy] decides what happens to the scan already queued. APPEND_OR_REPLACE
     * is the default because it queues rather than cancels: a scan that has
     * begun finishes, and the new one runs after it.
     */
    fun armTrigger(context: Context, policy: ExistingWorkPolicy = ExistingWorkPolicy.APPEND_OR_REPLACE) {
        // A one-time request fires once, so after it runs nothing watches MediaStore until this is
        // called again.
        WorkManager.getInstance(context).enqueueUniqueWork(
            TRIGGER,
            policy,
            OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setConstraints(constraints(media = true))
                .build(),
        )
    }

    /**
     * Back-fill what was missed while nothing was listening: one scan,
     * without waiting for a media event or the periodic run.
     */
    fun catchUp(context: Context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            CATCH_UP,
            ExistingWorkPolicy.KEEP, // a scan already queued must not be cancelled
            OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setConstraints(constraints(media = false))
                .build(),
        )
    }

    fun disable(context: Context) {
        remember(context, false)
        WorkManager.getInstance(context).apply {
            cancelUniqueWork(PERIODIC)
            cancelUniqueWork(TRIGGER)
            cancelUniqueWork(CATCH_UP)
        }
    }

    fun enable(context: Context) {
        remember(context, true)
        // UPDATE keeps the existing schedule and applies changed constraints.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC,
            ExistingPeriodicWorkPolicy.UPDATE, // apply changed constraints
            PeriodicWorkRequest.Builder(SyncWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(constraints(media = false))
                .build(),
        )
        // Arm now, not only on the next event.
        armTrigger(context, ExistingWorkPolicy.REPLACE)
    }

    /**
     * False when nothing was ever stored.
     */
    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", false)

    /**
     * apply() writes to disk in the background; isEnabled in this process sees the value at once.
     */
    private fun remember(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("enabled", enabled).apply()
    }
}
