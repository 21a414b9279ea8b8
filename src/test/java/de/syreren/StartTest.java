package de.syreren;

import android.graphics.Bitmap;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import de.syreren.views.AFWebView;
import de.syreren.views.TileView;

import static org.junit.Assert.assertTrue;

/**
 * The app's start: the splash loads the root node from the backend and shows it in a new screen.
 * Also the README's start command: it prints the screen's texts and writes target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends ViewTestBase {

    @Test
    public void showsRootNodeOfBackend() throws Exception {
        launch("/index.json");
        waitForText("Contact form");
        assertTrue(((NodeActivity) current).getRootView() instanceof TileView);

        System.out.println("Screen: " + texts(current.getWindow().getDecorView()));
        waitForPreview("Contact form");
        pass(500);
        Bitmap bitmap = screenshot();
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void showsErrorPageWithoutBackend() throws Exception {
        server.stop();
        launch("/index.json");
        waitFor(() -> ((NodeActivity) current).getRootView() instanceof AFWebView);
    }
}
