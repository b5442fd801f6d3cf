/*
 * Covers the full-screen viewer reached by tapping a detail page. For a photo it checks that the
 * action bar and the system bars hide and that a tap toggles them; for a video, that the right URL
 * plays and that the controller's buttons seek and pause. System UI flags are read back from the
 * view after each step, and dispatchSystemUiVisibilityChanged plays the part of the system's
 * callback before each tap.
 */
package info.jalnerex.tumblean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import info.jalnerex.tumblean.helper.FullScreenHelper;
import info.jalnerex.tumblean.ui.FullScreenFragment;
import info.jalnerex.tumblean.ui.UIActivity;
import info.jalnerex.tumblean.views.CustomVideoView;

/** A photo or a video on the full screen. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenTest extends AppTestBase {

    /** Opens the post's detail from the dashboard and taps its first page. */
    private View tapFirstPage(UIActivity activity, long id) throws Exception {
        // openPost returns the DetailFragment, and the click on its first page is what replaces it
        // with the FullScreenFragment.
        page(openPost(activity, id), 0).performClick();
        assertTrue(current(activity) instanceof FullScreenFragment);
        // support-v4 wraps the fragment's own view
        return ((ViewGroup) current(activity).getView()).getChildAt(0);
    }

    @Test
    public void aPhotoFillsTheScreenAndATapTogglesTheBars() throws Exception {
        storeUser();
        UIActivity activity = launch();
        View full = tapFirstPage(activity, 2001L);
        assertTrue(full.findViewById(R.id.bitmap_fullscreen) != null);
        assertFalse(activity.getActionBar().isShowing());
        // SYSTEM_UI_FLAG_FULLSCREEN set on the view means the status bar is hidden.
        assertTrue((full.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        // the system reports the bars hidden, then the tap shows them again
        full.dispatchSystemUiVisibilityChanged(full.getSystemUiVisibility());
        full.performClick();
        assertEquals(0, full.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        full.dispatchSystemUiVisibilityChanged(full.getSystemUiVisibility());
        full.performClick();
        assertTrue((full.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        // bit 8 hides the navigation alone and lays nothing out under the bars
        FullScreenHelper navigation = FullScreenHelper.create(activity, full, 8);
        navigation.hide();
        // An equality rather than a mask test proves no other flag is set; show then clears every
        // flag back to 0.
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, full.getSystemUiVisibility());
        navigation.show();
        assertEquals(0, full.getSystemUiVisibility());

        activity.onBackPressed();
        idle();
        // Leaving the full screen must bring the action bar back.
        assertTrue(activity.getActionBar().isShowing());
    }

    @Test
    public void theVideoPlaysAndTheControllerMovesAndPausesIt() throws Exception {
        storeUser();
        UIActivity activity = launch();
        View full = tapFirstPage(activity, 2003L);
        CustomVideoView video = (CustomVideoView) full.findViewById(R.id.custom_vv);
        // The shadow keeps the URI handed to the video view, which must be the api's media URL for
        // video_1.mp4.
        assertEquals(api.mediaUrl("video_1.mp4"), shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());

        full.findViewById(R.id.ffwd).performClick();
        // getCurrentPosition is in milliseconds: fast-forward lands at 15000 and rewind then at
        // 10000, a 5000 ms step back.
        assertEquals(15000, video.getCurrentPosition());
        full.findViewById(R.id.rew).performClick();
        assertEquals(10000, video.getCurrentPosition());
        // The pause button toggles: the first click pauses, the second resumes playing.
        full.findViewById(R.id.pause).performClick();
        assertFalse(video.isPlaying());
        full.findViewById(R.id.pause).performClick();
        assertTrue(video.isPlaying());
    }
}
