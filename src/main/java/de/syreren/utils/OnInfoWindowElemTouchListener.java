package de.syreren.utils;

import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * Touch listener for a view inside a map info window. The info window is only drawn as an image,
 * so the touches reach it through MapWrapperLayout; a touch that goes down and up inside the
 * touched view counts as a click on the marker's info window.
 */
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {

    private final View view;
    private Marker marker;
    private boolean pressed = false;

    /**
     * @param view the info window view, handed to onClickConfirmed
     */
    public OnInfoWindowElemTouchListener(View view) {
        this.view = view;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Outside the touched view any press is given up.
        if (0 <= event.getX() && event.getX() <= v.getWidth() && 0 <= event.getY() && event.getY() <= v.getHeight()) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    pressed = true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (pressed) {
                        pressed = false;
                        onClickConfirmed(view, marker);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    pressed = false;
                    break;
                default:
                    break;
            }
        } else {
            pressed = false;
        }
        return false;
    }

    /**
     * Called when a click on the view is confirmed.
     */
    protected abstract void onClickConfirmed(View v, Marker marker);
}
