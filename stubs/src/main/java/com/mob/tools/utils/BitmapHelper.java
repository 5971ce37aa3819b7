/* Stand-in for the helper SDK's bitmap helper (no registry serves that SDK). */
package com.mob.tools.utils;

import android.graphics.Color;

public class BitmapHelper {

    /** Composes the first colour over the second, as painting one on the other does. */
    public static int mixAlpha(int top, int bottom) {
        float a1 = Color.alpha(top) / 255f;
        float a2 = Color.alpha(bottom) / 255f * (1 - a1);
        float a = a1 + a2;
        if (a == 0) {
            return 0;
        }
        return Color.argb(Math.round(a * 255),
                Math.round((Color.red(top) * a1 + Color.red(bottom) * a2) / a),
                Math.round((Color.green(top) * a1 + Color.green(bottom) * a2) / a),
                Math.round((Color.blue(top) * a1 + Color.blue(bottom) * a2) / a));
    }
}
