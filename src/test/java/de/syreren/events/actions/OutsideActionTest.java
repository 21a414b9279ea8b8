package de.syreren.events.actions;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowToast;

import java.util.function.Predicate;

import de.syreren.AppTest;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests of the actions that reach out of the app (other apps, dialogs, messages,
 * sensors, audio, tracking): taps the views of example content and waits for what the action
 * starts or shows.
 */
public abstract class OutsideActionTest extends AppTest {

    /**
     * Taps the view of the current screen that shows the text: the nearest view around it that
     * takes clicks (a button itself, the touch overlay of a layer).
     */
    protected void tap(String text) throws Exception {
        waitForText(text);
        View view = find(current.getWindow().getDecorView(), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
        View clickable = null;
        for (; clickable == null; view = (View) view.getParent()) {
            clickable = find(view, View::hasOnClickListeners);
        }
        clickable.performClick();
    }

    private static View find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for the next activity the app starts (waitFor would take it). */
    protected Intent nextStarted() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        fail("no activity started");
        return null;
    }

    /** Waits for a toast with the text; the next call waits for a new one. */
    protected void waitForToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }
}
