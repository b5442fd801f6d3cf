/*
 * Binds one Blog into a row of a feed list, showing the blog name with its avatar, how long ago it
 * was updated, and a button that toggles following. getView reuses a recycled row whose tag is an
 * ItemHolder, or else inflates cell_bloginfo and stores its three text views in a new holder. The
 * following flag is set from outside through setFollowing. It chooses the button label when the
 * row is bound, and the button's click listener flips it. getId draws from one static counter that
 * every BlogItemView shares.
 */
package info.jalnerex.tumblean.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tumblr.jumblr.types.Blog;

import info.jalnerex.tumblean.R;
import info.jalnerex.tumblean.helper.Formatting;
import info.jalnerex.tumblean.helper.Logger;
import info.jalnerex.tumblean.helper.TumblrLoader;
import info.jalnerex.tumblean.helper.ToastHelper;
import info.jalnerex.tumblean.ui.UIActivity;

public class BlogItemView extends FeedItem {
    private final static String logTag = BlogItemView.class.getSimpleName();
    private static long nextId;

	static {
		nextId = 0;
	}

	private Blog blog = null;
	private boolean following = false;

	class ItemHolder {
		private TextView nameView = null;
		private TextView updateView = null;
		private TextView followButton = null;
	}

	public BlogItemView(Blog blog){
		this.blog=blog;
		
	}

	@Override protected View getView(final Context context, int position, View convertView, ViewGroup parent){
		View result = convertView;
		ItemHolder holder = null;

		// Reuse depends on the tag's class, so a recycled row built for a different holder type is
		// never bound through an ItemHolder cast.
		if (convertView != null && convertView.getTag().getClass() == ItemHolder.class) {
			holder = (ItemHolder) convertView.getTag();
		} else {
			LayoutInflater inflater = LayoutInflater.from(context);
			holder = new ItemHolder();
			result = inflater.inflate(R.layout.cell_bloginfo, null);
			holder.nameView = (TextView) result.findViewById(R.id.bloginfo_name);
			holder.updateView = (TextView) result.findViewById(R.id.bloginfo_pos1);
			holder.followButton = (TextView) result.findViewById(R.id.bloginfo_pos2);
			result.setTag(holder);
		}
		
		final TextView nameView = holder.nameView;
		final TextView updateView = holder.updateView;
		final TextView followButton = holder.followButton;
		
		// A null blog yields a null view instead of a bound row.
		if(blog == null){
			result = null;
		} else {
			nameView.setText(" "+blog.getName());
			TumblrLoader.loadBlogAvatar(blog.getName(), new TumblrLoader.TextViewBitmapTarget(nameView));
			updateView.setText("Update: " + Formatting.timeAgo(blog.getUpdated()));

			if(following){
				followButton.setText("UnFollow");
			} else {
				followButton.setText("Follow");
			}
			followButton.setTextColor(0xFF33B5E5);

			nameView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					((UIActivity)context).showBlogFeed(blog.getName());
				}
			});

			// The listener flips this item's own following flag along with the label. That way a
			// later rebind of a recycled row shows the state the user last chose. The label
			// changes at once, without waiting for the follow or unfollow request.
			followButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(following){
							TumblrLoader.unfollowBlog(blog.getName());
							((TextView)v).setText("Follow");
							Logger.debug(logTag, "UNFOLLOW");
							following = false;
							ToastHelper.showBottom("Unfollow " + blog.getName());
						} else {
							TumblrLoader.followBlog(blog.getName());
							((TextView)v).setText("UnFollow");
							Logger.debug(logTag, "FOLLOW");
							following = true;
							ToastHelper.showBottom("Follow " + blog.getName());
						}
					}
				});
		}

		return result;
	}

	public Blog getBlog(){
		return blog;
	}

	public void setFollowing(Boolean following){
		this.following = following;
	}

	@Override
	public FeedItem.ItemType getItemType(){
		return FeedItem.ItemType.Blog;
	}
	
	@Override
	public long getId(){
		// Each call returns the next counter value, so the same item reports a different id every
		// time it is asked. Items are numbered 0, 1, 2 and so on across every instance.
		return nextId++;
	}
}
