/* Stand-in for the helper SDK's device authorizer (no registry serves that SDK): a device id made once for
 * each install of the app and kept in its preferences. */
package com.mob.commons.authorize;

import android.content.Context;
import android.content.SharedPreferences;

import com.mob.MobSDK;
import com.mob.commons.SHAREREC;

import java.util.UUID;

public class DeviceAuthorizer {

    public static synchronized String authorize(SHAREREC product) {
        SharedPreferences sp = MobSDK.getContext().getSharedPreferences("mob_commons", Context.MODE_PRIVATE);
        String key = "duid_" + product.getProductTag();
        String duid = sp.getString(key, null);
        if (duid == null) {
            duid = UUID.randomUUID().toString();
            sp.edit().putString(key, duid).commit();
        }
        return duid;
    }
}
