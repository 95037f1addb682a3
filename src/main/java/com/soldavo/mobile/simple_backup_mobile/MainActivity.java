/*
 * Runs the app's single Flutter screen on the engine from BackupEngineHolder rather than on an
 * engine of its own. It keeps that engine alive when the activity is destroyed. It also forwards
 * permission and activity results to the shared bridge, which this activity registers with itself
 * while it is alive.
 */
package com.soldavo.mobile.simple_backup_mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import unnamed.FlutterActivity;
import unnamed.FlutterEngine;

/**
 * Single activity entry point. The Flutter engine and the bridge live in
 * [BackupEngineHolder].
 */
public final class MainActivity extends FlutterActivity {

    @Override
    public FlutterEngine provideFlutterEngine(Context context) {
        return BackupEngineHolder.INSTANCE.engine(context);
    }

    @Override
    public boolean shouldDestroyEngineWithHost() {
        // Returning false keeps the cached engine, and its bridge, alive after this activity is
        // destroyed.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // engine() runs first so that the bridge exists, because getBridge() throws until it does.
        // The activity is handed to the bridge before super.onCreate.
        BackupEngineHolder.INSTANCE.engine(getApplicationContext());
        BackupEngineHolder.INSTANCE.getBridge().setActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        NativeBridge bridge = BackupEngineHolder.INSTANCE.getBridge();
        // The bridge is cleared only if it still points at this instance. A newer activity that
        // already registered itself, as when an activity is recreated, keeps its place.
        if (bridge.getActivity() == this) {
            bridge.setActivity(null);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BackupEngineHolder.INSTANCE.getBridge().onPermissionsResult(requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BackupEngineHolder.INSTANCE.getBridge().onFolderResult(requestCode, resultCode, data);
    }
}
