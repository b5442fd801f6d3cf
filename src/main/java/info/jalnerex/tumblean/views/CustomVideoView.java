/*
 * A VideoView that registers itself as the player of a CustomMediaController, then shows the
 * controller on start and hides it on stop.
 */
package info.jalnerex.tumblean.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView driven by a CustomMediaController.
 */
public class CustomVideoView extends VideoView implements CustomMediaController.MediaPlayerControl {

	private CustomMediaController controller;

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMediaController(CustomMediaController mediaController) {
		controller = mediaController;
		// A null controller throws here, because it is used right after being set.
		controller.setMediaPlayer(this);
	}

	public void startVideo() {
		start();
		// Null-checked so playback still works when setMediaController was never called.
		if (controller != null) {
			controller.show(3000);
		}
	}

	public void stopVideo() {
		stopPlayback();
		if (controller != null) {
			controller.hide();
		}
	}
}
