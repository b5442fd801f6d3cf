package info.jalnerex.tumblean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import info.jalnerex.tumblean.ui.LoginFragment;
import info.jalnerex.tumblean.ui.ThumbViewFragment;
import info.jalnerex.tumblean.ui.UIActivity;

/** The launcher starts the login screen, or the dashboard for a stored user. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void withoutStoredUserTheLoginScreenShows() throws Exception {
        UIActivity activity = launch();
        assertTrue(current(activity) instanceof LoginFragment);
        assertEquals("Please Login", activity.getActionBar().getTitle());
    }

    @Test
    public void withStoredUserTheDashboardShows() throws Exception {
        storeUser();
        UIActivity activity = launch();
        assertTrue(current(activity) instanceof ThumbViewFragment);
        assertEquals("dashboard", current(activity).getTag());
    }
}
