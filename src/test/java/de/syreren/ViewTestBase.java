package de.syreren;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.syreren.views.AFItem;
import de.syreren.views.AFView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Screens as the user meets them: taps where a text shows, back, time passing and the frames
 * the host draws.
 */
public abstract class ViewTestBase extends ActionTest {

    protected AFView root() {
        return ((NodeActivity) current).getRootView();
    }

    protected List<String> texts() {
        return texts(current.getWindow().getDecorView());
    }

    /** The shown views of the type on the current screen, in tree order. */
    protected <T extends View> List<T> all(Class<T> type) {
        List<T> result = new ArrayList<>();
        collect(current.getWindow().getDecorView(), type, result);
        return result;
    }

    protected <T extends View> T first(Class<T> type) {
        List<T> views = all(type);
        return views.isEmpty() ? null : views.get(0);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> result) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(view)) {
            result.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, result);
            }
        }
    }

    /**
     * A finger taps the text where it shows (scrolled into view first), once no loading overlay
     * covers it: the overlay takes every tap.
     */
    @Override
    protected void tap(String text) throws Exception {
        waitFor(() -> {
            TextView view = null;
            for (TextView candidate : all(TextView.class)) {
                if (view == null && text.equals(candidate.getText().toString())) {
                    view = candidate;
                }
            }
            if (view == null) {
                return false;
            }
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
            int[] location = new int[2];
            view.getLocationInWindow(location);
            Point at = new Point(location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2);
            Rect shown = new Rect();
            if (!view.getGlobalVisibleRect(shown) || !shown.contains(at.x, at.y)) {
                return false;
            }
            for (View overlay : all(View.class)) {
                if (overlay.getId() == R.id.disableOverlay && overlay.getGlobalVisibleRect(shown) && shown.contains(at.x, at.y)) {
                    return false;
                }
            }
            View screen = current.getWindow().getDecorView();
            long time = SystemClock.uptimeMillis();
            screen.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
            screen.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
            return true;
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the preview showing the title has preloaded its node, as it has by the time a
     * user taps it; it does so once its fade-in has run over frames.
     */
    protected void waitForPreview(String title) throws Exception {
        waitFor(() -> {
            frame();
            for (AFItem item : all(AFItem.class)) {
                if (item.getNode() != null && texts(item).contains(title) && item.getNode().getIsComplete()) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Waits until the text shows, drawing frames meanwhile: new items show as they fade in. */
    protected void waitForShown(String text) throws Exception {
        waitFor(() -> {
            frame();
            return texts().contains(text);
        });
    }

    /** Lets time pass on the main thread, so animations and delayed posts run. */
    protected void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Presses back; a screen that closes is destroyed and the one below comes to the front. */
    protected void back() throws Exception {
        current.onBackPressed();
        pass(500);
        if (current.isFinishing()) {
            controller().pause().stop().destroy();
            followBack();
        }
    }

    private void frame() throws Exception {
        pass(20);
        screenshot();
    }

    /**
     * Draws the screen as a frame does. The host stamps each frame with its time, which running
     * animations (the tiles' fade-in) read; Robolectric draws no frames, so the stamp is set here.
     */
    protected Bitmap screenshot() throws Exception {
        View screen = current.getWindow().getDecorView();
        Field attachInfoField = View.class.getDeclaredField("mAttachInfo");
        attachInfoField.setAccessible(true);
        Object attachInfo = attachInfoField.get(screen);
        Field drawingTime = attachInfo.getClass().getDeclaredField("mDrawingTime");
        drawingTime.setAccessible(true);
        drawingTime.setLong(attachInfo, SystemClock.uptimeMillis());
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        return bitmap;
    }
}
