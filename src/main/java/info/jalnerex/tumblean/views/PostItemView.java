/*
 * Renders one Tumblr post as a square tile in a feed grid. getView either reuses a
 * SquareIconTextView or inflates cell_postinfo and keeps only its cellinfo_text view, then
 * branches on the post's type string. Text, chat, link, quote and answer posts become an HTML
 * snippet drawn over a rounded background. Photo, video and audio posts go through a bind helper
 * that places a corner icon and requests a preview image into the tile's background.
 * BackgroundImageCallback receives that image and holds the view only weakly. getId passes the
 * post's own id through.
 */
package info.jalnerex.tumblean.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tumblr.jumblr.types.AnswerPost;
import com.tumblr.jumblr.types.AudioPost;
import com.tumblr.jumblr.types.ChatPost;
import com.tumblr.jumblr.types.LinkPost;
import com.tumblr.jumblr.types.Photo;
import com.tumblr.jumblr.types.PhotoPost;
import com.tumblr.jumblr.types.Post;
import com.tumblr.jumblr.types.QuotePost;
import com.tumblr.jumblr.types.TextPost;
import com.tumblr.jumblr.types.VideoPost;

import info.jalnerex.tumblean.R;
import info.jalnerex.tumblean.json.JsonMapper;
import info.jalnerex.tumblean.helper.AppInitializer;
import info.jalnerex.tumblean.helper.Formatting;
import info.jalnerex.tumblean.helper.Logger;
import info.jalnerex.tumblean.helper.TumblrLoader;

import java.lang.ref.WeakReference;
import java.util.List;

public class PostItemView extends FeedItem {
    private final static String logTag = PostItemView.class.getSimpleName();
	private Post post = null;
	
	public PostItemView(Post post){
		this.post = post;
	}
	
	/**
	 * Image target for a tile background. Because the view is held by a WeakReference, a finished
	 * load does nothing once the TextView is gone.
	 */
	public class BackgroundImageCallback extends TumblrLoader.TaskHolder implements TumblrLoader.BitmapTarget {
		private WeakReference<TextView> viewRef = null;
		
