package unnamed;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Stand-in for the Flutter engine (a host program, not rebuilt here): it runs no Dart code.
 * Its messenger routes channels by name, so the Dart side of this process (the start, the tests)
 * reaches what the app registers.
 */
public class FlutterEngine {
  public final DartExecutor dartExecutor = new DartExecutor();

  public FlutterEngine(Context context) {}

  public static final class DartExecutor {
    public final BinaryMessenger binaryMessenger = new BinaryMessenger();
    public void executeDartEntrypoint(DartEntrypoint entrypoint, Object arguments) {}
  }
}
