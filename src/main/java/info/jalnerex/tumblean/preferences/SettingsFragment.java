/*
 * Shows the settings screen from R.layout.settings inside the reflective preference host. When its
 * view is created, it sets the action bar to a plain "Settings" title. Each time it pauses it
 * reloads AppSession, and on configuration changes it pads the list below the action bar.
 */
package info.jalnerex.tumblean.preferences;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.jalnerex.tumblean.R;
import info.jalnerex.tumblean.helper.MainUiHolder;
import info.jalnerex.tumblean.helper.AppSession;
import info.jalnerex.tumblean.helper.Logger;

public class SettingsFragment extends PreferenceHostFragment {
  
  private static final String TAG = SettingsFragment.class.getSimpleName();
  
  public SettingsFragment() {
    // Set before onCreate() runs; a restored bundle value overrides it there.
    xmlResId = R.layout.settings;
  }
  
  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
      Bundle bundle) {
    View _view = super.onCreateView(layoutInflater, viewGroup, bundle);
    // set custom action bar
    MainUiHolder.getMainUi().setNavigation("Settings", null, null);
    return _view;
  }
  
  @Override
  public void onPause() {
    super.onPause();
    // Runs on every pause, so values edited on this screen are reread when the user leaves it.
    AppSession.reload();
    Logger.debug(TAG, "onPause");
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // listView is null after onDestroy, so a configuration change arriving then is ignored.
    if (listView != null) {
      listView.setPadding(0, MainUiHolder.getMainUi().getActionBarHeight(), 0, 0);
    }
  }
  
}
