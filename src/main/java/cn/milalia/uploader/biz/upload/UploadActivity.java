/*
 * Hosts the upload screen: initPortrait or initLandscape picks the presenter. onCreate then styles
 * the window, keeps the screen on, and hands the config and this page to that presenter before
 * starting it. onDestroy lets the presenter unregister before the page goes away.
 */
package cn.milalia.uploader.biz.upload;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;

import cn.milalia.core.gui.BasePage;
import cn.milalia.uploader.biz.UploadConfig;

import com.mob.tools.utils.BitmapHelper;

public class UploadActivity extends BasePage {

    private BitmapDrawable background;
    private UploadConfig config;
    private UploadPresenter presenter;

    public void setConfig(UploadConfig config) {
        this.config = config;
    }

    protected void initPortrait() {
        presenter = new PortraitPresenter();
    }

    protected void initLandscape() {
        presenter = new LandscapePresenter();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // With no background drawable, the window gets a plain color mixed by BitmapHelper
        // instead.
        if (background == null) {
            int color = BitmapHelper.mixAlpha(0x7f000000, 0x00ffffff);
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(color));
        } else {
            activity.getWindow().setBackgroundDrawable(background);
        }
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // presenter is set only by initPortrait or initLandscape, so one of them must run before
        // onCreate, and setConfig must run before it too.
        presenter.setConfig(config);
        presenter.setPage(this);
        presenter.init();
    }

    @Override
    public void onDestroy() {
        presenter.release();
        super.onDestroy();
    }

}
