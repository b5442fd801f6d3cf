/*
 * Checks the grid screens that list posts: the dashboard's paging, the post-type filter in the
 * action bar list, the blog, tag and like feeds, and the pull-down refresh. Each test stores a
 * user, launches UIActivity and reads post ids from the ThumbView adapter returned by grid. Those
 * ids are compared in order with what the api object holds for that feed, and feed titles are read
 * from the action bar.
 */
package info.jalnerex.tumblean;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tumblr.jumblr.types.TextPost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import info.jalnerex.tumblean.ui.UIActivity;
import info.jalnerex.tumblean.views.ThumbView;

/** The dashboard, a blog's, a tag's and the liked posts. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest extends AppTestBase {

    /**
     * Returns the post ids in adapter order, so comparing with a list also checks the order of the
     * feed.
     */
    private static List<Long> ids(ThumbView grid) {
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ids.add(post(grid, i).getId());
        }
        return ids;
    }

    @Test
    public void theDashboardShowsItsFirstPageThenTheNextAtTheEnd() throws Exception {
        storeUser();
        UIActivity activity = launch();
        ThumbView grid = grid(activity, 1);
        // The first page holds 20 posts in 3 columns; selecting the last position, 19, loads the
        // next page, which adds 4 more for 24 in total.
        assertEquals(20, grid.getAdapter().getCount());
        assertEquals(3, grid.getNumColumns());
        grid.setSelection(19);
        assertEquals(24, grid(activity, 21).getAdapter().getCount());
    }

    @Test
    public void theTypeListShowsOnlyThatType() throws Exception {
        storeUser();
        UIActivity activity = launch();
        grid(activity, 20);
        // position 0 is the header, 1 "all", 2 "photo"
        activity.getActionBar().setSelectedNavigationItem(2);
        idle();
        // After the photo entry is selected, the grid must hold only the ids 2001, 2002 and 2012,
        // in that order.
        waitFor(() -> ids(grid(activity, 1)).equals(Arrays.asList(2001L, 2002L, 2012L)));
    }

    @Test
    public void aBlogATagAndTheLikesShowWhatTheStandInHolds() throws Exception {
        storeUser();
        UIActivity activity = launch();
        grid(activity, 20);

        // Each show call replaces the grid, and the waits compare the new grid's ids with the
        // posts the api holds for that blog, tag or liker.
        activity.showBlogFeed("musicbox");
        waitFor(() -> ids(grid(activity, 2)).equals(Arrays.asList(2003L, 2005L)));

        activity.showTagFeed("light");
        waitFor(() -> ids(grid(activity, 2)).equals(Arrays.asList(2011L, 2013L)));
        assertEquals("#light", activity.getActionBar().getTitle());

        // Passing Dashboard shows the user's own likes under the title My Likes, while a blog name
        // shows that blog's likes titled with the name followed by Likes.
        activity.showLikesFeed("Dashboard");
        waitFor(() -> ids(grid(activity, 2)).equals(Arrays.asList(2002L, 2009L)));
        assertEquals("My Likes", activity.getActionBar().getTitle());

        activity.showLikesFeed("artblog");
        waitFor(() -> ids(grid(activity, 2)).equals(Arrays.asList(2010L, 2001L)));
        assertEquals("artblog Likes", activity.getActionBar().getTitle());
    }

    @Test
    public void pullingDownReloadsWhatTheStandInNowHolds() throws Exception {
        storeUser();
        UIActivity activity = launch();
        grid(activity, 20);
        // The new post is added to the api after the first load, so only a reload can put it at
        // position 0.
        api.addPost("wordsmith", "text", "<p>Fresh</p>");

        View layout = current(activity).getView().findViewById(R.id.thumbview_layout);
        long now = SystemClock.uptimeMillis();
        // A down at y 50 followed by a move to y 450 is a 400 pixel downward drag on the layout,
        // the gesture that starts the reload.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 50, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 450, 0));
        idle();
        // The new item is identified by its type and its HTML body, since its id is assigned by
        // the api.
        waitFor(() -> post(grid(activity, 20), 0) instanceof TextPost
                && ((TextPost) post(grid(activity, 20), 0)).getBody().equals("<p>Fresh</p>"));
    }
}
