package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Flutter host's activity: on create it attaches the engine that
 * {@link #provideFlutterEngine} gives, and lets it go on destroy.
 */
public class FlutterActivity extends Activity {
  public FlutterEngine flutterEngine;

  public FlutterEngine provideFlutterEngine(Context context) {
    return null;
  }

  public boolean shouldDestroyEngineWithHost() {
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = provideFlutterEngine(this);
  }

  @Override
  public void onDestroy() {
    if (shouldDestroyEngineWithHost()) flutterEngine = null;
    super.onDestroy();
  }
}
