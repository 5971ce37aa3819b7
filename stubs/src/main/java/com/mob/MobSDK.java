/* Stand-in for the helper SDK's entry point (no registry serves that SDK): holds the app's context and app key. */
package com.mob;

import android.content.Context;

public class MobSDK {

    private static Context context;
    private static String appkey;

    public static void init(Context context, String appkey) {
        MobSDK.context = context.getApplicationContext();
        MobSDK.appkey = appkey;
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppkey() {
        return appkey;
    }
}
