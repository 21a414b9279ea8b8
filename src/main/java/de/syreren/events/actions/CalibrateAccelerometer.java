package de.syreren.events.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;

import de.syreren.BaseActivity;
import de.syreren.JSON;
import de.syreren.enums.AFDefaultAction;
import de.syreren.events.AFEventHandling;
import de.syreren.events.AFEventManager;
import de.syreren.utils.context.EventContext;

/**
 * Calibrates the accelerometer by using the current state as origin.
 *
 */
public class CalibrateAccelerometer implements Action{
    /**
     * Registers an instance of this class at AFEventHandling
     */
    public static void init() {
        AFEventHandling.registerAction(AFDefaultAction.calibrateAccelerometer, new CalibrateAccelerometer());
    }

	/**
	 * Calibrate the accelerometer immediately using the current orientation as
	 * the "flat" axis.
	 * @param eventContext The context of the event that triggered the calibration
	 * @param onSuccess Event to fire if calibration was succesfull
     * @param onError Event to fire if calibration failed
	 * @param accelerationListener The acceleration listener that called this method
	 */
	private void calibrate(EventContext eventContext, String onSuccess, String onError, BaseActivity.AccelerationListener accelerationListener) {
		// The cast relies on perform, which registers the listener only when the context is a
		// BaseActivity.
		BaseActivity activity = (BaseActivity) eventContext.getCtx();
		try {
			activity.calibrateAcceleration(true, true, true);
			// Deregistering stops further sensor updates from reaching this listener once
			// calibration has run; an exception here also fires onError.
			activity.deregisterAccelerationListener(accelerationListener);
            // onSuccess is fired after the try block, so an exception thrown while handling it is
            // not reported through onError.
            if(onSuccess == null) return;
		} catch (Exception ex) {
            if(onError != null) {
                AFEventManager.fireEvent(onError, eventContext.getCtx(), eventContext.getCallback(), eventContext.getNode(), null);
            }
            return;
		}
        AFEventManager.fireEvent(onSuccess, eventContext.getCtx(), eventContext.getCallback(), eventContext.getNode(), null);
	}

	@Override
	public void perform(final EventContext eventContext) throws ActivityNotFoundException {
		final Context ctx = eventContext.getCtx();
		if (ctx instanceof BaseActivity) {
            // A missing, zero or negative "delay" calibrates on the first sensor update.
            final JSON params = new JSON(eventContext.getParameter());
            final Long delay = params.getLong("delay");
            final String onSuccess = params.getString("onSuccess");
            final String onError = params.getString("onError");

            BaseActivity.AccelerationListener l = new BaseActivity.AccelerationListener() {
                // Sensor updates arrive repeatedly; this flag limits calibrate to one run per
                // listener.
                boolean called = false;
                /**
                 * Will be called if the accelerometer registered new values.
                 *
                 * @param x The acceleration value in axis x.
                 * @param y The acceleration value in axis y.
                 * @param z The acceleration value in axis z.
                 */
                @Override
                public synchronized void accelerationChanged(float x, float y, float z) {
                    // Every update that arrives before calibration starts another sleeping thread,
                    // and only a thread that finds called still false calibrates.
                    if(delay != null && delay > 0) {
                        // Inside the Thread subclass, this is the thread, so the listener is
                        // captured here for deregistration.
                        final BaseActivity.AccelerationListener self = this;
                        Thread thread = new Thread() {
                            public void run() {
                                try {
                                    // The delay is in milliseconds; on interruption neither
                                    // calibration nor any event happens.
                                    sleep(delay);
                                } catch (InterruptedException e) {
                                    return;
                                }

                                synchronized (self) {
                                    if (called) return;
                                    called = true;
                                }
                                calibrate(eventContext, onSuccess, onError, self);
                            }
                        };
                        thread.start();
                    } else if(!called) {
                        called = true;
                        calibrate(eventContext, onSuccess, onError, this);
                    }
                }
            };
            ((BaseActivity) ctx).accelerationSensorNeeded(l);
		}
	}
	
}
