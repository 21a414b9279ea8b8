package de.syreren;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;

/**
 * The data source, cache and request actions, run by taps on the layers of actions/data.json.
 */
public class DataSourceActionsTest extends ActionTest {

    private static final String DATA = "/actions/data.json";
    private static final String NEWS = "/actions/news.json";
    private static final String TARGET = "/actions/target.json";

    /** First column of the query on the app's database. */
    private static List<String> query(String sql) {
        List<String> result = new ArrayList<>();
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("database", 0, null);
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
        }
        return result;
    }

    /** The news source polls every second: after a poll under way, no more come. */
    private void assertPollingStopped() throws Exception {
        Thread.sleep(1200);
        int polls = requests(NEWS);
        Thread.sleep(2500);
        assertEquals(polls, requests(NEWS));
    }

    @Test
    public void addPauseAndRemoveDataSource() throws Exception {
        open(DATA, "Add news");
        tap("Add news without table");
        waitForToast("News failed");

        tap("Add news");
        waitForToast("News added");
        assertEquals(Arrays.asList("First news", "Second news"), query("SELECT title FROM headlines ORDER BY id"));
        // a query that names its sort under "order" returns the rows in that order
        List<String> newest = new ArrayList<>();
        for (JSONObject row : Application.getBackendService().getDatabase().query("headlines", "newest", null)) {
            newest.add(row.getString("title"));
        }
        assertEquals(Arrays.asList("Second news", "First news"), newest);

        // the polling state "off" polls never, "fast" every second
        tap("Stop polling");
        assertPollingStopped();
        int polls = requests(NEWS);
        tap("Poll fast");
        waitFor(() -> requests(NEWS) > polls + 1);

        // paused, the table keeps its rows and is no longer polled
        tap("Pause news");
        waitForToast("News paused");
        assertPollingStopped();
        assertEquals(2, query("SELECT title FROM headlines").size());

        tap("Remove news");
        waitForToast("News removed");
        assertEquals(0, query("SELECT name FROM sqlite_master WHERE name = 'headlines'").size());

        // and it can be added again
        ShadowToast.reset();
        tap("Add news");
        waitForToast("News added");
        assertEquals(2, query("SELECT title FROM headlines").size());
        ShadowToast.reset();
        tap("Remove news");
        waitForToast("News removed");
    }

    /** Shows the target node by the tap and comes back. */
    private void showTarget(String text) throws Exception {
        tap(text);
        waitForText("Target node");
        tap("Back");
        followBack();
        waitForText("Show target");
    }

    @Test
    public void clearAndInvalidateCache() throws Exception {
        open(DATA, "Show target");
        showTarget("Show target");
        showTarget("Show target");
        // the second time the node comes from the cache
        assertEquals(1, requests(TARGET));
        showTarget("Clear cache and show target");
        assertEquals(2, requests(TARGET));
        // without predicates nothing is invalidated
        showTarget("Invalidate nothing and show target");
        assertEquals(2, requests(TARGET));
        showTarget("Invalidate and show target");
        assertEquals(3, requests(TARGET));
    }

    @Test
    public void sendData() throws Exception {
        open(DATA, "Send data");
        tap("Send data");
        waitFor(() -> server.getData("/actions/sent") != null);
        assertEquals("hello", new JSONObject(server.getData("/actions/sent")).getString("note"));
    }

    @Test
    public void request() throws Exception {
        open(DATA, "Ask the server");
        tap("Ask the server");
        waitForToast("Answer: ok");
        BackendServer.Received received = server.getRequests().stream()
                .filter(r -> r.path.equals("/actions/ping")).findFirst().get();
        assertEquals("POST", received.method);
        assertEquals("actions", received.fields.get("from"));

        // the backend answers a post without fields with an error status
        tap("Ask with nothing");
        waitForToast("Refused: no data");
    }
}
