/*
 * Chooses a page's layout and allowed screen rotation from one orientation value shared by all
 * pages, which has to be set before the page is created.
 */
package cn.milalia.core.gui;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import com.mob.tools.FakeActivity;

/** A page built for the orientation given before it is shown. */
public abstract class BasePage extends FakeActivity {

    private static int orientation;

    public static void setOrientation(int orientation) {
        BasePage.orientation = orientation;
    }

    protected abstract void initPortrait();

    protected abstract void initLandscape();

    @Override
    public void onCreate() {
        // Only the landscape constant gives landscape; any other value, including the unset 0,
        // gives portrait, with the sensor choosing between its two directions.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            initLandscape();
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            initPortrait();
        }
    }
}
