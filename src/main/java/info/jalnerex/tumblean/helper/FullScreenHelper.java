/*
 * Base for switching an activity and view between fullscreen and normal display. create picks
 * ImmersiveFullscreen from Honeycomb on and LegacyFullscreen before it. Callers run setup, then
 * show, hide or toggle, and the listener is told of each change. The bit flags are interpreted
 * only by the subclasses.
 */
package info.jalnerex.tumblean.helper;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Вспомогательный кусок для вызова полному экрану, и для обратной его руализации
 */
public abstract class FullScreenHelper {

    public static interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    protected View view;
    protected Activity activity;
    protected int flags;
    protected VisibilityListener listener;
    /**
     * A shared no-op, so listener is never null and subclasses call it without checks.
     */
    private static VisibilityListener noopListener = new VisibilityListener() {
        public void onVisibilityChanged(boolean visible) {
        }
    };

    protected FullScreenHelper(Activity activity, View view, int flags) {
        this.listener = noopListener;
        this.activity = activity;
        this.view = view;
        this.flags = flags;
    }

    public static FullScreenHelper create(Activity activity, View view, int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                new ImmersiveFullscreen(activity, view, flags) : new LegacyFullscreen(activity, view, flags);
    }

    public abstract void setup();

    public void setListener(VisibilityListener listener) {
        this.listener = listener == null ? noopListener : listener;
    }

    public abstract boolean isShown();

    public abstract void hide();

    public abstract void show();

    /**
     * Chooses from isShown. In ImmersiveFullscreen that value changes only when the system
     * reports, so a toggle soon after hide can call hide again.
     */
    public void toggle() {
        if (this.isShown()) {
            this.hide();
        } else {
            this.show();
        }
    }
}
