/*
 * Writes warnings and errors to logcat under one tag while the static enabled flag is true; error
 * also skips null messages.
 */
package ble.log;

import android.util.Log;

/**
 * log for debug
 */
public final class Logger {

    /**
     * whether enabled logcat
     */
    public static boolean enabled = true;

    public static void warn(String msg) {
        if (enabled) Log.w("FastBle", msg);
    }

    public static void error(String msg) {
        if (enabled && msg != null) Log.e("FastBle", msg);
    }

}
