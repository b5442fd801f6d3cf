package info.jalnerex.tumblean.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import info.jalnerex.tumblean.R;

/**
 * Page for media that cannot be shown here: a text, usually a link to the post.
 */
public class UnSupportedDisplayView extends FrameLayout {

	private TextView textView;

	public UnSupportedDisplayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Call after the children are inflated; until then getTextView() returns null.
	 */
	public void initViews() {
		textView = (TextView) findViewById(R.id.unsupport_text);
	}

	public TextView getTextView() {
		return textView;
	}
}
