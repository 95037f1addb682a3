package com.soldavo.mobile.simple_backup_mobile

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * One auto-sync scan, run by [AutoSync]'s media trigger, periodic run and catch-up. The Dart side
 * does the scan itself with fetchMediaAssets and its minId; this asks it to, through the engine.
 */
class SyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // The media trigger is one-time: arm it again for the next change.
        if (triggeredContentUris.isNotEmpty()) AutoSync.armTrigger(applicationContext)
        Handler(Looper.getMainLooper()).post {
            // Creates the engine when the app is not open.
            BackupEngineHolder.INSTANCE.engine(applicationContext)
            BackupEngineHolder.INSTANCE.bridge.sendEvent(mapOf("type" to "autoSyncScan"))
        }
        return Result.success()
    }
}
