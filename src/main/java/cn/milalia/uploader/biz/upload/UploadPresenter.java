package cn.milalia.uploader.biz.upload;

import cn.milalia.core.gui.BasePresenter;
import cn.milalia.uploader.biz.UploadConfig;

public abstract class UploadPresenter extends BasePresenter<UploadActivity> {

    protected UploadConfig config;

    public void setConfig(UploadConfig config) {
        this.config = config;
    }

    public void release() {}

}
