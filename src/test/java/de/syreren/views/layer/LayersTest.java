/*
 * Exercises layered screens served by the stub backend: each test launches a JSON node, waits for
 * texts or layout, then touches, taps or draws views and checks texts, positions, pixels, stored
 * preferences or backend files. Helpers find views either by shown text (findText, tap, eventOf,
 * cellOf) or by layer name (layer, content), and draw views into bitmaps so pixels can be read.
 * waitWhileFramesPass moves the main looper on in 20 ms steps and draws between them so that
 * animations can run. The field current is reassigned after back navigation, and every helper
 * reads it afresh.
 */
package de.syreren.views.layer;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.maps.MapFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import de.syreren.AppTest;
import de.syreren.NodeActivity;
import de.syreren.R;
import de.syreren.utils.SystemHelper;
import de.syreren.views.LayeredView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Layered screens: the layer types of the example content, layer states, conditions, constraints,
 * gallery navigation, inserted cells and the level's sensor.
 */
public class LayersTest extends AppTest {

    @Test
    public void showsEachLayerTypeWithItsData() throws Exception {
        // The permission is granted before launch so that the video layer can write its file.
        Application app = RuntimeEnvironment.getApplication();
        // the user lets the video layer store its file
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch("/index.json");
        waitForText("Layers");
        tap("Layers");
        // the agenda's talks come from the table its data source fills after the layout is shown
        waitFor(() -> texts(screen()).containsAll(Arrays.asList("Opening talk", "Layer workshop")));

        // Each check names the missing text and lists all texts found, which makes a failure easy
        // to read.
        List<String> texts = texts(screen());
        for (String text : new String[]{"All layer types", "Scroll item one", "Scroll item three", "Nested layout",
                "Cell A", "Cell B", "Data one", "Data two", "Slide one", "Thursday", "Hall", "Lab"}) {
            assertTrue(text + " in " + texts, texts.contains(text));
        }
        // the agenda's hour rows, in the local time of the device
        assertTrue(texts.toString(), texts.stream().filter(text -> text.matches("\\d\\d:00")).count() >= 3);

        // The photo is asserted to be 4:3. For 400 by 300, 4*300 and 3*400 are both 1200.
        Bitmap photo = ((BitmapDrawable) ((ImageView) content("photo")).getDrawable()).getBitmap();
        assertEquals(4 * photo.getHeight(), 3 * photo.getWidth());
        // The colour is compared as a full ARGB int, opaque alpha included.
        assertEquals(0xFFE65100, ((ColorDrawable) content("swatch").getBackground()).getColor());

        // the video is fetched into a file the video view plays
        VideoView videoView = find(content("video"), VideoView.class);
        // Once the video view has started, its URI points at the downloaded file, and its bytes
        // must match the stub file exactly.
        waitFor(() -> shadowOf(videoView).getCurrentVideoState() == ShadowVideoView.START);
        String video = shadowOf(videoView).getVideoURIString();
        assertArrayEquals(Files.readAllBytes(new File("stubs/backend/content/layers/clip.mp4").toPath()),
                Files.readAllBytes(new File(Uri.parse(video).getPath()).toPath()));
        // The query string is cut off, so only the base URL and path are compared.
        assertEquals(server.getBaseUrl() + "/layers/page.html",
                shadowOf(find(content("web"), WebView.class)).getLastLoadedUrl().split("\\?")[0]);
        assertTrue(current.getFragmentManager().findFragmentById(R.id.map) instanceof MapFragment);

        // the container scrolls its children by a drag
        View list = layer("list").getView();
        // drag moves 20 px up from the centre, so the container's scrollY must become 20.
        drag(list, 0, -20);
        waitFor(() -> content("list").getScrollY() == 20);

        // and zooms in on a double tap
        View zoomed = ((ViewGroup) ((ViewGroup) content("list")).getChildAt(0)).getChildAt(0);
        // Two taps at (40, 40), 100 ms apart, form a double tap, and the first child of the
        // container's first child must reach scale 2.
        touch(list, MotionEvent.ACTION_DOWN, 40, 40);
        touch(list, MotionEvent.ACTION_UP, 40, 40);
        SystemClock.sleep(100);
        touch(list, MotionEvent.ACTION_DOWN, 40, 40);
        touch(list, MotionEvent.ACTION_UP, 40, 40);
        waitWhileFramesPass(() -> zoomed.getScaleX() == 2f);

        // the ruler's plus button widens its scale and keeps the factor
        View ruler = content("ruler");
        // A touch 60 px from the right edge hits plus, which raises the stored factor from its
        // default of 1 to 1.01.
        touch(ruler, MotionEvent.ACTION_DOWN, ruler.getWidth() - 60, ruler.getHeight() / 2f);
        assertEquals(1.01f, SystemHelper.GetSharedPrefFloat(current, "displayCustomFactor", 1f), 0.001f);
        // a hundred taps on minus leave the factor above zero, so the ruler still draws
        for (int i = 0; i < 105; i++) {
            touch(ruler, MotionEvent.ACTION_DOWN, 60, ruler.getHeight() / 2f);
        }
        float factor = SystemHelper.GetSharedPrefFloat(current, "displayCustomFactor", 1f);
        assertTrue("factor " + factor, factor > 0);
        // Drawing with the lowered factor must not throw.
        draw(ruler);

        // shown again, the agenda has its talks from the table at once
        current.onBackPressed();
        // After going back, current is reset to the activity started before the last one.
        current = started.get(started.size() - 2).get();
        tap("Layers");
        waitForText("Opening talk");
    }

