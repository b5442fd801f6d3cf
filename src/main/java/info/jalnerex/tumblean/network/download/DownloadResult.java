package info.jalnerex.tumblean.network.download;

/**
 * The bytes downloaded from one address.
 */
public class DownloadResult {
    public final String url;
    public final byte[] data;

    /**
     * The array is stored as given, not copied, so later changes by the caller show through.
     */
    public DownloadResult(String url, byte[] data) {
        this.url = url;
        this.data = data;
    }
}
