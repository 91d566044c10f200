/*
 * Writes error-level logs through Android Log only while DEBUG is true.
 */
package com.solrelix.utils;

import android.util.Log;

public class MyLog {
    private final static boolean DEBUG = true;

    public static void e(String name, String msg) {
        if (DEBUG)
            Log.e(name, msg);
    }

    /** 暂时不写这个方法 */
    public static void w() {

    }
}
