package info.jalnerex.tumblean.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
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

	public FrameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
	}

	public void setFrameBounds(int left, int top, int right, int bottom) {
		frameBounds = new Rect(left, top, right, bottom);
	}

	public void setFrame(Bitmap frame) {
		if (frameBounds != null && frameBounds.width() > 0 && frameBounds.height() > 0
				&& frameBounds.right <= frame.getWidth() && frameBounds.bottom <= frame.getHeight()) {
			frame = Bitmap.createBitmap(frame, frameBounds.left, frameBounds.top, frameBounds.width(), frameBounds.height());
		}
		setImageBitmap(frame);
	}
}
