package de.syreren;

import android.view.MotionEvent;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The backend's data beside the screens: lists that node replies carry and the update checks of the
 * ListManager; server-described tables filled by a download, by HTTP polling and from Firebase, and
 * the layered screen that queries them.
 */
public class DataTest extends AppTest {

    @Test
    public void updateCheckFetchesChangedList() throws Exception {
        // the backend's content, of which the test changes the lists and the notices while the
        // app runs
        File content = Files.createTempDirectory("content").toFile();
        new File(content, "services").mkdir();
        new File(content, "lists").mkdir();
        for (String file : new String[]{"board.json", "notices.json"}) {
            Files.copy(new File("stubs/backend/content/services", file).toPath(), new File(content, "services/" + file).toPath());
        }
        File layouts = new File(content, "lists/layouts.json");
        String list = read("stubs/backend/content/services/board-layouts.json");
        Files.write(layouts.toPath(), list.getBytes(StandardCharsets.UTF_8));
        File templates = new File(content, "lists/templates.json");
        String templateList = read("stubs/backend/content/services/board-templates.json");
        Files.write(templates.toPath(), templateList.getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = BackendServer.start(0, content);

        // the first node request asks for the lists the app lacks, and its reply brings them
        launch("/services/board.json");
        waitForText("Opening hours 9-17");
        waitForText("Notice: Closed on Monday");
        assertEquals("1", server.getRequests().get(0).header("X-MOS-LAYOUT"));
        assertEquals("1", server.getRequests().get(0).header("X-MOS-TEMPLATE"));

        // checks stretch while the user is away; the user's touches bring the next at once: it
        // finds the changed lists, asks for them and the screen shows the new layout
        Files.write(layouts.toPath(), list.replace("9-17", "10-18").getBytes(StandardCharsets.UTF_8));
        Files.write(templates.toPath(), templateList.replace("Notice:", "Please note:").getBytes(StandardCharsets.UTF_8));
        waitFor(() -> {
            current.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            return texts(current.getWindow().getDecorView()).contains("Opening hours 10-18");
        });
        boolean asked = false;
        for (BackendServer.Received request : server.getRequests()) {
            asked |= request.path.equals("/update") && "1".equals(request.header("X-MOS-LAYOUT"))
                    && "1".equals(request.header("X-MOS-TEMPLATE"));
        }
        assertTrue(asked);

        // the next notice is shown with the changed template
        Files.write(new File(content, "services/notices.json").toPath(), read("stubs/backend/content/services/notices.json")
                .replace("}]", "}, {\"id\": \"2\", \"text\": \"Open on Sunday\"}]").getBytes(StandardCharsets.UTF_8));
        waitForText("Please note: Open on Sunday");

        // a reply that is no JSON (the list saved with a comma missing) does not end the checks:
        // the list saved again is fetched
        String fixed = list.replace("9-17", "11-19");
        Files.write(layouts.toPath(), fixed.replace("},", "}").getBytes(StandardCharsets.UTF_8));
        int before = server.getRequests().size();
        waitFor(() -> {
            current.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            return server.getRequests().subList(before, server.getRequests().size()).stream()
                    .anyMatch(r -> r.path.equals("/update") && "1".equals(r.header("X-MOS-LAYOUT")));
        });
        // that check is answered with the broken list before it is saved again
        Thread.sleep(500);
        Files.write(layouts.toPath(), fixed.getBytes(StandardCharsets.UTF_8));
        waitForText("Opening hours 11-19");
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void tablesFilledByDownloadPollingAndFirebase() throws Exception {
        // the node reply names the table download, whose rows the layout's queries show; the
        // polled source adds a cheaper product and the query listener redraws the screen
        launch("/services/shop.json");
        waitForText("Bananas 0.99");
        assertTrue(texts(current.getWindow().getDecorView()).contains("Pears 2.5"));

        // the Firebase source mirrors the children of its path into the table
        Map<String, Object> offer = new HashMap<>();
        offer.put("title", "Cherries -20%");
        FirebaseDatabase.getInstance().getReference("shop/offers/o1").setValue(offer);
        waitForText("Offer: Cherries -20%");
        FirebaseDatabase.getInstance().getReference("shop/offers/o1").setValue(null);
        waitFor(() -> !texts(current.getWindow().getDecorView()).contains("Offer: Cherries -20%"));
        assertTrue(Application.getBackendService().getDatabase().query("offers", "latest", null).isEmpty());
    }
}
