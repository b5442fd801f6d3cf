package info.jalnerex.tumblean.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Grid cell: an IconTextView as high as it is wide.
 */
public class SquareIconTextView extends IconTextView {

	public SquareIconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec is passed as the height spec too, so the text is measured for a square
		// cell.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		// The height is then forced to the measured width.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}
