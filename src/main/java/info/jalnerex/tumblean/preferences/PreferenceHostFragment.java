/*
 * Hosts a platform preference screen inside a support-library fragment by driving
 * PreferenceManager through reflection on its non-public constructor and methods. onCreate builds
 * the manager, inflates a ListView and the XML resource into a screen, and schedules binding of
 * that screen to the list. It then hands the screen to the hosting activity, which must implement
 * ScreenListener. Binding always goes through a handler message, so repeated requests made before
 * it runs collapse into one. Activity results, stop and destroy are forwarded to the manager by
 * reflection, and every reflective failure is only printed.
 */
package info.jalnerex.tumblean.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListView;

import info.jalnerex.tumblean.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class PreferenceHostFragment extends Fragment {
	
	/**
	 * onCreate casts the hosting activity to this interface without a check, so an activity that
	 * does not implement it throws ClassCastException.
	 */
	public interface ScreenListener {
		public void onScreenReady(PreferenceScreen screen, int xmlResId);
	}
	
	/**
	 * Resource id of the preference XML to inflate. Subclasses set it in their constructor, and a
	 * value saved in the instance state overrides it in onCreate.
	 */
	protected int xmlResId;
	private PreferenceManager preferenceManager;
	/**
	 * Uses the looper of the thread that constructs the fragment. Message 0 means bind the current
	 * screen to listView.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg_) {
			switch (msg_.what) {
			case 0:
				bindScreen();
				return;
			}
		}
	};
	protected ListView listView;
	
	private void scheduleBind() {
		// Skips sending while a bind message is still queued, so several requests in a row lead to
		// a single bind.
		if (!handler.hasMessages(0)) {
			handler.obtainMessage(0).sendToTarget();
		}
	}
	
	private void bindScreen() {
		PreferenceScreen preference = getPreferenceScreen();
		// The screen is null when none was set or the reflective lookup failed, and binding is
		// then skipped.
		if (preference != null) {
			preference.bind(listView);
		}
	}
	
	private PreferenceManager createPreferenceManager() {
		PreferenceManager localPreferenceManager = null;
		try {
			// Calls the hidden PreferenceManager(Activity, int) constructor with a fixed 100 as
			// its second argument. On failure this returns null; the later reflective calls on a
			// null manager then throw NullPointerException, which their own catch blocks only
			// print.
			Constructor<?> localConstructor = PreferenceManager.class
					.getDeclaredConstructor(new Class[] { Activity.class,
							Integer.TYPE });
			localConstructor.setAccessible(true);
			localPreferenceManager = (PreferenceManager) localConstructor
					.newInstance(new Object[] { getActivity(),
							Integer.valueOf(100) });
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return localPreferenceManager;
	}
	
	public PreferenceScreen getPreferenceScreen() {
		PreferenceScreen localPreferenceScreen = null;
		try {
			// Reads the manager's current root screen through its hidden getter. The result is
			// null if none was set or reflection failed.
			Method localMethod = PreferenceManager.class
					.getDeclaredMethod("getPreferenceScreen", new Class[0]);
			localMethod.setAccessible(true);
			localPreferenceScreen = (PreferenceScreen) localMethod.invoke(
					preferenceManager, new Object[0]);
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return localPreferenceScreen;
	}
	
	@Override
	public View onCreateView(LayoutInflater layoutInflater,
			ViewGroup viewGroup, Bundle bundle) {
		// The list view is created in onCreate(), so it exists here. Binding is deferred to the handler.
		scheduleBind();
		return listView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		try {
			// Passes the result to the manager's hidden dispatchActivityResult, so preferences
			// registered with it for activity results receive it.
			Method localMethod = PreferenceManager.class.getDeclaredMethod(
					"dispatchActivityResult", new Class[] { Integer.TYPE,
							Integer.TYPE, Intent.class });
			localMethod.setAccessible(true);
			localMethod.invoke(
					preferenceManager,
					new Object[] { Integer.valueOf(requestCode), Integer.valueOf(resultCode),
							intent });
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}
	
	public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
		try {
			Method localMethod = PreferenceManager.class.getDeclaredMethod(
					"setPreferences",
					new Class[] { PreferenceScreen.class });
			localMethod.setAccessible(true);
			// setPreferences returns true only when the given screen differs from the current one.
			// A bind is scheduled only in that case, and only for a non-null screen.
			if (((Boolean) localMethod
					.invoke(preferenceManager, new Object[] { preferenceScreen }))
					.booleanValue()) {
				if (preferenceScreen != null) {
					scheduleBind();
				}
			}
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}
	
	public void inflateXml(int xmlId) {
		try {
			Method localMethod = PreferenceManager.class.getDeclaredMethod(
					"inflateFromResource", new Class[] { Context.class,
							Integer.TYPE, PreferenceScreen.class });
			localMethod.setAccessible(true);
			// The current screen is passed as the inflation root, so a later call merges the new
			// preferences into it rather than replacing it. The result is installed through
			// setPreferenceScreen.
			setPreferenceScreen((PreferenceScreen) localMethod.invoke(
					preferenceManager,
					new Object[] { getActivity(), Integer.valueOf(xmlId),
							getPreferenceScreen() }));
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		if (bundle != null) {
			// getInt yields 0 if the bundle has no "xml" key.
			xmlResId = bundle.getInt("xml");
		}
		// The manager must exist before inflateXml runs, because every reflective call below uses
		// it.
		preferenceManager = createPreferenceManager();
		// The list is inflated without a parent. It is detached again in onDestroyView() so it can be
		// re-added later.
		listView = (ListView) LayoutInflater.from(getActivity()).inflate(R.layout.preference_list_content, null);
		listView.setScrollBarStyle(ListView.SCROLLBARS_INSIDE_OVERLAY);
		inflateXml(xmlResId);
		// A bind scheduled by inflateXml may still be queued, in which case this adds nothing. It
		// covers the case where setPreferenceScreen scheduled nothing.
		scheduleBind();
		((ScreenListener) getActivity()).onScreenReady(getPreferenceScreen(), xmlResId);
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Saved under the same "xml" key that onCreate() restores from.
		bundle.putInt("xml", xmlResId);
		super.onSaveInstanceState(bundle);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		try {
			// Forwards the stop to the manager through its hidden dispatchActivityStop.
			Method localMethod = PreferenceManager.class
					.getDeclaredMethod("dispatchActivityStop", new Class[0]);
			localMethod.setAccessible(true);
			localMethod.invoke(preferenceManager, new Object[0]);
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removes the list from its old parent; otherwise returning it again from onCreateView() would
		// fail because it still has a parent.
		ViewParent parent = listView.getParent();
		if (parent != null)
			((ViewGroup) parent).removeView(listView);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The list reference is dropped first; the manager is still told about the destroy
		// afterwards.
		listView = null;
		try {
			Method localMethod = PreferenceManager.class
					.getDeclaredMethod("dispatchActivityDestroy", new Class[0]);
			localMethod.setAccessible(true);
			localMethod.invoke(preferenceManager, new Object[0]);
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}
	
}
