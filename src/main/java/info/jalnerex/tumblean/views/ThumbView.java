/*
 * A GridView that holds the feed cells; setColumns simply forwards the column count to
 * setNumColumns.
 */
package info.jalnerex.tumblean.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid of feed cells.
 */
public class ThumbView extends GridView {

	public ThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColumns(int columns) {
		setNumColumns(columns);
	}
}
