/*
 * Writes info-level text to logcat under the tag "EmuCoreService".
 */
package com.android.emu.coreservice;

import android.util.Log;

public class Logger {
    public static void LogCat(String text) {
        Log.i("EmuCoreService", text);
    }
}
