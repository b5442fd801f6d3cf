/*
 * Builds the pager pages for one post. Photo posts get one page per photo and every other type
 * gets a single page, with the view chosen by type: an image, a text layout, a video thumbnail, an
 * embedded player or an external link. Each page created is stored by position as a weak reference
 * in viewCache, which DetailFragment reads through getPageView to rotate images and refresh text.
 * Each page also gets a touch listener: single taps go to the page's own click handler, long
 * presses save a photo, and double taps go to listener.consumeTap.
 */
package info.jalnerex.tumblean.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tumblr.jumblr.types.AudioPost;
import com.tumblr.jumblr.types.PhotoPost;
import com.tumblr.jumblr.types.Post;
import com.tumblr.jumblr.types.VideoPost;

import info.jalnerex.tumblean.R;
import info.jalnerex.tumblean.helper.AppInitializer;
import info.jalnerex.tumblean.helper.AppSession;
import info.jalnerex.tumblean.helper.Formatting;
import info.jalnerex.tumblean.helper.LinkClickSupport;
import info.jalnerex.tumblean.helper.Logger;
import info.jalnerex.tumblean.helper.ToastHelper;
import info.jalnerex.tumblean.helper.TouchGestureListener;
import info.jalnerex.tumblean.helper.TumblrLoader;
import info.jalnerex.tumblean.views.AudioViewHolder;
import info.jalnerex.tumblean.views.FrameView;
import info.jalnerex.tumblean.views.RotatingImageView;
import info.jalnerex.tumblean.views.UnSupportedDisplayView;

import java.lang.ref.WeakReference;
import java.net.URLConnection;
import java.util.HashMap;

public class DetailPagerAdapter extends PagerAdapter {

    private static final String TAG = DetailPagerAdapter.class.getSimpleName();

    /**
     * Receives link taps inside text pages and double taps on any page.
     */
    LinkClickSupport.LinkTapCallback listener;

    Context context;

    /**
     * Keyed by position as a decimal string, for example "2". destroyItem does not remove entries,
     * so a lookup may return a reference whose view is already gone or detached.
     */
    HashMap<String, WeakReference<View>> viewCache = new HashMap<>();
    Post post;

    /**
     * Returns null when no page was ever created at that position.
     */
    public WeakReference<View> getPageView(int pageNum) {
        WeakReference<View> retVal;
        if (viewCache != null) {
            retVal = viewCache.get(""+pageNum);
        } else {
            retVal = null;
        }
        return retVal;
    }

