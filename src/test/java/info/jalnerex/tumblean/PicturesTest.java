/*
 * Checks picture loading: a GIF post's page becomes a running AnimationDrawable, and a failed
 * image load swaps the loading placeholder for the error one. GifDecoder is tested without the app
 * on a three-frame GIF built by ApiStandIn.gif from COLORS. It must reject null, non-GIF and
 * truncated input, and still read a stream that delivers one byte a call. The video thumbnail
 * helpers must return null past the last frame and for URLs they cannot number.
 */
package info.jalnerex.tumblean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import info.jalnerex.tumblean.helper.AppInitializer;
import info.jalnerex.tumblean.helper.TumblrLoader;
import info.jalnerex.tumblean.task.GifDecoder;
import info.jalnerex.tumblean.ui.DetailFragment;
import info.jalnerex.tumblean.ui.UIActivity;
import standin.ApiStandIn;

/** Pictures, GIFs and their placeholders. */
@RunWith(RobolectricTestRunner.class)
public class PicturesTest extends AppTestBase {

    /**
     * One entry per GIF frame; the decoder returns each as pixels with a full alpha byte added.
     */
    private static final int[] COLORS = {0xe53935, 0x43a047, 0x1e88e5};

    @Test
    public void aGifBecomesAnAnimationOfItsFrames() throws Exception {
        storeUser();
        UIActivity activity = launch();
        final DetailFragment fragment = openPost(activity, 2002L);
        // The drawable becomes an AnimationDrawable only after the GIF has been fetched and
        // decoded, hence the wait.
        waitFor(() -> ((ImageView) page(fragment, 0)).getDrawable() instanceof AnimationDrawable);
        AnimationDrawable animation = (AnimationDrawable) ((ImageView) page(fragment, 0)).getDrawable();
        assertEquals(3, animation.getNumberOfFrames());
        // getDuration(2) is the third frame's delay in milliseconds.
        assertEquals(100, animation.getDuration(2));
        assertTrue(animation.isRunning());
    }

    @Test
    public void aMissingPictureShowsTheErrorPlaceholder() throws Exception {
        storeUser();
        UIActivity activity = launch();
        final ImageView view = new ImageView(activity);
        TumblrLoader.loadImage(api.mediaUrl("missing.png"), new TumblrLoader.ImageViewBitmapTarget(view));
        // Right after loadImage the view carries the picture icon as background; when the fetch of
        // missing.png fails, it switches to the remove icon, and no image is set.
        assertSame(AppInitializer.getPictureIcon(), view.getBackground());
        waitFor(() -> view.getBackground() == AppInitializer.getRemoveIcon());
        assertNull(view.getDrawable());
    }

    @Test
    public void gifDecoderReadsFramesAndRefusesMalformedData() {
        byte[] gif = ApiStandIn.gif(COLORS);
        GifDecoder decoder = new GifDecoder();
        assertEquals(GifDecoder.STATUS_OK, decoder.read(new ByteArrayInputStream(gif)));
        decoder.close();
        // getDelay answers -1 for index 3, one past the last of three frames, whereas getFrame
        // wraps: index 4 modulo 3 is 1, so pixel (1, 1) is COLORS[1] with the alpha byte added.
        assertEquals(-1, decoder.getDelay(3));
        // the index wraps around the frame count
        assertEquals(0xff000000 | COLORS[1], decoder.getFrame(4).getPixel(1, 1));

        // A null stream is an open error, not a format error.
        assertEquals(GifDecoder.STATUS_OPEN_ERROR, new GifDecoder().read(null));
        byte[] png = "\u0089PNG\r\n\u001a\n".getBytes();
        GifDecoder notGif = new GifDecoder();
        assertEquals(GifDecoder.STATUS_FORMAT_ERROR, notGif.read(new ByteArrayInputStream(png)));
        // A rejected read leaves no frames, and getFrame returns null on an empty decoder instead
        // of wrapping.
        assertEquals(0, notGif.getFrameCount());
        assertNull(notGif.getFrame(0));
        // cut inside the first frame's pixel data
        byte[] cut = Arrays.copyOf(gif, 64);
        GifDecoder truncated = new GifDecoder();
        // A read that fails partway into the image must drop the partial frame too, leaving the
        // count at 0.
        assertEquals(GifDecoder.STATUS_FORMAT_ERROR, truncated.read(new ByteArrayInputStream(cut)));
        assertEquals(0, truncated.getFrameCount());
        // cut inside the global colour table
        assertEquals(GifDecoder.STATUS_FORMAT_ERROR, new GifDecoder().read(new ByteArrayInputStream(Arrays.copyOf(gif, 16))));

        // a stream that hands over one byte a call, as a network stream may
        GifDecoder trickled = new GifDecoder();
        // The subclass caps each read at one byte, so the decoder has to keep reading until each
        // block is filled rather than rely on a single read.
        assertEquals(GifDecoder.STATUS_OK, trickled.read(new ByteArrayInputStream(gif) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        }));
        trickled.close();
        assertEquals(3, trickled.getFrameCount());
    }

    @Test
    public void videoThumbnailFramesAreNumberedOneToNine() {
        // nextFrameUrl returns null past frame 9 and for a URL with no dot; firstFrameUrl also
        // returns null for a URL with no dot.
        assertNull(TumblrLoader.VideoThumbTask.nextFrameUrl("https://h/v/thumb_9.png"));
        assertNull(TumblrLoader.VideoThumbTask.nextFrameUrl("no-dot"));
        assertNull(TumblrLoader.VideoThumbTask.firstFrameUrl("no-dot"));
    }
}
