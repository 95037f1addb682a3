/*
 * Builds a platform notification from directly set fields; unlike androidx, whose setters cut
 * title and text to 5120 characters, it passes them untrimmed.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;

/**
 * Stand-in for androidx.core's notification builder (androidx.core is not served here): the fields
 * and methods that are used, built into a platform notification.
 */
public final class NotificationCompatBuilder {
  private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;
  private final Context context;
  private final String channelId;
  public final Notification notification = new Notification();
  public CharSequence contentTitle;
  public CharSequence contentText;
  public int progressMax;
  public int progress;
  public boolean progressIndeterminate;

  public NotificationCompatBuilder(Context context, String channelId) {
    this.context = context;
    this.channelId = channelId;
  }

  public static CharSequence limitCharSequenceLength(CharSequence text) {
    return text != null && text.length() > MAX_CHARSEQUENCE_LENGTH ? text.subSequence(0, MAX_CHARSEQUENCE_LENGTH) : text;
  }

  public void setFlag(int mask, boolean value) {
    notification.flags = value ? notification.flags | mask : notification.flags & ~mask;
  }

  public Notification build() {
    Notification built = new Notification.Builder(context, channelId)
        .setContentTitle(contentTitle)
        .setContentText(contentText)
        .setSmallIcon(notification.icon)
        .setProgress(progressMax, progress, progressIndeterminate)
        .build();
    built.flags |= notification.flags;
    return built;
  }
}
