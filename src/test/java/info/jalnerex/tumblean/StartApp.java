package info.jalnerex.tumblean;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import info.jalnerex.tumblean.ui.UIActivity;

/**
 * The start command (README): starts the API stand-in, launches the app from its launcher intent
 * and leaves a picture of the screen in target/screen.png. With -Dstart.user=true a stored user
 * opens the dashboard; otherwise the login screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("start.user")) {
            storeUser();
        }
        final UIActivity activity = launch();
        final View decor = activity.getWindow().getDecorView();
        if (Boolean.getBoolean("start.user")) {
            waitFor(() -> {
                GridView grid = decor.findViewById(R.id.thumbview_view);
                return grid != null && grid.getChildCount() > 0;
            });
        }
        long settle = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < settle) {
            idle();
            Thread.sleep(50);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
    }
}
