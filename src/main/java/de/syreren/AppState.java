/*
 * Routes a state query by component: for the audio player it hands the field and callback to
 * PlaybackManager, otherwise it returns null.
 */
package de.syreren;

import de.syreren.utils.PlaybackManager;

public class AppState {

	private static final String AUDIO_PLAYER = "audioPlayer";

	private AppState() {}
	
	public static String getAppState(String component, String field, StateCallback callback) {
		if (AUDIO_PLAYER.equals(component)) {
			return PlaybackManager.getState(field, callback);
		}
		return null;
	}
	
		
	public interface StateCallback {
		public void newState(String state);
		public boolean isActive();
	}
}
