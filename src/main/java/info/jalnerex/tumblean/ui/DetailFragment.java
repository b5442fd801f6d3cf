/*
 * Shows one post in a pager with a header of buttons, an overlay text group and action-bar
 * dropdown entries. The post comes from the "post" argument as JSON, and any saved state overrides
 * it. onActivityCreated runs setupPager, setupViews and then fetchNotes, in that order. setupPager
 * sets activity, setupViews binds the header views that showPost updates, and fetchNotes may
 * replace the post with a freshly loaded copy. The fields post, contentVisible and pageIndex are
 * saved and restored across recreation, while link and double-tap callbacks from the pages route
 * to UIActivity feeds.
 */
package info.jalnerex.tumblean.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tumblr.jumblr.types.Blog;
import com.tumblr.jumblr.types.PhotoPost;
import com.tumblr.jumblr.types.Post;

import info.jalnerex.tumblean.R;
import info.jalnerex.tumblean.json.JsonMapper;
import info.jalnerex.tumblean.helper.MainUiHolder;
import info.jalnerex.tumblean.helper.AppSession;
import info.jalnerex.tumblean.helper.Formatting;
import info.jalnerex.tumblean.helper.LinkClickSupport;
import info.jalnerex.tumblean.helper.Logger;
import info.jalnerex.tumblean.helper.ToastHelper;
import info.jalnerex.tumblean.helper.TumblrLoader;
import info.jalnerex.tumblean.ui.ActionBarHelper.DropdownItem;
import info.jalnerex.tumblean.ui.ActionBarHelper.DropdownItemListener;
import info.jalnerex.tumblean.views.IconTextView;
import info.jalnerex.tumblean.views.RotatingImageView;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the LinkTapCallback for its own text overlay and for every pager page, so link taps and
 * double taps on pages come back here.
 */
public class DetailFragment extends Fragment implements LinkClickSupport.LinkTapCallback {

    /**
     * The post being shown. showPost replaces it with the loaded copy, and onDestroy clears it.
     */
    private Post post;
    private static final String TAG = DetailFragment.class.getSimpleName();
    private View rootView;
    private DetailPagerAdapter pagerAdapter;
    private FragmentActivity activity;
    private ViewPager viewPager;
    private LinearLayout contentGroup;
    private IconTextView titleView;
    private IconTextView likeView;
    private IconTextView rotateView;

    /**
     * Whether the overlay text group is shown. Header toggles and consumeTap flip it, and it is
     * saved under "isContentVisible".
     */
    private boolean contentVisible = false;

    /**
     * Pager position kept across pause and recreation. It restores the current item and seeds the
     * photo counter before any page change.
     */
    private int pageIndex = 0;

    /**
     * Shows the post as received first. checkAdded is false because this runs from
     * onActivityCreated, when the fragment is attached. Only a post with null or empty notes is
     * requested again by blog name and id.
     */
    private void fetchNotes() {
        showPost(post, false);
        Logger.debug(TAG, "handling post");
        if (null == post.getNotes() || post.getNotes().size() == 0) {
            TumblrLoader.loadPostById(post.getBlogName(), post.getId(), new TumblrLoader.PostListCallback() {
                @Override
                public void onPosts(List<Post> posts) {
                    // The reply may arrive after the fragment is detached, hence checkAdded true.
                    // An empty or null reply leaves the first display as it is.
                    if (posts != null && posts.size() > 0) {
                        showPost(posts.get(0), true);
                    }
                }
            });
            Logger.debug(TAG, "start task to handling post");
        }
    }

    /**
     * Writes the same three keys that restoreState reads, so the key strings must match in both
     * methods. The post is stored as JSON text through JsonMapper.
     */
    private void saveState(Bundle outState) {
        outState.putBoolean("isContentVisible", contentVisible);
        if (viewPager != null) {
            // Takes the live pager position when a pager exists, otherwise the last value saved in
            // onPause() or restored earlier.
            pageIndex = viewPager.getCurrentItem();
            outState.putInt("mPageIndex", pageIndex);
        } else {
            outState.putInt("mPageIndex", pageIndex);
        }
        if (post != null) {
            outState.putString("mPost", JsonMapper.toJson(post));
            Logger.debug(TAG, "saving post");
        }
    }

