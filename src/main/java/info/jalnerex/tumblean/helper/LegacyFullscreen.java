/*
 * Fullscreen through window flags. shown records the last request. hide and show set or clear
 * FLAG_FULLSCREEN only when bit 2 of the flags is set, and both of them always notify the
 * listener.
 */
package info.jalnerex.tumblean.helper;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Класс для использования полного экрана приложений на версиях менее 11 АПИ
 */
public class LegacyFullscreen extends FullScreenHelper {
    private boolean shown = true;

    protected LegacyFullscreen(Activity a, View v, int f) {
        super(a, v, f);
    }

    @Override
    public void setup() {
        // Unless bit 1 is set, the window may lay out over the whole screen and beyond its bounds.
        if ((this.flags & 1) == 0) {
            this.activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    @Override
    public boolean isShown() {
        return this.shown;
    }

    @Override
    public void hide() {
        if ((this.flags & 2) != 0) {
            this.activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        this.listener.onVisibilityChanged(false);
        this.shown = false;
    }

    @Override
    public void show() {
        if ((this.flags & 2) != 0) {
            // setFlags with value 0 under the FULLSCREEN mask clears only that flag.
            this.activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        this.listener.onVisibilityChanged(true);
        this.shown = true;
    }
}
