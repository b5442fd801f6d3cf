/*
 * Stand-in for the support library's short-named FragmentManager: hands on to support-v4's
 * android.support.v4.app.FragmentManager.
 */
package android.support.v4.a;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class i {

    /** Back stack listener. */
    public interface a {
        void a();
    }

    private final FragmentManager manager;

    public i(FragmentManager manager) {
        this.manager = manager;
    }

    public m a() {
        return new m(manager.beginTransaction());
    }

    public f a(String tag) {
        return (f) manager.findFragmentByTag(tag);
    }

    public void a(String name, int flags) {
        manager.popBackStack(name, flags);
    }

    public void b() {
        manager.popBackStack();
    }

    public int c() {
        return manager.getBackStackEntryCount();
    }

    public List<f> d() {
        List<f> result = new ArrayList<f>();
        List<Fragment> fragments = manager.getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                result.add((f) fragment);
            }
        }
        return result;
    }

    public f a(Bundle bundle, String key) {
        return (f) manager.getFragment(bundle, key);
    }

    public void a(Bundle bundle, String key, f fragment) {
        manager.putFragment(bundle, key, fragment);
    }

    public void a(final a listener) {
        manager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                listener.a();
            }
        });
    }
}
