/*
 * Shows the user view list and keeps two pieces of its selection state, a "my" flag and a
 * position, across pauses and recreation. onCreate restores them from the bundle, onCreateView
 * hands them to the UserView before setup, and onPause and onSaveInstanceState read them back from
 * the view. The navigation bar is titled "User" each time the view is created.
 */
package info.jalnerex.tumblean.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import info.jalnerex.tumblean.R;
import info.jalnerex.tumblean.helper.MainUiHolder;
import info.jalnerex.tumblean.helper.Logger;
import info.jalnerex.tumblean.views.UserView;

public class UserFragment extends android.support.v4.app.Fragment {

	/**
	 * Built from toString once per instance, so log lines can tell fragment instances apart.
	 */
	private final String tag = toString();
	
	private View rootView = null;
	
	private UserView userView = null;
	
	private boolean selectMy = true;
	private int selectPos = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates a new layout only when there is no saved state or no earlier root view;
		// otherwise the root view this instance already holds is reused.
		if (savedInstanceState == null || rootView == null)
			rootView = inflater.inflate(R.layout.fragment_user, container, false);
		
		
		Logger.debug(tag, "onCreateView");
		
		userView = (UserView) rootView.findViewById(R.id.userinfo_list);
		ProgressBar loadmoreBar = (ProgressBar) rootView.findViewById(R.id.userinfo_loadmore);
		
		// The restored selection is handed to the view before setup runs.
		userView.setSelectMy(selectMy);
		userView.setSelectPos(selectPos);
		userView.setup(loadmoreBar);
		
		MainUiHolder.getMainUi().setNavigation("User", null, null);
		
		return rootView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			selectMy = savedInstanceState.getBoolean("isSelectMy");
			selectPos = savedInstanceState.getInt("selectPos");
			
			Logger.debug(tag, "savedInstanceState " + savedInstanceState.size());
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Takes the live values while a view exists. After onDestroyView it falls back to the
		// fields last filled in onPause or onCreate.
		if (userView != null) {
			outState.putBoolean("isSelectMy", userView.getSelectMy());
			outState.putInt("selectPos", userView.getSelectPos());
		} else {
			outState.putBoolean("isSelectMy", selectMy);
			outState.putInt("selectPos", selectPos);
		}
		Logger.debug(tag, "onSaveInstanceState " + outState.size());
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Caches the view's selection so a recreated view starts from it.
		selectMy = userView.getSelectMy();
		selectPos = userView.getSelectPos();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (userView != null) {
			// Clearing userView makes onSaveInstanceState use the cached fields.
			userView.setAdapter(null);
			userView = null;
		}
	}
}