    @Test
    public void switchStateCyclesTheLayersStates() throws Exception {
        // The lamp starts hidden, then the switch shows it at alpha 0.5, then at 1, and the third
        // tap hides it again.
        launch("/layers/states.json");
        waitForText("Switch the lamp");
        View lamp = layer("lamp").getView();
        assertFalse(lamp.isShown());

        tap("Switch the lamp");
        waitFor(() -> lamp.isShown() && content("lamp").getAlpha() == 0.5f);
        // settle sits between taps so that one switch has finished before the next begins.
        settle();
        tap("Switch the lamp");
        waitFor(() -> lamp.isShown() && content("lamp").getAlpha() == 1f);
        settle();
        tap("Switch the lamp");
        waitFor(() -> !lamp.isShown());
    }

    @Test
    public void conditionsSwitchTheLayersState() throws Exception {
        // The visits preference is set before launch so that the "Welcome back" condition already
        // holds.
        SystemHelper.PutSharedPref(RuntimeEnvironment.getApplication(), "visits", "2");
        launch("/layers/conditions.json");
        waitForText("Welcome back");
        List<String> texts = texts(screen());
        assertFalse(texts.contains("The lamp is on"));
        assertFalse(texts.contains("Code accepted"));
        assertFalse(texts.contains("The tone is playing"));

        // another layer's state
        tap("Switch the lamp");
        waitForText("The lamp is on");
        tap("Switch the lamp");
        waitFor(() -> !texts(screen()).contains("The lamp is on"));

        // the form data matching the expression
        tap("Enter the code");
        waitForText("Code accepted");

        // the app's audio player
        Uri tone = Uri.parse(server.getBaseUrl() + "/layers/tone.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), tone),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        tap("Play the tone");
        waitForText("The tone is playing");
    }

    @Test
    public void constraintsPlaceAndSizeTheLayers() throws Exception {
        launch("/layers/constraints.json");
        waitForText("Placed by screen size");
        View box = layer("box").getView();
        View badge = layer("badge").getView();
        View label = layer("label").getView();
        // The box is placed in parent proportions: for a width of 1000, left is 100 and width is
        // 500, while top 40 and height 60 are fixed.
        int width = ((View) box.getParent()).getWidth();
        waitFor(() -> box.getWidth() > 0 && badge.getWidth() > 0 && label.getLeft() > 0);

        assertEquals(Math.round(0.1 * width), box.getLeft());
        assertEquals(40, box.getTop());
        assertEquals(Math.round(0.5 * width), box.getWidth());
        assertEquals(60, box.getHeight());
        // centred on the box's south-east corner, its height from the aspect ratio
        assertEquals(20, badge.getWidth());
        assertEquals(10, badge.getHeight());
        assertEquals(box.getRight() - 10, badge.getLeft());
        assertEquals(box.getBottom() - 5, badge.getTop());
        // only the position whose screen size condition this screen meets is taken
        assertEquals(200, label.getLeft());
        assertEquals(200, label.getTop());
        assertEquals(100, label.getWidth());
    }

    /**
     * Native graphics mode makes drawn bitmaps hold real pixels, which activeDot reads.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void layerActionsNavigateTheGallery() throws Exception {
        launch("/layers/gallery.json");
        waitForText("Slide one");
        ViewPager pager = find(content("gallery"), ViewPager.class);
        waitWhileFramesPass(() -> slide(pager).equals("Slide one") && !texts(screen()).contains("This is the last slide"));
        // The active dot's x before navigating, which has to grow after Next.
        int dot = activeDot();

        tap("Next");
        waitWhileFramesPass(() -> slide(pager).equals("Slide two"));
        waitFor(() -> activeDot() > dot);
        tap("Last");
        waitWhileFramesPass(() -> slide(pager).equals("Slide three") && texts(screen()).contains("This is the last slide"));
        tap("First");
        waitWhileFramesPass(() -> slide(pager).equals("Slide one") && !texts(screen()).contains("This is the last slide"));
        tap("Second");
        waitWhileFramesPass(() -> slide(pager).equals("Slide two"));
        tap("Back");
        waitWhileFramesPass(() -> slide(pager).equals("Slide one"));
        // the gallery scrolls round
        tap("Back");
        waitWhileFramesPass(() -> slide(pager).equals("Slide three"));
    }

    @Test
    public void insertsChildNodesAndDataIntoTheGrid() throws Exception {
        // Talk A was visited before
        launch("/layers/talk-a.json");
        waitForText("About talk A");
        launch("/layers/insert.json");
        waitFor(() -> texts(screen()).containsAll(Arrays.asList("Talks", "Talk A", "Talk B", "Tag layers", "Tag grid")));
        assertFalse(texts(screen()).contains("first, left out"));
        // only the talk not yet visited is marked new
        assertEquals("[Talk B, New]", texts(cellOf("Talk B")).toString());
        assertEquals("[Talk A]", texts(cellOf("Talk A")).toString());
    }

    @Test
    public void agendaPlacesEventsInTheirColumnsByTime() throws Exception {
        // the backend's content, of which the test changes the sessions while the app runs
        File content = Files.createTempDirectory("content").toFile();
        new File(content, "layers").mkdir();
        for (String file : new String[]{"agenda.json", "sessions.json"}) {
            Files.copy(new File("stubs/backend/content/layers", file).toPath(), new File(content, "layers/" + file).toPath());
        }
        server.stop();
        server = BackendServer.start(0, content);
        launch("/layers/agenda.json");
        waitFor(() -> texts(screen()).containsAll(Arrays.asList("Welcome", "Keynote", "Workshop", "Coffee"))
                && eventOf("Keynote").getHeight() > 0);

        // the column titles side by side, each event under its own column's title
        Rect hall = bounds(findText(screen(), "Hall"));
        Rect lab = bounds(findText(screen(), "Lab"));
        assertEquals(hall.top, lab.top);
        assertEquals(hall.right, lab.left);
        Rect welcome = bounds(eventOf("Welcome"));
        Rect keynote = bounds(eventOf("Keynote"));
        Rect workshop = bounds(eventOf("Workshop"));
        assertEquals(hall.left, welcome.left);
        assertEquals(hall.left, keynote.left);
        assertEquals(lab.left, workshop.left);
        // the third column's event too
        assertEquals(bounds(findText(screen(), "Foyer")).left, bounds(eventOf("Coffee")).left);
        assertTrue(welcome.top > hall.top);
        // 09:00 for 30 minutes, 10:00 for 60 and, in the other column, 09:30 for 90
        int halfHour = welcome.height();
        assertTrue(halfHour > 0);
        assertEquals(2 * halfHour, keynote.top - welcome.top);
        assertEquals(2 * halfHour, keynote.height());
        assertEquals(halfHour, workshop.top - welcome.top);
        assertEquals(3 * halfHour, workshop.height());

        // the keynote moves to 11:00 for 30 minutes: its old view goes, the new one shows
        Path sessions = new File(content, "layers/sessions.json").toPath();
        // The text replacement moves the keynote to 11:00 to 11:30, which is 4 half hours after
        // the 09:00 welcome, and it must shrink to one half hour.
        Files.write(sessions, new String(Files.readAllBytes(sessions), StandardCharsets.UTF_8)
                .replace("10:00:00Z\", \"end\": \"2024-05-02T11:00", "11:00:00Z\", \"end\": \"2024-05-02T11:30")
                .getBytes(StandardCharsets.UTF_8));
        // eventOf returns null while the keynote's text is not shown, hence the null check.
        waitFor(() -> eventOf("Keynote") != null && eventOf("Keynote").getHeight() == halfHour);
        assertEquals(4 * halfHour, bounds(eventOf("Keynote")).top - bounds(eventOf("Welcome")).top);
        ViewGroup events = (ViewGroup) eventOf("Keynote").getParent();
        // Only children that show text are counted, and 4 means the old keynote view has gone and
        // nothing is shown twice.
        int shown = 0;
        for (int i = 0; i < events.getChildCount(); i++) {
            shown += texts(events.getChildAt(i)).isEmpty() ? 0 : 1;
        }
        assertEquals(4, shown);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void levelBubbleFollowsTheAccelerometer() throws Exception {
        // The accelerometer must be registered before launch so that the level finds it.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        launch("/layers/level.json");
        waitFor(() -> content("level") != null && content("level").isShown() && content("level").getWidth() > 0);
        View level = content("level");
        int w = level.getWidth();
        int h = level.getHeight();

        // tilted to the side: 2.5 of the 5 units to the edge
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{2.5f, 0f, 9.8f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        // At x = 2.5 of 5 the bubble sits halfway from the centre to the edge, at w/2 + w/4 =
        // 3w/4. The centre shows the background colour, and the top quarter another colour.
        Bitmap drawn = draw(level);
        assertEquals(0xFF2E7D32, drawn.getPixel(w * 3 / 4, h / 2 - 10));
        assertEquals(0xFFFFFFFF, drawn.getPixel(w / 2 + 10, h / 2 - 10));
        assertEquals(0xFF9E9E9E, drawn.getPixel(w / 2, h / 4));
    }

    // ---- helpers

    /** Waits while the clock runs and the screen is drawn frame by frame, as animations need. */
    private void waitWhileFramesPass(Callable<Boolean> condition) throws Exception {
        // One bitmap the size of the screen is reused for every frame.
        Bitmap frame = Bitmap.createBitmap(screen().getWidth(), screen().getHeight(), Bitmap.Config.ARGB_8888);
        waitFor(() -> {
            // Each poll moves the main looper's clock on by 20 ms before drawing and testing the
            // condition.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            screen().draw(new Canvas(frame));
            return condition.call();
        });
    }

    /** Lets a state switch that has shown its result finish. */
    private static void settle() throws InterruptedException {
        // The real sleep lets work off the main thread post its results, and idle then runs them.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View screen() {
        return current.getWindow().getDecorView();
    }

    /** The layer of that name in the shown layout, through the container's own lookup. */
    private LayerView layer(String name) throws Exception {
        // Unlike FormTestBase.layer, this lookup does not wait for the layer.
        return ((LayeredView) ((NodeActivity) current).getRootView()).getContainerView().getViewByName(name).get();
    }

    /** The view the layer shows its content in, null while the layout is not shown. */
    private View content(String name) throws Exception {
        View root = ((NodeActivity) current).getRootView();
        // content returns null while the root is not layered, there is no container yet, or the
        // frame has no child.
        if (!(root instanceof LayeredView) || ((LayeredView) root).getContainerView() == null) {
            return null;
        }
        ViewGroup frame = (ViewGroup) layer(name).getView();
        return frame.getChildCount() > 0 ? frame.getChildAt(0) : null;
    }

    /** Taps the view showing the text: the clickable view on top of it, or its clickable parent. */
    private void tap(String text) {
        // At each level, siblings after the view, which are drawn above it, are tried before
        // moving up to the parent. If nothing is clickable up to the root, the test fails.
        View view = findText(screen(), text);
        assertNotNull(text, view);
        while (view != null) {
            if (view.hasOnClickListeners() && view.isShown()) {
                view.performClick();
                return;
            }
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) parent;
                for (int i = group.indexOfChild(view) + 1; i < group.getChildCount(); i++) {
                    View above = group.getChildAt(i);
                    if (above.hasOnClickListeners() && above.isShown()) {
                        above.performClick();
                        return;
                    }
                }
            }
            view = parent instanceof View ? (View) parent : null;
        }
        throw new AssertionError("nothing to tap at " + text);
    }

    private static View findText(View view, String text) {
        // Depth-first in layout order, so the first shown view with exactly that text wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view of the agenda event that shows the text: a child of the events grid. */
    private View eventOf(String text) {
        View view = findText(screen(), text);
        // The loop climbs until the parent is the events grid, and it returns null when the text
        // is not found.
        while (view != null && ((View) view.getParent()).getId() != R.id.events) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static Rect bounds(View view) {
        int[] at = new int[2];
        // Screen coordinates make views in different parents comparable.
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** The grid cell that shows the text. */
    private View cellOf(String text) {
        View view = findText(screen(), text);
        // The loop climbs to the direct child of the RecyclerView, which is the cell itself.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Texts of the page the pager has scrolled to. */
    private static String slide(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The page whose left edge equals the pager's scroll is the shown one. Mid-scroll no
            // page matches, and "" is returned.
            if (page.getLeft() == pager.getScrollX() && page.getWidth() > 0) {
                return String.join(" ", texts(page));
            }
        }
        return "";
    }

    /** Left edge of the active colour in the pagination layer. */
    private int activeDot() throws Exception {
        // Columns are scanned from left to right, so the smallest x holding the active colour is
        // returned, or -1 if it is absent.
        Bitmap drawn = draw(content("dots"));
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                if (drawn.getPixel(x, y) == 0xFFE65100) {
                    return x;
                }
            }
        }
        return -1;
    }

    private static Bitmap draw(View view) {
        // createBitmap needs a width and height above zero, so the view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void drag(View view, float dx, float dy) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // No up event is sent, and the first move at the start point begins the drag before the
        // offset move.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event time lies 10 ms after the down time, and the event is recycled once it has
        // been dispatched.
        MotionEvent event = MotionEvent.obtain(now, now + 10, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
