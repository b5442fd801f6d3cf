package info.jalnerex.tumblean.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.ImageView;

/**
 * Shows frames of a video thumbnail. With frame bounds set, only that part of each frame is shown.
 */
public class FrameView extends ImageView {

	private Rect frameBounds;

	public FrameView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
	}

	public void setFrameBounds(int left, int top, int right, int bottom) {
		// In pixels of the frames given to setFrame(). The rectangle must lie within each frame,
		// or createBitmap() throws.
		frameBounds = new Rect(left, top, right, bottom);
	}

	public void setFrame(Bitmap frame) {
		if (frameBounds != null) {
			// Bounds of (0, 0, 100, 50) show the top-left 100 x 50 pixels of each frame.
			frame = Bitmap.createBitmap(frame, frameBounds.left, frameBounds.top, frameBounds.width(), frameBounds.height());
		}
		setImageBitmap(frame);
	}
}
