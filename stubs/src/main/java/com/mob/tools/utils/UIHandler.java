/* Stand-in for the helper SDK's main-thread handler (no registry serves that SDK). */
package com.mob.tools.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class UIHandler {

    /** Hands the message to the callback on the main thread; a null callback drops it. */
    public static void sendMessage(final Message msg, final Handler.Callback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (callback != null) {
                    callback.handleMessage(msg);
                }
            }
        });
    }
}
