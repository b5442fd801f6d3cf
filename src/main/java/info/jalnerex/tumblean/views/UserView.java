/*
 * A ListView for the signed-in user. A header shows name, likes, following count and blog count,
 * above either the user's own blogs or the blogs they follow. setup must run first: it stores the
 * progress bar, builds the header, shows the user cached in AppSession, and asks TumblrLoader for
 * the current user. Each user that arrives goes through setUserInfo, which fills the header, wires
 * the tab clicks, calls refreshList and saves the user to the session. refreshList installs one of
 * two adapters depending on selectMy and tries to restore the scroll position held in selectPos.
 */
package info.jalnerex.tumblean.views;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tumblr.jumblr.types.Blog;
import com.tumblr.jumblr.types.User;

import info.jalnerex.tumblean.R;
import info.jalnerex.tumblean.helper.AppSession;
import info.jalnerex.tumblean.helper.Formatting;
import info.jalnerex.tumblean.helper.TumblrLoader;
import info.jalnerex.tumblean.ui.UIActivity;

import java.util.List;

public class UserView extends ListView {
	@SuppressWarnings("unused")
	private final String         description   = this.toString();
	private Context              context       = null;
	private User                 user          = null;
	private UserInfoHolder       holder        = null;
	private Feed                 followingSource = null;
	private ThumbAdapter         followingAdapter = null;
	private BlogListAdapter      blogAdapter   = null;
	private ProgressBar          progressBar   = null;
	private boolean              selectMy      = true;
	private int                  selectPos     = 0;

	public UserView(Context context) {
		super(context);
		this.setContext(context);
	}
	
