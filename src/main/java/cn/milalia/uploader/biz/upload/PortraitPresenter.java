/*
 * Shows the upload screen in a vertical LinearLayout when init runs.
 */
package cn.milalia.uploader.biz.upload;

import android.widget.LinearLayout;

/** The upload screen with the texts above the controls. */
public class PortraitPresenter extends UploadPresenter {

    public void init() {
        show(LinearLayout.VERTICAL);
    }
}
