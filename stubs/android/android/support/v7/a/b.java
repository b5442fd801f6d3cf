/*
 * Stand-in for the appcompat library's short-named ActionBarActivity: a support-v4
 * FragmentActivity (g) that hands its action bar calls on to the platform's ActionBar.
 */
package android.support.v7.a;

import android.support.v4.a.f;
import android.support.v4.a.g;
import android.support.v4.a.i;
import android.support.v4.app.Fragment;

public class b extends g {

    private i fragmentManager;
    private a actionBar;

    public i e() {
        if (fragmentManager == null) {
            fragmentManager = new i(getSupportFragmentManager());
        }
        return fragmentManager;
    }

    public a f() {
        if (actionBar == null) {
            actionBar = new a(getActionBar());
        }
        return actionBar;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof f) {
            a((f) fragment);
        }
    }

    public void a(f fragment) {
    }

    /** onSupportNavigateUp: the action bar's Up item. */
    public boolean g() {
        return false;
    }

    @Override
    public boolean onNavigateUp() {
        return g();
    }
}
