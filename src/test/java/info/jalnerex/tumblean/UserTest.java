package info.jalnerex.tumblean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.tumblr.jumblr.types.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import info.jalnerex.tumblean.helper.AppSession;
import info.jalnerex.tumblean.json.JsonMapper;
import info.jalnerex.tumblean.ui.UIActivity;
import info.jalnerex.tumblean.ui.UserFragment;
import info.jalnerex.tumblean.views.UserView;

/** The user screen and the following list. */
@RunWith(RobolectricTestRunner.class)
public class UserTest extends AppTestBase {

    private UserView openUser(UIActivity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_user);
        idle();
        assertTrue(current(activity) instanceof UserFragment);
        final UserView list = (UserView) current(activity).getView().findViewById(R.id.userinfo_list);
        waitFor(() -> text(list, R.id.userinfo_blogs).equals("Blogs: 2"));
        return list;
    }

    @Test
    public void theHeaderAndTheBlogsAreTheStandInsUser() throws Exception {
        // a user kept from an earlier run, with a blog list the fresh load replaces
        AppSession.user = JsonMapper.fromJson("{\"name\":\"jalnerex\",\"following\":1,\"likes\":0,"
                + "\"blogs\":[{\"name\":\"old\",\"posts\":1,\"updated\":0}]}", User.class);
        storeUser();
        UIActivity activity = launch();
        UserView list = openUser(activity);
        assertTrue(text(list, R.id.userinfo_name).endsWith("jalnerex"));
        assertTrue(text(list, R.id.userinfo_likes).endsWith("Likes: 2"));
        assertEquals("Following: 4", text(list, R.id.userinfo_following));

        ListAdapter adapter = list.getAdapter();
        // the header row, then the two blogs
        assertEquals(3, adapter.getCount());
        View row = adapter.getView(1, null, list);
        assertEquals(" jalnerex", text(row, R.id.bloginfo_name));
        assertEquals("Total Posts: " + api.postsOf("jalnerex").size(), text(row, R.id.bloginfo_pos2));
        assertEquals(" jalnerex-photos", text(adapter.getView(2, null, list), R.id.bloginfo_name));

        row.findViewById(R.id.bloginfo_name).performClick();
        idle();
        assertEquals("jalnerex", current(activity).getArguments().getString("name"));
    }

    @Test
    public void unfollowInTheFollowingListIsHeldByTheStandIn() throws Exception {
        storeUser();
        UIActivity activity = launch();
        final UserView list = openUser(activity);
        list.findViewById(R.id.userinfo_following).performClick();
        // the header row, then the four followed blogs
        waitFor(() -> list.getAdapter().getCount() == 5);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(" artblog", text(row, R.id.bloginfo_name));
        TextView button = (TextView) row.findViewById(R.id.bloginfo_pos2);
        assertEquals("UnFollow", button.getText().toString());
        button.performClick();
        waitFor(() -> !api.following().contains("artblog"));
        assertEquals("Follow", button.getText().toString());
        button.performClick();
        waitFor(() -> api.following().contains("artblog"));
    }
}
