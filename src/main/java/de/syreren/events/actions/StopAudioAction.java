/*
 * Stops audio playback through PlaybackManager for the stopAudio action; the event parameter is
 * not read.
 */
package de.syreren.events.actions;

import android.content.ActivityNotFoundException;

import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.utils.PlaybackManager;
import de.syreren.utils.context.EventContext;

public class StopAudioAction implements Action {

    public static void init() {
        AFEventHandling.registerAction(AFDefaultAction.stopAudio, new StopAudioAction());
    }

    @Override
    public void perform(EventContext eventContext) throws ActivityNotFoundException {
        PlaybackManager.stopAudio();
    }

}
