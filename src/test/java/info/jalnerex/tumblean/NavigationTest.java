/*
 * Tests moving between screens through the back stack, the up button and the home menu item, the
 * double back press that quits at the root, and the time limit on error warnings. Time-dependent
 * behaviour is driven by advancing the Robolectric main looper's clock with advance. Loads are
 * started directly through TumblrLoader.loadDashboard, and their requests are counted in the api's
 * request log.
 */
package info.jalnerex.tumblean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import info.jalnerex.tumblean.helper.TumblrLoader;
import info.jalnerex.tumblean.ui.UIActivity;

/** Moving between screens, and the error notices. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends AppTestBase {

    /**
     * Up counts as shown when the action bar's DISPLAY_HOME_AS_UP display option is set.
     */
    private static boolean upShown(UIActivity activity) {
        return (activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private static void back(UIActivity activity) {
        // Calls onKeyDown directly, as a hardware back key would, then idles so any fragment
        // change or toast has run.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static void advance(long seconds) {
        // Moves the paused main looper's clock forward and runs the delayed tasks that fall due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void upAndHomeReturnToTheOneDashboard() throws Exception {
        storeUser();
        UIActivity activity = launch();
        grid(activity, 20);
        assertFalse(upShown(activity));

        activity.showBlogFeed("musicbox");
        idle();
        // Opening a blog feed pushes one back stack entry and shows the up button; up then returns
        // to the fragment tagged dashboard.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(upShown(activity));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertEquals("dashboard", current(activity).getTag());
        assertFalse(upShown(activity));

        activity.showBlogFeed("musicbox");
        // Two feeds are stacked; the home item must pop both, leaving an empty back stack with the
        // dashboard on top.
        activity.showTagFeed("light");
        idle();
        shadowOf(activity).clickMenuItem(R.id.action_home);
        idle();
        assertEquals("dashboard", current(activity).getTag());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void atTheRootTheSecondBackWithinThreeSecondsQuits() throws Exception {
        storeUser();
        UIActivity activity = launch();
        back(activity);
        assertTrue(shows(activity, "Press Back Again To Quit"));
        assertFalse(activity.isFinishing());
        // Four seconds on, the first press has expired, so the next press counts as a new first
        // one; the press after it is within three seconds and finishes the activity.
        advance(4);
        back(activity);
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedTokenWarnsOnceWithinTenSeconds() throws Exception {
        // Stores a token and secret the api never issued, so each dashboard request is refused.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(context().getString(R.string.user_exists), true)
                .putString(context().getString(R.string.user_token), "never-issued")
                .putString(context().getString(R.string.user_secret), "never-issued").commit();
        UIActivity activity = launch();
        String warning = "Tumblr authorization failed. Please login again.";
        waitFor(() -> shows(activity, warning));
        TumblrLoader.loadDashboard(0, null, null);
        // The launch made the first dashboard request; waiting for a count of 2 ensures the second
        // refusal has happened.
        waitFor(() -> api.requests().stream().filter(r -> r.startsWith("GET /v2/user/dashboard")).count() == 2);
        // Four seconds on, the first toast has ended and the second refusal raised none; seven
        // more seconds, eleven in all, pass the ten-second window, so the third refusal warns
        // again.
        advance(4);
        assertFalse(shows(activity, warning));
        advance(7);
        TumblrLoader.loadDashboard(0, null, null);
        waitFor(() -> shows(activity, warning));
    }

    @Test
    public void aFailedConnectionWarnsOnceWithinTenSeconds() throws Exception {
        storeUser();
        UIActivity activity = launch();
        grid(activity, 20);
        // Stopping the api server makes the following requests fail to connect.
        api.stop();
        String warning = "Connection failed. Please check your network settings.";
        TumblrLoader.loadDashboard(0, null, null);
        waitFor(() -> shows(activity, warning));
        TumblrLoader.loadDashboard(0, null, null);
        // Real time lets the second request fail before the looper clock moves past the first
        // toast; no warning may show after that.
        Thread.sleep(500);
        advance(4);
        assertFalse(shows(activity, warning));
    }
}
