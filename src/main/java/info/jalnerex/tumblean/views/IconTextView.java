package info.jalnerex.tumblean.views;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the icon font, whose glyphs are the \\uf0xx codes.
 */
public class IconTextView extends TextView {

	private static Typeface iconFont;

	/**
	 * Must run before the first IconTextView is created, or the view gets a null typeface, that is
	 * the default font.
	 */
	public static void setup(AssetManager assets) {
		iconFont = Typeface.createFromAsset(assets, "fontawesome-webfont.ttf");
	}

	public IconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(iconFont);
	}
}
