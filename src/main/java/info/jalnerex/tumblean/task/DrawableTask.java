package info.jalnerex.tumblean.task;

import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Downloads a GIF and turns its frames, with their delays, into an AnimationDrawable.
 */
public class DrawableTask extends DefaultLinkableTask<Void, Void, AnimationDrawable> {

    private final String sourceUrl;

    public DrawableTask(String url) {
        sourceUrl = url;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    @Override
    protected AnimationDrawable process(Void input) throws IOException {
        GifDecoder decoder = new GifDecoder();
        // The whole file is downloaded before decoding starts.
        int status = decoder.read(new ByteArrayInputStream(DownloadTask.fetch(sourceUrl, true)));
        if (status != GifDecoder.STATUS_OK) {
            throw new IOException("GIF decoding failed: " + sourceUrl);
        }
        // read() stops after the first image; close() decodes the rest.
        decoder.close();
        AnimationDrawable animation = new AnimationDrawable();
        // A GIF with no frames gives an empty animation.
        for (int i = 0; i < decoder.getFrameCount(); i++) {
            // Frames use the system resources, so their density does not follow the app's.
            animation.addFrame(new BitmapDrawable(Resources.getSystem(), decoder.getFrame(i)), decoder.getDelay(i));
        }
        // A loop count of 0 repeats for ever.
        animation.setOneShot(decoder.getLoopCount() != 0);
        return animation;
    }
}
