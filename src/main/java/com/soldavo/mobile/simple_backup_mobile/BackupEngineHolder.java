/*
 * Keeps one Flutter engine for the whole process in the Flutter engine cache, under ENGINE_ID,
 * together with the NativeBridge attached to it. engine() is the only place that builds the engine
 * and sets the bridge, so engine() must run before getBridge(). Activities and other callers then
 * share the same engine and bridge.
 */
package com.soldavo.mobile.simple_backup_mobile;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import unnamed.DartEntrypoint;
import unnamed.FlutterEngine;
import unnamed.FlutterEngineCache;

/**
 * Owns the single process-wide Flutter engine, registered as the cached engine under
 * [ENGINE_ID], together with the bridge registered on it.
 */
public final class BackupEngineHolder {
    /**
     * Cache key. engine() builds a new engine and a new bridge whenever no engine is stored under
     * this key.
     */
    public static final String ENGINE_ID = "phone_backup_engine";

    public static final BackupEngineHolder INSTANCE = new BackupEngineHolder();

    /**
     * Volatile, so getBridge(), which takes no lock, sees the bridge written inside the
     * synchronized engine().
     */
    private static volatile NativeBridge bridge;

    private BackupEngineHolder() {}

    /** The engine, creating and caching it on first use. */
    public final synchronized FlutterEngine engine(Context context) {
        FlutterEngine cached = FlutterEngineCache.getInstance().engines.get(ENGINE_ID);
        if (cached != null) {
            return cached;
        }
        Context appContext = context.getApplicationContext();
        // The application context is used so that the engine does not hold on to an activity.
        FlutterEngine engine = new FlutterEngine(appContext);

        NativeBridge nativeBridge = new NativeBridge(appContext);
        // The bridge is registered before the Dart entrypoint runs, so its handlers are in place
        // before any Dart code starts.
        nativeBridge.register(engine.dartExecutor.binaryMessenger);
        bridge = nativeBridge;

        engine.dartExecutor.executeDartEntrypoint(DartEntrypoint.createDefault(), null);
        FlutterEngineCache.getInstance().engines.put(ENGINE_ID, engine);
        return engine;
    }

    public final NativeBridge getBridge() {
        NativeBridge current = bridge;
        // The bridge is still null if engine() has never run, and this throws instead of returning
        // null.
        if (current == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bridge");
            throw null;
        }
        return current;
    }
}
