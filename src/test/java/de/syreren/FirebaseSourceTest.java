/*
 * Drives a screen whose table is fed from a Firebase path and checks that the app's table mirrors
 * each child write, field update and removal. The test launches the node and waits for the toast
 * saying the source is following. It then writes child maps through FirebaseDatabase and polls the
 * app's database with waitForRows until the rows match. item builds each child's value;
 * waitForRows reads the table through the query "all".
 */
package de.syreren;

import android.os.Looper;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A table fed by a Firebase source (addDataSource when the node is shown): the children of the
 * Firebase path are the table's rows, and they follow its changes and removals.
 */
public class FirebaseSourceTest extends AppTest {

    @Test
    public void tableFollowsFirebasePath() throws Exception {
        launch("/firebase/news.json");
        waitForText("Latest news");
        waitFor(() -> "Following the news.".equals(ShadowToast.getTextOfLatestToast()));

        FirebaseDatabase firebase = FirebaseDatabase.getInstance();
        // Child b is written before a, yet the expected order puts a first, so the order comes
        // from the query, not from the writes.
        firebase.getReference("news/b").setValue(item("Second", 2));
        firebase.getReference("news/a").setValue(item("First", 1));
        waitForRows("a First 1", "b Second 2");

        // Only the title child of b is written, so row b changes in place and keeps rank 2.
        firebase.getReference("news/b/title").setValue("Second, updated");
        waitForRows("a First 1", "b Second, updated 2");

        // A null value deletes the child, and row a leaves the table.
        firebase.getReference("news/a").setValue(null);
        waitForRows("b Second, updated 2");
    }

    private static Map<String, Object> item(String title, int rank) {
        Map<String, Object> item = new HashMap<>();
        item.put("title", title);
        item.put("rank", rank);
        return item;
    }

    /** Waits until the app's table "news" holds these rows ("id title rank", by rank). */
    private void waitForRows(final String... rows) throws Exception {
        final List<String> expected = Arrays.asList(rows);
        Callable<List<String>> actual = () -> {
            List<String> result = new ArrayList<>();
            // Each row's id is the Firebase child key, as the expected strings "a ..." and "b ..."
            // show.
            for (JSONObject row : ((NodeActivity) current).getBackendService(null).getDatabase().query("news", "all", null)) {
                result.add(row.getString("id") + " " + row.getString("title") + " " + row.getInt("rank"));
            }
            return result;
        };
        long end = System.currentTimeMillis() + 15000;
        // Firebase callbacks reach the table only through work posted to the main looper, so each
        // pass runs that work and then sleeps 20 ms, for up to 15 seconds; a timeout fails with
        // the rows the table holds then.
        while (!expected.equals(actual.call())) {
            assertTrue("table holds " + actual.call(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(expected, actual.call());
    }
}
