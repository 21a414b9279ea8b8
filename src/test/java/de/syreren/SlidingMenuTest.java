package de.syreren;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A node shown on the left menu target (when the screen is shown): the menu shows it beside the
 * moved content, back hides it again and keeps the screen.
 */
public class SlidingMenuTest extends AppTest {

    @Test
    public void menuShowsNodeBesideContentAndBackHidesIt() throws Exception {
        launch("/menu/start.json");
        waitForText("Archive");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        SlidingMenu menu = (SlidingMenu) ((ViewGroup) current.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(menu.isMenuShowing());
        View menuFrame = menu.getChildAt(0);
        View content = menu.getChildAt(2);
        // 75 % of the screen's width, the content moved aside by as much
        assertEquals(current.getResources().getDisplayMetrics().widthPixels * 3 / 4, menuFrame.getLayoutParams().width);
        assertEquals(menuFrame.getLayoutParams().width, content.getTranslationX(), 0.5);
        assertTrue(texts(content).contains("Welcome"));

        current.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(menu.isMenuShowing());
        assertEquals(View.GONE, menuFrame.getVisibility());
        assertEquals(0, content.getTranslationX(), 0.5);
        assertFalse(texts(current.getWindow().getDecorView()).contains("Archive"));
        assertFalse(current.isFinishing());
    }
}
