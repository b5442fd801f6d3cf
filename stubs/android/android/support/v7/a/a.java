/*
 * Stand-in for the appcompat library's short-named ActionBar: hands on to the platform's
 * android.app.ActionBar.
 */
package android.support.v7.a;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.widget.SpinnerAdapter;

public class a {

    /** List navigation listener. */
    public interface c {
        boolean a(int itemPosition, long itemId);
    }

    private final ActionBar bar;

    public a(ActionBar bar) {
        this.bar = bar;
    }

    public void b(int options) {
        bar.setDisplayOptions(options);
    }

    public void c(boolean showTitle) {
        bar.setDisplayShowTitleEnabled(showTitle);
    }

    public void a(boolean homeEnabled) {
        bar.setHomeButtonEnabled(homeEnabled);
    }

    public void b(boolean homeAsUp) {
        bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public void a(Drawable background) {
        bar.setBackgroundDrawable(background);
    }

    public void a(CharSequence title) {
        bar.setTitle(title);
    }

    public void c(int mode) {
        bar.setNavigationMode(mode);
    }

    public void a(SpinnerAdapter adapter, final c listener) {
        bar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                return listener.a(itemPosition, itemId);
            }
        });
    }

    public void a(int position) {
        bar.setSelectedNavigationItem(position);
    }

    public void c() {
        bar.hide();
    }

    public void b() {
        bar.show();
    }
}
