package unnamed;

import java.util.HashMap;

/** Stand-in for the Flutter engine cache (part of the Flutter host): engines by id. */
public final class FlutterEngineCache {
  private static final FlutterEngineCache INSTANCE = new FlutterEngineCache();
  public final HashMap<String, FlutterEngine> engines = new HashMap<>();

  public static FlutterEngineCache getInstance() {
    return INSTANCE;
  }
}