		public BackgroundImageCallback (TextView view) {
			viewRef = new WeakReference<TextView>(view);
		}
		
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public void setBitmap(Bitmap bitmap) {
			// A null bitmap or a collected view leaves the current background unchanged.
			if(viewRef != null && bitmap != null) {
				TextView view = viewRef.get();
				if(view != null) {
					RoundedDrawable drawable = RoundedDrawable.fromBitmap(bitmap);
					// The bitmap is wrapped so it is drawn with corners rounded to a radius of 12.
					drawable.setCornerRadius(12);
					// Above ICE_CREAM_SANDWICH_MR1 means API 16 and later, where setBackground
					// exists. Older devices use setBackgroundDrawable instead.
					if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						view.setBackground(drawable);
					} else {
						view.setBackgroundDrawable(drawable);
					}
				}
			}
		}
		
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public void setPlaceholder(Drawable drawable) {
			if(drawable != null && viewRef != null) {
				TextView view = viewRef.get();
				if(view != null) {
					if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						view.setBackground(drawable);
					} else {
						view.setBackgroundDrawable(drawable);
					}
				}
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void bindAudio (Context context, TextView textView) {
		// The cast relies on getView calling this only when the type string is "audio".
		String artUrl = ((AudioPost)post).getAlbumArtUrl();
		
		textView.setGravity(Gravity.RIGHT | Gravity.TOP);
		textView.setPadding(8, 8, 8, 8);
		textView.setText("\uf001");
		textView.setTextColor(textView.getResources().getColor(R.color.topright_icon_color));
		
		// Without album art, the post is logged as JSON and the shared placeholder icon becomes
		// the background.
		if (artUrl != null) {
			TumblrLoader.loadImageInto(artUrl, new BackgroundImageCallback(textView), true);
		} else {
			Logger.debug(this.logTag, JsonMapper.toJson(post));
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				textView.setBackground(AppInitializer.getPlaceholderIcon());
			} else {
				textView.setBackgroundDrawable(AppInitializer.getPlaceholderIcon());
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void bindPhoto (Context context, TextView textView) {
		PhotoPost pPost = ((PhotoPost)post);
		List<Photo> photoList = pPost.getPhotos();
		// A null preview URL falls through to the placeholder background, picked by API level as
		// elsewhere.
		String previewUrl = Formatting.getPreviewUrl(pPost);
		String text = "";
		
		// The corner glyph appears only for a set of two or more photos. Zero or one photo leaves
		// the text empty, which also clears any text left from a recycled tile.
		if (photoList != null && photoList.size() > 1) {
			text += "\uf067";
		}
		
		textView.setGravity(Gravity.RIGHT|Gravity.TOP);
		textView.setPadding(8, 8, 8, 8);
		textView.setTextColor(textView.getResources().getColor(R.color.topright_icon_color));
		textView.setText(text);
		
		if(previewUrl != null) {
			TumblrLoader.loadImageInto(previewUrl, new BackgroundImageCallback(textView), true);
		} else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			textView.setBackground(AppInitializer.getPlaceholderIcon());
		} else {
			textView.setBackgroundDrawable(AppInitializer.getPlaceholderIcon());
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void bindVideo (Context context, TextView textView) {
		VideoPost vPost = (VideoPost)post;
		String thumbUrl = vPost.getThumbnailUrl();
		// This default glyph is replaced when TumblrLoader classifies the thumbnail URL as Tumblr
		// or YouTube. With a null URL the default stays and the placeholder is used.
		String iconStr = "\uf08e";
		if (thumbUrl != null) {
			if(TumblrLoader.isTumblrUrl(thumbUrl)) {
				iconStr = "\uf01d";
			} else if (TumblrLoader.isYoutubeUrl(thumbUrl)) {
				iconStr = "\uf167";
			}
			TumblrLoader.loadImageInto(thumbUrl, new BackgroundImageCallback(textView), true);
		} else {
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				textView.setBackground(AppInitializer.getPlaceholderIcon());
			} else {
				textView.setBackgroundDrawable(AppInitializer.getPlaceholderIcon());
			}
		}
		textView.setGravity(Gravity.RIGHT|Gravity.TOP);
		textView.setPadding(8, 8, 8, 8);
		textView.setTextColor(textView.getResources().getColor(R.color.topright_icon_color));
		textView.setText(iconStr);
	}
	
	@Override protected View getView(Context context, int position, View convertView, ViewGroup parent){
		View result = null;
		SquareIconTextView textView = null;

		if(post != null) {
			// the text view itself is returned and recycled as the cell
			if (convertView != null && convertView.getClass() == SquareIconTextView.class) {
				result = convertView;
				textView = (SquareIconTextView) result;
			} else {
				LayoutInflater inflater = LayoutInflater.from(context);
				// The inflated root layout is dropped and only the inner text view is returned as
				// the cell. It is inflated without a parent.
				result = inflater.inflate(R.layout.cell_postinfo, null).findViewById(R.id.cellinfo_text);
				textView = (SquareIconTextView) result;
			}
			String postType = post.getType();
			// Every text-like tile starts with the blog name in bold and a line break. Post bodies
			// are appended as raw HTML and parsed later by Html.fromHtml.
			String text = "<B>" + post.getBlogName() + "</B>:<BR/>";
			
			if( postType.equals("text")){
				TextPost tPost = (TextPost)post;
				if(tPost.getBody() != null){
					text = text + tPost.getBody();
				}
			} else if( postType.equals("chat")){
				String body = ((ChatPost)post).getBody();
				if(body != null) {
					text = text + body;
				}
			} else if( postType.equals("link")){
				String title = ((LinkPost)post).getTitle();
				if(title != null) {
					text = text + title;
				}
			} else if( postType.equals("quote")){
				String quote = ((QuotePost)post).getText();
				if(quote != null) {
					text = text + quote;
				}
			} else if( postType.equals("answer")){
				AnswerPost aPost = (AnswerPost)post;
				if(aPost.getQuestion() != null){
					// An answer replaces the blog-name header with the asker's line. If the
					// question is null, the header stays and only the answering line is appended,
					// for example "blog:" followed by "blog answering: ...".
					text = "<B>"+ aPost.getAskingName() + "</B> asking: " + aPost.getQuestion() + "<BR/>";
				}
				if(aPost.getAnswer() != null){
					text = text + "<B>" + post.getBlogName() + "</B> answering: " + aPost.getAnswer() + "<BR/>";
				}
			} else if( postType.equals("photo")){
				bindPhoto(context, textView);
			} else if( postType.equals("video")){
				bindVideo(context, textView);
			} else if( postType.equals("audio")){
				bindAudio(context, textView);
			} else {
				// An unknown type shows a message naming the type and forces the tile visible.
				text = text + "unsupported post type: " + post.getType();
				textView.setVisibility(View.VISIBLE);
			}
			
			// Photo, video and audio tiles are already styled by their bind helpers. Every other
			// type gets left-aligned text of at most 5 lines, ending in an ellipsis, in the text
			// colour, over the rounded_edges background.
			if(!(postType.equals("photo") || postType.equals("video") || postType.equals("audio"))) {
				textView.setBackgroundResource(R.drawable.rounded_edges);
				textView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
				textView.setMaxLines(5);
				textView.setEllipsize(TextUtils.TruncateAt.END);
				textView.setTextColor(textView.getResources().getColor(R.color.textview_color));
				textView.setText(Html.fromHtml(text));
				textView.setPadding(8, 8, 8, 8);
			}
		}
		// A null post returns a null view.
		return result;
	}
	
	public Post getPost(){
		return post;
	}

	@Override
	public FeedItem.ItemType getItemType(){
		return FeedItem.ItemType.Post;
	}
	
	@Override
	public long getId(){
		return post.getId();
	}
}
