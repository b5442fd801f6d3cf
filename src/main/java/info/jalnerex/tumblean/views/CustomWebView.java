package info.jalnerex.tumblean.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * WebView that shows its page loading progress in a progress bar, hidden once the page is loaded.
 */
public class CustomWebView extends WebView {

	public CustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Replaces any WebChromeClient set before.
	 */
	public void setProgressBar(final ProgressBar progressBar) {
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				progressBar.setProgress(progress);
				// At 100 the bar hides; a new page load that reports less than 100 shows it again.
				progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
			}
		});
	}
}
