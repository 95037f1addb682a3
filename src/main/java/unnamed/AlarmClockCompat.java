/*
 * Thin static wrappers over AlarmManager's alarm-clock API. setAlarmClock takes its info as Object
 * and casts it, so it expects a value from createAlarmClockInfo; any other type throws
 * ClassCastException.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;

/**
 * Helper for accessing API features added in API 21 (Android 5.0 Lollipop)
 */
public abstract class AlarmClockCompat {
  public static void setAlarmClock(AlarmManager mgr, Object info, PendingIntent pendingIntent) {
    mgr.setAlarmClock((AlarmManager.AlarmClockInfo) info, pendingIntent);
  }

  public static AlarmManager.AlarmClockInfo createAlarmClockInfo(long triggerTime, PendingIntent showIntent) {
    return new AlarmManager.AlarmClockInfo(triggerTime, showIntent);
  }
}