	public UserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setContext(context);
	}
	
	public UserView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setContext(context);
	}
	
	private void setContext (Context context) {
		this.context = context;
	}
	
	/**
	 * The null check on holder adds the header only once. The progress bar must already be set
	 * through setup. The header is added as not selectable, with the user field as its data, and
	 * that field may still be null at this point.
	 */
	public void addUserHeader () {
		if(holder == null) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setIndeterminate(true);
			
			View view = LayoutInflater.from(context).inflate(R.layout.cell_userinfo, null);
			holder = new UserInfoHolder();
			holder.nameView = (TextView) view.findViewById(R.id.userinfo_name);
			holder.likesView = (TextView) view.findViewById(R.id.userinfo_likes);
			holder.followingView = (TextView) view.findViewById(R.id.userinfo_following);
			holder.blogsView = (TextView) view.findViewById(R.id.userinfo_blogs);
			this.addHeaderView(view, user, false);
		}
	}
	
	public void refreshList () {
		if(selectMy) {
			// The adapter is compared by list identity, so it is rebuilt only when the user's blog
			// list is a different object.
			if (blogAdapter == null || blogAdapter.blogs != user.getBlogs()) {
				// Built again when a fresh user brings its own blog list.
				blogAdapter = new BlogListAdapter(context, user.getBlogs());
			}
			holder.blogsView.setBackgroundResource(R.drawable.abc_ab_transparent_dark_holo);
			holder.followingView.setBackgroundResource(0);
			this.setAdapter(blogAdapter);
			// The saved position is restored only if it lies inside the list. For example,
			// selectPos 7 is skipped when there are only 3 blogs.
			if(selectPos < blogAdapter.getCount()) {
				this.setSelection(selectPos);
			}
			// Only this branch hides the progress bar here. The following branch hands the bar to
			// ThumbAdapter instead.
			progressBar.setVisibility(View.INVISIBLE);
			progressBar.setIndeterminate(false);
		} else {
			// The following feed and its adapter are created once and kept, so load() runs only on
			// the first switch to that tab during this view's life.
			if(followingSource == null) {
				followingSource = new Feed(FeedItem.ItemType.Blog, Feed.FeedType.NULL, "Following");
			}
			if(followingAdapter == null) {
				// Every row of the following list reports itself disabled, so the list itself does
				// not select or click its rows.
				followingAdapter = new ThumbAdapter(followingSource, context, null, progressBar){
					@Override
					public boolean areAllItemsEnabled(){
						return false;
					}
							
					@Override
					public boolean isEnabled(int position){
						return false;
					}
				};
				followingAdapter.load();
			}
			holder.followingView.setBackgroundResource(R.drawable.abc_item_background_holo_dark);
			holder.blogsView.setBackgroundResource(0);
			
			this.setAdapter(followingAdapter);
			if(selectPos < followingAdapter.getCount()) {
				this.setSelection(selectPos);
			}
		}
	}
	
	public boolean getSelectMy () {
		return selectMy;
	}
	
	public int getSelectPos () {
		// Reading the position also stores it, so saving it here and passing it back through
		// setSelectPos later restores the scroll.
		selectPos = this.getFirstVisiblePosition();
		return selectPos;
	}
	
	@Override
	protected void onAttachedToWindow() {
		
		super.onAttachedToWindow();
	}
	
	public void setSelectMy ( boolean selectMy ) {
		this.selectMy = selectMy;
	}
	
	public void setSelectPos ( int selectPos ) {
		this.selectPos = selectPos;
	}
	
	public void setUserInfo (User user) {
		// Each label wraps an icon glyph in an HTML font colour and follows it with two
		// non-breaking spaces before the value.
		String label = "<font color='" + "#888888" + "'>" + "\uf007" + "</font>" + "\u00A0\u00A0" + user.getName();
		holder.nameView.setText(Html.fromHtml(label));

		label = "<font color='" + "#f44444" + "'>" + "\uf004" + "</font>" + "\u00A0\u00A0" + "Likes: " + user.getLikeCount() ;
		holder.likesView.setText(Html.fromHtml(label));

		label = "Following: " + user.getFollowingCount();
		holder.followingView.setText(label);

		label = "Blogs: " + user.getBlogs().size();
		holder.blogsView.setText(label);
		
		// The user is stored before refreshList runs, because refreshList reads user.getBlogs().
		this.user = user; 
		holder.likesView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((UIActivity)context).showLikesFeed("Dashboard");
			}
		});
		holder.followingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switching tabs keeps selectPos, so the same row index is tried in the other
				// list.
				selectMy = false;
				refreshList();
			}
		});
		holder.blogsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMy = true;
				refreshList();
			}
		});
		
		refreshList();
		
		// Saving to the session lets the next setup show this user at once, before the network
		// reply.
		AppSession.saveUser(context, user);
	}

	public void setup ( ProgressBar bar ) {
		progressBar = bar;
		addUserHeader();
		User cachedUser = AppSession.user;
		if(cachedUser != null) {
			setUserInfo(cachedUser);
		}
		// A null user from the loader is ignored, leaving any cached header in place.
		TumblrLoader.loadCurrentUser(new TumblrLoader.UserCallback() {
			@Override
			public void onUser ( User user ) {
				if(user != null) {
					setUserInfo(user);
				}
			}
		});
	}

	public class UserInfoHolder {
		TextView nameView = null;
		TextView likesView = null;
		TextView followingView = null;
		TextView blogsView = null;
	}

	/**
	 * Adapter for the user's own blogs. It reuses the cell_bloginfo layout, with its second
	 * position view showing the post count instead of a follow button. Rows report themselves
	 * disabled, so clicks are handled only on the name view.
	 */
	private class BlogListAdapter extends BaseAdapter {
		private final Context context;
		private        List<Blog> blogs = null;

		class BlogViewHolder {
			private TextView nameView   = null;
			private TextView postsView  = null;
			private TextView updateView = null;
		}

		public BlogListAdapter ( Context context, List<Blog> blogs ) {
			super();
			this.context = context;
			this.blogs = blogs;
		}

		@Override
		public boolean areAllItemsEnabled () {
			return false;
		}

		@Override
		public int getCount () {
			return blogs == null ? 0 : blogs.size();
		}

		@Override
		public Object getItem ( int position ) {
			return blogs == null ? null : blogs.get(position);
		}

		@Override
		public long getItemId ( int position ) {
			// The row position serves as the item id.
			return position;
		}

		@Override
		public View getView ( final int position, View convertView, ViewGroup parent ) {
			View result = convertView;
			BlogViewHolder holder = null;
			if(context != null && blogs != null) {
				// Reuse depends on the tag's class, so a recycled row is rebound only through a
				// BlogViewHolder.
				if(convertView != null && convertView.getTag().getClass() == BlogViewHolder.class) {
					holder = (BlogViewHolder) convertView.getTag();
				} else {
					LayoutInflater inflater = LayoutInflater.from(context);
					holder = new BlogViewHolder();
					result = inflater.inflate(R.layout.cell_bloginfo, null);
					holder.nameView = (TextView) result.findViewById(R.id.bloginfo_name);
					holder.postsView = (TextView) result.findViewById(R.id.bloginfo_pos2);
					holder.updateView = (TextView) result.findViewById(R.id.bloginfo_pos1);
					result.setTag(holder);
				}
				
				final TextView nameView = holder.nameView;
				final TextView postsView = holder.postsView;
				final TextView updateView = holder.updateView;
				
				Blog blog = blogs.get(position);

				// A null blog at this position yields a null view.
				if(blog == null) {
					result = null;
				} else {
					nameView.setText(" " + blog.getName());
					postsView.setText("Total Posts: " + blog.getPostCount());
					updateView.setText("Update: " + Formatting.timeAgo(blog.getUpdated()));
					
					TumblrLoader.loadBlogAvatar(blog.getName(), new TumblrLoader.TextViewBitmapTarget(nameView));

					// The listener looks up blogs.get(position) when clicked, using the captured
					// final position rather than the blog bound here.
					nameView.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							((UIActivity)context).showBlogFeed(blogs.get(position).getName());
						}
					});
				}
			} else {
				// Without a context or a list, no row is built and null is returned.
				result = null;
			}
			return result;
		}

		@Override
		public boolean isEnabled ( int position ) {
			return false;
		}
	}
}
