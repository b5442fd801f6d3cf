/*
 * A settings entry that opens a confirmation dialog. When the dialog closes with a positive
 * answer, it shows a bottom toast and clears the stored user through AppSession. A negative or
 * cancelled close does nothing beyond the base class handling.
 */
package info.jalnerex.tumblean.preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import info.jalnerex.tumblean.helper.AppSession;
import info.jalnerex.tumblean.helper.ToastHelper;

public class LogoutDialogPreference extends DialogPreference {
  
  public LogoutDialogPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  public LogoutDialogPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
  
  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);
    /*
     * When the user confirms, log out
     */
    if (positiveResult) {
      ToastHelper.showBottom("Logout...");
      // The toast is requested before the user is cleared, so it appears even though the session
      // is already gone afterwards.
      AppSession.clearUser();
    }
  }
  
}
