/*
 * A task with no input whose process step fetches the address through fetch(), which allows the
 * HTTP cache. fetch is static so other tasks can reuse the same download path.
 */
package info.jalnerex.tumblean.task;

import info.jalnerex.tumblean.network.download.DownloadResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one address into a DownloadResult. A missing file (HTTP 404) throws
 * FileNotFoundException.
 */
class DownloadTask extends DefaultLinkableTask<Void, Void, DownloadResult> {

    private final String url;

    DownloadTask(String url) {
        this.url = url;
    }

    @Override
    protected DownloadResult process(Void input) throws IOException {
        return new DownloadResult(url, fetch(url, true));
    }

    /**
     * With useCaches the installed HTTP response cache may answer instead of the network.
     */
    static byte[] fetch(String url, boolean useCaches) throws IOException {
        // The cast assumes an http or https address; any other scheme throws ClassCastException
        // here.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setUseCaches(useCaches);
        // Error statuses throw here instead of returning a body, so only a successful response is
        // read.
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 8 KB chunks, and the whole body ends up held in memory.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Runs even when a read fails, so the stream is closed on both paths.
            in.close();
        }
    }
}
