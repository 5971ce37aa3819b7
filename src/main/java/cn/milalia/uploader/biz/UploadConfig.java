/*
 * Loads a recorded video by id and uploads it in two steps: prepareUpload submits its title and
 * extras and stores the upload address, vid and mp4url that come back, then start sends the file
 * to that address. Both steps hand the work to UploadApi and get the outcome as a Message on the
 * callback, whose arg1 tells success, failure or progress. start records progress and the finished
 * state, can show them in a toast, and tells the update listeners after every message.
 */
package cn.milalia.uploader.biz;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.milalia.core.biz.RecLog;
import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.uploader.biz.upload.UploadApi;

import com.mob.tools.utils.ResHelper;

import java.util.HashMap;
import java.util.Map;

/** The upload of one recorded video: its texts and extras, and where its upload stands. */
public class UploadConfig extends VideoInfoBase {

    /**
     * Passed on to uploadVideo, which stops sending when the map holds stop set to true, as
     * UploadApiTest shows.
     */
    private final HashMap<String, Object> stopFlags = new HashMap<String, Object>();
    private String uploadUrl;
    private String vid;
    private String mp4url;
    private int progress;
    private boolean finished;
    private Toast toast;

    /** The recorded video of that id in the video recording database, null where there is none. */
    public static VideoInfoBase getVideoInfo(String videoId) {
        VideoInfoBase info = new VideoInfoBase();
        // Long.parseLong throws NumberFormatException for an id that is not a number.
        return info.read(Long.parseLong(videoId)) ? info : null;
    }

    public static UploadConfig createConfig(long id) {
        return fromId(id);
    }

    public static UploadConfig fromId(long id) {
        UploadConfig config = new UploadConfig();
        // An id with no row behind it gives null rather than an empty config.
        return config.read(id) ? config : null;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setExtras(HashMap<String, Object> extras) {
        this.extras = extras;
    }

    public boolean isFinished() {
        return finished;
    }

    public int getProgress() {
        return progress;
    }

    public String getVid() {
        return vid;
    }

    public String getMp4url() {
        return mp4url;
    }

    /** Submits the video under that title, with the extras as attdata, and runs onReady once the
     * service has given its upload address and vid. A failure goes to the log. */
    public void prepareUpload(Context context, String title, final Runnable onReady) {
        HashMap<String, String> attdata = new HashMap<String, String>();
        // Each extra becomes a string; a null value becomes the text null.
        for (Map.Entry<String, Object> extra : extras.entrySet()) {
            attdata.put(extra.getKey(), String.valueOf(extra.getValue()));
        }
        UploadApi.submitVideo(file, title, attdata, new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                // arg1 1 brings the result map; any other value brings a Throwable, and onReady
                // then never runs.
                if (msg.arg1 == 1) {
                    HashMap<String, Object> res = (HashMap<String, Object>) msg.obj;
                    uploadUrl = (String) res.get("uploadUrl");
                    vid = (String) res.get("vid");
                    mp4url = (String) res.get("mp4url");
                    onReady.run();
                } else {
                    RecLog.getInstance().w((Throwable) msg.obj);
                }
                return true;
            }
        });
    }

    /** Uploads the file, telling the update listeners of each progress and of the end. A failure goes
     * to the log. */
    public void start(final Context context, final boolean showProgress) {
        // Uses the uploadUrl that prepareUpload's callback stored, so this belongs after onReady
        // has run.
        UploadApi.uploadVideo(file, uploadUrl, stopFlags, new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                if (msg.arg1 == 0) {
                    RecLog.getInstance().w((Throwable) msg.obj);
                    return true;
                }
                // arg1 1 ends the upload at 100; any other value carries the percentage so far in
                // obj, for example 40.
                finished = msg.arg1 == 1;
                progress = finished ? 100 : (Integer) msg.obj;
                if (showProgress) {
                    String text = context.getString(ResHelper.getStringRes(context, "srec_upload_progress"), progress);
                    // One toast is made and then reused, so each step replaces its text rather
                    // than stacking toasts.
                    if (toast == null) {
                        toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
                    }
                    toast.setText(text);
                    toast.show();
                }
                notifyUpdate();
                return true;
            }
        });
    }
}
