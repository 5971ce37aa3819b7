/* Stand-in for the helper SDK's Activity that shows a FakeActivity page (no registry serves that SDK). */
package com.mob.tools;

import android.app.Activity;
import android.os.Bundle;

public class PageActivity extends Activity {

    static final String PAGE = "page";

    private FakeActivity page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (FakeActivity.shown) {
            page = FakeActivity.shown.remove(getIntent().getStringExtra(PAGE));
        }
        if (page == null) {
            finish();
            return;
        }
        page.activity = this;
        page.onCreate();
    }

    @Override
    protected void onDestroy() {
        if (page != null) {
            page.onDestroy();
        }
        super.onDestroy();
    }
}
