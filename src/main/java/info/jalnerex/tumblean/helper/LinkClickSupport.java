/*
 * Lets a TextView pass link taps and upward flings to a LinkTapCallback before
 * LinkMovementMethod's own handling. LinkMovement feeds each touch to a GestureDetector whose
 * GestureListener reports only upward flings. When the finger lifts, LinkMovement maps the touch
 * point to a character offset to find a URLSpan there. The callback's answer decides whether the
 * event stops or goes on to the parent class.
 */
package info.jalnerex.tumblean.helper;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkClickSupport {
	
	/**
	 * consumeTap is asked after the detector reports a fling, and onLinkClicked gets the URL of a
	 * tapped link; returning true from either ends the event there.
	 */
	public interface LinkTapCallback {
		boolean consumeTap();
		boolean onLinkClicked(String url);
	}
	
	public static class LinkMovement extends LinkMovementMethod {
		
		@SuppressWarnings("unused")
		private static final String TAG = LinkMovement.class.getSimpleName();
		protected final GestureDetector gestureDetector;
		private LinkTapCallback callback = null;
		public LinkMovement(Context context, LinkTapCallback callback) {
			this.gestureDetector = new GestureDetector(context, new GestureListener());
			this.callback = callback;
		}

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			boolean respond = false;
			// The detector only sees events when the text cannot scroll further down, either at
			// the bottom or because the text is too short to scroll.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (!widget.canScrollVertically(1)) {
					if (gestureDetector.onTouchEvent(event)) {
						if (callback != null) {
							respond = callback.consumeTap();
						}
					}
				}
			}
			int action = event.getAction();
			if (action == MotionEvent.ACTION_UP) {
				int x = (int) event.getX();
				int y = (int) event.getY();

				// Touch coordinates are relative to the view, so removing the padding and adding
				// the scroll gives layout coordinates. For example, x 50 with left padding 16 and
				// scrollX 0 gives 34.
				x -= widget.getTotalPaddingLeft();
				y -= widget.getTotalPaddingTop();

				x += widget.getScrollX();
				y += widget.getScrollY();

				Layout layout = widget.getLayout();
				int line = layout.getLineForVertical(y);
				int off = layout.getOffsetForHorizontal(line, x);

				URLSpan[] spans = buffer.getSpans(off, off, URLSpan.class);
				if (spans.length != 0) {
					String link = spans[0].getURL();
					if (callback != null) {
						// A link hit overwrites any answer already taken from consumeTap.
						respond = callback.onLinkClicked(link);
					}
				}
			}
			// Unhandled events fall through to LinkMovementMethod, which handles the tapped span
			// itself, such as opening its link.
			if (!respond) {
				return super.onTouchEvent(widget, buffer, event);
			} else {
				return true;
			}
		}
	}

	private static class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result = false;
			if (e2 != null && e1 != null) {
				try {
					float diffY = e2.getY() - e1.getY();
					// An upward fling needs more than 100 of vertical travel and a vertical speed
					// above 100. For example, y going from 400 to 250 gives diffY -150 and returns
					// true; downward flings return false.
					if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
						if (diffY > 0) {
							// down
						} else {
							// up
							result = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return result;
		}
	}
}