    /**
     * Saved state overrides the post parsed from the arguments, because onCreate() calls this
     * after reading them.
     */
    private void restoreState(Bundle savedInstanceState) {
        contentVisible = savedInstanceState.getBoolean("isContentVisible");
        pageIndex = savedInstanceState.getInt("mPageIndex");
        post = JsonMapper.fromJson(savedInstanceState.getString("mPost"), Post.class);
        Logger.debug(TAG, "gettig post");
    }

    /**
     * Needs rootView and post, so it runs from onActivityCreated(), after the view is inflated and
     * onCreate() has set the post. The adapter holds the post object passed here; a later showPost with a newer post does
     * not reach the pager.
     */
    void setupPager() {
        // setupViews and several click handlers read activity, so this method must run before
        // them.
        activity = getActivity();
        pagerAdapter = new DetailPagerAdapter(activity, post, this);
        viewPager = (ViewPager)rootView.findViewById(R.id.detail_frame_pager);
        viewPager.setAdapter(pagerAdapter);
        // Keeps one page on each side of the current one alive. Views further away are destroyed,
        // and their weak entries in the adapter's cache may then yield null.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The counter text is only updated for photo posts. The rotate button is hidden on
                // an animated page and shown again on a still page.
                if (post != null && post.getType().equals("photo") && viewPager != null) {
                    // Example: selecting the third page of a five-photo post gives pos 2 and the
                    // text "3 / 5".
                    int pos = viewPager.getCurrentItem();
                    if (titleView != null) {
                        titleView.setText((pos + 1) + " / " + ((PhotoPost) post).getPhotos().size());
                        if (Formatting.isGif((PhotoPost) post, pos)) {
                            if (rotateView != null) {
                                rotateView.setVisibility(View.INVISIBLE);
                            }
                        } else if (rotateView != null) {
                            rotateView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
        // On a first open pageIndex is 0; after recreation it is the saved page.
        viewPager.setCurrentItem(pageIndex);
    }

    /**
     * Builds the dropdown in this order: follow, my posts, then the likes and delete entries when
     * they apply. It then hands the blog name, the post type and the items to the main UI. Titles
     * are HTML strings with a coloured glyph and non-breaking spaces. The item callbacks cast
     * activity to UIActivity, so the host must be one.
     */
    void setupActionBar() {
        if(post != null) {
            // ActionBar
            ArrayList<DropdownItem> dropdownItems = new ArrayList<DropdownItem>();
            DropdownItem followItem = new DropdownItem();
            followItem.title = "<font color='#33b5e5'>\uf0ec</font>" + "\u00A0\u00A0follow me";
            followItem.callback = new DropdownItemListener() {
                @Override
                public void onItemSelected() {
                    TumblrLoader.followBlog(post.getBlogName());
                    ToastHelper.showCenter("Following " + post.getBlogName());
                }
            };
            dropdownItems.add(followItem);

            DropdownItem myItem = new DropdownItem();
            myItem.title = "<font color='#33b5e5'>\uf15b</font>" + "\u00A0\u00A0\u00A0my posts";
            myItem.callback = new DropdownItemListener() {
                @Override
                public void onItemSelected() {
                    UIActivity act = (UIActivity) activity;
                    act.showBlogFeed(post.getBlogName());
                }
            };
            dropdownItems.add(myItem);
            // A blog's likes count is known only when it shares its likes; the user's own blogs
            // are the ones whose counts are at hand.
            boolean sharesLikes = false;
            if (AppSession.user != null && AppSession.user.getBlogs() != null) {
                for (Blog b : AppSession.user.getBlogs()) {
                    // Example: the user owns "a" with a like count of 0 and "b" with 5. A post
                    // from "b" sets sharesLikes to true, and a post from "a" leaves it false.
                    // Because of |=, one match is enough.
                    sharesLikes |= post.getBlogName().equals(b.getName()) && b.getLikeCount() > 0;
                }
            }
            if (sharesLikes) {
                DropdownItem likeItem = new DropdownItem();
                likeItem.title = "<font color='#f44444'>\uf004</font>" + "\u00A0\u00A0my likes";
                likeItem.callback = new DropdownItemListener() {
                    @Override
                    public void onItemSelected() {
                        UIActivity act = (UIActivity) activity;
                        act.showLikesFeed(post.getBlogName());
                    }
                };
                dropdownItems.add(likeItem);
            }

            if (AppSession.user != null && AppSession.user.getBlogs() != null) {
                // The delete entry appears only when the post's blog is one of the user's own
                // blogs. Entries with a null name are skipped.
                boolean it_is_mine = false;
                for (Blog b : AppSession.user.getBlogs()) {
                    if (b != null && b.getName() != null &&
                        b.getName().equals(post.getBlogName())) {
                        it_is_mine = true;
                        break;
                    }
                }
                if (it_is_mine) {
                    DropdownItem deleteItem = new DropdownItem();
                    deleteItem.title = "\uf00d" + "\u00A0\u00A0delete";
                    deleteItem.callback = new DropdownItemListener() {
                        @Override
                        public void onItemSelected() {
                            // The feed of the same blog opens as soon as deletePost returns.
                            TumblrLoader.deletePost(post.getBlogName(), post.getId());
                            ToastHelper.showCenter("Deleting");
                            UIActivity act = (UIActivity) activity;
                            act.showBlogFeed(post.getBlogName());
                        }
                    };
                    dropdownItems.add(deleteItem);
                }
            }

            // The raw type string, such as "photo", becomes the action bar's secondary text.
            String actionText = post.getType();
            MainUiHolder.getMainUi().setNavigation(post.getBlogName(), actionText, dropdownItems);
            Logger.debug(TAG, "setup action bar");
        }
    }

    /**
     * Reads post.getType() without a null check, so post must be set; it also uses activity from
     * setupPager. The overlay starts visible or hidden according to the restored contentVisible.
     */
    void setupViews() {
        contentGroup = (LinearLayout)rootView.findViewById(R.id.detail_frame_content_group);
        contentGroup.setBackgroundColor(0xCCE4E4E4);

        TextPostDetail.setupTextPost(activity, contentGroup, post, this);

        if (contentVisible) {
            contentGroup.setVisibility(View.VISIBLE);
        } else {
            contentGroup.setVisibility(View.INVISIBLE);
        }

        IconTextView contentView = (IconTextView) rootView.findViewById(R.id.detail_frame_header_content);
        contentView.setText("\uf00a");

        // The toggle works only for photo, video and audio posts. For text-like types the adapter
        // puts the text on the page itself, so the toggle is hidden.
        if (!post.getType().equals("photo")
            && !post.getType().equals("video")
            && !post.getType().equals("audio")) {
            contentView.setVisibility(View.INVISIBLE);
        } else {
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (contentGroup != null) {
                        if (contentVisible) {
                            contentGroup.setVisibility(View.INVISIBLE);
                            contentVisible = false;
                        } else {
                            contentGroup.setVisibility(View.VISIBLE);
                            contentVisible = true;
                        }
                    }
                }
            });
        }

        titleView = (IconTextView) rootView.findViewById(R.id.detail_frame_header_title);
        // The counter shows only for galleries of two or more photos. Example: pageIndex 1 of 4
        // photos gives "2 / 4".
        if (post.getType().equals("photo") && ((PhotoPost) post).getPhotos().size() > 1) {
            int pos = pageIndex;
            titleView.setText((pos + 1) + " / " + ((PhotoPost) post).getPhotos().size());
        }

        rotateView = (IconTextView) rootView.findViewById(R.id.detail_frame_header_rotate);
        rotateView.setText("\uf01e");
        if (!post.getType().equals("photo")) {
            rotateView.setVisibility(View.INVISIBLE);
        } else {
            // Only photo 0 is checked here; onPageSelected hides or shows the button as the pages
            // change, and the button keeps its click listener on every gallery.
            if (Formatting.isGif((PhotoPost) post, 0)) {
                rotateView.setVisibility(View.INVISIBLE);
            }
            rotateView.setText("\uf01e");
            rotateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rotation needs the current page to still be cached, alive, a
                    // RotatingImageView and already holding a drawable. Otherwise a tap does
                    // nothing, and the current screen orientation is passed along.
                    if (viewPager != null && pagerAdapter != null) {
                        int pos = viewPager.getCurrentItem();
                        WeakReference<View> pageRef = pagerAdapter.getPageView(pos);
                        if (pageRef != null) {
                            View page = pageRef.get();
                            if (page != null) {
                                if (page instanceof RotatingImageView) {
                                    RotatingImageView imageView = (RotatingImageView) page;
                                    if (imageView != null && imageView.getDrawable() != null) {
                                        imageView.rotateAndScale(activity.getResources().getConfiguration().orientation);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }

        likeView = (IconTextView) rootView.findViewById(R.id.detail_frame_header_like);
        // The Boolean tag holds the like state that the click handler reads, and the two glyphs
        // follow it.
        if (post.isLiked()) {
            likeView.setText("\uf004");
            likeView.setTag(true);
        } else {
            likeView.setText("\uf08a");
            likeView.setTag(false);
        }
        likeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag and the glyph flip before the request is sent, so the button changes at
                // once. Nothing shown here reverts it.
                if (post != null && likeView != null && likeView.getTag() != null) {
                    if ((Boolean)likeView.getTag()) {
                        likeView.setTag(false);
                        likeView.setText("\uf08a");
                        TumblrLoader.unlikePost(post.getId(), post.getReblogKey());
                        ToastHelper.showCenter("UnLike This Post");
                    } else {
                        likeView.setTag(true);
                        likeView.setText("\uf004");
                        TumblrLoader.likePost(post.getId(), post.getReblogKey());
                        ToastHelper.showCenter("Like This Post");
                    }
                }
            }
        });

        IconTextView reblogView = (IconTextView) rootView.findViewById(R.id.detail_frame_header_reblog);
        reblogView.setText("\uf0ec");
        reblogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reblogs under the signed-in user's name and does nothing when no user is signed
                // in.
                if (AppSession.user != null) {
                    TumblrLoader.reblogPost(AppSession.user.getName(), post.getId(), post.getReblogKey());
                    ToastHelper.showCenter("Reblog This Post");
                }
            }
        });
    }

    /**
     * Reached through double taps on pager pages and link-tap handling. An open overlay is closed;
     * otherwise the activity handles the tap. Returns true in every case, so the gesture always
     * counts as consumed.
     */
    @Override
    public boolean consumeTap() {
        if (!contentVisible) {
            UIActivity act = (UIActivity)activity;
            act.handleDetailTap();
        } else {
            if (contentGroup != null) {
                contentGroup.setVisibility(View.INVISIBLE);
                contentVisible = false;
            }
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_detail, container, false);
        Logger.debug(TAG, "onCreateView");
        return rootView;
    }

    /**
     * Stores the post even when it then returns early. With checkAdded true, the rest runs only when
     * isAdded() is true. Views still null, before setupViews, are skipped.
     */
    public void showPost(Post post_, boolean checkAdded) {
        post = post_;

        if (checkAdded && !isAdded()) {
            return;
        }
        // The action bar is rebuilt so the dropdown entries reflect the post just stored.
        if (post != null) {
            setupActionBar();
            if (likeView != null) {
                // The tag follows the fetched state too, so the next tap sends the right request.
                if (post.isLiked()) {
                    likeView.setText("\uf004");
                    likeView.setTag(true);
                } else {
                    likeView.setText("\uf08a");
                    likeView.setTag(false);
                }
            }

            // Media posts get their details in the overlay group. Text-like posts get them in the
            // current pager page, which is where createTextView put their text.
            if (post.getType().equals("photo")
                || post.getType().equals("video")
                || post.getType().equals("audio")) {
                TextPostDetail.updatePostDetails(activity, post, contentGroup);
                Logger.debug(TAG, "setup photo");
            } else {
                if (viewPager != null) {
                    int adapterIndex = viewPager.getCurrentItem();
                    WeakReference<View> holderWeakRef = pagerAdapter.getPageView(adapterIndex);
                    if (holderWeakRef != null) {
                        View holder = holderWeakRef.get();
                        TextPostDetail.updatePostDetails(activity, post, holder);
                        Logger.debug(TAG, "setup text");
                    }
                }
            }
            Logger.debug(TAG, "HANDLING POST");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "post" argument is the post as JSON. A missing argument leaves post null unless
        // saved state supplies one.
        Bundle args = getArguments();
        if (args != null) {
            String pt = args.getString("post");
            if (pt != null) {
                post = JsonMapper.fromJson(pt, Post.class);
            }
        }

        Logger.debug(TAG, "onCreate");
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.debug(TAG, "onActivityCreated");
        // The order matters: setupPager sets activity, setupViews creates the views that
        // fetchNotes and showPost update.
        setupPager();
        setupViews();
        fetchNotes();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Logger.debug(TAG, "onSaveInstanceState");
        saveState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records the page here so saveState still has the position after onDestroyView has
        // cleared the pager.
        if (viewPager != null) {
            pageIndex = viewPager.getCurrentItem();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.debug(TAG, "DetailFragment View destroyed!");
        if (viewPager != null) {
            // Detaching the adapter releases its pages. Setting viewPager to null makes the later
            // calls in showPost, onPause, saveState and the click handlers skip the pager.
            viewPager.setAdapter(null);
            viewPager = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "DetailFragment destroyed!");
        post = null;
    }

    /**
     * Returns true only when the link opened a blog or tag feed in the app. A malformed URL, or
     * one that matches neither pattern, returns false for the caller to handle. Host and path are
     * lowercased before matching.
     */
    @Override
    public boolean onLinkClicked(String url) {
        Logger.debug(TAG, "URL = " + url);
        String host = null;
        String path = null;
        try {
            URL urlObject = new URL(url);
            host = urlObject.getHost().toLowerCase();
            path = urlObject.getPath().toLowerCase();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (host != null) {
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('.');
            splitter.setString(host);

            ArrayList<String> parts = new ArrayList<String>();

            for (String s : splitter) {
                parts.add(s);
            }

            String blogName = null;
            int count = parts.size();
            if (count > 2) {
                if (parts.get(count - 1).equals("com")
                    && parts.get(count - 2).equals("tumblr")) {
                    // blog.tumblr.com or www.blog.tumblr.com
                    if ((count == 3 && !parts.get(0).equals("www")
                        || (count == 4
                        && parts.get(0).equals("www")))) {
                        if (count == 3 && !parts.get(0).equals("www")) {
                            blogName = parts.get(0);
                        } else if (count == 4
                            && parts.get(0).equals("www")) {
                            blogName = parts.get(1);
                        }
                        if (blogName != null) {
                            UIActivity act = (UIActivity) activity;
                            act.showBlogFeed(blogName);
                            return true;
                        }
                    }
                }
            } else if (count == 2 && path != null) {
                Logger.debug(TAG, "path = " + path); // /tagged/video
                TextUtils.SimpleStringSplitter pathSplitter = new TextUtils.SimpleStringSplitter('/');
                pathSplitter.setString(path);
                ArrayList<String> pathParts = new ArrayList<String>();
                for (String s : pathSplitter) {
                    pathParts.add(s);
                    Logger.debug(TAG, "path part = " + s);
                }
                String tag = null;
                if (pathParts.size() == 2 && pathParts.get(0).equals("tagged")) {
                    tag = pathParts.get(1);
                } else if (pathParts.size() == 3 && pathParts.get(0).equals("") && pathParts.get(1).equals("tagged")) {
                    tag = pathParts.get(2);
                }
                if (tag != null) {
                    UIActivity act = (UIActivity) activity;
                    act.showTagFeed(tag);
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (rootView != null) {
            // Applied again on every configuration change so the content starts below the action
            // bar at its current height.
            rootView.setPadding(0, MainUiHolder.getMainUi().getActionBarHeight(), 0, 0);
        }
    }
}
