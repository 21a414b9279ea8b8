package de.syreren;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.Callable;

import de.syreren.views.LayeredView;
import de.syreren.views.layer.LayerView;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Taps on the layers of a layered screen, and waits that leave the started activities alone.
 */
public abstract class LayeredAppTest extends AppTest {

    /** Taps the layer of the shown layered screen by its name (its overlay lies on top). */
    protected void tap(String name) {
        LayerView layer = ((LayeredView) ((NodeActivity) current).getRootView()).getContainerView().getViewByName(name, null);
        assertNotNull(name, layer);
        ViewGroup frame = (ViewGroup) layer.getView();
        shadowOf(Looper.getMainLooper()).idle();
        View overlay = frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(overlay.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, without following started activities. */
    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out; screen shows: " + texts(current.getWindow().getDecorView()), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
