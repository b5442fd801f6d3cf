/*
 * Sets up app-wide caching. install reflectively installs the platform HTTP response cache, sized
 * from AppSession.cacheSizeMb. Two static LRU caches hold CachedView objects keyed by string.
 * FileResponseCache is a ResponseCache that maps non-HTTPS URL paths to files in one directory:
 * get serves existing files, and put writes new ones after trimming the directory by age.
 */
package info.jalnerex.tumblean.helper;

import android.content.Context;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import info.jalnerex.tumblean.views.cache.CachedView;

/**
 * Оболочка для инициализации сервисов
 */
public class ServiceInitializer {
    private static final String tag = ServiceInitializer.class.getSimpleName();

    public static void install(Context app) {

        installHttpCache(app);
    }

    /**
     * Установка кэша HTTP-ответов
     * @param app - текущее окружение
     */
    public static void installHttpCache(Context app) {
        // Example: the default 50 MB gives 52,428,800 bytes. A size of zero or less returns before
        // anything is installed.
        long size = AppSession.cacheSizeMb * 1024 * 1024;

        if(size < 1) return;

        try {
            File httpCacheDir = new File(app.getCacheDir(), "http");
            // Looked up by name and called as a static method with a null receiver. The cache
            // lives in the http subfolder of the app cache directory.
            Class.forName("android.net.http.HttpResponseCache")
                    .getMethod("install", File.class, long.class)
                    .invoke(null, httpCacheDir, size);
        } catch (Exception httpResponseCacheNotAvailable) {
            // Only an IOException from install, which reflection wraps, is logged; any other
            // exception, including a missing class, is ignored and the app runs without an HTTP
            // cache.
            if(httpResponseCacheNotAvailable.getCause() instanceof IOException)
                Logger.warning(tag, "HTTP response cache installation failed:" + httpResponseCacheNotAvailable.getCause());
        }
    }

    /**
     * Основной объект для хранения и работы с данными
     */
    public static final ViewLruCache memoryCache = new ViewLruCache(1);

    /**
     * ViewLruCache keeps LruCache's default size of one per entry, so memoryCache holds one view
     * and thumbnailCache holds 32, evicting the least recently used.
     */
    public static final ViewLruCache thumbnailCache = new ViewLruCache(32);

    public static class ViewLruCache extends LruCache<String, CachedView> {

        public ViewLruCache(int maxSize) {
            super(maxSize);
        }
    }

    /**
     * Собственный класс файлового кэширования HTTP-ответов
     */
    static class FileResponseCache extends ResponseCache {

        private String directory;
        private long maxSize;

        public FileResponseCache(String directory, long maxSize) {
            this.directory = directory;
            this.maxSize = maxSize;
        }

        /**
         * Размер директории
         * @param dir - директоря
         * @return - размер
         */
        private long sizeOf(File dir) {
            // Sums only regular files directly inside dir; subdirectories are not counted.
            long result = 0;
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    result += file.length();
                }
            }
            return result;
        }

        /**
         * Нормализация имени файла
         * @param fileName - имя файла
         * @return - нормализированое имя файла
         */
        private String toFileName(String fileName) {
            // Example: /img/a.jpg becomes -img-a-jpg, so the whole path becomes one flat file name
            // in directory.
            return fileName.replace("/", "-").replace(".", "-");
        }

        /**
         * очистка кэша
         */
        private void trim() {
            File dir = new File(directory);

            if (dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles();

                // Sorted ascending by last-modified time, so the oldest files come first and are
                // the ones deleted below.
                Arrays.sort(files, new Comparator() {
                    public int compareByModified(File f1, File f2) {
                        return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                    }

                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByModified((File)o1, (File)o2);
                    }
                });

                // When the total exceeds maxSize, the older half of the files is deleted; with 7
                // files, the 3 oldest are removed.
                if(sizeOf(dir) > maxSize) {
                    for (int i = 0; i < files.length / 2; i++) {
                        File file = files[i];
                        if (!file.delete()) {
                            Logger.info(tag, "Unable to delete file: " + file);
                        } else {
                            Logger.info(tag, "delete file: " + file);
                        }
                    }
                }
            } else {
                Logger.warning(tag, "Files were not deleted, directory " + dir + " does'nt exist!");
            }
        }

        @Override
        public CacheResponse get(URI uri, String s, Map<String, List<String>> requestHeaders) {
            String path = uri.getPath();
            CacheResponse result = null;

            // HTTPS is never served from here. A null result means no cached entry, as it also
            // does when the file is missing. The headers are null, so only the body comes from the
            // file.
            if (!uri.getScheme().toLowerCase().equals("https")) {
                final File file = new File(directory, toFileName(path));

                if (file.exists()) {
                    result = new CacheResponse() {
                        @Override
                        public Map<String, List<String>> getHeaders() {
                            return null;
                        }

                        @Override
                        public InputStream getBody() throws FileNotFoundException {
                            Logger.info(tag, "GET CACHE!!!");
                            return new FileInputStream(file);
                        }
                    };
                }
            }

            return result;
        }

        @Override
        public CacheRequest put(URI uri, URLConnection urlConnection) {
            String scheme = uri.getScheme().toLowerCase();
            CacheRequest result = null;
            if (scheme.equals("https") == false) {
                // The file name comes from the connection's URL path, while the scheme test uses
                // uri.
                final File file = new File(directory, toFileName(urlConnection.getURL().getPath()));

                result = new CacheRequest() {
                    @Override
                    public OutputStream getBody() throws FileNotFoundException {
                        Logger.info(tag, "SET CACHE!!!");
                        // Trimming runs before the file is opened, so the new entry is counted
                        // only on the next write.
                        trim();
                        return new FileOutputStream(file);
                    }

                    @Override
                    public void abort() {
                        // Deletes the partly written file so that get cannot serve it.
                        file.delete();
                    }
                };
            }

            return result;
        }
    }
}
