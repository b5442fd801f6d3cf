/*
 * Walks through the OAuth login in the login fragment's WebView. The test reads the authorization
 * URL the view loaded, requests it itself to get the 302 redirect a browser would follow, and
 * hands the callback URL to the view's WebViewClient. Successful logins are then checked through
 * the token and secret saved in the default SharedPreferences and through a dashboard load and a
 * text post made with them. A callback without a verifier must leave the login screen and the
 * preferences untouched.
 */
package info.jalnerex.tumblean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import info.jalnerex.tumblean.helper.AppSession;
import info.jalnerex.tumblean.ui.LoginFragment;
import info.jalnerex.tumblean.ui.ThumbViewFragment;
import info.jalnerex.tumblean.ui.UIActivity;

/** The OAuth login in the web view. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    /**
     * Waits until the login view has loaded a URL, the authorization page whose address authorize
     * then requests.
     */
    private WebView webView(UIActivity activity) throws Exception {
        final WebView view = (WebView) current(activity).getView().findViewById(R.id.custom_webview);
        waitFor(() -> shadowOf(view).getLastLoadedUrl() != null);
        return view;
    }

    /** The browser's part: the authorization page answers with a redirect to the callback. */
    private String authorize(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Redirects are not followed, so the 302 status and its Location header, the callback URL
        // with the verifier, can be read.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    /** Launches with no user and follows the login web view through the stand-in's sign-in. */
    private UIActivity logIn() throws Exception {
        // AppSession.user is a static field, so it is reset here to keep a user from an earlier
        // test out of this launch.
        AppSession.user = null;
        UIActivity activity = launch();
        WebView view = webView(activity);
        String redirect = authorize(shadowOf(view).getLastLoadedUrl());
        // shouldOverrideUrlLoading returns true when the client takes over the callback URL, which
        // starts the token exchange.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect));
        return activity;
    }

    @Test
    public void theRedirectWithAVerifierStoresTheTokenAndOpensTheDashboard() throws Exception {
        final UIActivity activity = logIn();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The exchange runs asynchronously; user_exists turning true marks it done.
        waitFor(() -> prefs.getBoolean(activity.getString(R.string.user_exists), false));
        // The access prefixes show that the stored values are the access token and secret, not the
        // request ones.
        assertTrue(prefs.getString(activity.getString(R.string.user_token), "").startsWith("access"));
        assertTrue(prefs.getString(activity.getString(R.string.user_secret), "").startsWith("access-secret"));
        assertTrue(current(activity) instanceof ThumbViewFragment);
        // the dashboard is the new user's: the stand-in answers only an issued token
        assertEquals(20, grid(activity, 20).getAdapter().getCount());
    }

    @Test
    public void aTextPostRightAfterTheLoginReachesTheUsersBlog() throws Exception {
        UIActivity activity = logIn();
        waitFor(() -> AppSession.user != null);
        // The posting screen is opened from the menu only after the session user is known, so the
        // post has a blog to go to.
        shadowOf(activity).clickMenuItem(R.id.action_posting);
        idle();
        // header, Photo, Video, Text
        activity.getActionBar().setSelectedNavigationItem(3);
        idle();
        ((EditText) activity.findViewById(R.id.posting_post_content)).setText("First words");
        activity.findViewById(R.id.posting_send_post).performClick();
        waitFor(() -> api.postsOf("jalnerex").get(0).has("body")
                && api.postsOf("jalnerex").get(0).get("body").getAsString().equals("First words"));
    }

    @Test
    public void aRedirectWithoutAVerifierChangesNothing() throws Exception {
        UIActivity activity = launch();
        WebView view = webView(activity);
        // The callback has an oauth_token but no oauth_verifier, so the client returns false and
        // leaves the URL to the web view.
        assertFalse(shadowOf(view).getWebViewClient()
                .shouldOverrideUrlLoading(view, "tumblean://oauth/callback?oauth_token=request1"));
        idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(activity.getString(R.string.user_exists), false));
        assertTrue(current(activity) instanceof LoginFragment);
    }
}
