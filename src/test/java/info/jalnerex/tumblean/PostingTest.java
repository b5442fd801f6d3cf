/*
 * Exercises the posting screen opened from the menu: a text post with a title, body and
 * comma-separated tags, an empty body, a post the server refuses, and photo and video posts from
 * the camera or a picked file. Each test fills the EditText fields, clicks send, then waits until
 * the api object holds the new post at the head of jalnerex's post list. It reads back the stored
 * fields or downloads the uploaded bytes to compare them. Outcome messages are checked as toasts
 * through shows, and the form is cleared after a success but kept after an empty body or a
 * refusal.
 */
package info.jalnerex.tumblean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import info.jalnerex.tumblean.client.TumblrClient;
import info.jalnerex.tumblean.helper.AppSession;
import info.jalnerex.tumblean.ui.PostingFragment;
import info.jalnerex.tumblean.ui.UIActivity;

/** Posting text, photo and video. */
@RunWith(RobolectricTestRunner.class)
public class PostingTest extends AppTestBase {

    /**
     * Opens the posting screen only once AppSession.user is set, then checks that PostingFragment
     * is on top.
     */
    private UIActivity openPosting() throws Exception {
        storeUser();
        UIActivity activity = launch();
        waitFor(() -> AppSession.user != null);
        shadowOf(activity).clickMenuItem(R.id.action_posting);
        idle();
        assertTrue(current(activity) instanceof PostingFragment);
        return activity;
    }

