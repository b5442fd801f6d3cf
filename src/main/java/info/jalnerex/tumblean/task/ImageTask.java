package info.jalnerex.tumblean.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

/**
 * Downloads a picture and decodes it into a Bitmap, through the HTTP cache unless forced to load
 * from the network. Data that does not decode gives a null result.
 */
public class ImageTask extends DefaultLinkableTask<Void, Void, Bitmap> {

    private final String url;
    private final boolean forceLoadFromNet;

    public ImageTask(String url) {
        this(url, false);
    }

    public ImageTask(String url, boolean forceLoadFromNet) {
        this.url = url;
        this.forceLoadFromNet = forceLoadFromNet;
    }

    public String getUrl() {
        return url;
    }

    @Override
    protected Bitmap process(Void input) throws IOException {
        byte[] data = DownloadTask.fetch(url, !forceLoadFromNet);
        // decodeByteArray returns null for data that is not an image; that null is delivered as
        // the result.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    @Override
    protected void deliverResult(Bitmap result) {
        // Goes through onResult() so a subclass can take the bitmap instead of the result
        // callback.
        onResult(result);
    }

    /**
     * Hook for the decoded bitmap; by default it goes to the result callback.
     */
    protected void onResult(Object result) {
        super.deliverResult((Bitmap) result);
    }

    @Override
    protected void handleError(Exception error) {
        // Goes through onError() so a subclass can take the error instead of the callbacks.
        onError(error);
    }

    /**
     * Hook for a failed download; by default the error callback and the shared handler get it.
     */
    protected void onError(Exception error) {
        super.handleError(error);
    }
}
