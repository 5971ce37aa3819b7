/*
 * Calls UploadApi directly and checks its answers against the service the base class starts. Every
 * call reports through the same callback, which only collects Messages: arg1 is 1 with a result
 * map, 0 with a Throwable and 2 for progress. awaitEnd waits until the last collected message is
 * not progress, and awaitResult also requires success and clears the list so the next call starts
 * fresh.
 */
package cn.milalia.uploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;

import cn.milalia.core.biz.RecPreferences;
import cn.milalia.core.biz.UploadOffsetNotFoundException;
import cn.milalia.uploader.biz.upload.UploadApi;

import com.mob.tools.utils.Hashon;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import videoservice.VideoService;

public class UploadApiTest extends UploaderTestBase {

    private final ArrayList<Message> messages = new ArrayList<Message>();
    private final Handler.Callback callback = msg -> messages.add(msg);

    /** The last message, once one other than progress has come. */
    private Message awaitEnd() throws InterruptedException {
        await(() -> !messages.isEmpty() && messages.get(messages.size() - 1).arg1 != 2);
        return messages.get(messages.size() - 1);
    }

    private HashMap<String, Object> awaitResult() throws InterruptedException {
        Message msg = awaitEnd();
        // The message's obj becomes the assertion text, so a failure shows the Throwable behind
        // it.
        assertEquals(String.valueOf(msg.obj), 1, msg.arg1);
        messages.clear();
        return (HashMap<String, Object>) msg.obj;
    }

    @Test
    public void answersProfileAndAppInfo() throws Throwable {
        // The id passed to getProfile comes back as userid; the null app key below falls back to
        // the one given to MobSDK.init, test-app.
        UploadApi.getProfile("u7", callback);
        assertEquals("u7", awaitResult().get("userid"));
        UploadApi.getAppInfo(null, callback);
        assertEquals("test-app", awaitResult().get("appkey"));
        // fetchAppInfo returns its map directly instead of through the callback.
        assertEquals("other-app", UploadApi.fetchAppInfo("other-app").get("appkey"));
    }

    @Test
    public void submitsTheVideoWithItsMetadata() throws Exception {
        // The shadow serves these values to MediaMetadataRetriever for this path, as a real file
        // would carry them.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5300");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        UploadApi.submitVideo(video.getPath(), "clip", null, callback);
        HashMap<String, Object> result = awaitResult();

        String vid = (String) result.get("vid");
        assertEquals(VideoService.UPLOAD_ADDRESS + vid, result.get("uploadUrl"));
        HashMap<String, Object> meta = service.videos.get(vid);
        // A duration of 5300 milliseconds reaches the service as a length of 5, in whole seconds.
        assertEquals(5, meta.get("length"));
        // The 1280 by 720 frame, wider than tall, reaches the service as screenType 1.
        assertEquals(1, meta.get("screenType"));
        // A null attdata reaches the service as an empty list.
        assertEquals(List.of(), meta.get("attdata"));
    }

    @Test
    public void updatesTheVidOfALocalFile() throws Exception {
        // updateVid gives the local path a vid on the service, which maps that vid back to the
        // path.
        UploadApi.updateVid(video.getPath(), "clip", null, callback);
        HashMap<String, Object> result = awaitResult();

        assertEquals(video.getPath(), service.videoIds.get(result.get("vid")));
        assertEquals(VideoService.UPLOAD_ADDRESS + result.get("vid"), result.get("uploadUrl"));
    }

    @Test
    public void uploadStopsOnAFlagAndGoesOnFromTheServersOffset() throws Exception {
        UploadApi.submitVideo(video.getPath(), "clip", null, callback);
        HashMap<String, Object> submitted = awaitResult();
        HashMap<String, Object> stopFlags = new HashMap<String, Object>();
        // With stop set before the call, the upload ends with arg1 0 and the message network is
        // stopped.
        stopFlags.put("stop", true);
        UploadApi.uploadVideo(video.getPath(), (String) submitted.get("uploadUrl"), stopFlags, callback);
        Message stopped = awaitEnd();
        assertEquals(0, stopped.arg1);
        assertEquals("network is stopped", ((Throwable) stopped.obj).getMessage());

        messages.clear();
        // Clearing the flags and calling again with the same address finishes the upload, resuming
        // from the offset the server reports.
        stopFlags.clear();
        UploadApi.uploadVideo(video.getPath(), (String) submitted.get("uploadUrl"), stopFlags, callback);
        assertEquals(1, awaitEnd().arg1);
        // The message before the final one is the last progress, 100.
        assertEquals(100, messages.get(messages.size() - 2).obj);
        assertArrayEquals(Files.readAllBytes(video.toPath()), fetch((String) submitted.get("mp4url")));
    }

    @Test
    public void uploadToAnUnknownAddressFails() throws Exception {
        // An address the service does not know answers without an Offset header, which gives
        // UploadOffsetNotFoundException.
        UploadApi.uploadVideo(video.getPath(), VideoService.UPLOAD_ADDRESS + "none", new HashMap<String, Object>(), callback);
        Message msg = awaitEnd();
        assertEquals(0, msg.arg1);
        assertTrue(msg.obj instanceof UploadOffsetNotFoundException);
    }

    @Test
    public void aTokenTheServiceNoLongerKnowsIsReplaced() throws Exception {
        UploadApi.getAppInfo(null, callback);
        awaitResult();
        String token = RecPreferences.getInstance().getToken();
        // A new service knows no earlier token, so the stored one is no longer valid.
        service.stop();
        service = new VideoService();

        UploadApi.getAppInfo(null, callback);
        assertEquals("test-app", awaitResult().get("appkey"));
        // The call still succeeds, and a new token has replaced the stored one.
        assertNotEquals(token, RecPreferences.getInstance().getToken());
    }

    @Test
    public void aRequestTheServiceCantReadFailsWithItsStatusAndDescription() throws Exception {
        UploadApi.getAppInfo(null, callback);
        awaitResult();
        // the device id changes under the token, so the service decodes the body with the wrong key
        RuntimeEnvironment.getApplication().getSharedPreferences("mob_commons", 0).edit().clear().commit();

        UploadApi.getProfile(null, callback);
        Message msg = awaitEnd();
        assertEquals(0, msg.arg1);
        // The failure's message is JSON holding the service's status and description.
        assertEquals(Map.of("status", 400, "description", "The service could not read the request"),
                new Hashon().fromJson(((Throwable) msg.obj).getMessage()));
    }
}
