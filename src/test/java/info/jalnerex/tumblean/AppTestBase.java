package info.jalnerex.tumblean;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tumblr.jumblr.types.Post;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import info.jalnerex.tumblean.client.TumblrClient;
import info.jalnerex.tumblean.ui.DetailFragment;
import info.jalnerex.tumblean.ui.DetailPagerAdapter;
import info.jalnerex.tumblean.ui.UIActivity;
import info.jalnerex.tumblean.views.PostItemView;
import info.jalnerex.tumblean.views.ThumbView;
import standin.ApiStandIn;

/**
 * Starts the API stand-in for each test, points the host setting at it, and launches the app the
 * way the launcher does.
 */
public abstract class AppTestBase {

    protected ApiStandIn api;
    protected ActivityController<UIActivity> controller;

    @Before
    public void startStandIn() throws Exception {
        api = new ApiStandIn().start();
        // Set before launch; TumblrClient reads the setting each time it creates a client or an
        // OAuth service.
        System.setProperty(TumblrClient.HOST_SETTING, api.host());
    }

    /**
     * Lets the app's background loads end against this test's stand-in first, so that none of them
     * fails later and shows its warning in the next test's activity.
     */
    @After
    public void stopStandIn() throws Exception {
        // Checked twice in a row: one idle check can fall between a task posting to the main
        // looper and the looper starting the next task.
        waitFor(() -> tasksIdle() && tasksIdle());
        api.stop();
    }

    /** Whether both task executors are idle, after the main looper has run what they posted. */
    private static boolean tasksIdle() throws Exception {
        idle();
        // Gives work the looper just handed to the executors time to show up as active or queued.
        Thread.sleep(20);
        for (String name : new String[] {"JumblrTask", "LinkableTask"}) {
            // getExecutor() creates a missing executor, and newFixedThreadPool builds a
            // ThreadPoolExecutor, so the cast holds.
            ThreadPoolExecutor executor = (ThreadPoolExecutor) TumblrClient.getInstance().getExecutorPool().getExecutor(name);
            if (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the stand-in's seeded user as a logged-in user has it. */
    protected void storeUser() {
        // The seeded token: index 0 is the token, index 1 the secret.
        String[] token = api.seededToken();
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putBoolean(context().getString(R.string.user_exists), true)
                .putString(context().getString(R.string.user_token), token[0])
                .putString(context().getString(R.string.user_secret), token[1]).commit();
    }

    /** Resolves the launcher intent of the package and starts the activity it names. */
    @SuppressWarnings("unchecked")
    protected UIActivity launch() throws Exception {
        // Starting through the launcher intent tests the activity the manifest names, not a class
        // picked here.
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Class<UIActivity> type = (Class<UIActivity>) Class.forName(intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 15000 ms deadline is checked after each try, so the condition always gets at least
        // one run. Exceptions from the condition end the wait.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    protected static Fragment current(UIActivity activity) {
        // Pending transactions are run first, so a fragment that was just replaced is not
        // returned.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.ui_layout);
    }

    /** The feed grid of the current fragment, once it holds at least count cells. */
    protected static ThumbView grid(final UIActivity activity, final int count) throws Exception {
        waitFor(() -> {
            View root = current(activity).getView();
            ThumbView grid = root == null ? null : (ThumbView) root.findViewById(R.id.thumbview_view);
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() >= count;
        });
        // Looked up again after the wait, since the fragment may have changed during it.
        return (ThumbView) current(activity).getView().findViewById(R.id.thumbview_view);
    }

    protected static Post post(ThumbView grid, int position) {
        return ((PostItemView) grid.getAdapter().getItem(position)).getPost();
    }

    /** Taps the dashboard cell of the post and waits for the detail's first page. */
    protected static DetailFragment openPost(UIActivity activity, long id) throws Exception {
        // Waits for the first 20 dashboard cells; the post must be among them.
        ThumbView grid = grid(activity, 20);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (post(grid, i).getId() == id) {
                // When no cell has this id, nothing is clicked and the cast below fails.
                grid.performItemClick(null, i, id);
            }
        }
        final DetailFragment fragment = (DetailFragment) current(activity);
        waitFor(() -> page(fragment, 0) != null);
        return fragment;
    }

    protected static ViewPager pager(DetailFragment fragment) {
        return (ViewPager) fragment.getView().findViewById(R.id.detail_frame_pager);
    }

    protected static View page(DetailFragment fragment, int index) {
        DetailPagerAdapter adapter = (DetailPagerAdapter) pager(fragment).getAdapter();
        // Null until the pager has built the page at this index.
        return adapter.getPageView(index) == null ? null : adapter.getPageView(index).get();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Whether a view on the screen, a toast message among them, shows this text. */
    protected static boolean shows(UIActivity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static boolean find(View view, String text) {
        // Only text on screen counts; isShown() also needs every parent to be visible.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        // Searches children depth first and stops at the first match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
