/*
 * Opens the upload screen through UploadVideoUtils.shareVideo and checks its layout, orientation
 * and buttons. share records the temporary video, starts the PageActivity from the Intent that
 * shareVideo asked for and returns the screen's root LinearLayout, whose first child holds the
 * text fields and second the controls. The returned flag shows when shareVideo's Runnable has run.
 */
package cn.milalia.uploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.milalia.uploader.uploadvideo.UploadVideoUtils;

import com.mob.tools.PageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class UploadScreenTest extends UploaderTestBase {

    private boolean returned;
    private Activity activity;

    /** Shares a recording and starts the Activity that it asks for, as the phone would; answers the screen. */
    private LinearLayout share(String title, String description, String tags) {
        UploadVideoUtils.shareVideo(record(title, description, tags, null), () -> returned = true);
        activity = Robolectric.buildActivity(PageActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        return (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static EditText field(LinearLayout screen, int index) {
        // Fields sit at the odd children 1, 3 and 5 of the first part, so index 2 gives child 5.
        return (EditText) ((ViewGroup) screen.getChildAt(0)).getChildAt(2 * index + 1);
    }

    private static Button control(LinearLayout screen, int index) {
        // Controls start at child 1 of the second part: index 0 is the upload button and 1 the
        // close button, as the tests use them.
        return (Button) ((ViewGroup) screen.getChildAt(1)).getChildAt(index + 1);
    }

    @Test
    public void opensPortraitWithTheVideosTexts() {
        LinearLayout screen = share("a title", "a description", "tags");
        assertEquals(LinearLayout.VERTICAL, screen.getOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("a title", field(screen, 0).getText().toString());
        assertEquals("a description", field(screen, 1).getText().toString());
        assertEquals("tags", field(screen, 2).getText().toString());
    }

    @Test
    public void opensLandscapeWithTheVideosTexts() {
        // A landscape configuration set before sharing makes the page lay out horizontally and
        // request sensor landscape.
        RuntimeEnvironment.setQualifiers("+land");
        LinearLayout screen = share("a title", "a description", "tags");
        assertEquals(LinearLayout.HORIZONTAL, screen.getOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("a title", field(screen, 0).getText().toString());
    }

    @Test
    public void uploadsTheEditedTextsAndReturns() throws Exception {
        LinearLayout screen = share("a title", "a description", "tags");
        field(screen, 2).setText("edited tags");
        control(screen, 0).performClick();
        // await idles the main looper until the upload's Runnable has set returned.
        await(() -> returned);

        assertTrue(activity.isFinishing());
        // The edited tags, not the title field, become the service's title.
        assertEquals("edited tags", service.videos.values().iterator().next().get("title"));
    }

    @Test
    public void closeReturnsWithoutUploading() {
        LinearLayout screen = share("a title", "a description", "tags");
        // Close runs the Runnable at once and finishes the screen without reaching the service.
        control(screen, 1).performClick();

        assertTrue(returned);
        assertTrue(activity.isFinishing());
        assertTrue(service.videos.isEmpty());
    }
}
