/*
 * Runs the whole library path once from the command line: a recording is added, uploaded through
 * UploadVideoUtils while the main looper is idled until a result arrives, its mp4url is read back
 * and compared with the file, and then the upload screen is opened and its texts printed. The
 * video property has to name an existing file; the other texts default to empty and the app key to
 * example-app. The service is stopped in finally, so a failure does not leave it running.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.milalia.core.biz.VideoInfoBase;
import cn.milalia.uploader.uploadvideo.UploadVideoUtils;

import com.mob.MobSDK;
import com.mob.tools.PageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import videoservice.VideoService;

/** The host app's part, on Robolectric standing for the phone and the video service's stand-in:
 * mvn -B test -Dtest=Example -Dvideo=/path/clip.mp4 -Dtags=... -Ddescription=... */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private UploadVideoUtils.Result result;

    @Test
    public void run() throws Exception {
        VideoService service = new VideoService();
        try {
            MobSDK.init(RuntimeEnvironment.getApplication(), System.getProperty("appkey", "example-app"));
            // the recorder's part: the recorded file goes into the recordings database
            File video = new File(System.getProperty("video"));
            long id = VideoInfoBase.add(video.getPath(), System.getProperty("title", ""),
                    System.getProperty("description", ""), System.getProperty("tags", ""), null);

            UploadVideoUtils.setUploadLinstener(new UploadVideoUtils.UploadLinstener() {
                public void onResultOk(UploadVideoUtils.Result r) {
                    System.out.println("result: vid " + r.vid + ", mp4url " + r.mp4url);
                    result = r;
                }

                public void onResultProgress(int value) {
                    System.out.println("progress: " + value);
                }
            });
            UploadVideoUtils.upload(String.valueOf(id), RuntimeEnvironment.getApplication(), true);
            // 600000 ms gives the upload ten minutes; the looper is idled so that the Handler
            // callbacks that set result get to run.
            long end = System.currentTimeMillis() + 600000;
            while (result == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // A failed submit leaves result null and is written to the log, as
            // UploadVideoUtilsTest shows.
            if (result == null) {
                throw new AssertionError("no result; see the log above");
            }
            // Reads the whole mp4url and prints whether it equals the local file byte for byte.
            try (InputStream in = new URL(result.mp4url).openStream()) {
                System.out.println("mp4url serves the file's bytes: "
                        + Arrays.equals(in.readAllBytes(), Files.readAllBytes(video.toPath())));
            }

            UploadVideoUtils.shareVideo(id, new Runnable() {
                public void run() {
                    System.out.println("the upload screen returned");
                }
            });
            // Robolectric records started Intents without starting them, so the PageActivity is
            // built here from the next one.
            Activity screen = Robolectric.buildActivity(PageActivity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
            System.out.println("the upload screen:");
            print(screen.findViewById(android.R.id.content));
        } finally {
            service.stop();
        }
    }

    /**
     * Prints every TextView, buttons and edit fields included, depth first; other views without
     * children print nothing.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
