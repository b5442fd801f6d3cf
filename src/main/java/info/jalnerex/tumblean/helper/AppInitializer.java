/*
 * Holds app-wide drawables in static fields. init stores a context and loads the placeholder icon
 * from resources. Each other getter builds its a_2 icon on its first call and reuses it on later
 * calls. Every lazy getter needs init to have received a non-null context; before that it returns
 * null and caches nothing, so a call after init still builds the icon.
 */
package info.jalnerex.tumblean.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.a.a.a.a_2;

import info.jalnerex.tumblean.R;

/**
 * Статические объекты всего приложения
 */
public class AppInitializer {

    private static final String tag = AppInitializer.class.getSimpleName();
    private static Context context;

    public static Drawable getPlaceholderIcon() {
        return placeholderIcon;
    }

    private static Drawable placeholderIcon;


    /**
     * Сохраняет контекст и загружает иконку-заглушку
     * @param context - контекст приложения
     */
    public static void init(Context context) {
        // A null context is ignored, which leaves any earlier context and placeholder in place.
        if (context != null) {
            AppInitializer.context = context;
            placeholderIcon = AppInitializer.context.getResources().getDrawable(R.drawable.ic_picture);
        }
    }

    private static a_2 pictureIcon;

    /**
     * Возвращает иконку если она была загружена иначе <c>null</c>
     */
    public static Drawable getPictureIcon() {
        // The icon is built only when both conditions hold, so a missing context leaves the field
        // null and the next call after init tries again. The music, play, highlight and remove
        // getters follow the same pattern.
        if (pictureIcon == null && context != null) {
            pictureIcon = new a_2(context);
            pictureIcon.a(com.a.a.a.a.a.PICTURE);
            pictureIcon.a(0xcce4e4e4);
        }

        return pictureIcon;
    }

    private static a_2 musicIcon;

    /**
     * Возвращает иконку если она была загружена иначе <c>null</c>
     */
    public static Drawable getMusicIcon() {
        if (musicIcon == null && context != null) {
            musicIcon = new a_2(context);
            musicIcon.a(com.a.a.a.a.a.MUSIC);
            musicIcon.a(0xcce4e4e4);
        }

        return musicIcon;
    }

    private static a_2 playIcon;

    /**
     * Возвращает иконку если она была загружена иначе <c>null</c>
     */
    public static Drawable getPlayIcon() {
        if (playIcon == null && context != null) {
            playIcon = new a_2(context);
            playIcon.a(com.a.a.a.a.a.PLAY_CIRCLE);
            playIcon.a(0xcce4e4e4);
        }

        return playIcon;
    }

    private static a_2 playIconHighlight;

    /**
     * Uses the same PLAY_CIRCLE setup as getPlayIcon but as a separate instance; only the value
     * passed to the second a call differs, with 0x2b instead of 0xcc in its top byte.
     */
    public static Drawable getPlayIconHighlight() {
        if (playIconHighlight == null && context != null) {
            playIconHighlight = new a_2(context);
            playIconHighlight.a(com.a.a.a.a.a.PLAY_CIRCLE);
            playIconHighlight.a(0x2be4e4e4);
        }

        return playIconHighlight;
    }

    private static a_2 removeIcon;

    /**
     * Возвращает иконку если она была загружена иначе <c>null</c>
     */
    public static Drawable getRemoveIcon() {
        if (removeIcon == null && context != null) {
            removeIcon = new a_2(context);
            removeIcon.a(com.a.a.a.a.a.REMOVE);
            removeIcon.a(0xcce4e4e4);
        }

        return removeIcon;
    }
}
