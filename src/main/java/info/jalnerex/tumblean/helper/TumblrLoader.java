/*
 * Wraps the Tumblr client and the image tasks in asynchronous jobs for fetching posts, users and
 * blogs, liking and reblogging, token exchange, downloads and image loading. Each request builds
 * an AsyncJob or task, attaches a ResultCallback and starts it with executeDefault, so callers
 * hear back only through their callback interfaces. Most list and user loaders drop null results
 * before calling back. Image loads store the running task in the target's Holder value, which lets
 * a later request skip, or cancel and replace, the earlier one. VideoThumbTask chains thumbnail
 * frames by rewriting the digit before the file extension.
 */
package info.jalnerex.tumblean.helper;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;
import android.widget.TextView;

import com.tumblr.jumblr.types.Blog;
import com.tumblr.jumblr.types.Post;
import com.tumblr.jumblr.types.User;

import info.jalnerex.tumblean.task.AccessTokenTask;
import info.jalnerex.tumblean.task.AsyncJob;
import info.jalnerex.tumblean.task.DownloadAndSaveTask;
import info.jalnerex.tumblean.task.DrawableTask;
import info.jalnerex.tumblean.task.ImageTask;
import info.jalnerex.tumblean.task.RequestTokenTask;
import info.jalnerex.tumblean.task.TaskCallbacks.ErrorCallback;
import info.jalnerex.tumblean.task.TaskCallbacks.ResultCallback;
import info.jalnerex.tumblean.views.FrameView;

