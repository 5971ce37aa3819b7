/* Stand-in for the helper SDK's resource and parsing helper (no registry serves that SDK). */
package com.mob.tools.utils;

import android.content.Context;
import android.text.TextUtils;

public class ResHelper {

    /** The id of the app's string resource of that name, 0 where there is none. */
    public static int getStringRes(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /** Empty or null text is 0; other text that is no number throws NumberFormatException. */
    public static long parseLong(String text) {
        return TextUtils.isEmpty(text) ? 0 : Long.parseLong(text.trim());
    }

    public static int parseInt(String text) {
        return TextUtils.isEmpty(text) ? 0 : Integer.parseInt(text.trim());
    }
}
