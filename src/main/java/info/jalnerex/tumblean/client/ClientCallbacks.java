package info.jalnerex.tumblean.client;

/**
 * Where TumblrClient reports errors: 100 for a refused authorization, 200 for a failed connection.
 */
public class ClientCallbacks {

    public interface ErrorListener {
        void onError(int errorCode);
    }

    private ErrorListener errorListener;

    /**
     * A listener set later replaces the earlier one; there is only one.
     */
    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    /**
     * With no listener set, the error is dropped.
     */
    void error(int errorCode) {
        if (errorListener != null) {
            errorListener.onError(errorCode);
        }
    }
}