import org.scribe.model.Token;
import org.scribe.model.Verifier;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TumblrLoader {

	private static final String TAG = TumblrLoader.class.getSimpleName();
	
	/**
	 * Receives the request token and the authorization address that the user must open to approve
	 * it.
	 */
	public interface RequestTokenCallback {
		void onRequestToken(Token requestToken, String authorizationUrl);
	}
	
	public interface AccessTokenCallback {
		void onAccessToken(Token accessToken);
	}
	
	public static interface BooleanCallback {
		void onResult(boolean value);
	}
	
	// post list callback
	public interface PostListCallback {
		void onPosts(List<Post> posts);
	}
	/**
	 * The offset is sent as a decimal string, so 20 becomes "20". A null type leaves the type
	 * option out.
	 */
	public static void loadDashboard(final int offset, final String type, final PostListCallback callback) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("offset", "" + offset);
		if (type != null) {
			params.put("type", type);
			Logger.debug(TAG, "get dashboard post, put options: " + type);
		}
		// The options map is built before the job and captured; process passes it to userDashboard
		// on the job's clientRef.
		AsyncJob<Void, Void, List<Post>> j = new AsyncJob<Void, Void, List<Post>>() {
			@Override
			protected List<Post> process(Void v) {
				return clientRef.get().userDashboard(params);
			}
		};
		j.setResultCallback(new ResultCallback<List<Post>>() {
			@Override
			public void onResult(List<Post> posts) {
				// A null list is dropped, so the caller gets no call rather than null; the other
				// list loaders below do the same.
				if ((callback != null) && (posts != null)) {
					callback.onPosts(posts);
				}
			}
		});
		j.executeDefault();
	}
	/**
	 * Unlike loadDashboard, this builds its options inside process.
	 */
	public static void loadLikes(final String blogName, final int offset, final PostListCallback callback) {
		AsyncJob<Void, Void, List<Post>> j = new AsyncJob<Void, Void, List<Post>>() {
			@Override
			protected List<Post> process(Void params) {
				Map<String, String> options = new HashMap<String, String>();
				options.put("offset", "" + offset);
				// Only the exact, case-sensitive name "Dashboard" selects the user's own likes;
				// any other name is looked up as a blog.
				List<Post> result;
				// Dashboard = self likes
				if (blogName.equals("Dashboard")) {
					result = clientRef.get().userLikes(options);
				} else {
					result = clientRef.get().blogLikes(blogName, options);
				}
				return result;
			}
		};
		j.setResultCallback(new ResultCallback<List<Post>>() {
			@Override
			public void onResult(List<Post> posts) {
				if ((callback != null) && (posts != null)) {
					callback.onPosts(posts);
				}
			}
		});
		j.executeDefault();
	}
	public static void loadBlogPosts(final String blogName, final int offset, final String type, final PostListCallback callback) {
		final Map<String, String> options = new HashMap<String, String>();
		options.put("offset", "" + offset);
		if (type != null) {
			options.put("type", type);
			Logger.debug(TAG, "get blog post, put options: " + type);
		}
		AsyncJob<Void, Void, List<Post>> j = new AsyncJob<Void, Void, List<Post>>() {
			@Override
			protected List<Post> process(Void params) {
				return clientRef.get().blogPosts(blogName, options);
			}
		};
		j.setResultCallback(new ResultCallback<List<Post>>() {
			@Override
			public void onResult(List<Post> posts) {
				if ((callback != null) && (posts != null)) {
					callback.onPosts(posts);
				}
			}
		});
		j.executeDefault();
	}
	/**
	 * Only the offset goes in the options, while the tag is passed as its own argument to tagged.
	 */
	public static void loadTaggedPosts(final String tag, final int offset, final PostListCallback callback) {
		AsyncJob<Void, Void, List<Post>> j = new AsyncJob<Void, Void, List<Post>>() {
			@Override
			protected List<Post> process(Void params) {
				Map<String, String> options = new HashMap<String, String>();
				options.put("offset", "" + offset);
				return clientRef.get().tagged(tag, options);
			}
		};
		j.setResultCallback(new ResultCallback<List<Post>>() {
			@Override
			public void onResult(List<Post> posts) {
				if ((callback != null) && (posts != null)) {
					callback.onPosts(posts);
				}
			}
		});
		j.executeDefault();
	}
	/**
	 * Asks blogPosts for a single id with reblog_info and notes_info set to "true"; the post still
	 * comes back inside a list.
	 */
	public static void loadPostById(final String blogName, final long id, final PostListCallback callback) {
		AsyncJob<Void, Void, List<Post>> j = new AsyncJob<Void, Void, List<Post>>() {
			@Override
			protected List<Post> process(Void params) {
				Map<String, String> options = new HashMap<String, String>();
				options.put("id", "" + id);
				options.put("reblog_info", "true");
				options.put("notes_info", "true");
				return clientRef.get().blogPosts(blogName, options);
			}
		};
		j.setResultCallback(new ResultCallback<List<Post>>() {
			@Override
			public void onResult(List<Post> posts) {
				if ((callback != null) && (posts != null)) {
					callback.onPosts(posts);
				}
			}
		});
		j.executeDefault();
	}

	// image loading
	public interface BitmapTarget extends Holder {
		/**
		 * Called with a loaded bitmap, while the Holder part stores the task currently loading
		 * into this target.
		 */
		void setBitmap(Bitmap bitmap);
		void setPlaceholder(Drawable drawable);
	}
	
	/**
	 * Holds the view weakly, so a load that finishes after the view is gone does nothing.
	 */
	public static class ImageViewBitmapTarget extends TaskHolder implements BitmapTarget {
		private WeakReference<ImageView> viewRef = null;
		public ImageViewBitmapTarget(ImageView view) {
			viewRef = new WeakReference<ImageView>(view);
		}
		@Override
		public void setBitmap(Bitmap bitmap) {
			if (viewRef == null) {
				return;
			}
			if (bitmap == null) {
				return;
			}
			ImageView view = viewRef.get();
			if (view != null) {
				// Placeholders are set as the view background, so the background is cleared first;
				// otherwise it would stay visible behind the image.
				setPlaceholder(null);
				view.setImageBitmap(bitmap);
			}
		}
		@SuppressWarnings("deprecation")
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public void setPlaceholder(Drawable drawable) {
			if (viewRef == null) {
				return;
			}
			ImageView view = viewRef.get();
			if (view != null) {
				// API 16 and up use setBackground, and older versions fall back to
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					view.setBackground(drawable);
				} else {
					view.setBackgroundDrawable(drawable);
				}
			}
		}
	}
	
	public static class ImageViewDrawableTarget extends TaskHolder implements
			DrawableTarget {
		private WeakReference<ImageView> viewRef = null;

		public ImageViewDrawableTarget(ImageView view) {
			viewRef = new WeakReference<ImageView>(view);
		}

		@Override
		public void onDrawable(Drawable drawable) {
			if (viewRef == null) {
				return;
			}
			if (drawable == null) {
				return;
			}
			ImageView view = viewRef.get();
			if (view != null) {
				// Clears the background placeholder before the drawable goes in, for the same
				// reason as the bitmap target.
				showPlaceholder(null);
				view.setImageDrawable(drawable);
				// setVisible with restart set to true, followed by start(), makes an
				// AnimationDrawable play from its first frame once shown.
				drawable.setVisible(true, true);
				if (drawable instanceof AnimationDrawable) {
					AnimationDrawable ad = (AnimationDrawable) drawable;
					ad.start();
				}
			}
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@SuppressWarnings("deprecation")
		@Override
		public void showPlaceholder(Drawable drawable) {
			ImageView view = viewRef.get();
			if (view != null) {
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					view.setBackground(drawable);
				} else {
					view.setBackgroundDrawable(drawable);
				}
			}
		}
	}
	
	/**
	 * Shows the image as the view's left compound drawable; building the BitmapDrawable with the
	 * view's resources gives it the screen density.
	 */
	public static class TextViewBitmapTarget extends TaskHolder implements BitmapTarget {
		private WeakReference<TextView> viewRef = null;
		public TextViewBitmapTarget(TextView view) {
			viewRef = new WeakReference<TextView>(view);
		}
		@Override
		public void setBitmap(Bitmap bitmap) {
			if (viewRef == null) {
				return;
			}
			if (bitmap == null) {
				return;
			}
			TextView view = viewRef.get();
			if (view != null) {
				view.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(view.getContext().getResources(), bitmap), null, null, null);
			}
		}
		@Override
		public void setPlaceholder(Drawable drawable) {
			if (viewRef == null) {
				return;
			}
			TextView view = viewRef.get();
			if (view != null) {
				// The drawable argument is not used here: the left drawable always becomes
				// AppInitializer's placeholder icon, for both loading and error.
				view.setCompoundDrawablesWithIntrinsicBounds(AppInitializer.getPlaceholderIcon(), null, null, null);
			}
		}
	}
	
	public static interface DrawableTarget extends Holder {

		void onDrawable(Drawable drawable);

		void showPlaceholder(Drawable drawable);

	}

	/**
	 * Value slot that loadImageInto and loadAnimatedInto use to remember the task currently
	 * loading into a target.
	 */
	public static interface Holder {

		Object getValue();

		void setValue(Object obj);

	}

	/**
	 * Plain Holder for targets to extend; its value starts as null, meaning nothing is loading.
	 */
	public static class TaskHolder implements Holder {

		private Object value;

		@Override
		public Object getValue() {
			return value;
		}

		@Override
		public void setValue(Object obj) {
			this.value = obj;
		}

	}
	
	/**
	 * Used by loadHtmlImage, where onBitmapLoaded may receive null and onBitmapFailed receives the
	 * remove icon.
	 */
	public interface ImageCallback {
		void onBitmapLoaded(Bitmap bitmap);
		void onBitmapFailed(Drawable drawable);
	}
	
	// user info
	public interface UserCallback {
		void onUser(User user);
	}
	/**
	 * A null user is dropped without calling back.
	 */
	public static void loadCurrentUser(final UserCallback callback) {
		AsyncJob<Void, Void, User> j = new AsyncJob<Void, Void, User>() {
			@Override
			protected User process(Void params) {
				return clientRef.get().user();
			}
		};
		j.setResultCallback(new ResultCallback<User>() {
			@Override
			public void onResult(User user) {
				if ((callback != null) && (user != null)) {
					callback.onUser(user);
				}
			}
		});
		j.executeDefault();
	}
	public static void loadBlogAvatar(final String blogName, final BitmapTarget target) {
		// Avatar size 64 is asked from the client.
		final int avatarSize = 64;
		AsyncJob<Void, Void, String> j = new AsyncJob<Void, Void, String>() {
			@Override
			protected String process(Void params) {
				return clientRef.get()
						.blogAvatar(blogName, avatarSize);
				
			}
			// On any error the job delivers an address built from the client's hostname and the
			// blog name, so the result callback still runs and loads that address.
			@Override
			protected void handleError(Exception error) {
				// fall back to the plain avatar URL
				String url = "https://" + clientRef.get().getRequestBuilder().getHostname() + "/v2/blog/" + blogName +".tumblr.com/avatar";
				deliverResult(url);
			}
		};
		j.setResultCallback(new ResultCallback<String>() {
			@Override
			public void onResult(String url) {
				// The target's Holder value becomes this ImageTask, so a repeat avatar call for
				// the same URL is skipped while it runs.
				loadImageInto(url, target, true);
			}
		});
		j.executeDefault();
	}

	/**
	 * Loads one thumbnail frame into a FrameView. On API 14 and up, each success starts the next
	 * frame's task, so frames follow one another until nextFrameUrl returns null or a load fails.
	 */
	public static class VideoThumbTask extends ImageTask {
		private String url;
		private WeakReference<FrameView> viewRef;

		/**
		 * url is kept separately so showFrame can derive the next frame's address from it.
		 */
		public VideoThumbTask(String u, WeakReference<FrameView> frameView) {
			super(u);
			url = u;
			viewRef = frameView;
		}

		/**
		 * Increments the digit just before the last dot, so "thumb_3.jpg" gives "thumb_4.jpg" and
		 * '9' gives null. A character with no numeric value counts as -1 and so becomes '0', while
		 * a letter counts 10 or more and gives null.
		 */
		public static String nextFrameUrl(String url) {
			String next = null;
			int i = url.lastIndexOf(".");
			if (i < 0) {
				return next;
			}

			char frame = url.charAt(i - 1);
			Logger.debug("MyNextFrame", "frame number is " + frame);
			StringBuilder s = new StringBuilder(url);
			int num = Character.getNumericValue(frame) + 1;
			if (num < 10) {
				s.setCharAt(i - 1, Character.forDigit(num, 10));
			} else {
				return next;
			}

			Logger.debug("MyNextURL", s.toString());
			return s.toString();
		}

		/**
		 * Before API 14 the URL is returned unchanged, matching showFrame, which only chains from
		 * API 14 up. Otherwise the digit before the last dot becomes '1', so "thumb_5.jpg" gives
		 * "thumb_1.jpg".
		 */
		public static String firstFrameUrl(String url) {
			String first = null;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				return url;
			}

			int i = url.lastIndexOf(".");
			if (i < 0) {
				return first;
			}

			char frame = url.charAt(i - 1);
			Logger.debug("VidThmImgDldTask", "frame number is " + frame);
			StringBuilder s = new StringBuilder(url);
			s.setCharAt(i - 1, '1');
			Logger.debug("VidThmImgDldTask", "first frame: " + s.toString());

			return s.toString();
		}

		protected void showFrame(Bitmap b) {
			if (b == null || viewRef == null) {
				return;
			}

			FrameView view = viewRef.get();
			if (view != null) {
				view.setFrame(b);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					String next = nextFrameUrl(url);
					// After frame 9, or in an address without a dot, the chain ends.
					if (next == null) {
						return;
					}
					// Every task in the chain shares the same weak view reference, and the view's
					// tag is replaced so it points at the newest task.
					VideoThumbTask task = new VideoThumbTask(next, viewRef);
					view.setTag(task);
					task.executeDefault();
				}
			}
		}

		@Override
		protected void onError(Exception error) {
			// A missing frame file ends the chain quietly, while any other error goes to
			// ImageTask's own handling.
			if (error instanceof FileNotFoundException) {
				// do nothing
			} else {
				super.onError(error);
			}
		}

		@Override
		protected void onResult(Object result) {
			// showFrame ignores a null result.
			showFrame((Bitmap) result);
		}

		@Override
		protected void onCancelled() {
			Logger.debug("VidThmImgDldTask", "Cancelled");
			super.onCancelled();
		}
	}
	
	/**
	 * Plain substring checks that match anywhere in the string, including the path and query.
	 */
	public static boolean isYoutubeUrl(String url) {
		return url.contains("ytimg.com") || url.contains("youtube.com");
	}
	
	public static boolean isTumblrUrl(String url) {
		// check for the site!
		return url.contains("tumblr.com");
	}
	
	/**
	 * The Boolean result is passed through without a null check, and the callback itself may be
	 * null.
	 */
	public static void downloadAndSave(String url, String dir, final BooleanCallback callback) {
		DownloadAndSaveTask task = new DownloadAndSaveTask(url, dir);
		task.setResultCallback(new ResultCallback<Boolean>() {
			@Override
			public void onResult(Boolean result) {
				if (callback != null) {
					callback.onResult(result);
				}
			}
		});
		task.executeDefault();
	}
	
	public static void loadRequestToken(final String consumerKey, String consumerSecret, final RequestTokenCallback callback) {
		RequestTokenTask task = new RequestTokenTask(consumerKey, consumerSecret);
		task.setResultCallback(new ResultCallback<List<Object>>() {
			@SuppressWarnings("unchecked")
			@Override
			public void onResult(List<Object> result) {
				// The result is expected to hold the request token at index 0 and the
				// authorization address at index 1.
				if (result != null) {
					Token requestToken = (Token) result.get(0);
					String authorizationUrl = (String)result.get(1);
					if (callback != null) {
						callback.onRequestToken(requestToken, authorizationUrl);
					}
				}
			}
		});
		task.executeDefault();
	}

	/**
	 * A null token is dropped without calling back.
	 */
	public static void loadAccessToken(String consumerKey, String consumerSecret, Token requestToken, Verifier verifier, final AccessTokenCallback callback) {
		AccessTokenTask task = new AccessTokenTask(consumerKey, consumerSecret, requestToken, verifier);
		task.setResultCallback(new ResultCallback<Token>() {
			@Override
			public void onResult(Token result) {
				if ((callback != null) && (result != null)) {
					callback.onAccessToken(result);
				}
			}
		});
		task.executeDefault();
	}
	
	// html processing
	public static void loadHtmlImage(final String source, final ImageCallback imageCallback) {
		// Errors send the remove icon to onBitmapFailed, while a null bitmap delivered as a result
		// still goes to onBitmapLoaded unchanged.
		final boolean forceLoadFromNet = false;
		ImageTask task = new ImageTask(source, forceLoadFromNet);
		task.setResultCallback(new ResultCallback<Bitmap>() {
			@Override
			public void onResult(Bitmap result) {
				if (imageCallback != null) {
					imageCallback.onBitmapLoaded(result);
				} else {
					Logger.debug(TAG, "cannot set image for textview html image getter");
				}
			}
		});
		task.setErrorCallback(new ErrorCallback() {
			@Override
			public boolean onError(Exception error) {
				// show the error picture
				if (imageCallback != null) {
					imageCallback.onBitmapFailed(AppInitializer.getRemoveIcon());
				}
				return false;
			}
		});
		task.executeDefault();
	}
	
	public static void loadImage(final String url, BitmapTarget bmTarget) {
		final boolean forceLoadFromNet = false;
		loadImageInto(url, bmTarget, forceLoadFromNet);
	}
	
	/**
	 * Starts a bitmap load into a target, and the target's holder value tracks the task that owns
	 * it. A repeat call for the same URL returns early while that task is set (a failed load clears
	 * it, so the URL can be asked again), and a new URL cancels the old task first. Because of
	 * this, a recycled view only ever shows its latest request.
	 */
	public static void loadImageInto(final String url, final BitmapTarget target, boolean forceLoadFromNet) {
		// With a null target the call does nothing.
		if (target != null) {
			ImageTask current = (ImageTask) target.getValue();
			if (current != null) {
				if (url.equals(current.getUrl())) {
					// do nothing, already loading
					return;
				}
			}
			// Reached only for a new URL or an empty holder; the old task is cancelled so its
			// result cannot land in a reused view.
			if (current != null) {
				current.cancelAll();
			}
			ImageTask t = new ImageTask(url, forceLoadFromNet);
			// Stored before the callbacks are set, so the check in onResult compares against the
			// latest task.
			target.setValue(t);
			t.setResultCallback(new ResultCallback<Bitmap>() {
				@Override
				public void onResult(Bitmap bmp) {
					if (target != null) {
						// A null bitmap is treated like an error: the remove icon is shown and the
						// holder is cleared, so the same URL can be requested again.
						if (bmp == null) {
							target.setPlaceholder(AppInitializer.getRemoveIcon());
							target.setValue(null);
						} else {
							// Rereads the holder, so the bitmap is dropped if a later call has
							// replaced this task or cancelled it.
							ImageTask t = (ImageTask) target.getValue();
							if (url.equals(t.getUrl()) && !t.isCancelled()) {
								target.setBitmap(bmp);
							}
						}
					}
				}
			});
			t.setErrorCallback(new ErrorCallback() {
				@Override
				public boolean onError(Exception error) {
					// show the error picture
					if (target != null) {
						target.setPlaceholder(AppInitializer.getRemoveIcon());
						target.setValue(null);
					}
					return false;
				}
			});
			// show the loading picture while downloading
			target.setPlaceholder(AppInitializer.getPictureIcon());
			// The loading picture is placed before the task starts, so it shows until a result or
			// an error replaces it.
			t.executeDefault();
		}
	}
	
	/**
	 * Follows the same skip, cancel and placeholder rules as loadImageInto, but compares
	 * DrawableTask source URLs and delivers an AnimationDrawable.
	 */
	public static void loadAnimatedInto(final String url, final DrawableTarget aniTarget, boolean forceLoadFromNet) {
		if (aniTarget != null) {
			DrawableTask current = (DrawableTask) aniTarget.getValue();
			if (current != null) {
				if (url.equals(current.getSourceUrl())) {
					// do nothing, already loading
					return;
				}
			}
			if (current != null) {
				current.cancelAll();
			}
			DrawableTask t = new DrawableTask(url);
			aniTarget.setValue(t);
			t.setResultCallback(new ResultCallback<AnimationDrawable>() {
				@Override
				public void onResult(AnimationDrawable ad) {
					if (aniTarget != null) {
						if (ad == null) {
							aniTarget.showPlaceholder(AppInitializer.getRemoveIcon());
							aniTarget.setValue(null);
						} else {
							DrawableTask t = (DrawableTask) aniTarget.getValue();
							if (url.equals(t.getSourceUrl()) && !t.isCancelled()) {
								aniTarget.onDrawable(ad);
							}
						}
					}
				}
			});
			t.setErrorCallback(new ErrorCallback() {
				@Override
				public boolean onError(Exception error) {
					// show the error picture
					if (aniTarget != null) {
						aniTarget.showPlaceholder(AppInitializer.getRemoveIcon());
						aniTarget.setValue(null);
					}
					return false;
				}
			});
			// show the loading picture while downloading
			aniTarget.showPlaceholder(AppInitializer.getPictureIcon());
			t.executeDefault();
		}
	}
	
	/**
	 * Fire and forget: there is no callback, so neither success nor failure reaches the caller.
	 * The unlike, reblog, delete, follow and unfollow methods below work the same way.
	 */
	public static void likePost(final long id, final String reblogKey) {
		AsyncJob<Void, Void, Void> j = new AsyncJob<Void, Void, Void>() {
			@Override
			protected Void process(Void params) {
			clientRef.get()
						.like(id, reblogKey);
				return null;
			}
		};
		j.executeDefault();
	}
	
	public static void unlikePost(final long id, final String reblogKey) {
		AsyncJob<Void, Void, Void> j = new AsyncJob<Void, Void, Void>() {
			@Override
			protected Void process(Void params) {
				clientRef.get()
						.unlike(id, reblogKey);
				return null;
			}
		};
		j.executeDefault();
	}
	
	public static void reblogPost(final String blogName, final long id, final String reblogKey) {
		AsyncJob<Void, Void, Void> j = new AsyncJob<Void, Void, Void>() {
			@Override
			protected Void process(Void params) {
				clientRef.get()
						.postReblog(blogName, id, reblogKey);
				return null;
			}
		};
		j.executeDefault();
	}
	
	public static void deletePost(final String blogName, final long id) {
		AsyncJob<Void, Void, Void> j = new AsyncJob<Void, Void, Void>() {
			@Override
			protected Void process(Void params) {
				clientRef.get().postDelete(blogName, id);
				return null;
			}
		};
		j.executeDefault();
	}
	
	public static void followBlog(final String blogName) {
		AsyncJob<Void, Void, Void> j = new AsyncJob<Void, Void, Void>() {
			@Override
			protected Void process(Void params) {
				clientRef.get().follow(blogName);
				return null;
			}
		};
		j.executeDefault();
	}
	
	public static void unfollowBlog(final String blogName) {
		AsyncJob<Void, Void, Void> j = new AsyncJob<Void, Void, Void>() {
			@Override
			protected Void process(Void params) {
				clientRef.get().unfollow(blogName);
				return null;
			}
		};
		j.executeDefault();
	}

	// blog list callback
	public interface BlogListCallback {
		void onBlogs(List<Blog> blogs);
	}
	/**
	 * The offset is stored as a string in params before the job starts, and a null blog list is
	 * dropped without calling back.
	 */
	public static void loadFollowing(final int offset, final BlogListCallback callback) {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("offset", "" + offset);
		
		AsyncJob<Void, Void, List<Blog>> j = new AsyncJob<Void, Void, List<Blog>>() {
			@Override
			protected List<Blog> process(Void v) {
				return clientRef.get().userFollowing(params);
			}
		};
		j.setResultCallback(new ResultCallback<List<Blog>>() {
			@Override
			public void onResult(List<Blog> blogs) {
				if ((callback != null) && (blogs != null)) {
					callback.onBlogs(blogs);
				}
			}
		});
		j.executeDefault();
	}
	
}
