package info.jalnerex.tumblean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import info.jalnerex.tumblean.preferences.SettingsFragment;
import info.jalnerex.tumblean.ui.LoginFragment;
import info.jalnerex.tumblean.ui.UIActivity;

/** The settings, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    private SettingsFragment openSettings(UIActivity activity) throws Exception {
        grid(activity, 20);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        return (SettingsFragment) current(activity);
    }

    /** Taps Logout in the list and answers its dialog with the given button. */
    private UIActivity logout(int button) throws Exception {
        storeUser();
        UIActivity activity = launch();
        SettingsFragment settings = openSettings(activity);
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        list.performItemClick(null, 5, 5);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle();
        return activity;
    }

    @Test
    public void thePortraitColumnsApplyToTheDashboardAfterLeaving() throws Exception {
        storeUser();
        UIActivity activity = launch();
        SettingsFragment settings = openSettings(activity);
        EditTextPreference columns = (EditTextPreference) settings.getPreferenceScreen()
                .findPreference("pref_grid_portrait_columns");
        assertEquals("3", columns.getText());
        columns.setText("4");
        activity.onBackPressed();
        idle();
        assertEquals(4, grid(activity, 20).getNumColumns());
    }

    @Test
    public void aConfirmedLogoutClearsTheUserAndTheNextStartAsksToLogIn() throws Exception {
        UIActivity activity = logout(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertFalse(prefs.getBoolean(activity.getString(R.string.user_exists), true));
        assertEquals("", prefs.getString(activity.getString(R.string.user_token), null));
        assertEquals("", prefs.getString(activity.getString(R.string.user_secret), null));
        assertTrue(current(launch()) instanceof LoginFragment);
    }

    @Test
    public void aCancelledLogoutKeepsTheUser() throws Exception {
        UIActivity activity = logout(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean(activity.getString(R.string.user_exists), false));
        assertEquals(api.seededToken()[0], prefs.getString(activity.getString(R.string.user_token), null));
    }
}
