package de.syreren.forms;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import de.syreren.AppTest;
import de.syreren.NodeActivity;
import de.syreren.views.LayeredView;
import de.syreren.views.layer.LayerView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Finding the form's views on the current screen, tapping layers, and the toasts shown.
 */
public abstract class FormTestBase extends AppTest {

    /** All shown views of the type on the current screen, in layout order. */
    protected <T extends View> List<T> find(Class<T> type) {
        List<T> result = new ArrayList<>();
        collect(current.getWindow().getDecorView(), type, result);
        return result;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> result) {
        if (view.getVisibility() == View.GONE) {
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

    /** The text view of the type whose text or hint is the given one. */
    protected <T extends TextView> T withText(Class<T> type, String text) throws Exception {
        waitFor(() -> byText(type, text) != null);
        return byText(type, text);
    }

    private <T extends TextView> T byText(Class<T> type, String text) {
        for (T view : find(type)) {
            if (text.equals(String.valueOf(view.getText())) || text.equals(String.valueOf(view.getHint()))) {
                return view;
            }
        }
        return null;
    }

    /** Waits until a toast with the text has been shown. */
    protected void waitForToast(String text) throws Exception {
        waitFor(() -> ShadowToast.showedToast(text));
    }

    /**
     * Waits for the last of the toasts, then checks that just these were shown since the last
     * check.
     */
    protected void assertToasts(String... texts) throws Exception {
        waitForToast(texts[texts.length - 1]);
        for (String text : texts) {
            assertTrue(text, ShadowToast.showedToast(text));
        }
        assertEquals(texts.length, ShadowToast.shownToastCount());
        ShadowToast.reset();
    }

    /** The layer of the shown layered screen by its name. */
    protected LayerView layer(String name) throws Exception {
        waitFor(() -> ((NodeActivity) current).getRootView() instanceof LayeredView
                && ((LayeredView) ((NodeActivity) current).getRootView()).getContainerView() != null
                && ((LayeredView) ((NodeActivity) current).getRootView()).getContainerView().getViewByName(name, null) != null);
        return ((LayeredView) ((NodeActivity) current).getRootView()).getContainerView().getViewByName(name, null);
    }

    /** Taps the layer: its overlay lies on top. */
    protected void tap(String name) throws Exception {
        ViewGroup frame = (ViewGroup) layer(name).getView();
        waitFor(() -> frame.getChildCount() > 0);
        assertTrue(name, frame.getChildAt(frame.getChildCount() - 1).performClick());
    }
}
