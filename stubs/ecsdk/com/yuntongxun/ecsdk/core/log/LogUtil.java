/* Stand-in for the IM SDK's logger, writing to android.util.Log. */
package com.yuntongxun.ecsdk.core.log;

import android.util.Log;

public class LogUtil {
    public static String makeTag(Class<?> cls) {
        return "ECSDK." + cls.getSimpleName();
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String format, Object[] args) {
        Log.d(tag, String.format(format, args));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String format, Object[] args) {
        Log.e(tag, format + " " + java.util.Arrays.toString(args));
    }
}
