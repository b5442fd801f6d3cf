/*
 * Builds the posting screen, where the user picks a photo, video or text post, fills in a form and
 * sends it to the signed-in user's first blog. PostingFragment owns a PostContainer, which holds
 * the shared tags field and send button and swaps in one PostDetail subclass per post type. Each
 * detail turns its fields into a string map, which sendPost hands to a background PostTask. Photo
 * and video details open a camera-or-gallery chooser, get the outcome through the fragment's
 * single ActivityResultListener slot, and render a preview through Html image getters that load
 * images on background tasks and re-render when they arrive. Form contents are carried in a
 * private Bundle that onPause fills and the restore callbacks replay.
 */
package info.jalnerex.tumblean.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tumblr.jumblr.exceptions.JumblrException;

import info.jalnerex.tumblean.R;
import info.jalnerex.tumblean.helper.MainUiHolder;
import info.jalnerex.tumblean.helper.AppSession;
import info.jalnerex.tumblean.helper.Logger;
import info.jalnerex.tumblean.helper.ToastHelper;
import info.jalnerex.tumblean.task.AsyncJob;
import info.jalnerex.tumblean.task.DefaultLinkableTask;
import info.jalnerex.tumblean.task.TaskCallbacks.ResultCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostingFragment extends Fragment {

    private static final String POST_KEY = PostingFragment.class.getName() + ".post";

    /**
     * Starts as the first enum constant, PHOTO. onCreate may replace it from saved state before
     * onCreateView reads it.
     */
    private PostType currentType = PostType.values()[0];

    /**
     * Dropdown entries built by buildTypeList, one per PostType in enum order, and handed to the
     * main UI's navigation.
     */
    private List<ActionBarHelper.DropdownItem> items;

    private View rootView;
    private PostContainer container;

    /**
     * Single slot: the photo or video detail that bound its views last receives every activity
     * result, and setting a new listener replaces the old one.
     */
    private PostingFragment.ActivityResultListener resultListener;

    /**
     * Holds this fragment's own keys between onPause and the next restore. onSaveInstanceState
     * copies it out, so the outgoing bundle reflects the last onPause rather than the live form.
     */
    private Bundle savedState = new Bundle();


    /**
     * Implemented by PostContainer and by each PostDetail. The container writes its tags and then
     * delegates to the current detail, all into one flat Bundle with distinct keys.
     */
    private interface StateSaver {
        void saveState(Bundle args);
        void restoreState(Bundle args);
    }

    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }


    /**
     * Runs off the UI thread through DefaultLinkableTask and yields a mini-kind thumbnail of the
     * video at the given path.
     */
    public static class ThumbnailTask extends DefaultLinkableTask<Void,Void,Bitmap> {
        private String videoPath;

        ThumbnailTask(String videoPath) {
            this.videoPath = videoPath;
        }

        @Override
        protected Bitmap process(Void param) {
            return ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        }
    }

    private interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * Starts a ThumbnailTask and forwards a non-null bitmap to the callback. The callback is held
     * only through a WeakReference, so if the image getter has been collected before the task
     * ends, the result is dropped. A null bitmap is never delivered.
     */
    public static void loadThumbnail(String path, final BitmapCallback callback) {
        final WeakReference<BitmapCallback> callbackRef = new WeakReference<BitmapCallback>(callback);
        ThumbnailTask task = new ThumbnailTask(path);
        task.setResultCallback(new ResultCallback<Bitmap>() {
            @Override
            public void onResult(Bitmap bitmap) {
                if (bitmap != null && callbackRef != null) {
                    BitmapCallback callback = callbackRef.get();
                    if (callback != null)
                        callback.onBitmapLoaded(bitmap);
                }
            }
        });
        task.execute();
    }

    /**
     * Html image getter for video previews. The first getDrawable for a source returns null and
     * starts a thumbnail load. When the bitmap arrives it is parked in pendingDrawable and the
     * text is re-rendered, so the next getDrawable call picks it up.
     */
    private static class PhotoImageGetter implements Html.ImageGetter, BitmapCallback {
        private TextView textView;
        /**
         * Static, so the parked drawable is shared by every instance of this class. The first
         * getDrawable call with a non-null source that sees it consumes it and sets it back to
         * null.
         */
        private static Drawable pendingDrawable = null;

        public PhotoImageGetter(TextView textView) {
            this.textView = textView;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap) {
            if (bitmap != null) {
                pendingDrawable = new BitmapDrawable(textView.getResources(), bitmap);
                // Rendering an img tag again makes Html call getDrawable again, and that call now
                // returns the parked drawable instead of starting another load.
                textView.setText(Html.fromHtml("<img src=''>", this, null));
            }
        }

        @Override
        public Drawable getDrawable(String source) {
            Drawable result = null;
            if (source != null) {
                if (pendingDrawable != null) {
                    result = pendingDrawable;
                    pendingDrawable = null;

                    // Scales the image to fit the TextView and keeps the aspect ratio. For a
                    // 400x300 view and an 800x400 image, min(0.5, 0.75) = 0.5, which gives bounds
                    // of 400x200. A view that has not been laid out yet reports width 0, which
                    // gives zero-size bounds.
                    int intrinsicWidth = result.getIntrinsicWidth();
                    int intrinsicHeight = result.getIntrinsicHeight();
                    double scaleFactor = Math.min(
                            (double) textView.getWidth() / intrinsicWidth,
                            (double) textView.getHeight() / intrinsicHeight);
                    result.setBounds(
                            0,
                            0,
                            (int) (intrinsicWidth * scaleFactor),
                            (int) (intrinsicHeight * scaleFactor));
                } else {
                    // Here source is the video file path that VideoPostHolder placed in the img
                    // tag.
                    loadThumbnail(source, this); // image will be loaded on the next update pass
                }
            }
            return result;
        }
    }

    /**
     * Decodes the file at filePath into a Drawable on a background task, and passes srcName on as
     * the source name. A missing file yields null rather than an exception, while a failure to
     * close the stream propagates as IOException.
     */
    public static class DrawableLoadTask extends DefaultLinkableTask<Void,Void,Drawable> {
        private String filePath;
        private String srcName;

        public DrawableLoadTask(String path, String name) {
            filePath = path;
            srcName = name;
        }

        @Override
        protected Drawable process(Void param) throws IOException {
            FileInputStream is = null;
            Drawable drawable = null;
            try {
                is = new FileInputStream(filePath);
                drawable = Drawable.createFromStream(is, srcName);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // Closing in finally releases the stream whether decoding succeeded or returned
                // null.
                if (is != null)
                    is.close();
            }
            return drawable;
        }
    }


    public interface DrawableCallback {
        void onDrawableLoaded(Drawable drawable);
    }

    /**
     * Uses the same two-pass scheme as PhotoImageGetter, but for photo previews. Their img source
     * packs the file path and the Uri as path;uri.
     */
    private static class DrawableImageGetter implements Html.ImageGetter, DrawableCallback {
        private TextView textView;
        /**
         * Static and shared across instances, and kept apart from PhotoImageGetter's own slot. The
         * first getDrawable call that takes it clears it.
         */
        private static Drawable pendingDrawable = null;

        public DrawableImageGetter(TextView textView) {
            this.textView = textView;
        }

        @Override
        public void onDrawableLoaded(Drawable drawable) {
            // Also checks textView, because setText is called on it right after.
            if (drawable != null && textView != null) {
                pendingDrawable = drawable;
                textView.setText(Html.fromHtml("<img src=''>", this, null));
            }
        }

        @Override
        public Drawable getDrawable(String source) {
            Drawable result = null;
            if (source != null) {
                if (pendingDrawable != null) {
                    result = pendingDrawable;
                    pendingDrawable = null;

                    // Same fit-inside scaling as the video getter: the smaller of the width and
                    // height ratios is applied to both sides.
                    int intrinsicWidth = result.getIntrinsicWidth();
                    int intrinsicHeight = result.getIntrinsicHeight();
                    double scaleFactor = Math.min(
                            (double) textView.getWidth() / intrinsicWidth,
                            (double) textView.getHeight() / intrinsicHeight);
                    result.setBounds(
                            0,
                            0,
                            (int) (intrinsicWidth * scaleFactor),
                            (int) (intrinsicHeight * scaleFactor));
                } else {
                    // PhotoPostHolder builds the source as mediaPath + ';' + uri. A load starts
                    // only when the split gives exactly two parts, so a path or Uri that itself
                    // contains ';' gives more parts and leaves the preview empty.
                    String[] nameParts = source.split(";");
                    if (nameParts.length == 2) {
                        loadImage(nameParts[0], nameParts[1], this); // image will be loaded on the next update pass
                    }
                }
            }
            return result;
        }
    }


    /**
     * Runs a DrawableLoadTask for the file path and forwards a non-null drawable through a weakly
     * held callback. An image getter that has been collected simply misses the result.
     */
    public static void loadImage(String path, String src, final DrawableCallback callback) {
        final WeakReference<DrawableCallback> callbackRef = new WeakReference<DrawableCallback>(callback);
        DrawableLoadTask task = new DrawableLoadTask(path, src);
        task.setResultCallback(new ResultCallback<Drawable>() {
            @Override
            public void onResult(Drawable drawable) {
                if (drawable != null && callbackRef != null) {
                    DrawableCallback callback = callbackRef.get();
                    if (callback != null)
                        callback.onDrawableLoaded(drawable);
                }
            }
        });
        task.execute();
    }


    /**
     * Background job that submits one post. The constructor copies the caller's map into a map of
     * Objects, so the path under 'data' can later be swapped for a File.
     */
    public static class PostTask extends AsyncJob<Void,Void,Boolean> {
        private String blogName;
        private Map<String, Object> postData;

        public PostTask(String blogName, Map<String, ?> postData) {
            this.blogName = blogName;
            this.postData = new HashMap<String, Object>();
            this.postData.putAll(postData);
        }

        /**
         * Replaces the path string under 'data' with a File, in place. Text posts carry no 'data'
         * key and pass through unchanged.
         */
        private void convertDataToFile(Map<String, Object> data) {
            String dataPath = (String)data.get("data");
            if (dataPath != null) {
                data.put("data", new File(dataPath));
            }
        }

        @Override
        protected Boolean process(Void param) throws IOException {
            boolean result = false;
            // A JumblrException gives false, which sendPost reports as a failed post. An
            // IOException propagates out of this method.
            try {
                convertDataToFile(postData);
                // Uses the client reference held by AsyncJob and sends the whole map for the given
                // blog name.
                clientRef.get().postCreate(blogName, postData);
                result = true;
            } catch (JumblrException e) {
                e.printStackTrace();
            }
            return result;
        }
    }


    /**
     * Called by PostContainer.submitPost. Runs PostTask in the background and reports the outcome
     * with a toast. onSent runs only when the task returns true.
     */
    public static void sendPost(String blogName, Map<String, ?> postData, Context context, final Runnable onSent) {
        PostTask task = new PostTask(blogName, postData);
        task.setResultCallback(new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean success) {
                // Success empties the form through onSent; a refused post keeps it and says so.
                if (success) {
                    ToastHelper.showBottom("Sucessfully send post");
                    onSent.run();
                } else
                    ToastHelper.showBottom("Post failed", R.drawable.toast_shape_warning);
            }
        });
        task.execute();
    }

    /**
     * Base for the three post-type forms, each of which supplies a layout id and binds its views.
     * inflateLayout must run before the other methods, because the fields it binds stay null until
     * then.
     */
    private static abstract class PostDetail implements StateSaver {

        protected Context context;
        protected PostingFragment fragment;
        protected LinearLayout detailLayout;
        /**
         * The parent RelativeLayout passed in by PostContainer. inflateLayout reassigns it to the
         * layout the inflater returns.
         */
        private RelativeLayout container;

        public PostDetail(Context context, PostingFragment fragment, RelativeLayout parent) {
            this.context = context;
            this.fragment = fragment;
            container = parent;
        }

        protected abstract int getLayoutId();

        protected abstract void bindViews();

        public abstract PostType getPostType();

        public abstract Map<String, String> toPostData();

        public abstract void clear();

        public abstract String getLabel();

        /**
         * Resolves a Uri to a file path by querying the media DATA column. When the query returns
         * no cursor, the Uri's own path is used instead. A null Uri yields null.
         */
        protected String getPathFromUri(Uri uri) {
            String result = null;
            if (uri != null) {
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                ContentResolver contentResolver = ((Activity)context).getContentResolver();
                Cursor cursor = contentResolver.query(uri, filePathColumn, null, null, null);
                if (cursor != null) {
                    try {
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        // Reads only the first row. getColumnIndexOrThrow throws if the provider
                        // has no DATA column.
                        cursor.moveToFirst();
                        result = cursor.getString(columnIndex);
                    } finally {
                        cursor.close();
                    }
                } else {
                    result = uri.getPath();
                }

            }
            return result;
        }

        /**
         * Swaps the detail area. The previous type's view, found by the container id every detail
         * layout shares, is removed first, so the later findViewById finds the new view rather
         * than the old one.
         */
        public void inflateLayout() {
            View oldDetail = container.findViewById(R.id.posting_detail_container);
            if (oldDetail != null)
                container.removeView(oldDetail);
            int layoutId = getLayoutId();
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With attachToRoot set to true the inflater returns the root it attached to, so
            // container still refers to the same RelativeLayout.
            container = (RelativeLayout)inflater.inflate(layoutId, container, true);
            detailLayout = (LinearLayout)container.findViewById(R.id.posting_detail_container);
            // Subclasses look up their fields in detailLayout, so this call must follow the
            // assignment above.
            bindViews();
        }
    }

    /**
     * Text form with an optional title and a required body.
     */
    private static class TextPostHolder extends PostDetail {

        private EditText titleField;
        private EditText contentField;

        public TextPostHolder(Context context, PostingFragment fragment, RelativeLayout parent) {
            super(context, fragment, parent);
        }

        protected int getLayoutId() {
            return R.layout.posting_text;
        }

        protected void bindViews() {
            titleField = (EditText)detailLayout.findViewById(R.id.posting_post_title);
            contentField = (EditText)detailLayout.findViewById(R.id.posting_post_content);
        }

        @Override
        public void saveState(Bundle args) {
            // The keys contain the package prefix, so the key filter in onCreate keeps them.
            args.putString("info.jalnerex.tumblette.ui.postingfragment.textpost.title", titleField.getText().toString());
            args.putString("info.jalnerex.tumblette.ui.postingfragment.textpost.content", contentField.getText().toString());
        }

        @Override
        public void restoreState(Bundle args) {
            // A null bundle leaves the fields unchanged.
            if (args != null) {
                titleField.setText(args.getString("info.jalnerex.tumblette.ui.postingfragment.textpost.title"));
                contentField.setText(args.getString("info.jalnerex.tumblette.ui.postingfragment.textpost.content"));
            }
        }

        @Override
        public PostType getPostType() {
            return PostType.TEXT;
        }

        /**
         * Builds the map for a text post. The title is added only when it is non-empty. An empty
         * body discards the whole map and returns null, which submitPost reports as 'Content is
         * required' through getLabel.
         */
        @Override
        public Map<String, String> toPostData() {
            Map<String, String> postData = new HashMap<>();
            postData.put("type", "text");
            if (!titleField.getText().toString().equals("")) {
                postData.put("title", titleField.getText().toString());
            }
            if (!contentField.getText().toString().equals("")) {
                postData.put("body", contentField.getText().toString());
            } else {
                postData = null;
            }
            return postData;
        }

        @Override
        public void clear() {
            titleField.setText("");
            contentField.setText("");
        }

        @Override
        public String getLabel() {
            return "Content";
        }

    }


    /**
     * Video form. Tapping the preview opens a chooser for camera capture or a picked video file,
     * and the chosen file's path becomes the post's 'data', with an optional caption.
     */
    private static class VideoPostHolder extends PostDetail implements ActivityResultListener {

        private TextView previewView;
        private EditText captionField;

        private String htmlContent;
        /**
         * Empty means no video has been chosen, and toPostData then returns null.
         */
        private String mediaPath = "";
        private String videoUriString;
        private Uri videoUri;

        private PhotoImageGetter imageGetter;

        public VideoPostHolder(Context context, PostingFragment fragment, RelativeLayout parent) {
            super(context, fragment, parent);
        }

        /**
         * Creates an empty, uniquely named .mp4 in the public Movies directory for a camera app to
         * write into. File.createTempFile adds a generated part after the timestamp prefix, so two
         * taps in the same second still get distinct files.
         */
        private File createVideoFile() throws IOException {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "VID_" + timeStamp + "_";
            File storageDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES);
            File image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".mp4",         /* suffix */
                    storageDir      /* directory */
            );

            videoUriString = "file:" + image.getAbsolutePath();
            return image;
        }

        /**
         * Each tap creates a new target file and Uri, so only the latest one is known when the
         * result comes back.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File video = null;
                try {
                    video = createVideoFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // Error occurred while creating the File
                }
                // Continue only if the File was successfully created
                if (video != null) {
                    videoUri = Uri.fromFile(video);

                    // Determine Uri of camera video to save.
                    List<Intent> cameraIntents = new ArrayList<Intent>();
                    final Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    final PackageManager packageManager = context.getPackageManager();
                    final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
                    // Builds one explicit Intent per installed camera app, each carrying
                    // EXTRA_OUTPUT so the capture is written to videoUri. The chooser shows them
                    // next to the gallery picker.
                    for(final ResolveInfo res : listCam) {
                        final String packageName = res.activityInfo.packageName;
                        final Intent intent = new Intent(captureIntent);
                        intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                        intent.setPackage(packageName);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
                        cameraIntents.add(intent);
                    }

                    // Filesystem.
                    final Intent galleryIntent = new Intent();
                    galleryIntent.setType("video/*");
                    galleryIntent.setAction(Intent.ACTION_GET_CONTENT);


                    // Chooser of filesystem options.
                    final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

                    // Add the camera options.
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
                    // Started through the fragment, so the result reaches
                    // PostingFragment.onActivityResult and goes from there to resultListener.
                    // Request code 4 is the value onActivityResult below checks.
                    fragment.startActivityForResult(chooserIntent, 4);
                }
            }
        };

        protected int getLayoutId() {
            return R.layout.posting_video;
        }

        /**
         * Registers this holder as the fragment's result listener, which replaces any earlier one,
         * and creates the image getter for the preview view.
         */
        protected void bindViews() {
            captionField = (EditText)detailLayout.findViewById(R.id.posting_post_caption);
            previewView = (TextView)detailLayout.findViewById(R.id.posting_post_video);
            previewView.setOnClickListener(clickListener);
            fragment.setResultListener(this);
            imageGetter = new PhotoImageGetter(previewView);
        }

        /**
         * Acts only on a successful result with request code 4. A cancelled chooser leaves the
         * form as it was.
         */
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == 4) {
                    Uri selectedUri = null;
                    // A null result Intent is treated as a camera capture, because a capture that
                    // was given EXTRA_OUTPUT writes to videoUri and may return no data. A non-null
                    // Intent counts as camera if its action is ACTION_VIDEO_CAPTURE, or if it has
                    // neither action nor data. Otherwise the picked content Uri is used.
                    final boolean isCamera = (data == null ? true :
                        (data.getAction() == null ? data.getData() == null : data.getAction().equals(MediaStore.ACTION_VIDEO_CAPTURE)));
                    if (isCamera) {
                        selectedUri = videoUri;
                        // Broadcasts a media scan request for the captured file.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(videoUri);
                        context.sendBroadcast(mediaScanIntent);
                    } else {
                        selectedUri = data == null ? null : data.getData();
                    }

                    // Both a captured file and picked content go through getPathFromUri to get a
                    // file path.
                    mediaPath = getPathFromUri(selectedUri);

                    // The preview is an img tag whose src is the video path. PhotoImageGetter
                    // reads that path to load a thumbnail.
                    htmlContent = "<img src='" + mediaPath + "'>";


                    previewView.setText(Html.fromHtml(htmlContent, imageGetter, null));
                }
            }
        }

        /**
         * Stores the caption, the preview HTML and the path. htmlContent is null if no video has
         * been chosen yet.
         */
        @Override
        public void saveState(Bundle args) {
            args.putString("info.jalnerex.tumblette.ui.postingfragment.videopost.caption", captionField.getText().toString());
            args.putString("info.jalnerex.tumblette.ui.postingfragment.videopost.data", htmlContent);
            args.putString("info.jalnerex.tumblette.ui.postingfragment.videopost.path", mediaPath);
        }

        @Override
        public void restoreState(Bundle args) {
            if (args != null) {
                captionField.setText(args.getString("info.jalnerex.tumblette.ui.postingfragment.videopost.caption"));
                htmlContent = args.getString("info.jalnerex.tumblette.ui.postingfragment.videopost.data");
                mediaPath = args.getString("info.jalnerex.tumblette.ui.postingfragment.videopost.path");

                // Rendering the saved HTML again starts a new thumbnail load through the image
                // getter.
                if (htmlContent != null) {
                    previewView.setText(Html.fromHtml(htmlContent, imageGetter, null));
                }
            }
        }

        @Override
        public PostType getPostType() {
            return PostType.VIDEO;
        }

        /**
         * Returns null when no path is set, which submitPost reports as 'Video is required'.
         * Otherwise the map holds the type, the path and any non-empty caption.
         */
        @Override
        public Map<String, String> toPostData() {
            Map<String, String> postData = null;

            if (!mediaPath.equals("")) {
                postData = new HashMap<>();
                postData.put("type", "video");
                postData.put("data", mediaPath);

                if (!captionField.getText().toString().equals("")) {
                    postData.put("caption", captionField.getText().toString());
                }
            }

            return postData;
        }

        /**
         * Empties the caption, preview and path, so toPostData returns null until another video is
         * chosen.
         */
        @Override
        public void clear() {
            captionField.setText("");
            previewView.setText("");
            mediaPath = "";
        }

        @Override
        public String getLabel() {
            return "Video";
        }

    }

    /**
     * Photo form, with the same flow as the video form: image capture, request code 1, and a
     * DrawableImageGetter preview that decodes the chosen file itself rather than a thumbnail.
     */
    private static class PhotoPostHolder extends PostDetail implements ActivityResultListener {

        private TextView previewView;
        private EditText captionField;

        private String htmlContent;
        private String mediaPath = "";
        private String fileUriString;
        private Uri photoUri;

        private DrawableImageGetter imageGetter;

        public PhotoPostHolder(Context context, PostingFragment fragment, RelativeLayout parent) {
            super(context, fragment, parent);
        }

        /**
         * Creates an empty, uniquely named .jpg in the public Pictures directory to receive the
         * camera output.
         */
        private File createImageFile() throws IOException {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
            File image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );

            fileUriString = "file:" + image.getAbsolutePath();
            return image;
        }

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // Error occurred while creating the File

                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    photoUri = Uri.fromFile(photoFile);

                    // Determine Uri of camera image to save.
                    List<Intent> cameraIntents = new ArrayList<Intent>();
                    final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    final PackageManager packageManager = context.getPackageManager();
                    final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
                    // Each camera app gets its own explicit Intent that writes to photoUri through
                    // EXTRA_OUTPUT.
                    for(final ResolveInfo res : listCam) {
                        final String packageName = res.activityInfo.packageName;
                        final Intent intent = new Intent(captureIntent);
                        intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                        intent.setPackage(packageName);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                        cameraIntents.add(intent);
                    }

                    // Filesystem.
                    final Intent galleryIntent = new Intent();
                    galleryIntent.setType("image/*");
                    galleryIntent.setAction(Intent.ACTION_GET_CONTENT);


                    // Chooser of filesystem options.
                    final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

                    // Add the camera options.
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
                    // Request code 1 sets this chooser apart from the video one when
                    // onActivityResult checks the code.
                    fragment.startActivityForResult(chooserIntent, 1);
                }
            }
        };

        protected int getLayoutId() {
            return R.layout.posting_photo;
        }

        protected void bindViews() {
            captionField = (EditText)detailLayout.findViewById(R.id.posting_post_caption);
            previewView = (TextView)detailLayout.findViewById(R.id.posting_post_photo);
            previewView.setOnClickListener(clickListener);
            fragment.setResultListener(this);
            imageGetter = new DrawableImageGetter(previewView);
        }

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == 1) {
                    Uri selectedUri = null;
                    // A null data Intent means the camera wrote to photoUri, which was given as
                    // EXTRA_OUTPUT. Otherwise the result counts as a camera capture if its action
                    // is ACTION_IMAGE_CAPTURE, or if it has neither action nor data.
                    final boolean isCamera = (data == null ? true :
                            (data.getAction() == null ? data.getData() == null : data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE)));
                    if (isCamera) {
                        selectedUri = photoUri;
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        mediaScanIntent.setData(photoUri);
                        context.sendBroadcast(mediaScanIntent);
                    } else {
                        selectedUri = data == null ? null : data.getData();
                    }

                    mediaPath = getPathFromUri(selectedUri);

                    // The src packs the resolved file path and the original Uri, separated by ';'.
                    // DrawableImageGetter splits this format to start loadImage.
                    htmlContent = "<img src='" + mediaPath + ";" + selectedUri.toString() + "'>";

                    previewView.setText(Html.fromHtml(htmlContent, imageGetter, null));
                }
            }
        }

        @Override
        public void saveState(Bundle args) {
            args.putString("info.jalnerex.tumblette.ui.postingfragment.photopost.caption", captionField.getText().toString());
            args.putString("info.jalnerex.tumblette.ui.postingfragment.photopost.data", htmlContent);
            args.putString("info.jalnerex.tumblette.ui.postingfragment.photopost.path", mediaPath);
        }

        @Override
        public void restoreState(Bundle args) {
            if (args != null) {
                captionField.setText(args.getString("info.jalnerex.tumblette.ui.postingfragment.photopost.caption"));
                htmlContent = args.getString("info.jalnerex.tumblette.ui.postingfragment.photopost.data");
                mediaPath = args.getString("info.jalnerex.tumblette.ui.postingfragment.photopost.path");

                // Rendering the saved HTML again starts a new drawable load for the saved path.
                if (htmlContent != null) {
                    previewView.setText(Html.fromHtml(htmlContent, imageGetter, null));
                }
            }
        }

        @Override
        public PostType getPostType() {
            return PostType.PHOTO;
        }

        /**
         * Same rules as the video form: no path gives null, which submitPost reports as 'Photo is
         * required'.
         */
        @Override
        public Map<String, String> toPostData() {
            Map<String, String> postData = null;

            if (!mediaPath.equals("")) {
                postData = new HashMap<>();
                postData.put("type", "photo");
                postData.put("data", mediaPath);

                if (!captionField.getText().toString().equals("")) {
                    postData.put("caption", captionField.getText().toString());
                }
            }

            return postData;
        }

        @Override
        public void clear() {
            captionField.setText("");
            previewView.setText("");
            mediaPath = "";
        }

        @Override
        public String getLabel() {
            return "Photo";
        }
    }


    /**
     * Owns the shared part of the form, the tags field and the send button, plus the current
     * PostDetail. The fragment drives type changes and state saving through it.
     */
    private static class PostContainer implements StateSaver {

        private RelativeLayout container;
        private EditText tagsField;
        private TextView sendButton;

        private PostDetail detail;

        private Context context;
        private PostingFragment fragment;

        public PostContainer(Context context, PostingFragment fragment) {
            this.context = context;
            this.fragment = fragment;
        }

        /**
         * Posts go to the user's first blog. A missing user or blog list surfaces as a
         * NullPointerException and gives null, which submitPost reports instead of sending.
         */
        private String getBlogName() {
            String name = null;
            try {
                name = AppSession.user.getBlogs().get(0).getName();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
            return name;
        }

        /**
         * Returns a new form for the type that is not inflated yet. Each PostType constant has its
         * own branch here.
         */
        private PostDetail createDetail(PostType type) {
            PostDetail result = null;
            if (type == PostType.TEXT) {
                result = new TextPostHolder(context, fragment, container);
            } else if (type == PostType.PHOTO) {
                result = new PhotoPostHolder(context, fragment, container);
            } else if (type == PostType.VIDEO) {
                result = new VideoPostHolder(context, fragment, container);
            } else {
                Logger.warning("PostContainer", type.getLabel() + " not supported");
            }
            return result;
        }

        /**
         * Validates, then sends. A null map from the detail stops with '<label> is required', and
         * a missing blog name stops with its own toast. Otherwise non-empty tags are added under
         * 'tags', and the map goes to sendPost with resetForm as the success action.
         */
        private void submitPost() {
            Map<String, String> postData = detail.toPostData();
            if (postData == null) {
                ToastHelper.showBottom(detail.getLabel() + " is required");
            } else {
                String blogName = getBlogName();
                if (blogName == null) {
                    ToastHelper.showBottom("Can not get user blogname");
                } else {
                    if (!tagsField.getText().toString().equals("")) {
                        postData.put("tags", tagsField.getText().toString());
                    }
                    sendPost(blogName, postData, context, new Runnable() {
                        @Override
                        public void run() {
                            resetForm();
                        }
                    });
                }
            }
        }

        /**
         * Clears the tags and the current detail. It runs only from sendPost's success path.
         */
        private void resetForm() {
            tagsField.setText("");
            detail.clear();
        }

        private View.OnClickListener sendClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The form is emptied only once the post is sent.
                submitPost();
            }
        };

        /**
         * Inflates the shared frame without attaching it, because the fragment returns this view
         * for the parent to attach. It then shows the form for the initial type inside it.
         */
        public View createView(LayoutInflater inflater, ViewGroup parent, PostType type) {
            container = (RelativeLayout)inflater.inflate(R.layout.fragment_posting, parent, false);
            tagsField = (EditText)container.findViewById(R.id.posting_post_tags);
            sendButton = (TextView)container.findViewById(R.id.posting_send_post);
            sendButton.setOnClickListener(sendClickListener);

            showType(type);

            return container;
        }

        /**
         * Writes the tags and then delegates to the current detail. detail is non-null once
         * createView has run.
         */
        @Override
        public void saveState(Bundle args) {
            args.putString("info.jalnerex.tumblette.ui.postingfragment.postcontainer.tags", tagsField.getText().toString());
            detail.saveState(args);
        }

        /**
         * Recreates the detail only when the type actually changes. The tags are cleared and the
         * new form starts empty, so switching types drops what was typed in the old form.
         */
        public void showType(PostType detailType) {
            if (detail == null || detail.getPostType() != detailType) {
                tagsField.setText("");
                detail = createDetail(detailType);
                detail.inflateLayout();
            }
        }

        /**
         * A null bundle leaves both the tags and the detail unchanged.
         */
        @Override
        public void restoreState(Bundle args) {
            if (args != null) {
                tagsField.setText(args.getString("info.jalnerex.tumblette.ui.postingfragment.postcontainer.tags"));
                detail.restoreState(args);
            }
        }
    }

    /**
     * Order matters: the ordinal serves as the saved code and as the dropdown order, and labels is
     * indexed by it.
     */
    private enum PostType {
        PHOTO, VIDEO, TEXT;

        private static final String[] keys = { "photo", "video", "text" };
        private static final String[] labels = { "Photo", "Video", "Text" };

        /**
         * Inverse of getCode. Any unknown code falls back to PHOTO, and so does the 0 that
         * Bundle.getInt returns for a missing key.
         */
        public static PostType fromCode(int code) {
            return (code == 0 ? PHOTO : (code == 1 ? VIDEO : (code == 2 ? TEXT : PHOTO)));
        }

        public int getCode() { return ordinal(); }
        public String getLabel() { return labels[ordinal()]; }
    }


    /**
     * Each dropdown item captures its own type, so picking it calls selectType with that type. The
     * navigation then shows the label of the current type.
     */
    private void buildTypeList() {
        items = new ArrayList<>();
        for (final PostType type : PostType.values()) {
            ActionBarHelper.DropdownItem item = new ActionBarHelper.DropdownItem();
            item.title = type.getLabel();
            item.callback = new ActionBarHelper.DropdownItemListener() {

                @Override
                public void onItemSelected() {
                    selectType(type);
                }

            };
            items.add(item);
        }
        showTypeChooser(currentType);
    }

    private void showTypeChooser(PostType type) {
        MainUiHolder.getMainUi().setNavigation("Posting", type.getLabel(), items);
    }

    /**
     * Selecting the type that is already current does nothing, so its form keeps its content.
     */
    private void selectType(PostType type) {
        if (currentType != type) {
            currentType = type;
            showTypeChooser(type);
            container.showType(type);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // currentType has already been restored by onCreate, so the form opens on the saved type.
        this.container = new PostContainer(this.getActivity(), this);
        rootView = this.container.createView(inflater, container, currentType);

        return rootView;
    }

    /**
     * Forwards every result to the last registered form, and each form checks the request code
     * itself.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultListener != null) {
            resultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void setResultListener(PostingFragment.ActivityResultListener listener) {
        resultListener = listener;
    }

    /**
     * Restores the post type before onCreateView builds the form, then keeps a filtered copy of
     * the saved bundle for onViewStateRestored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            currentType = PostType.fromCode(
                savedInstanceState.getInt("info.jalnerex.tumblette.ui.postingfragment.curtype"));
            Logger.debug("PostingFragment", "Restore type: " + currentType.getLabel());
            // Keys are copied into savedState, then every key that does not contain
            // "info.jalnerex." is removed, so only this fragment's own fields are carried forward.
            // Iterating over savedInstanceState rather than savedState avoids changing the set
            // being looped over.
            savedState.putAll(savedInstanceState);
            for (String key : savedInstanceState.keySet()) {
                if (!key.contains("info.jalnerex.")) {
                    savedState.remove(key);
                }
            }
        }
    }

    /**
     * Builds the dropdown through the main UI, then applies the saved bundle to the container.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        buildTypeList();
        if (savedInstanceState != null) {
            container.restoreState(savedInstanceState);
            Logger.debug("PostingFragment", "loadInstanceState:" + currentType.getLabel());
        }
    }

    /**
     * Runs after onActivityCreated and applies savedState. It holds either the filtered saved
     * bundle or the values from the last onPause.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedState != null && savedState.size() > 0) {
            container.restoreState(savedState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (savedState != null)
            outState.putAll(savedState);
    }

    /**
     * Captures the type and the form contents each time the fragment pauses. After onCreate, this
     * is the only place savedState is refreshed.
     */
    @Override
    public void onPause() {
        super.onPause();
        savedState.putInt("info.jalnerex.tumblette.ui.postingfragment.curtype", currentType.getCode());
        container.saveState(savedState);
    }

    /**
     * Sets the top padding to the action bar height again, since that height can differ after a
     * configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (rootView != null)
            rootView.setPadding(0, MainUiHolder.getMainUi().getActionBarHeight(), 0, 0);
    }

}
