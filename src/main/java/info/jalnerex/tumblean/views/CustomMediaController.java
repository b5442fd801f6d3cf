/*
 * Provides a playback control bar for a MediaPlayerControl: play/pause, a 5 second rewind, a 15
 * second fast-forward, optional next and previous buttons, and a seek bar on a 0–1000 scale. The
 * controls are bound either in onFinishInflate, where the XML constructor made the view itself the
 * controller, or by setAnchorView, which inflates media_controller into this frame. show makes the
 * bar visible, starts a self-rescheduling SHOW_PROGRESS message that refreshes the bar and times
 * while playback runs, and can schedule a FADE_OUT that hides it. The dragging flag pauses those
 * updates while the user moves the seek bar. The click, key and handler paths call the player, so
 * setMediaPlayer has to come first.
 */
package info.jalnerex.tumblean.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import info.jalnerex.tumblean.R;
import info.jalnerex.tumblean.helper.Logger;

import java.util.Formatter;
import java.util.Locale;

// custom media controller with fast forward and rewind buttons
public class CustomMediaController extends FrameLayout {

	private MediaPlayerControl player;
	private Context context;
	private View anchorView;
	private View controllerView;
	/**
	 * Tracks visibility on its own so show runs its first-show steps only once per hidden-to-shown
	 * change.
	 */
	private boolean shown;
	private ImageButton pauseButton;
	private ImageButton ffwdButton;
	private ImageButton rewButton;
	private ImageButton nextButton;
	private ImageButton prevButton;
	private ProgressBar progressBar;
	private TextView totalTimeView, currentTimeView;
	StringBuilder formatBuilder;
	Formatter formatter;
	/**
	 * True while the seek bar is being dragged. It stops updateProgress and the progress loop.
	 */
	private boolean dragging;
	private boolean useFfwd;
	/**
	 * True only for the XML constructor. While set, bindControls leaves the visibility of the
	 * fast-forward, rewind, next and previous buttons as the layout defines it.
	 */
	private boolean fixedLayout;
	private boolean hasNextPrev;
	private View.OnClickListener nextListener, prevListener;

	public CustomMediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
		controllerView = this;

