/*
 * Keeps session state in static fields: grid and photo-quality settings parsed from default shared
 * preferences, the signed-in Tumblr user, and the photo save path. init must run first, because
 * clearUser and reload do nothing without the context it stores, and cacheSizeMb must be loaded
 * before ServiceInitializer.installHttpCache reads it. The user is stored as JSON under user_info
 * and is read back only while the user_exists flag is true. clearUser resets these keys, empties
 * both ServiceInitializer caches and finishes the activity.
 */
package info.jalnerex.tumblean.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.tumblr.jumblr.types.User;

import info.jalnerex.tumblean.R;
import info.jalnerex.tumblean.json.JsonMapper;
import info.jalnerex.tumblean.task.DefaultLinkableTask;
import info.jalnerex.tumblean.ui.UIActivity;

/**
 * Объекты которыые будут доступны на все время жизни приложения
 */
public class AppSession {

    private final static String tag = AppSession.class.getSimpleName();

    /**
     * Контекст приложения
     */
    private static Context appContext = null;

    /**
     * Количество колобнок в вертикальном положении
     */
    public static int portraitColumns = 3;

    /**
     * Количество колобнок в горизонтальном положении
     */
    public static int landscapeColumns = 5;

    /**
     * Качество загружаемых фотографий
     */
    public static int previewQuality = 0;

    /**
     * Окончательное качество фотографии
     */
    public static int detailQuality = 0;

    /**
     * Размер кэша
     */
    public static int cacheSizeMb = 50;

    /**
     * Пользователь
     */
    public static User user = null;

    /**
     * Путь сохранения фотографий
     */
    public static String photoDir = null;
    /**
     * Both stay null until init runs with a context. photoFolderName is relative to external
     * storage, and photoDir prefixes it with the external storage directory, for example
     * /sdcard/<app_name>/photo.
     */
    public static String photoFolderName = null;

    /**
     * The in-memory user is dropped even without a context. The token, secret and JSON are blanked
     * and user_exists is set false so that loadUser skips them. The stored context must be a
     * UIActivity, because it is cast in order to call finish.
     */
    public static void clearUser() {
        user = null;

        if (appContext != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);

            if (pref != null) {
                pref.edit()
                        .putBoolean(appContext.getString(R.string.user_exists), false)
                        .putString(appContext.getString(R.string.user_token), "")
                        .putString(appContext.getString(R.string.user_secret), "")
                        .putString(appContext.getString(R.string.user_info), "")
                        .commit();

                Logger.info(tag, "delete user info ok: ");

                // The caches are evicted only when preferences were obtained, but the activity is
                // finished whenever a context is stored.
                if (ServiceInitializer.memoryCache != null)
                    ServiceInitializer.memoryCache.evictAll();
                if (ServiceInitializer.thumbnailCache != null)
                    ServiceInitializer.thumbnailCache.evictAll();
            }

            ((UIActivity) appContext).finish();
        }
    }

    /**
     * Проинициализировать все настройки
     *
     * @param app - текущее окружение
     */
    public static void init(Context app) {
        appContext = app;

        if (appContext != null) {
            // Settings are parsed synchronously, so they are set by the time init returns; the
            // user is loaded by a task started on the next line.
            loadPreferences();
            loadUser(appContext);

            photoFolderName = appContext.getResources().getString(R.string.app_name) + "/photo";
            photoDir = Environment.getExternalStorageDirectory() + "/" + photoFolderName;
        }
    }

    /**
     * Сохранение параметров пользователя
     *
     * @param context  - окружение для извлечения настроек
     * @param newUser- - пользователь который был загружен
     */
    public static void saveUser(final Context context, final User newUser) {
        // The static field is set before the task starts. The task body reads the field rather
        // than newUser, so it stores whatever user holds when it runs. Only user_info is written
        // and user_exists is left unchanged; a null user or a null JSON result writes nothing.
        user = newUser;

        new DefaultLinkableTask<Void, Void, Void>() {
            @Override
            protected Void process(Void input) {
                if (context != null) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

                    if (user != null) {
                        if (pref != null) {
                            String userJson = JsonMapper.toJson(user);

                            if (userJson != null) {
                                pref.edit()
                                        .putString(context.getString(R.string.user_info), userJson)
                                        .commit();

                                Logger.info(tag, "setup user info ok: ");
                            }
                        }
                    }
                }

                return null;
            }
        }.execute();
    }

    /**
     * Возможность перезапуска свойств
     */
    public static void reload() {
        // Re-reads only the preference-backed settings; the user and the photo paths are not
        // reloaded.
        if (appContext != null) {
            loadPreferences();

            Logger.info(tag, "reinit");
        }
    }

    /**
     * Загрузка информации о пользователе
     *
     * @param context - текущее окружение
     */
    public static void loadUser(final Context context) {
        new DefaultLinkableTask<Void, Void, Void>() {
            @Override
            protected Void process(Void input) {
                if (context != null) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

                    if (pref != null) {
                        boolean exists = pref.getBoolean(context.getResources().getString(R.string.user_exists), false);

                        // Without the user_exists flag nothing is read or fetched, and user keeps
                        // its current value.
                        if (exists) {
                            String json = pref.getString(context.getResources().getString(R.string.user_info), "");

                            if ((json != null) && (!json.equals("")))
                            {
                                user = JsonMapper.fromJson(json, User.class);
                                Logger.info(tag, "get user info ok");
                            }

                            // Reached when user is still null after the JSON step; a user set
                            // earlier, for example by saveUser, skips the fetch. The callback
                            // replaces the static user with the one TumblrLoader returns.
                            if (user == null) {
                                TumblrLoader.loadCurrentUser(new TumblrLoader.UserCallback() {
                                    @Override
                                    public void onUser(User user) {
                                        AppSession.user = user;
                                    }
                                });
                            }
                        }
                    }
                }

                return null;
            }
        }.execute();
    }

    /**
     * Загрузка настроек с основного файла настроек
     */
    private static void loadPreferences() {
        // Because readAgain is false, defaults from the settings XML are written only if they were
        // never applied before, so values the user has changed are kept.
        PreferenceManager.setDefaultValues(appContext, R.layout.settings, false);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);

        if (pref != null) {
            // List preferences are stored as strings and parsed here, and a stored value that is
            // not a number makes parseInt throw. For example, "4" gives 4 columns, and a missing
            // key gives the default 3.
            portraitColumns = Integer.parseInt(pref.getString("pref_grid_portrait_columns", "3"));
            landscapeColumns = Integer.parseInt(pref.getString("pref_grid_landscape_columns", "5"));

            Logger.info(tag, "pref_grid_portrait_columns = " + AppSession.portraitColumns);
            Logger.info(tag, "pref_grid_landscape_columns = " + AppSession.landscapeColumns);

            previewQuality = Integer.parseInt(pref.getString("pref_photo_preview", "0"));
            detailQuality = Integer.parseInt(pref.getString("pref_photo_detail", "0"));
            Logger.info(tag, "photo_preview_quality = " + AppSession.previewQuality);
            Logger.info(tag, "photo_detail_quality = " + AppSession.detailQuality);

            cacheSizeMb = Integer.parseInt(pref.getString("pref_cache_size", "50"));
        }
    }
}
