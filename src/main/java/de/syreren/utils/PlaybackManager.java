/*
 * Plays one audio Uri at a time through a single static MediaPlayer and reports the "playing"
 * field to registered state callbacks. playAudio builds and prepares the player on the UI thread,
 * and onPrepared starts it and sets playing. Completion, error and stopAudio release it. Player
 * state is guarded by the class lock, the callback map by its own lock. stateChanged is called
 * outside the class lock, and only after playing may have changed.
 */
package de.syreren.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.orhanobut.logger.Logger;

import de.syreren.AppState;
import de.syreren.BaseActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Spielt Audiofiles im Hintergrund ab (playAudio/stopAudio Actions) und liefert den Zustand
 * des Players für die App-State Komponente "audioPlayer".
 */
public class PlaybackManager {

    private static final String FIELD_PLAYING = "playing";

    /**
     * The current player. Listeners compare their MediaPlayer against it, so events from a
     * replaced player are ignored.
     */
    private static MediaPlayer player;
    private static boolean playing = false;
    /**
     * Registrierte Callbacks mit dem Feld, das sie abfragen. Inaktive werden beim nächsten
     * Zustandswechsel entfernt.
     */
    private static final Map<AppState.StateCallback, String> callbacks = new LinkedHashMap<>();

    private PlaybackManager() {}

    /**
     * Startet die Wiedergabe der Uri; eine laufende Wiedergabe wird vorher beendet.
     * Der Player wird auf dem UI-Thread angelegt, damit seine Listener dort ankommen.
     */
    public static void playAudio(final BaseActivity activity, final Uri uri, final boolean repeat) {
        final Context ctx = activity.getApplicationContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean wasPlaying;
                // wasPlaying is read before release(), because release() resets playing to false.
                synchronized (PlaybackManager.class) {
                    wasPlaying = playing;
                    release();
                    final MediaPlayer mediaPlayer = new MediaPlayer();
                    player = mediaPlayer;
                    mediaPlayer.setLooping(repeat);
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            synchronized (PlaybackManager.class) {
                                // A prepare that finishes after this player was replaced or
                                // stopped must not start it.
                                if (player != mp) return;
                                mp.start();
                                playing = true;
                            }
                            stateChanged();
                        }
                    });
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            finished(mp);
                        }
                    });
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            Logger.e("Error playing audio " + uri + " (" + what + ", " + extra + ")");
                            finished(mp);
                            // Returning true marks the error as handled, so MediaPlayer does not
                            // also call the completion listener.
                            return true;
                        }
                    });
                    try {
                        mediaPlayer.setDataSource(ctx, uri);
                        mediaPlayer.prepareAsync();
                    } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
                        Logger.e(e, "Error playing audio " + uri);
                        // The new player is dropped and playing stays false; only a stopped
                        // earlier playback is reported below.
                        release();
                    }
                }
                // Only the stop of an earlier playback is reported here; the new one reports later
                // in onPrepared. Example: while a track plays, playAudio sends null to the
                // callbacks now and "true" once prepared.
                if (wasPlaying) stateChanged();
            }
        });
    }

    /**
     * Beendet die Wiedergabe (falls eine läuft).
     */
    public static void stopAudio() {
        boolean wasPlaying;
        synchronized (PlaybackManager.class) {
            wasPlaying = playing;
            release();
        }
        if (wasPlaying) stateChanged();
    }

    /**
     * Liefert den Wert eines Feldes des Players: "playing" ist "true" während der Wiedergabe,
     * sonst null. Ein übergebener Callback wird bei jedem späteren Zustandswechsel mit dem neuen
     * Wert aufgerufen, solange er aktiv ist.
     */
    public static String getState(String field, AppState.StateCallback callback) {
        // The callback is the map key, so registering it again replaces its field. LinkedHashMap
        // keeps registration order for notifications.
        if (callback != null) {
            synchronized (callbacks) {
                callbacks.put(callback, field);
            }
        }
        return getValue(field);
    }

    private static synchronized String getValue(String field) {
        if (FIELD_PLAYING.equals(field)) {
            // Reports null rather than "false" when not playing; any other field also yields null.
            return playing ? "true" : null;
        }
        return null;
    }

    private static void finished(MediaPlayer mp) {
        boolean wasPlaying;
        synchronized (PlaybackManager.class) {
            // Ignores completion or error of a player that is no longer current.
            if (player != mp) return;
            wasPlaying = playing;
            release();
        }
        if (wasPlaying) stateChanged();
    }

    /**
     * It is static synchronized, so it uses the same class lock as the blocks above; the lock is
     * re-entrant, so callers can invoke it while holding it.
     */
    private static synchronized void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        playing = false;
    }

    private static void stateChanged() {
        // Active entries are copied under the map lock and called afterwards. A callback that
        // calls getState then adds to the map outside the iteration, avoiding a concurrent
        // modification.
        List<Map.Entry<AppState.StateCallback, String>> active = new ArrayList<>();
        synchronized (callbacks) {
            Iterator<Map.Entry<AppState.StateCallback, String>> it = callbacks.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<AppState.StateCallback, String> entry = it.next();
                if (entry.getKey().isActive()) active.add(entry);
                else it.remove();
            }
        }
        for (Map.Entry<AppState.StateCallback, String> entry : active) {
            entry.getKey().newState(getValue(entry.getValue()));
        }
    }
}