    private static void type(UIActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void aTextPostWithTagsReachesTheStandInAndItsBlogFeed() throws Exception {
        UIActivity activity = openPosting();
        // header, Photo, Video, Text
        activity.getActionBar().setSelectedNavigationItem(3);
        idle();
        type(activity, R.id.posting_post_title, "Hello");
        type(activity, R.id.posting_post_content, "From the stand-in");
        type(activity, R.id.posting_post_tags, "first, test");
        // The send runs asynchronously, so the test waits until the head post of jalnerex has the
        // typed title.
        activity.findViewById(R.id.posting_send_post).performClick();

        waitFor(() -> api.postsOf("jalnerex").get(0).has("title")
                && api.postsOf("jalnerex").get(0).get("title").getAsString().equals("Hello"));
        JsonObject sent = api.postsOf("jalnerex").get(0);
        assertEquals("From the stand-in", sent.get("body").getAsString());
        // The input first, test arrives as two tags, with the space after the comma dropped.
        assertEquals("[\"first\",\"test\"]", sent.get("tags").toString());
        waitFor(() -> shows(activity, "Sucessfully send post"));
        // After a successful send the body field is emptied.
        assertEquals("", ((EditText) activity.findViewById(R.id.posting_post_content)).getText().toString());

        activity.showBlogFeed("jalnerex");
        // The blog feed's first item must be the post just sent, matched by the id the api
        // assigned.
        waitFor(() -> post(grid(activity, 1), 0).getId() == sent.get("id").getAsLong());
    }

    @Test
    public void anEmptyBodySendsNothingAndSaysSo() throws Exception {
        UIActivity activity = openPosting();
        activity.getActionBar().setSelectedNavigationItem(3);
        idle();
        type(activity, R.id.posting_post_title, "Only a title");
        activity.findViewById(R.id.posting_send_post).performClick();
        waitFor(() -> shows(activity, "Content is required"));
        // No post request reached the api, and the typed title stays in its field.
        assertFalse(api.requests().contains("POST /v2/blog/jalnerex.tumblr.com/post"));
        assertEquals("Only a title", ((EditText) activity.findViewById(R.id.posting_post_title)).getText().toString());
    }

    @Test
    public void aPostTheServiceRefusesKeepsTheFormAndSaysSo() throws Exception {
        UIActivity activity = openPosting();
        activity.getActionBar().setSelectedNavigationItem(3);
        idle();
        type(activity, R.id.posting_post_content, "Refused");
        // a token the stand-in never issued: it answers 401
        TumblrClient.getInstance().setToken("never-issued", "none");
        activity.findViewById(R.id.posting_send_post).performClick();
        waitFor(() -> shows(activity, "Post failed"));
        // The typed body is kept after the refusal.
        assertEquals("Refused", ((EditText) activity.findViewById(R.id.posting_post_content)).getText().toString());
    }

    /** Plays the camera: it writes the file the app prepared and answers with neither action nor data. */
    private void capture(UIActivity activity, int preview, String folder, byte[] content) throws Exception {
        // listFiles()[0] takes the file the app prepared, so the folder must exist before the
        // click and hold only that file.
        Environment.getExternalStoragePublicDirectory(folder).mkdirs();
        activity.findViewById(preview).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Files.write(Environment.getExternalStoragePublicDirectory(folder).listFiles()[0].toPath(), content);
        // RESULT_OK with an Intent carrying no data makes the app fall back to the file it
        // prepared; send is then clicked at once.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        activity.findViewById(R.id.posting_send_post).performClick();
    }

    @Test
    public void aCameraAnswerWithoutDataSendsTheFileTheCameraWrote() throws Exception {
        UIActivity activity = openPosting();
        capture(activity, R.id.posting_post_photo, Environment.DIRECTORY_PICTURES, new byte[] {1, 2, 3});
        waitFor(() -> api.postsOf("jalnerex").get(0).get("type").getAsString().equals("photo"));
        long id = api.postsOf("jalnerex").get(0).get("id").getAsLong();
        // The api serves each upload back under upload_ plus the post id and the extension, so the
        // bytes can be compared with those written for the camera.
        try (InputStream in = new URL(api.mediaUrl("upload_" + id + ".png")).openStream()) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }

        // Item 2 in the list is Video, after the header and Photo, so the second capture goes to
        // the movies folder.
        activity.getActionBar().setSelectedNavigationItem(2);
        idle();
        capture(activity, R.id.posting_post_video, Environment.DIRECTORY_MOVIES, new byte[] {4, 5});
        waitFor(() -> api.postsOf("jalnerex").get(0).get("type").getAsString().equals("video"));
        id = api.postsOf("jalnerex").get(0).get("id").getAsLong();
        try (InputStream in = new URL(api.mediaUrl("upload_" + id + ".mp4")).openStream()) {
            assertArrayEquals(new byte[] {4, 5}, in.readAllBytes());
        }
    }

    @Test
    public void aPhotoChosenFromAFileIsUploaded() throws Exception {
        UIActivity activity = openPosting();
        byte[] picture;
        // Existing image bytes are fetched from the api and written to a temporary file that acts
        // as the picked file.
        try (InputStream in = new URL(api.mediaUrl("own_photo_100.png")).openStream()) {
            picture = in.readAllBytes();
        }
        File file = File.createTempFile("chosen", ".png");
        Files.write(file.toPath(), picture);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();

        activity.findViewById(R.id.posting_post_photo).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The photo button starts a chooser, answered here with the picked file's Uri as data.
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // the system picker's part: the file the user picked
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        type(activity, R.id.posting_post_caption, "Picked");
        activity.findViewById(R.id.posting_send_post).performClick();

        // Waiting for the caption too means only a photo post that carries a caption matches.
        waitFor(() -> api.postsOf("jalnerex").get(0).get("type").getAsString().equals("photo")
                && api.postsOf("jalnerex").get(0).has("caption"));
        // Reads the URL of the first alt size of the first photo, the same path the posts in the
        // api use, and downloads it to compare with the picked bytes.
        String url = api.postsOf("jalnerex").get(0).getAsJsonArray("photos").get(0).getAsJsonObject()
                .getAsJsonArray("alt_sizes").get(0).getAsJsonObject().get("url").getAsString();
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(picture, in.readAllBytes());
        }
    }
}
