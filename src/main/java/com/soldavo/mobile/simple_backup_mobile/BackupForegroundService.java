/*
 * Runs a foreground service whose notification shows backup progress. Each start command reads a
 * title, message, progress and maximum from its extras and builds a new notification. It then
 * calls startForeground with the same NOTIFICATION_ID, so each update replaces the notification
 * already shown. Every start other than a stop also makes sure the Wi-Fi and wake locks are held.
 * A start with ACTION_STOP, or the service being destroyed, releases both locks.
 */
package com.soldavo.mobile.simple_backup_mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.NotificationCompatBuilder;

/**
 * Foreground service that shows backup progress in a notification while holding
 * a Wi-Fi lock and a wake lock.
 */
public final class BackupForegroundService extends Service {

    public static final String CHANNEL_ID = "backup_progress";
    /**
     * Fixed ID shared by every startForeground call, which makes each progress update replace the
     * one before it.
     */
    public static final int NOTIFICATION_ID = 4783;

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_PROGRESS = "progress";
    public static final String EXTRA_MAX = "max";

    public static final String ACTION_STOP = "com.soldavo.STOP";

    public static final Companion Companion = new Companion(null);

    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is not a stop request; it falls through and builds a notification from the
        // defaults below.
        if (ACTION_STOP.equals(intent == null ? null : intent.getAction())) {
            releaseLocks();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }

        acquireLocks();

        // Without an intent the defaults are an empty title and message, progress 0 and maximum
        // 100. getStringExtra can still return null when the extra is absent, which the null
        // checks below turn into "".
        String title = intent == null ? "" : intent.getStringExtra(EXTRA_TITLE);
        String message = intent == null ? "" : intent.getStringExtra(EXTRA_MESSAGE);
        int progress = intent == null ? 0 : intent.getIntExtra(EXTRA_PROGRESS, 0);
        int max = intent == null ? 100 : intent.getIntExtra(EXTRA_MAX, 100);

        Notification notification = build(
                title == null ? "" : title,
                message == null ? "" : message,
                progress,
                max
        );

        // From Android Q the foreground service type is passed explicitly, here as data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        // START_NOT_STICKY means the system does not restart the service by itself after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the locks in case ACTION_STOP never arrived.
        releaseLocks();
        super.onDestroy();
    }

    // Both locks are created once and not reference-counted, so repeated start
    // commands hold each of them at most once.
    private void acquireLocks() {
        try {
            if (wifiLock == null) {
                WifiManager wifiManager = (WifiManager) getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                wifiLock = wifiManager.createWifiLock(
                        WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                        "phonebackup:wifi"
                );
                wifiLock.setReferenceCounted(false);
            }
            // The isHeld check skips a lock that is already held, so repeated progress updates do
            // not call acquire again.
            if (wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire();

            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "phonebackup:transfer"
                );
                wakeLock.setReferenceCounted(false);
            }
            // The wake lock times out after 24 hours.
            if (wakeLock != null && !wakeLock.isHeld()) {
                // 24L * 60 * 60 * 1000 = 86,400,000 ms. The long literal keeps the product in long
                // arithmetic.
                wakeLock.acquire(24L * 60 * 60 * 1000);
            }
        } catch (Exception ignored) {
            // Lock failures are ignored.
        }
    }

    /**
     * Each lock is released in its own try block, so a failure on the Wi-Fi lock does not stop the
     * wake lock from being released.
     */
    private void releaseLocks() {
        try {
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        } catch (Exception ignored) {
        }
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {
        }
    }

    private Notification build(String title, String message, int progress, int max) {
        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every build. Android keeps an existing channel's settings
            // when the same ID is created again, so this does not reset them.
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID,
                    "",
                    NotificationManager.IMPORTANCE_LOW
            ));
        }
        NotificationCompatBuilder builder = new NotificationCompatBuilder(this, CHANNEL_ID);
        builder.contentTitle = NotificationCompatBuilder.limitCharSequenceLength(title);
        builder.contentText = NotificationCompatBuilder.limitCharSequenceLength(message);
        builder.notification.icon = android.R.drawable.stat_sys_upload;
        // The ongoing flag keeps the notification from being swiped away. The only-alert-once flag
        // stops repeated updates from alerting again.
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        // Indeterminate progress when no maximum is known.
        builder.progressMax = max;
        // For example, progress 30 with max 120 fills a quarter of the bar.
        builder.progress = progress;
        builder.progressIndeterminate = max <= 0;
        return builder.build();
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}
    }
}
