/*
 * Shows a grid of post thumbnails for one feed chosen by the fragment arguments, with
 * pull-to-refresh and, for dashboard and blog feeds, a post-type dropdown in the action bar. Every
 * rebuild goes through reload: setupFromArguments builds the Feed and the navigation bar,
 * setupGrid creates a ThumbAdapter over that Feed and binds it to the grid, setupPullToRefresh
 * makes the adapter the refresh listener, and refresh starts a load when needed. That order
 * matters, because each step uses the object the step before it created. The selected type filter
 * and the scroll position are kept in fields and in the saved-state bundle, and the next reload
 * applies them again.
 */
package info.jalnerex.tumblean.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import info.jalnerex.tumblean.R;
import info.jalnerex.tumblean.helper.MainUiHolder;
import info.jalnerex.tumblean.helper.AppSession;
import info.jalnerex.tumblean.helper.Logger;
import info.jalnerex.tumblean.ui.ActionBarHelper.DropdownItem;
import info.jalnerex.tumblean.ui.ActionBarHelper.DropdownItemListener;
import info.jalnerex.tumblean.views.Feed;
import info.jalnerex.tumblean.views.FeedItem;
import info.jalnerex.tumblean.views.ThumbAdapter;
import info.jalnerex.tumblean.views.ThumbView;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;

public class ThumbViewFragment extends android.support.v4.app.Fragment {
	private final static String TAG = ThumbViewFragment.class.getSimpleName();

	private View rootView;

	private PullToRefreshLayout refreshLayout;
	private ThumbView thumbView;
	private ProgressBar loadMoreBar;

	private ThumbAdapter adapter;
	private Feed filter;

	/**
	 * Index of the first visible grid item. It is captured in onPause, onSaveInstanceState and
	 * onConfigurationChanged, and setupGrid scrolls back to it.
	 */
	private int position = 0;
	/**
	 * Post type chosen in the dropdown. Null stands for "all".
	 */
	private String filterType = null;
	
	/**
	 * Needs the adapter from setupGrid, because the adapter is the pull listener and must be
	 * created first.
	 */
	private void setupPullToRefresh () {
		ActionBarPullToRefresh.from(getActivity())
			.options(Options.create().headerLayout(R.layout.pulltorefresh_header).build())
			.allChildrenArePullable()
			.listener(adapter)
			.setup(refreshLayout);
	}

	/**
	 * The column count follows the current orientation, so a rotation followed by reload changes
	 * the grid width.
	 */
	private int getColumnCount() {
		Configuration cfg = getResources().getConfiguration();

		int columns;

		if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT)
			columns = AppSession.portraitColumns;
		else
			columns = AppSession.landscapeColumns;

