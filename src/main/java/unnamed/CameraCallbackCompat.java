package unnamed;

import android.hardware.camera2.CameraManager;

/**
 * Forwards a camera access priority change to a {@link CameraManager.AvailabilityCallback}.
 */
public abstract class CameraCallbackCompat {
  public static void notifyPrioritiesChanged(CameraManager.AvailabilityCallback callback) {
    callback.onCameraAccessPrioritiesChanged();
  }
}
