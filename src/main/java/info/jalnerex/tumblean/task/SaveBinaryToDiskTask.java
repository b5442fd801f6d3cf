/*
 * Writes the bytes of a DownloadResult into a file inside a given directory, creating the
 * directory if it is absent. The file is named after the part of the URL after its last '/'. The
 * task returns true only when the write finished. It returns false for null inputs, a URL ending
 * in '/', or any exception caught while writing.
 */
package info.jalnerex.tumblean.task;

import info.jalnerex.tumblean.network.download.DownloadResult;
import info.jalnerex.tumblean.helper.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveBinaryToDiskTask extends DefaultLinkableTask<DownloadResult, Void, Boolean> {

    private String directory = null;

    public SaveBinaryToDiskTask(String dir) {
        directory = dir;
    }

    @Override
    protected Boolean process(DownloadResult downloadResult) throws IOException {
        Boolean success = false;
        if (directory != null && downloadResult != null && downloadResult.url != null) {
            FileOutputStream fos = null;
            // Exceptions inside this block are only printed, so downstream tasks see false rather
            // than an error.
            try {
                File dir = new File(directory);
                if (dir != null && !dir.exists()) {
                    boolean mk = dir.mkdirs();
                    Logger.info("SaveBinaryToDiskTask", "Create dir: " + directory + " " + mk);
                }
                if (dir != null && dir.exists() && dir.isDirectory()) {
                    int idx = downloadResult.url.lastIndexOf('/');
                    // For the URL "a/b/c.gif", idx is 3 and the name is "c.gif". For "a/b/", idx
                    // is the last index, so no file is written.
                    if (idx >= 0 && idx < downloadResult.url.length() - 1) {
                        String fileName = downloadResult.url.substring(idx + 1);
                        Logger.info("SaveBinaryToDiskTask", "file name: " + fileName);
                        fos = new FileOutputStream(directory + "/" + fileName);
                        fos.write(downloadResult.data);
                        fos.close();
                        success = true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // An IOException from this close leaves process, and runTask records it as the
                // task error.
                if (fos != null) {
                    fos.close();
                }
            }
        }
        return success;
    }
}