		return columns;
	}

	/**
	 * The "posttype" argument selects the Feed kind. Only Dashboard and Blog feeds get the type
	 * dropdown and pass filterType into the Feed. Tag and Likes feeds show a plain title and
	 * ignore any saved filter.
	 */
	private void setupFromArguments () {
		Bundle arguments = getArguments();

		// get arguments
		final String postType = arguments.getString("posttype");
		String name = arguments.getString("name");

		// create feed object depending on the kind of post we are fetching
		if (postType.equals(Feed.FeedType.DashBoard.toString())) {
			setupTypeFilter(name, filterType);
			filter = new Feed(FeedItem.ItemType.Post, Feed.FeedType.DashBoard, name, filterType);
		} else if (postType.equals(Feed.FeedType.Blog.toString())) {
			setupTypeFilter(name, filterType);
			filter = new Feed(FeedItem.ItemType.Post, Feed.FeedType.Blog, name, filterType);
		} else if (postType.equals(Feed.FeedType.Tag.toString())) {
			// Tag feeds are titled with a leading hash, for example "#cats".
			MainUiHolder.getMainUi().setNavigation("#" + name, null, null);
			filter = new Feed(FeedItem.ItemType.Post, Feed.FeedType.Tag, name);
		} else if (postType.equals(Feed.FeedType.Likes.toString())) {
			// The name "Dashboard" gives "My Likes". Any other name, such as "foo", gives "foo
			// Likes".
			if (name.equals("Dashboard"))
				MainUiHolder.getMainUi().setNavigation("My Likes", null, null);
			else
				MainUiHolder.getMainUi().setNavigation(name + " Likes", null, null);
			filter = new Feed(FeedItem.ItemType.Post, Feed.FeedType.Likes, name);
		}
	}

	/**
	 * Builds a new adapter on every call, so the grid always shows the Feed built by the latest
	 * setupFromArguments.
	 */
	private void setupGrid () {
		// setup thumb adapter to manage items
		int columns = getColumnCount();
		thumbView.setColumns(columns);
		adapter = new ThumbAdapter(filter, getActivity(),
			refreshLayout, loadMoreBar);
		adapter.setLayout(columns,
			MainUiHolder.getMainUi().getActionBarHeight());

		thumbView.setAdapter(adapter);
		thumbView.setOnItemClickListener(adapter);

		// A restored position is applied only if the adapter already holds that many items. For
		// example, position 40 is ignored when the adapter holds 20 items.
		if (position < adapter.getCount())
			thumbView.setSelection(position);
	}

	/**
	 * Stores the type first because setupFromArguments reads filterType to build both the Feed and
	 * the dropdown subtitle.
	 */
	private void reload(String type, boolean forceRefresh) {
		filterType = type;
		setupFromArguments();
		setupGrid();
		setupPullToRefresh();
		refresh(forceRefresh);
	}

	/**
	 * A forced refresh clears the Feed so the size check below always starts a load. Without the
	 * force, a load starts only when the Feed is empty, and the pull-to-refresh indicator is
	 * switched on for that initial fetch.
	 */
	private void refresh(boolean forceRefresh) {
		if (forceRefresh)
			filter.clear();

		if (filter.size() == 0) {
			// fetch initial items
			filter.load(adapter);

			// begin refreshing
			refreshLayout.setRefreshing(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_thumbview, container, false);

		Logger.debug(TAG, "onCreateView");

		refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.thumbview_layout);
		thumbView = (ThumbView) rootView.findViewById(R.id.thumbview_view);
		loadMoreBar = (ProgressBar) rootView.findViewById(R.id.thumbview_view_loadmore);

		// Uses the filterType restored in onCreate and does not force a refresh.
		reload(filterType, false);

		return rootView;
	}

	/**
	 * Builds an "all" entry followed by one entry per post type. Every callback reloads with
	 * forceRefresh set, so the Feed is cleared and fetched again under the new type.
	 */
	void setupTypeFilter(String name, String type) {
		// Create an array of items to display
		final ArrayList<DropdownItem> items = new ArrayList<DropdownItem>();

		DropdownItem firstItem = new DropdownItem();
		firstItem.title = "all";
		firstItem.callback = new DropdownItemListener() {
			public void onItemSelected() {
				reload(null, true);
			}
		};
		items.add(firstItem);

		// Each string becomes both the dropdown title and the filter value passed to reload.
		String[] types = new String[] { "photo", "video", "text", "audio",
				"answer", "quote", "link", "chat" };
		for (int i = 0; i < types.length; ++i) {
			DropdownItem item = new DropdownItem();
			
			// A final copy per iteration, captured by the listener, so each entry reloads with its
			// own type.
			final String itemType = types[i];

			item.title = itemType;
			item.callback = new DropdownItemListener() {
				public void onItemSelected() {
					reload(itemType, true);
				}
			};

			items.add(item);
		}

		// Builds the subtitle: null gives "all", "photo" gives "Photo", and an empty string gives
		// no subtitle.
		String subname = type;
		if (type == null)
			subname = "all";
		else if (type.length() > 0) {
			subname = type.substring(0, 1).toUpperCase() + type.substring(1);
		} else
			subname = null;
		MainUiHolder.getMainUi().setNavigation(name, subname, items);

		Logger.debug(TAG, "setup type filter action bar, name = " + name);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Keys match those written in onSaveInstanceState. A missing "mFilterType" reads back
			// as null, which means "all".
			filterType = savedInstanceState.getString("mFilterType");
			position = savedInstanceState.getInt("mPos");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Logger.debug(TAG, "onSaveInstanceState");

		if (filterType != null)
			outState.putString("mFilterType", filterType);

		if (thumbView != null) {
			// Reads the position from the live grid so the saved value is current, not the value
			// from the last pause.
			position = thumbView.getFirstVisiblePosition();
			outState.putInt("mPos", position);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (thumbView != null) {
			position = thumbView.getFirstVisiblePosition();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (thumbView != null) {
			// Detaches the adapter from the discarded view. Clearing thumbView makes the later
			// lifecycle callbacks skip reading the position.
			thumbView.setAdapter(null);
			thumbView = null;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (filter != null)
			filter = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (thumbView != null) {
			position = thumbView.getFirstVisiblePosition();
		}
		// Records the scroll position first, then rebuilds with the same filter so the column
		// count matches the new orientation.
		reload(filterType, false);
	}
}
