package info.jalnerex.tumblean.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import info.jalnerex.tumblean.R;
import info.jalnerex.tumblean.helper.Formatting;

/**
 * Hosts a web view for an audio player snippet. The content is loaded in onLayout because the
 * initial scale depends on this view's measured size.
 */
public class AudioViewHolder extends RelativeLayout {

	private CustomWebView webView;
	private ProgressBar progressBar;

	private String historyUrl;
	private String html;

	private String baseUrl;
	private String mimeType;
	private String encoding;
	private boolean loaded = false;

	public AudioViewHolder(Context context) {
		super(context);
	}

	public AudioViewHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AudioViewHolder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// calculate scale factor based on content and measured dimensions of this
	// view
	private int calculateInitialScale(final String playerCode) {
		// Scale initialScale = to make player object scale to the maximum size
		// - Measure and add 3 px additional whitespace for border
		// - Split up width / height
		int originalPlayerWidth;
		int originalPlayerHeight;
		int actualWidth = this.getWidth();
		int actualHeight = this.getHeight();
		try {
			// 3 px is added on each axis for the border. A non-numeric width or height falls back
			// to a 200 x 150 player.
			originalPlayerWidth = Integer.parseInt(Formatting.extractAttribute(playerCode, "width")) + 3;
			originalPlayerHeight = Integer.parseInt(Formatting.extractAttribute(playerCode, "height")) + 3;
		} catch (NumberFormatException e) {
			// catching to default values
			e.printStackTrace();
			originalPlayerWidth = 200;
			originalPlayerHeight = 150;
		}

		// fill the container in one dimension with the player object by
		// using 100% and find the corresponding factor for the other
		// dimension
		Double factorNeededResizeY = new Double(actualWidth) / new Double(originalPlayerWidth);
		Double factorNeededResizeX = new Double(actualHeight) / new Double(originalPlayerHeight);
		Double optimalZoomLevel = Math.min(factorNeededResizeX, factorNeededResizeY);

		Double initialScale = 100 * optimalZoomLevel;
		// Truncates toward zero. Before layout, width and height are 0, which gives a scale of 0.
		return initialScale.intValue();
	}

	public void initViews() {
		webView = (CustomWebView) findViewById(R.id.custom_web_view_audio);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar_audio);

		// enable JavaScript
		webView.getSettings().setJavaScriptEnabled(true);
		// enable zoom controls
		webView.getSettings().setBuiltInZoomControls(true);
		// enables progressbarchanges
		webView.setProgressBar(progressBar);
	}

	public void setContent(String baseUrl, String html, String mimeType, String encoding, String historyUrl) {
		this.baseUrl = baseUrl;
		this.html = html;
		this.mimeType = mimeType;
		this.encoding = encoding;
		this.historyUrl = historyUrl;
		// Clearing loaded makes the next onLayout load the new content.
		this.loaded = false;
		// the next layout pass loads the new content
		requestLayout();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The web view destroyed at the last detach is replaced by a fresh one, which loads the
		// content again.
		if (webView != null && webView.getParent() == null) {
			CustomWebView fresh = new CustomWebView(getContext(), null);
			fresh.setId(webView.getId());
			addView(fresh, 0, webView.getLayoutParams());
			initViews();
			loaded = false;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The destroyed web view stays referenced until the next attach replaces it.
		if (webView != null) {
			webView.setVisibility(View.GONE);
			this.removeView(webView);
			webView.destroy();
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Loads once per content. It needs both html and a base URL, and the loaded flag stops a
		// reload on every later layout pass.
		if (html != null && !loaded && (this.baseUrl != null)) {
			webView.setPadding(0, 0, 0, 0);
			webView.setInitialScale(calculateInitialScale(html));

			StringBuilder builder = new StringBuilder();
			// surrounding audio with table and div tag for vertical
			// centralization
			builder.append("<!DOCTYPE html>");
			builder.append("<html><head><style type=\"text/css\"><!-- ");
			builder.append("html,body,#tbl_wrap{height:100%;width:100%;padding:0;margin:0;}");
			builder.append("#td_wrap{vertical-align:middle;text-align:center;}");
			builder.append("#div_wrap{display:inline-block;text-align:left;margin:0 0 0 0;}");
			builder.append(" --></style></head><body>");

			builder.append("<table id=\"tbl_wrap\"><tbody><tr><td id=\"td_wrap\">");
			builder.append("<div id=\"div_wrap\">");
			builder.append(this.html);
			builder.append("</div></td></tr></tbody></table>");

			builder.append("</body></html>");

			webView.loadDataWithBaseURL(this.baseUrl, builder.toString(), this.mimeType, this.encoding, this.historyUrl);
			loaded = true;
		}
	}

}
