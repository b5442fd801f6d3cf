package info.jalnerex.tumblean.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * One cell of a feed: a post or a blog.
 */
public abstract class FeedItem {

	public enum ItemType {
		Post, Blog
	}

	protected abstract View getView(Context context, int position, View convertView, ViewGroup parent);

	public abstract ItemType getItemType();

	/**
	 * Used as the adapter's item id.
	 */
	public abstract long getId();
}
