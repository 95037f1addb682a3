package com.soldavo.mobile.simple_backup_mobile;

import android.app.Application;
import android.util.Log;

/**
 * Application entry point. When auto-sync is enabled, it schedules the auto-sync
 * catch-up as the process starts.
 */
public final class BackupApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            AutoSync sync = AutoSync.INSTANCE;
            if (sync.isEnabled(this)) {
                sync.catchUp(this);
            }
        } catch (Exception e) {
            Log.e("BackupApplication", "could not schedule the auto-sync catch-up", e);
        }
    }
}
