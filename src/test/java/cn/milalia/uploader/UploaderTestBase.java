/*
 * Gives each uploader test a fresh service, MobSDK set up with the app key test-app, and a
 * temporary 300 KB video file, all undone after the test. record adds that file to the recordings
 * database, await drives the main looper while polling a condition, and fetch reads a URL whole.
 */
package cn.milalia.uploader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.milalia.core.biz.VideoInfoBase;

import com.mob.MobSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Random;
import java.util.function.BooleanSupplier;

import videoservice.VideoService;

/** Runs each test as an app runs the library: MobSDK.init, against the video service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class UploaderTestBase {

    protected VideoService service;
    protected File video;

    @Before
    public void startService() throws Exception {
        service = new VideoService();
        MobSDK.init(RuntimeEnvironment.getApplication(), "test-app");
        video = File.createTempFile("clip", ".mp4");
        byte[] bytes = new byte[300 * 1024];
        // Seed 1 fills the file with the same bytes on every run, so comparisons against downloads
        // are repeatable.
        new Random(1).nextBytes(bytes);
        Files.write(video.toPath(), bytes);
    }

    @After
    public void stopService() throws Exception {
        service.stop();
        video.delete();
    }

    /** The recorder's part: adds the video file as a recording. */
    protected long record(String title, String description, String tags, HashMap<String, Object> extras) {
        return VideoInfoBase.add(video.getPath(), title, description, tags, extras);
    }

    /** Runs the main looper until the condition holds, for 20 seconds at the most. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling handles the messages waiting on the main looper, so Handler callbacks can
            // change the condition between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a condition that became true at the deadline still
        // passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
