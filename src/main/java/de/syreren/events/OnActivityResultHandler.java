package de.syreren.events;

import android.content.Intent;

/**
 * Receives the activity results of the BaseActivity it was registered with.
 */
public interface OnActivityResultHandler {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