    public DetailPagerAdapter(Context context, final Post post, LinkClickSupport.LinkTapCallback listener) {
        super();
        this.context = context;
        this.post = post;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Example: a photo post with 4 photos gives 4 pages. Any other type, or a null post, gives
        // 1.
        if (post != null && post.getType().equals("photo")) {
            return ((PhotoPost)post).getPhotos().size();
        } else {
            return 1; // text
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page is the View itself, because instantiateItem returns the view as the key
        // object.
        return view == object;
    }

    /**
     * The GIF check uses only the file name's extension through guessContentTypeFromName. A
     * matching URL goes to the animated loader and anything else is loaded as a bitmap. A tap
     * opens the post detail at this photo's index, so context must be a UIActivity. Returns null
     * without a context or post.
     */
    private View createPhotoView(ViewGroup container, final int position) {
        RotatingImageView photoView;
        if (context != null && post != null) {
            photoView = new RotatingImageView(context);
            String url = Formatting.getDetailUrl((PhotoPost) post, position);
            if ("image/gif".equals(URLConnection.guessContentTypeFromName(url))) {
                TumblrLoader.loadAnimatedInto(url, new TumblrLoader.ImageViewDrawableTarget(photoView), false);
            } else {
                TumblrLoader.loadImage(url, new TumblrLoader.ImageViewBitmapTarget(photoView));
            }

            final Context activityContext = context;
            final Post photoPost = post;

            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UIActivity act = (UIActivity) activityContext;
                    act.openPostDetail(photoPost, position);
                }
            });
        } else {
            photoView = null;
        }
        return photoView;
    }

    private View createTextView(ViewGroup container) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        View layout = mInflater.inflate(R.layout.fragment_detail_text, container, false);
        // Text pages carry the post's text and route their link taps to listener.
        TextPostDetail.setupTextPost(context, layout, post, listener);

        return layout;
    }

    /**
     * Used when a post's media cannot be shown in the app. LinkMovementMethod makes the post URL
     * in the message tappable.
     */
    private UnSupportedDisplayView createExternalMediaView() {
        String link = post.getPostUrl();
        String message = "<h1>External Media</h1><p><a href=\"" + link + "\">" + link + "</a></p>";

        UnSupportedDisplayView holder = createUnsupportedView();
        holder.getTextView().setText(Html.fromHtml(message));
        holder.getTextView().setMovementMethod(new LinkMovementMethod());
        return holder;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private View createVideoView(ViewGroup container) {
        View view = null;
        if (context != null && post != null) {
            String thumbUrl = ((VideoPost)post).getThumbnailUrl();
            if (thumbUrl != null) {
                if (TumblrLoader.isTumblrUrl(thumbUrl)) {
                    String firstFrame = TumblrLoader.VideoThumbTask.firstFrameUrl(thumbUrl);
                    FrameView thumbView = new FrameView(context);

                    if (firstFrame == null) {
                        TumblrLoader.loadImage(thumbUrl, new TumblrLoader.ImageViewBitmapTarget(thumbView));
                        view = thumbView;
                    } else {
                        thumbView.setFrameBounds(0, 0,
                            ((VideoPost) post).getThumbnailWidth(),
                            ((VideoPost) post).getThumbnailHeight());
                        TumblrLoader.VideoThumbTask task = new TumblrLoader.VideoThumbTask(
                            firstFrame,
                            new WeakReference<FrameView>(thumbView));
                        thumbView.setTag(task);
                        task.executeDefault();

                        final Context activityContext = context;
                        final Post videoPost = post;

                        thumbView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                UIActivity act = (UIActivity) activityContext;
                                // -1 marks that no photo index applies to a video.
                                act.openPostDetail(videoPost, -1);
                            }
                        });
                        view = thumbView;

                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            view.setBackground(AppInitializer.getPlayIcon());
                        } else {
                            view.setBackgroundDrawable(AppInitializer.getPlayIcon());
                        }
                    }
                } else if (TumblrLoader.isYoutubeUrl(thumbUrl)) {
                    try {
                        String embed = ((VideoPost)post).getVideos().get(0).getEmbedCode();
                        AudioViewHolder holder = createAudioHolder();
                        view = holder;
                        holder.setContent("http://www.youtube.com", embed, "text/html", "UTF-8", null);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        // fall back to a plain link to the post
                        view = createExternalMediaView();
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            view.setBackground(AppInitializer.getPlayIcon());
                        } else {
                            view.setBackgroundDrawable(AppInitializer.getPlayIcon());
                        }
                    }
                } else {
                    view = createExternalMediaView();
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        view.setBackground(AppInitializer.getPlayIcon());
                    } else {
                        view.setBackgroundDrawable(AppInitializer.getPlayIcon());
                    }
                }
            } else {
                view = createExternalMediaView();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    view.setBackground(AppInitializer.getPlayIcon());
                } else {
                    view.setBackgroundDrawable(AppInitializer.getPlayIcon());
                }
            }
        }
        return view;
    }

    private AudioViewHolder createAudioHolder() {
        // Inflated without a parent so that instantiateItem can add it. initViews runs before the
        // caller's setContent.
        AudioViewHolder holder = (AudioViewHolder) ((LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
            .inflate(R.layout.fragment_detail_audio, null);
        holder.initViews();
        return holder;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private View createAudioView(ViewGroup container) {
        View view = null;
        if (context != null && post != null) {
            String embed = ((AudioPost)post).getEmbedCode();
            if (embed != null && !embed.equals("")) {
                Logger.debug(TAG, embed);
                AudioViewHolder holder = createAudioHolder();
                view = holder;
                holder.setContent("http://www.tumblr.com", embed, "text/html", "UTF-8", null);
            } else {
                view = createExternalMediaView();
            }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                view.setBackground(AppInitializer.getMusicIcon());
            } else {
                view.setBackgroundDrawable(AppInitializer.getMusicIcon());
            }
        }
        return view;
    }

    private UnSupportedDisplayView createUnsupportedView() {
        UnSupportedDisplayView holder = (UnSupportedDisplayView) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_detail_unsupport, null);
        holder.initViews();
        return holder;
    }

    /**
     * Types other than photo, text, answer, quote, link, chat, video and audio create no page
     * view.
     */
    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        View view = null;

        if (context != null && post != null && viewCache != null) {
            if (post.getType().equals("photo")) {
                view = createPhotoView(container, position);
            } else if (post.getType().equals("text")
                || post.getType().equals("answer")
                || post.getType().equals("quote")
                || post.getType().equals("link")
                || post.getType().equals("chat")) {
                view = createTextView(container);
            } else if (post.getType().equals("video")) {
                view = createVideoView(container);
            } else if (post.getType().equals("audio")) {
                view = createAudioView(container);
            }
            if (view == null) {
                Logger.debug(TAG, "before View is NULL");
            }
            container.addView(view);
            if (view == null) {
                Logger.debug(TAG, "after View is NULL");
            }
            // The weak reference lets the pager drop pages that are scrolled away without this
            // cache holding them.
            viewCache.put(""+position, new WeakReference<>(view));

            // This represents the view returned from instantiateItem().

            final View pageView = view;

            pageView.setOnTouchListener(new TouchGestureListener(context) {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector == null ? false : gestureDetector.onTouchEvent(event);
                }

                // Forwards a single tap to the page's own click listener, which opens the post
                // detail for photo and framed video pages. Returns false so the gesture is not
                // treated as consumed.
                @Override
                public boolean onSingleTapAction() {
                    if (post != null && !(post instanceof PhotoPost)
                        || !Formatting.isGif((PhotoPost)post, position)) {
                        pageView.performClick();
                    }
                    return false;
                }

                @Override
                public boolean onLongPressAction() {
                    if (post != null && post instanceof PhotoPost) {
                        String url = Formatting.getDetailUrl((PhotoPost) post, position);
                        // Long press saves the photo shown on this page to AppSession.photoDir and
                        // reports the outcome in a toast; non-photo pages do nothing.
                        if (url != null && AppSession.photoDir != null) {
                            TumblrLoader.downloadAndSave(url, AppSession.photoDir, new TumblrLoader.BooleanCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        ToastHelper.showBottom("Saved to " + AppSession.photoFolderName);
                                    } else {
                                        ToastHelper.showBottom("Save failed", R.drawable.toast_shape_warning);
                                    }
                                }
                            });
                        }
                    }
                    return false;
                }

                @Override
                public boolean onDoubleTapAction() {
                    // Passes on consumeTap's result, which DetailFragment always returns as true.
                    if (listener != null) {
                        return listener.consumeTap();
                    }
                    return false;
                }
            });
        }

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        // Removes the page from the container only; its viewCache entry stays.
        container.removeView((View) view);
    }
}
