/*
 * Process-wide lock-screen timer. After init supplies the lock screen URL and the lock time in
 * minutes, enableLock starts a Timer thread that sleeps until its target and then calls lock().
 * lock() redirects to the lock screen unless the current node opts out. resetTimer pushes the
 * target forward, and skipLock makes the next lock() stop the timer instead of redirecting.
 */
package de.syreren.utils;

import android.content.Context;

import com.orhanobut.logger.Logger;

import de.syreren.AFNode;
import de.syreren.events.RedirectHandler;

import java.util.Date;

public class LockHelper {

    private static String TAG = "LockHelper";

    private static LockHelper instance;

    private AFNode currentNode;
    private String lockScreenNodeUrl;
    /**
     * Minutes read from resources, -1 until init. A value of 0 or less keeps enableLock from
     * starting a timer.
     */
    private int lockTime = -1;
    private Timer timer;


    private boolean skipLock = false;

    private LockHelper() {
    }

    public static synchronized LockHelper getInstance() {
        if (instance == null) {
            instance = new LockHelper();
        }
        return instance;
    }

    public void init(Context ctx, String lockScreenUrl) {
        lockScreenNodeUrl = lockScreenUrl;
        lockTime = ctx.getResources().getInteger(de.syreren.R.integer.lock_screen_after_minutes);
        Logger.d("Lock Helper initialized: lockTime = " + lockTime);
    }

    public void setCurrentNode(AFNode node) {
        Logger.d("Set current node");
        currentNode = node;
    }

    public void resetTimer() {
        if (timer != null) {
            // The target is lockTime minutes from now, so 5 gives now plus 300,000 ms. Without a
            // timer this does nothing.
            timer.setTarget((new Date()).getTime() + (lockTime * 60000));
        }
    }

    /**
     * Replaces any running timer; the interrupted old one returns without locking.
     */
    public synchronized void enableLock() {
        if (timer != null) {
            timer.interrupt();
        }
        if (lockTime > 0 && lockScreenNodeUrl != null) {
            timer = new Timer();
            resetTimer();
            timer.start();
        }
    }

    @SuppressWarnings("unused")
    private synchronized void disableLock() {
        if (timer != null) {
            timer.interrupt();
            timer = null;
        }
    }

    public void skipLock() {
        skipLock = true;
    }

    public void lock() {
        // A skip consumes one lock and also stops the timer, unless a newer timer was started.
        if (skipLock) {
            Logger.d("Lock skipped");
            synchronized (this) {
                Thread current = Thread.currentThread();
                if (!(current instanceof Timer) || current == timer) {
                    disableLock();
                }
            }
            skipLock = false;
        } else {
            Logger.d("Lock");
            if (lockTime > 0 &&
                    lockScreenNodeUrl != null &&
                    currentNode != null) {
                // A node whose extras set showLockScreenDisabled to true is not locked; null
                // counts as enabled.
                Boolean disableLock = currentNode.getExtras().getShowLockScreenDisabled();
                if (disableLock == null || !disableLock) {
                    RedirectHandler.redirect(lockScreenNodeUrl);
                    Logger.d("Locked");
                }
            }
        }
    }


    private class Timer extends Thread {
        private long target = 0;

        synchronized void setTarget(long value) {
            target = value;
        }

        synchronized long getTarget() {
            return target;
        }

        @Override
        public void run() {
            long now = (new Date()).getTime();
            // Loops because resetTimer may move the target later during a sleep; each pass sleeps
            // only the remaining time.
            while (!isInterrupted() && now < getTarget()) {
                try {
                    sleep(target - now);
                } catch (InterruptedException e) {
                    // an interrupted timer must not lock anymore
                    return;
                }
                now = (new Date()).getTime();
            }
            if (!isInterrupted()) {
                lock();
            }
        }
    }
}
