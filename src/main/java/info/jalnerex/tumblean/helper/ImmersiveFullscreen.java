/*
 * Drives fullscreen through system UI visibility flags on the view. The constructor turns the
 * caller's bits into a flag set for the shown state, one for the hidden state, and a mask of bits
 * that mean hidden. hide and show only request a flag set. The listener that setup registers reads
 * what the system reports, updates visible and notifies the listener. All four methods of
 * LegacyFullscreen are overridden, so only its constructor and fields are used.
 */
package info.jalnerex.tumblean.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

/**
 * Класс для использования полного экрана приложений на версиях 11 и больше АПИ
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ImmersiveFullscreen extends LegacyFullscreen {
    /**
     * Follows what the system reports, not what was last requested; hide and show only make
     * requests.
     */
    private boolean visible = true;
    /**
     * Reads toggleMask and visibleFlags when called, after the constructor has built them. Any
     * masked bit counts as hidden; otherwise visibleFlags are applied again so the layout flags
     * return. Below Jelly Bean, the action bar and the window FLAG_FULLSCREEN are switched here as
     * well.
     */
    private View.OnSystemUiVisibilityChangeListener visibilityListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            if ((visibility & toggleMask) != 0) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    activity.getActionBar().hide();
                    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                listener.onVisibilityChanged(false);
                visible = false;
            } else {
                view.setSystemUiVisibility(visibleFlags);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    activity.getActionBar().show();
                    activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                listener.onVisibilityChanged(true);
                visible = true;
            }
        }
    };
    private int visibleFlags = 0;
    private int hiddenFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    private int toggleMask = View.SYSTEM_UI_FLAG_LOW_PROFILE;

    /**
     * Example with f = 6 (bits 2 and 4): visibleFlags holds both layout flags; hiddenFlags adds
     * low profile, FULLSCREEN and HIDE_NAVIGATION to them; toggleMask is low profile plus
     * HIDE_NAVIGATION. Bit 0x10 takes precedence over 0x20.
     */
    protected ImmersiveFullscreen(Activity a, View v, int f) {
        super(a, v, f);
        if ((f & 2) != 0) {
            visibleFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            hiddenFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if ((f & 4) != 0) {
            visibleFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            hiddenFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            toggleMask |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if ((f & 8) != 0) {
            hiddenFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            toggleMask |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if ((f & 0x10) != 0) {
            hiddenFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE;
        }
        else if ((f & 0x20) != 0) {
            hiddenFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
    }

    @Override
    public void setup() {
        view.setOnSystemUiVisibilityChangeListener(visibilityListener);
    }

    @Override
    public boolean isShown() {
        return visible;
    }

    @Override
    public void hide() {
        view.setSystemUiVisibility(hiddenFlags);
    }

    @Override
    public void show() {
        view.setSystemUiVisibility(visibleFlags);
    }
}
