/*
 * Shows the upload screen in a horizontal LinearLayout when init runs.
 */
package cn.milalia.uploader.biz.upload;

import android.widget.LinearLayout;

/** The upload screen with the texts beside the controls. */
public class LandscapePresenter extends UploadPresenter {

    public void init() {
        show(LinearLayout.HORIZONTAL);
    }
}
