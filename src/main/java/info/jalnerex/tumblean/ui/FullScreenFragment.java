/*
 * Shows a single post full screen, choosing by post type between a video player, a photo viewer
 * and a plain text placeholder. onCreate reads the post JSON and photo position from the
 * arguments. onCreateView then picks a FullScreenMode strategy, which inflates the content view.
 * That view is wrapped in a FullScreenHelper, which shows it, forwards visibility changes back to
 * the mode and toggles on every tap. The Fragment lifecycle sets the call order: onCreate before
 * onCreateView, onActivityCreated after it (hiding the helper right after it was shown), and
 * onDestroy last, which restores the action bar and releases the mode.
 */
package info.jalnerex.tumblean.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tumblr.jumblr.types.PhotoPost;
import com.tumblr.jumblr.types.Post;
import com.tumblr.jumblr.types.VideoPost;

import info.jalnerex.tumblean.R;
import info.jalnerex.tumblean.json.JsonMapper;
import info.jalnerex.tumblean.helper.FullScreenHelper;
import info.jalnerex.tumblean.helper.Formatting;
import info.jalnerex.tumblean.helper.Logger;
import info.jalnerex.tumblean.helper.TumblrLoader;
import info.jalnerex.tumblean.views.CustomMediaController;
import info.jalnerex.tumblean.views.CustomVideoView;
import info.jalnerex.tumblean.views.FullScreenImageView;

public class FullScreenFragment extends Fragment {

  /**
   * Created in onCreateView and used later by onActivityCreated, the tap listener and
   * hideRunnable, so it is null until the view exists.
   */
  private FullScreenHelper fullScreenHelper;
  /**
   * Deserialized from the "post" argument; position is the index passed on to PhotoViewMode to
   * pick which photo of the post to load.
   */
  private Post post;
  private int position;
  /**
   * Stays null for posts that are neither video nor photo, which is why the visibility listener
   * and onDestroy check it before use.
   */
  private FullScreenMode mode;

  /**
   * Chosen per mode and passed unchanged to FullScreenHelper.create.
   */
  private int fullScreenFlags;

  Handler handler = new Handler();
  Runnable hideRunnable = new Runnable() {
    @Override public void run() {
      fullScreenHelper.hide();
    }
  };

  /**
   * Builds the content view through the mode, and only then creates the helper, because the helper
   * is given that view.
   */
  @Override
  public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

    View fullView = null;
    // post comes from the arguments in onCreate(); if there were none it is null and this throws.
    if( post.getType().equals( "video" ) ) {
      mode = new VideoPlayerMode( getActivity(), (VideoPost) post );
      fullView = mode.createView( inflater, container, savedInstanceState );
      // For the default text view fullScreenFlags stays 0.
      fullScreenFlags = 22;
    } else if( post.getType().equals( "photo" ) ) {
      mode = new PhotoViewMode( getActivity(), (PhotoPost) post, position );
      fullView = mode.createView( inflater, container, savedInstanceState );
      fullScreenFlags = 34;
    } else {
      fullView = new TextView( getActivity() );
      ((TextView) fullView).setText( "Default Full Screen Mode" );
    }

    // The helper gets setup() before show(); both run before the listener below is attached, so
    // the first show is not forwarded to the mode.
    fullScreenHelper = FullScreenHelper.create( getActivity(), fullView, fullScreenFlags );
    fullScreenHelper.setup();
    fullScreenHelper.show();

    // on older platforms hide the action bar again when the view becomes visible
    fullScreenHelper.setListener(new FullScreenHelper.VisibilityListener() {
      @Override public void onVisibilityChanged(boolean visible) {
        if( visible && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
          getActivity().getActionBar().hide();
        }
        // mode is null for the default text view, which has nothing to change.
        if( mode != null ) {
          mode.onVisibilityChanged( visible );
        }
      }
    });

    // hide action bar
    getActivity().getActionBar().hide();

    // A tap anywhere on the content switches the full screen state through the helper.
    fullView.setOnClickListener( new View.OnClickListener() {
      @Override public void onClick(View view) {
        fullScreenHelper.toggle();
      }
    });

