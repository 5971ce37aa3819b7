/*
 * Runs UploadVideoUtils.upload on recordings and watches its listener, which collects each
 * progress value and the final Result. The tests cover an upload by id with a toast, an upload of
 * an UploadConfig whose videoId extra becomes the Result's vid, and a failing submit that must
 * only be logged.
 */
package cn.milalia.uploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import cn.milalia.uploader.biz.UploadConfig;
import cn.milalia.uploader.uploadvideo.UploadVideoUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadVideoUtilsTest extends UploaderTestBase {

    private final ArrayList<Integer> progress = new ArrayList<Integer>();
    private UploadVideoUtils.Result result;

    private void listen() {
        UploadVideoUtils.setUploadLinstener(new UploadVideoUtils.UploadLinstener() {
            public void onResultOk(UploadVideoUtils.Result r) {
                result = r;
            }

            public void onResultProgress(int value) {
                progress.add(value);
            }
        });
    }

    @Test
    public void uploadsARecordingById() throws Exception {
        long id = record("a title", "", "", null);
        listen();
        // true shows progress toasts, checked through ShadowToast below.
        UploadVideoUtils.upload(String.valueOf(id), RuntimeEnvironment.getApplication(), true);
        await(() -> result != null);

        // The 300 KB file reports several steps, each above the one before, ending at 100.
        assertTrue(progress.size() > 1);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) > progress.get(i - 1));
        }
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // The toast text is the string srec_upload_progress filled in with 100.
        assertEquals("Uploading: 100%", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(video.toPath()), fetch(result.mp4url));
        // With empty tags, the service gets a default title rather than the recording's title.
        assertEquals("Shared a video clip", service.videos.get(result.vid).get("title"));
    }

    @Test
    public void uploadsAConfigWithTheVidOfItsExtra() throws Exception {
        HashMap<String, Object> extras = new HashMap<String, Object>();
        extras.put("videoId", "game-42");
        UploadConfig config = UploadConfig.fromId(record("", "a description", "tag", extras));
        listen();
        UploadVideoUtils.upload(config, RuntimeEnvironment.getApplication(), false);
        await(() -> result != null);

        // The Result carries the videoId extra as its vid, while the service stores the upload
        // under config.getVid().
        assertEquals("game-42", result.vid);
        assertArrayEquals(Files.readAllBytes(video.toPath()), fetch(result.mp4url));
        HashMap<String, Object> meta = service.videos.get(config.getVid());
        assertEquals("tag", meta.get("title"));
        // Each extra reaches the service as a key and value pair in attdata.
        assertEquals(List.of(Map.of("key", "videoId", "value", "game-42")), meta.get("attdata"));
    }

    @Test
    public void aFailedSubmitIsLoggedAndStartsNoUpload() throws Exception {
        // Stopping the service first makes the submit fail.
        service.stop();
        listen();
        UploadVideoUtils.upload(String.valueOf(record("", "", "", null)), RuntimeEnvironment.getApplication(), true);
        // Waits for a warning under the RecLog tag, the sign that the failure was logged.
        await(() -> ShadowLog.getLogsForTag("RecLog").stream().anyMatch(l -> l.type == Log.WARN));

        assertTrue(progress.isEmpty());
        assertNull(result);
    }
}
