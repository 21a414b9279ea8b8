package de.syreren;

import android.media.MediaPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Audio in the background: taps on layers play and stop a tune; a layer shows while it plays
 * (app state "audioPlayer") and an event's condition asks the player whether it plays.
 */
public class AudioActionsTest extends ActionTest {

    @Test
    public void playAndStop() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // the host's player knows the tune: a minute long
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.getBaseUrl() + "/actions2/tune.mp3"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        launch("/actions2/audio.json");
        waitForText("Play");
        assertFalse(texts(current.getWindow().getDecorView()).contains("Now playing"));

        // without a url nothing plays: one player only
        tap("Play nothing");
        tap("Play");
        waitForText("Now playing");
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        assertTrue(players.get(0).isLooping());
        tap("How is it?");
        waitForToast("Music is on.");

        tap("Stop");
        waitFor(() -> !texts(current.getWindow().getDecorView()).contains("Now playing"));
        tap("How is it?");
        waitForToast("It is quiet.");
    }
}
