/*
 * Stand-in for the support library's short-named base of PreferenceHostFragment: a fragment shown
 * through UIActivity.showFragment, so it is an f.
 */
package android.support.v4.a;

public class n extends f {
}
