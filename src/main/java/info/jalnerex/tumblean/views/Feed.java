package info.jalnerex.tumblean.views;

import com.tumblr.jumblr.types.Blog;
import com.tumblr.jumblr.types.Post;

import info.jalnerex.tumblean.helper.TumblrLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of one feed, loaded page by page: each load asks for the page at the offset of the
 * items held. The type filter applies to the dashboard and blog feeds.
 */
public class Feed {

	/**
	 * NULL is the list of followed blogs.
	 */
	public enum FeedType {
		DashBoard, Blog, Tag, Likes, NULL
	}

	private final FeedType feedType;
	private final String name;
	private final String type;
	/**
	 * The size of this list is the offset of the next page.
	 */
	private final List<FeedItem> items = new ArrayList<FeedItem>();
	/**
	 * True while a page is on its way; further load() calls are ignored until it is in.
	 */
	private boolean loading = false;
	/**
	 * Set when a page comes back empty; only clear() starts loading again.
	 */
	private boolean complete = false;

	public Feed(FeedItem.ItemType itemType, FeedType feedType, String name) {
		this(itemType, feedType, name, null);
	}

	public Feed(FeedItem.ItemType itemType, FeedType feedType, String name, String type) {
		this.feedType = feedType;
		this.name = name;
		this.type = type;
	}

	public int size() {
		return items.size();
	}

	public FeedItem get(int position) {
		return items.get(position);
	}

	public boolean isComplete() {
		return complete;
	}

	/**
	 * Starts over from offset 0 on the next load.
	 */
	public void clear() {
		items.clear();
		loading = false;
		complete = false;
	}

	/**
	 * Loads the next page unless one is on its way or the last page was empty; the adapter is told
	 * when the page is in.
	 */
	public void load(final ThumbAdapter adapter) {
		if (loading || complete) {
			return;
		}
		loading = true;
		// With 20 items held, the next page is asked for at offset 20.
		int offset = items.size();
		TumblrLoader.PostListCallback posts = new TumblrLoader.PostListCallback() {
			@Override
			public void onPosts(List<Post> page) {
				for (Post post : page) {
					items.add(new PostItemView(post));
				}
				pageLoaded(adapter, page.size());
			}
		};
		switch (feedType) {
			case DashBoard:
				// The type filter is only passed for the dashboard and blog feeds.
				TumblrLoader.loadDashboard(offset, type, posts);
				break;
			case Blog:
				TumblrLoader.loadBlogPosts(name, offset, type, posts);
				break;
			case Tag:
				TumblrLoader.loadTaggedPosts(name, offset, posts);
				break;
			case Likes:
				TumblrLoader.loadLikes(name, offset, posts);
				break;
			case NULL:
				TumblrLoader.loadFollowing(offset, new TumblrLoader.BlogListCallback() {
					@Override
					public void onBlogs(List<Blog> page) {
						for (Blog blog : page) {
							BlogItemView item = new BlogItemView(blog);
							// Every blog in this list is one the user follows.
							item.setFollowing(true);
							items.add(item);
						}
						pageLoaded(adapter, page.size());
					}
				});
				break;
		}
	}

	private void pageLoaded(ThumbAdapter adapter, int count) {
		loading = false;
		// Any non-empty page keeps the feed open for the next load.
		complete = count == 0;
		adapter.onPageLoaded();
	}
}
