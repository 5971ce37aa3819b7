/*
 * Reads and writes string settings in the private preferences file srec_preferences of the context
 * MobSDK holds, so MobSDK.init has to run before any call. Keys that were never written give null.
 */
package cn.milalia.core.biz;

import android.content.Context;
import android.content.SharedPreferences;

import com.mob.MobSDK;

/** The recorder's preferences, kept in the app's shared preferences across restarts. */
public class RecPreferences {

    private static final RecPreferences instance = new RecPreferences();

    public static RecPreferences getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return MobSDK.getContext().getSharedPreferences("srec_preferences", Context.MODE_PRIVATE);
    }

    public String getToken() {
        return prefs().getString("token", null);
    }

    public void setToken(String token) {
        // commit writes synchronously, so a read right after this call sees the new token.
        prefs().edit().putString("token", token).commit();
    }

    public String getUserId() {
        return prefs().getString("userid", null);
    }

    public String getAuthToken() {
        return prefs().getString("authtoken", null);
    }
}
