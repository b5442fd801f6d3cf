package info.jalnerex.tumblean.helper;

import com.tumblr.jumblr.types.Photo;
import com.tumblr.jumblr.types.PhotoPost;
import com.tumblr.jumblr.types.PhotoSize;

import java.net.URLConnection;
import java.util.List;

/**
 * Класс форматирования
 */
public class Formatting {

    private static final String tag = Formatting.class.getSimpleName();

    /**
     * timestamp is in seconds since the epoch. Example: 7500 s ago gives "2 hours ago", and the
     * leftover minutes are dropped.
     */
    public static String timeAgo(long timestamp) {
        long difference = System.currentTimeMillis() / 1000 - timestamp;

        long minutes = (difference / 60) % 60;
        long hours = (difference / 3600) % 24;
        long days = difference / (3600 * 24);

        String time = "Years";

        // More than 365 days gives a fixed "Years ago" with no count.
        if (days > 365)
            return time + " ago";

        if (days > 0) {
            time = days > 1 ? days + " days" : "1 day";
            return time + " ago";
        }

        if (hours > 0) {
            time = hours > 1 ? hours + " hours" : "1 hour";
            return time + " ago";
        }

        if (minutes > 0) {
            time = minutes > 1 ? minutes + " minutes" : "1 minute";
            return time + " ago";
        }

        // A difference of zero or less, such as a future timestamp, reads as "1 second ago".
        time = difference > 1 ? difference + " seconds" : "1 second";
        return time + " ago";
    }

    public static String getPreviewUrl(PhotoPost post) {
        int quality = AppSession.previewQuality;
        List<Photo> photos = post.getPhotos();

        if ((photos != null) && (photos.size() > 0)) {
            List<PhotoSize> sizes = photos.get(0).getSizes();

            if ((sizes != null) && (sizes.size() > 0)) {
                // Preview quality counts from the end of the size list: with 4 sizes, quality 0
                // picks index 3 and quality 1 picks index 2, clamped to the list. An empty list
                // returns null.
                quality = sizes.size() - 1 - quality;

                if (quality < 0)
                    quality = 0;
                else if (quality > sizes.size() - 1)
                    quality = sizes.size() - 1;

                return sizes.get(quality).getUrl();
            }
        }

        return null;
    }

    public static String getDetailUrl(PhotoPost post, int index) {
        int quality = AppSession.detailQuality;
        List<Photo> photos = post.getPhotos();

        if ((photos != null) && (photos.size() > index) && (index >= 0)) {
            List<PhotoSize> sizes = photos.get(index).getSizes();

            if (sizes != null) {
                // Detail quality counts from the start. A value past the end uses the last size,
                // and an empty size list gives -1 and returns null.
                quality = Math.min(quality, sizes.size() - 1);

                if (quality >= 0)
                    return sizes.get(quality).getUrl();
            }
        }

        return null;
    }

    /**
     * Выделение адреса фотографии
     * @param source - HTML страница, где лежит
     * @param attribute - аттрибуты этой самой фотографии
     * @return - ссылка в строковом формате
     */
    public static String extractAttribute(String source, String attribute) {
        // The whole source, line breaks included, is replaced by the first capture group; when
        // the pattern does not match, the source comes back unchanged.
        String url = source.replaceFirst("(?s).*\\s" + attribute + "\\S+\\\"(\\S+)\\\"[\\s>].*", "$1");
        Logger.info(tag, attribute + "=" + url);

        return url;
    }

    public static boolean isGif(PhotoPost post, int index){

        List<Photo> photos = post.getPhotos();

        if ((photos != null) && (photos.size() > index)) {
            List<PhotoSize> sizes = photos.get(index).getSizes();

            if (sizes != null) {

                if (sizes.size() > 0) {
                    // The type is guessed only from the extension of the first size's URL; an
                    // unknown extension is not a GIF.
                    String type =URLConnection.guessContentTypeFromName(sizes.get(0).getUrl());
                    return "image/gif".equals(type);
                }
                else {
                    // Missing or empty photo data counts as a GIF.
                    return true;
                }
            }
        }

        return true;
    }
}