    return fullView;
  }

  /**
   * Runs before onCreateView, so post and position are set by the time the mode is chosen.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle b = getArguments();
    if( b != null ) {
      post = JsonMapper.fromJson( b.getString( "post" ), Post.class );
      position = b.getInt( "position" );
    }
  }

  /**
   * onCreateView has already run here, so fullScreenHelper is set; the view that was just shown is
   * hidden again.
   */
  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    fullScreenHelper.hide();
  }

  /**
   * Undoes the hide done in onCreateView and stops the mode's media before the fragment goes away.
   */
  @Override public void onDestroy() {
    getActivity().getActionBar().show();

    // release all
    if( mode != null ) {
      mode.release();
    }

    super.onDestroy();
  }

  // -----------------------------------------------------------------------------
  // Content-specific handling of the full screen view
  // -----------------------------------------------------------------------------
  private static abstract class FullScreenMode {

    /**
     * Returns the root view for the post; a mode may keep references to its child views for
     * release and callbacks.
     */
    public abstract View createView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState );

    /**
     * Default no-ops, so a mode overrides only the hooks it needs.
     */
    public void release() {}
    public void onVisibilityChanged( boolean visible ) {}
  }

  // -----------------------------------------------------------------------------
  // Mode showing photo from the post
  // -----------------------------------------------------------------------------
  private static class PhotoViewMode extends FullScreenMode {

    private Context context;
    private PhotoPost photo;
    private int position;

    public PhotoViewMode( Context context, PhotoPost post, int position ) {
      this.context = context;
      this.photo = post;
      this.position = position;
    }

    /**
     * Inflates the bitmap layout and hands the detail URL for the chosen photo to TumblrLoader
     * with a target wrapping the image view, then returns the view without waiting for the image.
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View fullView = inflater.inflate( R.layout.fragment_bitmap_full, container, false );
      FullScreenImageView imageView = (FullScreenImageView) fullView.findViewById( R.id.bitmap_fullscreen );
      TumblrLoader.loadImage( Formatting.getDetailUrl( photo, position ) , new TumblrLoader.ImageViewBitmapTarget( imageView ) );
      return fullView;
    }
  }

  // -----------------------------------------------------------------------------
  // Mode playing video stored in the post
  // -----------------------------------------------------------------------------
  private static class VideoPlayerMode extends FullScreenMode
                                        implements MediaPlayer.OnCompletionListener,
                                                   MediaPlayer.OnErrorListener,
                                                   MediaPlayer.OnInfoListener,
                                                   MediaPlayer.OnPreparedListener {

    private Context context;
    private VideoPost video;

    private CustomVideoView videoView;
    private CustomMediaController mediaController;
    private ProgressBar progressBar;

    public VideoPlayerMode( Context context, VideoPost post ) {
      this.context = context;
      this.video = post;
    }

    /**
     * Wires this mode as the listener for completion, error, prepared and info events, attaches
     * the controller, then sets the video URI and starts playback.
     */
    @Override
    public View createView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
      View fullView = inflater.inflate( R.layout.fragment_video_full, container, false );
      videoView = (CustomVideoView) fullView.findViewById( R.id.custom_vv );
      videoView.setOnCompletionListener( this );
      videoView.setOnErrorListener( this );
      videoView.setOnPreparedListener( this );
      videoView.setOnInfoListener( this );
      mediaController = (CustomMediaController) fullView.findViewById( R.id.custom_mc );
      progressBar = (ProgressBar) fullView.findViewById( R.id.video_progress );

      // The controller is anchored to the video view and then given to it, so the playback
      // controls attach to this video.
      mediaController.setAnchorView( videoView );
      videoView.setMediaController( mediaController );

      // The playable URL is the src attribute of the first video's embed code; a post with no
      // videos makes get(0) throw.
      String videoUrl = Formatting.extractAttribute( video.getVideos().get( 0 ).getEmbedCode(), "src" );
      Logger.debug( "VideoFullScreen", "Play video: " + videoUrl );

      videoView.setVideoURI( Uri.parse( videoUrl ) );
      videoView.startVideo();

      return fullView;
    }

    /**
     * Expects createView to have run, since it stops the video through videoView; afterwards the
     * view references are null.
     */
    @Override
    public void release() {
      videoView.stopVideo();
      videoView = null;
      mediaController = null;
    }

    // -----------------------------------------------------------------------------
    // Media player callbacks
    // -----------------------------------------------------------------------------
    @Override public void onCompletion(MediaPlayer mediaPlayer) {
      Logger.debug( "VideoFullScreen", "MediaPlayer onCompleteion()" );
    }

    /**
     * Only logs; returning false tells MediaPlayer the error was not handled, which leads on to
     * the completion callback.
     */
    @Override public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
      Logger.debug( "VideoFullScreen", "MediaPlayer onError() what/extra ("+what+", "+extra+")"  );
      return false;
    }

    @Override public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
      Logger.debug( "VideoFullScreen", "MediaPlayer onInfo() what/extra ("+what+", "+extra+")"  );

      // Buffering start shows the spinner and buffering end hides it; other info codes are only
      // logged.
      switch( what ) {
        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
          progressBar.setVisibility( View.VISIBLE );
          break;

        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
          progressBar.setVisibility( View.INVISIBLE );
          break;
      }
      return false;
    }

    /**
     * Once the player is prepared, the progress bar is hidden.
     */
    @Override public void onPrepared(MediaPlayer mediaPlayer) {
      Logger.debug( "VideoFullScreen", "MediaPlayer onPrepared()" );
      progressBar.setVisibility( View.INVISIBLE );
    }

    @Override public void onVisibilityChanged( boolean visible ) {
    }
  }

}
