/*
 * Shows short AppMsg messages at the bottom, centre or top of the activity last passed to
 * setActivity, using a shared background resource unless a different one is given.
 */
package info.jalnerex.tumblean.helper;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.devspark.appmsg.AppMsg;

import info.jalnerex.tumblean.R;
import info.jalnerex.tumblean.ui.UIActivity;

public class ToastHelper {
	/**
	 * Static, so it outlives a single call, and every show method does nothing while it is null.
	 */
	private static UIActivity activity = null;
	public static void setActivity(UIActivity uiActivity) {
		activity = uiActivity;
	}

	private static int getToastBackground() {
		return R.drawable.toast_shape;
	}

	public static void showBottom(String message) {
		showBottom(message, getToastBackground());
	}

	public static void showBottom(String message, int bg) {
		if (activity != null) {
			// Each message uses a 3000 duration and bg as its background resource; bottom messages
			// slide in and out from the bottom edge.
			AppMsg.makeText(activity, message, new AppMsg.Style(3000, bg)).setLayoutGravity(Gravity.BOTTOM)
					.setAnimation(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom).show();
		}
	}

	public static void showCenter(String message) {
		showCenter(message, getToastBackground());
	}

	public static void showCenter(String message, int bg) {
		if (activity != null) {
			AppMsg.makeText(activity, message, new AppMsg.Style(3000, bg)).setLayoutGravity(Gravity.CENTER_VERTICAL)
					.setAnimation(android.R.anim.slide_in_left, android.R.anim.slide_out_right).show();
		}
	}

	public static void showTop(String message) {
		showTop(message, getToastBackground());
	}

	public static void showTop(String message, int bg) {
		if (activity != null) {
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
			// The top margin equals the action bar height from MainUiHolder, so the message sits
			// just under the bar instead of covering it.
			layoutParams.setMargins(0, MainUiHolder.getMainUi().getActionBarHeight(), 0, 0);
			AppMsg.makeText(activity, message, new AppMsg.Style(3000, bg)).setLayoutParams(layoutParams)
					.setAnimation(R.anim.abc_slide_in_top, R.anim.abc_slide_out_top).show();
		}
	}
}
