package info.jalnerex.tumblean.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import info.jalnerex.tumblean.ui.UIActivity;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Shows a feed's cells. A tap on a post opens it, pulling down reloads the feed, and reaching the
 * last row loads the next page with the progress bar showing.
 */
public class ThumbAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, OnRefreshListener {

	private final Feed feed;
	private final Context context;
	private final PullToRefreshLayout refreshLayout;
	private final ProgressBar progressBar;
	/**
	 * Must match the grid's column count, or the last row is placed wrong and pages load too early
	 * or too late.
	 */
	private int columns = 1;

	public ThumbAdapter(Feed feed, Context context, PullToRefreshLayout refreshLayout, ProgressBar progressBar) {
		this.feed = feed;
		this.context = context;
		this.refreshLayout = refreshLayout;
		this.progressBar = progressBar;
	}

	/**
	 * The grid sits below the action bar, so only the column count matters: it tells where the
	 * last row starts.
	 */
	public void setLayout(int columns, int actionBarHeight) {
		this.columns = columns;
	}

	public void load() {
		// The bar shows on every call from the last row, even when Feed.load() ignores it because
		// a page is already on its way.
		showProgress(true);
		feed.load(this);
	}

	void onPageLoaded() {
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}
		// Runs for every page, empty ones included, so the bar and refresh indicator always end.
		showProgress(false);
		notifyDataSetChanged();
	}

	private void showProgress(boolean show) {
		if (progressBar != null) {
			progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public int getCount() {
		return feed.size();
	}

	@Override
	public Object getItem(int position) {
		return feed.get(position);
	}

	@Override
	public long getItemId(int position) {
		return feed.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The last row starts at count minus columns: with 20 cells and 3 columns, positions 17 to
		// 19 load the next page.
		if (position >= getCount() - columns && !feed.isComplete()) {
			load();
		}
		return feed.get(position).getView(context, position, convertView, parent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FeedItem item = feed.get(position);
		if (item instanceof PostItemView) {
			((UIActivity) context).openPost(((PostItemView) item).getPost());
		} else if (item instanceof BlogItemView) {
			((UIActivity) context).openBlog(((BlogItemView) item).getBlog());
		}
	}

	@Override
	public void onRefreshStarted(View view) {
		// Cleared and shown empty before the first page is loaded again; the refresh indicator
		// stays until onPageLoaded().
		feed.clear();
		notifyDataSetChanged();
		feed.load(this);
	}
}
