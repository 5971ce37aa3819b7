/*
 * Starts uploads of recorded videos through UploadConfig, relays their progress and completion to
 * one static listener, and opens the share screen for a stored video. Each upload path picks a
 * title: the tags first, then the description, then a string resource. It registers an update
 * listener that sends either a Result or the current progress, then calls prepareUpload, whose
 * Runnable starts the upload. Because the listener field is read at every callback, setting it
 * again redirects events from uploads already running.
 */
package cn.milalia.uploader.uploadvideo;

import android.content.Context;
import android.text.TextUtils;

import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.uploader.biz.UploadConfig;
import cn.milalia.uploader.biz.upload.UploadActivity;

import com.mob.MobSDK;
import com.mob.tools.FakeActivity;
import com.mob.tools.proguard.PublicMemberKeeper;
import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

public class UploadVideoUtils implements PublicMemberKeeper{
    /**
     * Shared by all uploads and read on each update rather than captured, so the most recently set
     * listener receives every event; while null, events are silently dropped.
     */
    private static UploadLinstener  uploadListener;

    public interface UploadLinstener{
        void onResultOk(Result result);

        void onResultProgress(int value);
    }

    public static class Result implements PublicMemberKeeper{
        public String mp4url;
        public String vid;
    }

    public static void setUploadLinstener(UploadLinstener listener) {
        uploadListener = listener;
    }

    /**
     * 使用视频录制数据库中的ID上传视频
     */
    public static void upload(String videoId, final Context context,final boolean isShowProgress) {
        VideoInfoBase base = UploadConfig.getVideoInfo(videoId);
        // A fresh config is created from the stored record's id, and the record's title,
        // description, tags and extras are copied onto it before the upload is prepared.
        final UploadConfig config = UploadConfig.createConfig(base.getId());
        config.setTitle(base.getTitle());
        config.setDescription(base.getDescription());
        config.setTags(base.getTags());
        config.setExtras(base.getExtras());
        String title = resolveTitle(base,context);
        // Registered before prepareUpload so that updates raised once the upload starts reach the
        // listener.
        config.addUpdateListener(new VideoInfoBase.OnUpdateListener() {
            public void onRemove(VideoInfoBase vib) {
            }

            public void onUpdate(VideoInfoBase vib) {
                // A finished config produces one Result built from the config's mp4 url and vid;
                // any other update only forwards getProgress.
                if (config.isFinished()) {
                    if (uploadListener != null) {
                            Result result = new Result();
                            result.mp4url = config.getMp4url();
                            result.vid = config.getVid();
                            uploadListener.onResultOk(result);
                        }
                } else {
                    if (uploadListener != null) {
                        uploadListener.onResultProgress(config.getProgress());
                    }
                }
            }
        });
        // The upload begins only when prepareUpload runs this Runnable, passing on whether
        // progress should be shown.
        config.prepareUpload(context, title, new Runnable() {
            public void run() {
                config.start(context, isShowProgress);
            }
        });
    }

    /**
     * 使用上传的视频文字信息
     */
    public static void upload(final UploadConfig config, final Context context,final boolean isShowProgress) {
        // The config is used as given, so its tags and description decide the title here.
        String title = resolveTitleFromStrings(config.getTags(),config.getDescription(),context);
        config.addUpdateListener(new VideoInfoBase.OnUpdateListener() {
            public void onRemove(VideoInfoBase vib) {
            }

            public void onUpdate(VideoInfoBase vib) {
                if (config.isFinished()) {
                    if (uploadListener != null) {
                            Result result = new Result();
                            result.mp4url = config.getMp4url();
                            // In this path vid comes from the extras entry "videoId", and the cast
                            // throws ClassCastException if that entry holds a non-String value.
                            result.vid = (String) config.getExtras().get("videoId");
                            uploadListener.onResultOk(result);
                        }
                } else {
                    if (uploadListener != null) {
                        uploadListener.onResultProgress(config.getProgress());
                    }
                }
            }
        });
        config.prepareUpload(context, title, new Runnable() {
            public void run() {
                config.start(context, isShowProgress);
            }
        });
    }

    /**
     * Blank values count as missing because each candidate is trimmed before checking, so tags "
     * " with description "Beach" yields "Beach"; a blank resource string gives "", so the result
     * is never null.
     */
    private static String resolveTitle(VideoInfoBase bean,final Context context) {
        String title = bean.getTags();
        if ((title == null) || (TextUtils.isEmpty(title.trim()))) {
            title = bean.getDescription();
            if ((title == null) || (TextUtils.isEmpty(title.trim()))) {
                title = context.getString(ResHelper.getStringRes(context,"srec_share_a_video_clip"));
                if ((title == null) || (TextUtils.isEmpty(title.trim()))) {
                    title = "";
                }
            }
        }
        return title;
    }
    /**
     * Applies the same fallback order as resolveTitle, but to plain strings, for callers that
     * supply their own config.
     */
    private static String resolveTitleFromStrings(String tags,String description,Context context) {
        String title = tags;
        if ((title == null) || (TextUtils.isEmpty(title.trim()))) {
            title = description;
            if ((title == null) || (TextUtils.isEmpty(title.trim()))) {
                title = context.getString(ResHelper.getStringRes(context,"srec_share_a_video_clip"));
                if ((title == null) || (TextUtils.isEmpty(title.trim()))) {
                    title = "";
                }
            }
        }
        return title;
    }

    /**
     * 分享视频，分享界面返回后执行回调
     */
    public static void shareVideo(long id,final Runnable callback) {
        // The current screen orientation is read from the SDK context and handed to UploadActivity
        // before the share screen is created.
        int orientation = MobSDK.getContext().getResources().getConfiguration().orientation;
        UploadActivity.setOrientation(orientation);
        UploadActivity share = new UploadActivity();
        UploadConfig config = UploadConfig.fromId(id);
        share.setConfig(config);
        // The callback runs when the share screen returns a result, whatever the data holds; a
        // null callback is simply skipped.
        share.showForResult(MobSDK.getContext(), null, new FakeActivity() {
            public void onResult(HashMap<String, Object> data) {
                if (callback!= null) {
                    callback.run();
                }
            }
        });
    }
    /**
     * 分享视频，不执行回调
     */
    public static void shareVideo(long id) {
        int orientation = MobSDK.getContext().getResources().getConfiguration().orientation;
        UploadActivity.setOrientation(orientation);
        UploadActivity share = new UploadActivity();
        UploadConfig config = UploadConfig.fromId(id);
        share.setConfig(config);
        // The result is ignored; an empty FakeActivity is still passed to showForResult.
        share.showForResult(MobSDK.getContext(), null, new FakeActivity() {
            public void onResult(HashMap<String, Object> data) {
            }
        });
    }
}
