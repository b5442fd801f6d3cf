/*
 * Stand-in for the support library's short-named FragmentTransaction: hands on to support-v4's
 * android.support.v4.app.FragmentTransaction.
 */
package android.support.v4.a;

import android.support.v4.app.FragmentTransaction;

public class m {

    private final FragmentTransaction transaction;

    public m(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    public m a(int transition) {
        transaction.setTransition(transition);
        return this;
    }

    public m a(int containerId, f fragment) {
        transaction.replace(containerId, fragment);
        return this;
    }

    public m a(int containerId, f fragment, String tag) {
        transaction.replace(containerId, fragment, tag);
        return this;
    }

    public m a(String name) {
        transaction.addToBackStack(name);
        return this;
    }

    public int b() {
        return transaction.commit();
    }
}
