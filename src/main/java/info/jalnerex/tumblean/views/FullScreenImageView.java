package info.jalnerex.tumblean.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The photo of the full screen mode, fitted to the screen.
 */
public class FullScreenImageView extends ImageView {

	public FullScreenImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Keeps the photo's aspect ratio; the whole photo stays on screen.
		setScaleType(ScaleType.FIT_CENTER);
	}
}
