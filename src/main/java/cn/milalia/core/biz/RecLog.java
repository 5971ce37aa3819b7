/*
 * Writes the library's debug and warning lines to Android's log under one tag, through a single
 * shared instance; d(Throwable) logs the whole stack trace as debug text, while w hands the
 * throwable to Log.w.
 */
package cn.milalia.core.biz;

import android.util.Log;

public class RecLog {

    private static final String TAG = "RecLog";
    private static final RecLog instance = new RecLog();

    public static RecLog getInstance() {
        return instance;
    }

    /** The message is a format only when arguments follow it. */
    public void d(String msg, Object... args) {
        Log.d(TAG, args.length > 0 ? String.format(msg, args) : msg);
    }

    public void d(Throwable t) {
        Log.d(TAG, Log.getStackTraceString(t));
    }

    public void w(Throwable t) {
        Log.w(TAG, t);
    }
}
