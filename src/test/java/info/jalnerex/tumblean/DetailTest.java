/*
 * Drives the post detail screen under Robolectric. Each test launches the app with a stored user,
 * taps a dashboard cell through open or openPost, and inspects the pages, header buttons and
 * action bar of the DetailFragment that opens. Server-side results such as likes, deletions and
 * fetched media are checked through the api object's request log and post store. Asynchronous work
 * is awaited with waitFor or drained with idle. The activity field is shared by every open call
 * within one test, so a test that opens several posts presses back between them to return to the
 * dashboard.
 */
package info.jalnerex.tumblean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import info.jalnerex.tumblean.helper.AppSession;
import info.jalnerex.tumblean.helper.LinkClickSupport;
import info.jalnerex.tumblean.ui.DetailFragment;
import info.jalnerex.tumblean.ui.FullScreenFragment;
import info.jalnerex.tumblean.ui.ThumbViewFragment;
import info.jalnerex.tumblean.ui.UIActivity;
import info.jalnerex.tumblean.views.AudioViewHolder;
import info.jalnerex.tumblean.views.FrameView;
import info.jalnerex.tumblean.views.RotatingImageView;

/** A post's detail and its actions. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest extends AppTestBase {

    /**
     * Null until the first open call launches the app; later open calls in the same test reuse it.
     */
    private UIActivity activity;

    /** Launches with the stored user, waits for the user, and taps the dashboard cell of a post. */
    private DetailFragment open(long id) throws Exception {
        // Only the first call launches and waits for the user, so opening a second post costs only
        // the tap on its dashboard cell.
        if (activity == null) {
            storeUser();
            activity = launch();
            waitFor(() -> AppSession.user != null);
        }
        return openPost(activity, id);
    }

    @Test
    public void eachPostTypeGetsItsPage() throws Exception {
        // Each row holds a post id, the class its first page must be an instance of, and a phrase
        // its content text must contain, or null to skip the text check; rows with View.class
        // check only the text, since every page is a View.
        Object[][] cases = {
            {2001L, RotatingImageView.class, null},
            {2011L, View.class, "Morning light"},
            {2006L, View.class, "Which word do you like best?"},
            {2007L, View.class, "Anonymous"},
            {2008L, View.class, "ann: hello"},
            {2009L, View.class, "A useful page"},
            {2010L, View.class, "Nothing is served here."},
            {2004L, AudioViewHolder.class, null},
            {2005L, AudioViewHolder.class, null},
        };
        for (Object[] c : cases) {
            View page = page(open((Long) c[0]), 0);
            // Class.isInstance also accepts subclasses, so View.class matches any page, while
            // RotatingImageView and AudioViewHolder narrow the check for photo and audio posts.
            assertTrue(c[0] + " page", ((Class<?>) c[1]).isInstance(page));
            if (c[2] != null) {
                assertTrue(c[0] + " text", text(page, R.id.detail_text_content_content).contains((String) c[2]));
            }
            // Back returns to the dashboard so that the next open taps a cell there; idle lets the
            // fragment transaction finish before that tap.
            activity.onBackPressed();
            idle();
        }
        // the video's page steps through the thumbnail frames the stand-in holds
        final FrameView frames = (FrameView) page(open(2003L), 0);
        // A request for video_thumb_3 shows the frame view has asked for the third thumbnail URL,
        // not only the first, and the drawable check shows a frame is on screen.
        waitFor(() -> api.requests().contains("GET /media.tumblr.com/video_thumb_3.png") && frames.getDrawable() != null);
    }

    @Test
    public void theAudioPlayerAttachedAgainLoadsNewContent() throws Exception {
        // The holder is detached from its pager and attached again before new content is set; the
        // check on the web view then proves the second call to setContent still reaches it.
        AudioViewHolder holder = (AudioViewHolder) page(open(2004L), 0);
        ViewGroup pager = (ViewGroup) holder.getParent();
        pager.removeView(holder);
        pager.addView(holder);
        holder.setContent("http://www.tumblr.com", "<p>next track</p>", "text/html", "UTF-8", null);
        idle();
        WebView web = (WebView) holder.findViewById(R.id.custom_web_view_audio);
        // The Robolectric shadow records the last loadDataWithBaseURL call, so this reads the HTML
        // the holder actually passed to its WebView.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<p>next track</p>"));
    }

    @Test
    public void severalPhotosArePagesWithACounterAndTheLikeIsHeldByTheStandIn() throws Exception {
        DetailFragment fragment = open(2001L);
        View root = fragment.getView();
        // Post 2001 has three photos, one pager page each, and the header counter is one-based, so
        // current item 1 reads 2 / 3.
        assertEquals(3, pager(fragment).getAdapter().getCount());
        assertEquals("1 / 3", text(root, R.id.detail_frame_header_title));
        pager(fragment).setCurrentItem(1);
        assertEquals("2 / 3", text(root, R.id.detail_frame_header_title));

        // The like button toggles: the first click likes, the second unlikes. Each state is
        // awaited on the api side because the request is asynchronous.
        root.findViewById(R.id.detail_frame_header_like).performClick();
        waitFor(() -> api.isLiked(2001L));
        root.findViewById(R.id.detail_frame_header_like).performClick();
        waitFor(() -> !api.isLiked(2001L));
    }

    @Test
    public void rotateTurnsTheThirdPhotoAfterAVisitToTheFullScreen() throws Exception {
        DetailFragment fragment = open(2001L);
        pager(fragment).setCurrentItem(2);
        idle();
        // Clicking the page opens the full screen. After back, the pager must still be on item 2,
        // and the test waits for its picture before pressing rotate.
        page(fragment, 2).performClick();
        assertTrue(current(activity) instanceof FullScreenFragment);
        activity.onBackPressed();
        idle();
        assertEquals(2, pager(fragment).getCurrentItem());
        // page(fragment, 2) can be null while the pager rebuilds its pages after the return, hence
        // the null check before the cast.
        waitFor(() -> page(fragment, 2) != null && ((ImageView) page(fragment, 2)).getDrawable() != null);
        fragment.getView().findViewById(R.id.detail_frame_header_rotate).performClick();
        assertNotNull(page(fragment, 2).getAnimation());
    }

    @Test
    public void rotateIsHiddenOnlyOnGifPagesAndTurnsTheStillOnes() throws Exception {
        // the set's first and last photos become GIFs, the middle one stays still
        for (int i : new int[] {0, 2}) {
            // Rewrites the URL of the first alt size of photos 0 and 2 in the api's stored post
            // before the detail is opened, so these URLs are what the app receives.
            api.post(2001L).getAsJsonArray("photos").get(i).getAsJsonObject().getAsJsonArray("alt_sizes")
                    .get(0).getAsJsonObject().addProperty("url", api.mediaUrl("animated.gif"));
        }
        DetailFragment fragment = open(2001L);
        View rotate = fragment.getView().findViewById(R.id.detail_frame_header_rotate);
        // Page 0 is a GIF, so rotate starts INVISIBLE; it becomes VISIBLE on the still page 1 and
        // INVISIBLE again on GIF page 2.
        assertEquals(View.INVISIBLE, rotate.getVisibility());
        pager(fragment).setCurrentItem(1);
        idle();
        assertEquals(View.VISIBLE, rotate.getVisibility());
        waitFor(() -> ((ImageView) page(fragment, 1)).getDrawable() != null);
        rotate.performClick();
        assertNotNull(page(fragment, 1).getAnimation());
        pager(fragment).setCurrentItem(2);
        idle();
        assertEquals(View.INVISIBLE, rotate.getVisibility());
    }

    @Test
    public void aTextPostHasTabsItsNotesAfterTheFetchAndTagLinks() throws Exception {
        DetailFragment fragment = open(2011L);
        final View page = page(fragment, 0);
        // The tags tab label carries the tag count in parentheses; post 2011 has two tags.
        assertEquals("Tags(2)", text(page, R.id.detail_text_header_tags));
        page.findViewById(R.id.detail_text_header_notes).performClick();
        // Notes arrive only after their tab is clicked, so the test waits until the names of
        // noting blogs appear in the content view.
        waitFor(() -> text(page, R.id.detail_text_content_content).contains("artblog"));
        assertTrue(text(page, R.id.detail_text_content_content).contains("musicbox"));

        page.findViewById(R.id.detail_text_header_tags).performClick();
        TextView content = (TextView) page.findViewById(R.id.detail_text_content_content);
        // The spans are collected while the tags tab is shown; the array keeps the span objects,
        // so links[0] is still usable after switching back to the content tab.
        URLSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), URLSpan.class);
        // The tags tab sets a line spacing multiplier of 1.5, and the content tab sets it back to
        // 1.
        assertEquals(1.5f, content.getLineSpacingMultiplier(), 0f);
        page.findViewById(R.id.detail_text_header_content).performClick();
        assertEquals(1f, content.getLineSpacingMultiplier(), 0f);
        assertEquals("http://tumblr.com/tagged/morning", links[0].getURL());
        // The fragment, cast to its link callback, handles the tag link itself and returns true;
        // the tag feed then opens with the tag and a leading # as the action bar title.
        assertTrue(((LinkClickSupport.LinkTapCallback) fragment).onLinkClicked(links[0].getURL()));
        idle();
        assertEquals("#morning", activity.getActionBar().getTitle());
    }

    @Test
    public void deleteIsOfferedOnlyOnAnOwnPostAndRemovesIt() throws Exception {
        open(2001L);
        // header, follow, my posts
        assertEquals(3, activity.getActionBar().getNavigationItemCount());
        activity.onBackPressed();
        idle();

        open(2011L);
        // header, follow, my posts, my likes (the own blog shares them), delete
        assertEquals(5, activity.getActionBar().getNavigationItemCount());
        // Index 4 is the delete entry in the list above. Selecting it removes post 2011 on the
        // server and then shows the ThumbViewFragment of the owner's blog, jalnerex.
        activity.getActionBar().setSelectedNavigationItem(4);
        waitFor(() -> api.post(2011L) == null);
        assertTrue(current(activity) instanceof ThumbViewFragment);
        assertEquals("jalnerex", current(activity).getArguments().getString("name"));
    }

    @Test
    public void aLongPressSavesThePhotoToThePhotoFolder() throws Exception {
        View page = page(open(2012L), 0);
        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN with no ACTION_UP, followed by one second of main-looper time, lets the
        // view's long-press timeout run out.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Waiting for a non-zero length means the bytes were written, not only the file created,
        // and the toast must name the photo folder.
        final File saved = new File(AppSession.photoDir, "own_photo_500.png");
        waitFor(() -> saved.length() > 0 && shows(activity, "Saved to Tumblean/photo"));
    }
}
