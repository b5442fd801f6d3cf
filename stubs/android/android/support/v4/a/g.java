/*
 * Stand-in for the support library's short-named FragmentActivity: hands on to support-v4's
 * android.support.v4.app.FragmentActivity.
 */
package android.support.v4.a;

import android.support.v4.app.FragmentActivity;

public class g extends FragmentActivity {
}
