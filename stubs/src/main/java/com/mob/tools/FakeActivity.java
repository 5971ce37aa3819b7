/* Stand-in for the helper SDK's page object (no registry serves that SDK): a page shown inside PageActivity,
 * the Activity that the manifest declares. */
package com.mob.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public class FakeActivity {

    static final HashMap<String, FakeActivity> shown = new HashMap<String, FakeActivity>();

    protected Activity activity;
    private FakeActivity resultReceiver;
    private HashMap<String, Object> result;

    public Activity getActivity() {
        return activity;
    }

    /** Starts PageActivity for this page; when the page finishes, receiver.onResult gets its result. */
    public void showForResult(Context context, Intent intent, FakeActivity receiver) {
        resultReceiver = receiver;
        Intent i = intent == null ? new Intent() : intent;
        i.setClass(context, PageActivity.class);
        String key = String.valueOf(System.identityHashCode(this));
        synchronized (shown) {
            shown.put(key, this);
        }
        i.putExtra(PageActivity.PAGE, key);
        if (!(context instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(i);
    }

    public void onCreate() {
    }

    public void onDestroy() {
    }

    public void onResult(HashMap<String, Object> data) {
    }

    public void setResult(HashMap<String, Object> data) {
        result = data;
    }

    public void finish() {
        if (activity != null) {
            activity.finish();
        }
        if (resultReceiver != null) {
            resultReceiver.onResult(result);
        }
    }
}
