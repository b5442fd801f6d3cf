package info.jalnerex.tumblean.task;

/**
 * Saves the file at an address into a directory: a download linked to SaveBinaryToDiskTask. The
 * result is the save's Boolean; a failed download gives false.
 */
public class DownloadAndSaveTask extends SaveBinaryToDiskTask {

    /**
     * Set to null once the download has been started; canExecute() tells the two calls apart by
     * this.
     */
    private DownloadTask download;

    public DownloadAndSaveTask(String url, String dir) {
        super(dir);
        download = new DownloadTask(url);
        download.setNextTask(this);
        download.setErrorCallback(new TaskCallbacks.ErrorCallback() {
            @Override
            public boolean onError(Exception error) {
                // A failed download still ends this task, with false as its result.
                deliverResult(false);
                // Returning false also passes the error on to the shared handler.
                return false;
            }
        });
    }

    /**
     * Starting the chain starts its head, the download, which then starts this save with the
     * downloaded data.
     */
    @Override
    protected boolean canExecute() {
        // Second call, from the finished download: run the save itself.
        if (download == null) {
            return true;
        }
        // Cleared before starting, so the call that comes back from the download runs the save.
        DownloadTask head = download;
        download = null;
        head.executeDefault();
        return false;
    }
}