		useFfwd = true;
		this.context = context;
		fixedLayout = true;
	}

	public CustomMediaController(Context context) {
		this(context, true);
	}

	public CustomMediaController(Context context, boolean useFfwd) {
		super(context);
		this.context = context;
		this.useFfwd = useFfwd;

	}


	/**
	 * Every lookup is null-checked, so a layout may leave out any control.
	 */
	private void bindControls(View controller) {
		pauseButton = (ImageButton) controller.findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.requestFocus();
			pauseButton.setOnClickListener(pauseClickListener);
		}

		ffwdButton = (ImageButton) controller.findViewById(R.id.ffwd);
		if (ffwdButton != null) {
			ffwdButton.setOnClickListener(ffwdListener);
			if (!fixedLayout) {
				ffwdButton.setVisibility(useFfwd ? View.VISIBLE : View.GONE);
			}
		}

		rewButton = (ImageButton) controller.findViewById(R.id.rew);
		if (rewButton != null) {
			rewButton.setOnClickListener(rewListener);
			if (!fixedLayout) {
				rewButton.setVisibility(useFfwd ? View.VISIBLE : View.GONE);
			}
		}

		// hide the next and prev buttons unless they are used
		nextButton = (ImageButton) controller.findViewById(R.id.next);
		if (nextButton != null && !fixedLayout && !hasNextPrev) {
			nextButton.setVisibility(View.GONE);
		}

		prevButton = (ImageButton) controller.findViewById(R.id.prev);
		if (prevButton != null && !fixedLayout && !hasNextPrev) {
			prevButton.setVisibility(View.GONE);
		}
		progressBar = (ProgressBar) controller.findViewById(R.id.mediacontroller_progress);
		if (progressBar != null) {
			if (progressBar instanceof SeekBar) {
				SeekBar seeker = (SeekBar) progressBar;
				seeker.setOnSeekBarChangeListener(seekListener);
			}
			// Progress is kept in per-mille of duration, matching the 1000 used in updateProgress
			// and the seek listener.
			progressBar.setMax(1000);
		}

		totalTimeView = (TextView) controller.findViewById(R.id.time);
		currentTimeView = (TextView) controller.findViewById(R.id.time_current);
		formatBuilder = new StringBuilder();
		formatter = new Formatter(formatBuilder, Locale.getDefault());
		updateNextPrev();
	}

	/**
	 * Splits milliseconds into fields. For example, 3725000 ms is 3725 s, which gives "1:02:05",
	 * while 65000 ms gives "01:05".
	 */
	private String formatTime(int timeMs) {
		int totalSeconds = timeMs / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		// The Formatter appends into formatBuilder, so without this reset each result would
		// contain all earlier ones.
		formatBuilder.setLength(0);
		if (hours > 0) {
			return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		}
		return formatter.format("%02d:%02d", minutes, seconds).toString();
	}

	/**
	 * Returns 0 and changes nothing while dragging or before a player is set. Otherwise it returns
	 * the playback position in milliseconds.
	 */
	private int updateProgress() {
		if (player == null || dragging) {
			return 0;
		}

		int position = player.getCurrentPosition();
		int duration = player.getDuration();
		if (progressBar != null) {
			if (duration > 0) {
				// Computed in long because 1000 * position overflows an int once position passes
				// about 2147483 ms. For example, position 90000 over duration 180000 gives 500. A
				// zero duration leaves the bar as it was.
				long pos = 1000L * position / duration;
				progressBar.setProgress((int) pos);
			}
			int percent = player.getBufferPercentage();
			// Scales 0–100 to the bar's 0–1000, for example 45 to 450.
			progressBar.setSecondaryProgress(percent * 10);
		}

		if (totalTimeView != null)
			totalTimeView.setText(formatTime(duration));
		if (currentTimeView != null)
			currentTimeView.setText(formatTime(position));

		return position;
	}

	private void updatePlayPauseImage() {

		// controllerView is null until controls are bound for controllers not built from XML.
		if (controllerView != null && pauseButton != null) {
			if (player.isPlaying()) {
				pauseButton.setImageResource(android.R.drawable.ic_media_pause);
			} else {
				pauseButton.setImageResource(android.R.drawable.ic_media_play);
			}
		}
	}

	private void togglePlayback() {
		if (player.isPlaying()) {
			player.pause();
		} else {
			player.start();
		}
		updatePlayPauseImage();
	}

	private void updateNextPrev() {
		if (nextButton != null) {
			nextButton.setOnClickListener(nextListener);
			// Next and previous stay disabled while no listener is set.
			nextButton.setEnabled(nextListener != null);
		}
		if (prevButton != null) {
			prevButton.setOnClickListener(prevListener);
			prevButton.setEnabled(prevListener != null);
		}
	}

	/**
	 * Inflates into this frame and then looks up the inner controller root. shown starts from the
	 * current visibility, so a bar that is already visible counts as shown.
	 */
	protected View makeControllerView() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.media_controller, this, true);
		controllerView = findViewById(R.id.media_controller_impl);
		bindControls(controllerView);
		shown = (getVisibility() == View.VISIBLE);
		return controllerView;
	}

	public void setAnchorView(View view) {
		anchorView = view;
		LayoutParams frameParams = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		// Clears earlier children so repeated anchoring does not stack copies of the layout.
		removeAllViews();
		makeControllerView();
	}

	/**
	 * Does nothing visible without an anchor. The play/pause icon refresh and the progress message
	 * run on every call.
	 */
	public void show(int timeout) {
		if (!shown && anchorView != null) {
			updateProgress();
			if (pauseButton != null) {
				pauseButton.requestFocus();
			}
			updateButtons();

			setVisibility(VISIBLE);
			shown = true;
		}
		updatePlayPauseImage();
		handler.sendEmptyMessage(SHOW_PROGRESS);

		Message msg = handler.obtainMessage(FADE_OUT);
		// A timeout of 0 schedules no fade. A nonzero timeout replaces any pending fade, so
		// show(3000) hides the bar about three seconds after the last call.
		if (timeout != 0) {
			handler.removeMessages(FADE_OUT);
			handler.sendMessageDelayed(msg, timeout);
		}
	}

	public boolean isShowing() {
		return shown;
	}

	public void hide() {

		// Hiding without an anchor does nothing.
		if (anchorView == null) {
			return;
		}

		if (shown) {
			try {
				// Removing the pending progress messages ends the update loop while the bar is
				// hidden.
				handler.removeMessages(SHOW_PROGRESS);
				setVisibility(View.INVISIBLE);
			} catch (IllegalArgumentException ex) {
				Logger.warning("MediaController", "already removed");
			}
			shown = false;
		}
	}

	private static final int SHOW_PROGRESS = 2;
	private static final int FADE_OUT = 1;

	public void showIndefinitely() {
		show(0);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;

		int keyCode = event.getKeyCode();
		// Only the first down event acts. Repeats and up events of the handled keys are still
		// consumed.
		final boolean uniqueDown = event.getRepeatCount() == 0
				&& event.getAction() == KeyEvent.ACTION_DOWN;
		if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
				|| keyCode == KeyEvent.KEYCODE_SPACE) {
			if (uniqueDown) {
				togglePlayback();
				show(0);
				if (pauseButton != null) {
					pauseButton.requestFocus();
				}
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
			// Play acts only when paused, and stop/pause only when playing, so these keys never
			// toggle.
			if (uniqueDown && !player.isPlaying()) {
				player.start();
				updatePlayPauseImage();
				show(0);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
			if (uniqueDown && player.isPlaying()) {
				player.pause();
				updatePlayPauseImage();
				show(0);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || keyCode == KeyEvent.KEYCODE_CAMERA) {
			// Volume and camera keys pass through without showing the bar.
			return super.dispatchKeyEvent(event);
		} else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			if (uniqueDown) {
				hide();
			}
			return true;
		}

		// Any other key shows the bar and then goes through normal dispatch.
		show(0);
		handled = super.dispatchKeyEvent(event);
		return handled;
	}

	private View.OnClickListener pauseClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			togglePlayback();
			show(0);
		}
	};

	/**
	 * Only disables buttons the player cannot support. setEnabled(true) enables everything and
	 * then calls this to disable the unsupported ones again. If the capability calls raise
	 * IncompatibleClassChangeError, the buttons stay as they are.
	 */
	private void updateButtons() {
		try {
			if (pauseButton != null && !player.canPause()) {
				pauseButton.setEnabled(false);
			}
			if (rewButton != null && !player.canSeekBackward()) {
				rewButton.setEnabled(false);
			}
			if (ffwdButton != null && !player.canSeekForward()) {
				ffwdButton.setEnabled(false);
			}
		} catch (IncompatibleClassChangeError ex) {
			// leave the buttons enabled
		}
	}

	private OnTouchListener touchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (shown) {
					hide();
				}
			}
			return false;
		}
	};

	public void setMediaPlayer(MediaPlayerControl player) {
		this.player = player;
		// Syncs the play/pause icon with the new player's state right away.
		updatePlayPauseImage();
	}

	// hides the controller and updates the progress
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int pos;
			switch (msg.what) {
			case FADE_OUT:
				hide();
				break;
			case SHOW_PROGRESS:
				// update progress and schedule another update
				pos = updateProgress();
				// Schedules the next update at the next whole second of playback. For example, pos
				// 2300 gives a 700 ms delay. The loop stops when dragging, hidden or paused, and
				// show or the end of a drag starts it again.
				if (!dragging && shown && player.isPlaying()) {
					msg = obtainMessage(SHOW_PROGRESS);
					sendMessageDelayed(msg, 1000 - (pos % 1000));
				}
				break;
			}
		}
	};

	@Override
	public void onFinishInflate() {
		// controllerView is non-null here only for the XML constructor, so other controllers bind
		// in makeControllerView.
		if (controllerView != null) {
			bindControls(controllerView);
		}
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		show(0);
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch shows the bar and is consumed.
		show(0);
		return true;
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (pauseButton != null) {
			pauseButton.setEnabled(enabled);
		}
		if (ffwdButton != null) {
			ffwdButton.setEnabled(enabled);
		}
		if (rewButton != null) {
			rewButton.setEnabled(enabled);
		}
		if (nextButton != null) {
			// Next and previous are enabled only if the bar is enabled and a listener exists.
			nextButton.setEnabled(enabled && nextListener != null);
		}
		if (prevButton != null) {
			prevButton.setEnabled(enabled && prevListener != null);
		}
		if (progressBar != null) {
			progressBar.setEnabled(enabled);
		}
		updateButtons();
		super.setEnabled(enabled);
	}

	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		event.setClassName(CustomMediaController.class.getName());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClassName(CustomMediaController.class.getName());
	}

	// onClick event to rewind 5 seconds
	private View.OnClickListener rewListener = new View.OnClickListener() {
		public void onClick(View v) {
			int pos = player.getCurrentPosition();
			// No clamping here. A position of 3000 becomes -2000 and is passed to seekTo as it is.
			pos -= 5000; // milliseconds
			player.seekTo(pos);
			updateProgress();
			show(0);
		}
	};

	// onClick event to fastForward 15 seconds
	private View.OnClickListener ffwdListener = new View.OnClickListener() {
		public void onClick(View v) {
			int pos = player.getCurrentPosition();
			// Can go past the duration. The target is passed to seekTo unchanged.
			pos += 15000; // milliseconds
			player.seekTo(pos);
			updateProgress();
			show(0);
		}
	};

	// controls of the media player
	public interface MediaPlayerControl {
		void start();

		void pause();

		int getDuration();

		int getCurrentPosition();

		void seekTo(int pos);

		boolean isPlaying();

		/**
		 * updateProgress multiplies this by 10 to fit the bar's scale.
		 */
		int getBufferPercentage();

		boolean canPause();

		boolean canSeekBackward();

		boolean canSeekForward();

	}

	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStartTrackingTouch(SeekBar bar) {
			// A one hour timeout keeps the bar up during the drag. Removing SHOW_PROGRESS stops
			// the timer from moving the thumb under the finger.
			show(3600000);
			dragging = true;
			handler.removeMessages(SHOW_PROGRESS);
		}

		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {

			if (!fromuser) {
				return;
			}
			// Each user move seeks right away. For example, progress 250 with a 200000 ms duration
			// seeks to 50000 ms. The long math avoids int overflow.
			long newposition = ((long) player.getDuration() * progress) / 1000L;
			player.seekTo((int) newposition);
			if (currentTimeView != null)
				currentTimeView.setText(formatTime((int) newposition));
		}

		// Clears the flag before updateProgress, which would return early while it is set, then
		// shows the bar with no timeout and restarts the progress loop.
		public void onStopTrackingTouch(SeekBar bar) {
			dragging = false;
			updateProgress();
			updatePlayPauseImage();
			show(0);
			handler.sendEmptyMessage(SHOW_PROGRESS);
		}
	};
}
