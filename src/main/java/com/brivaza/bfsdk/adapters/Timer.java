package com.brivaza.bfsdk.adapters;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Ticks run on the main looper, so callbacks always run on the main thread. Constructors start the
 * timer at once.
 */
public class Timer {
    private final String TAG = "Timer";
    public static final long INFINITE_DURATION = -1;
    public static final long SINGLE_TICK = -2;
    private final Runnable runnable;
    private final Handler handler;
    private boolean timerIsRunning = false;
    private long totalRunTime;
    private final long tickRate;

    /**
     * timerCallback, called by the Timer
     */
    public static abstract class TimerCallback {
        public abstract void onTick();
    }

    /**
     * Construct a play timer...
     * @param _tickRate = number of milliseconds between timerCallback() calls
     * @param _duration = number of milliseconds the timer will execute, or Timer.INFINITE_DURATION / Timer.SINGLE_TICK
     * @param callback = The callback that will be called each tick.
     */
    public Timer(final long _tickRate, final long _duration, final TimerCallback callback) {
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                return false;
            }
        });

        // Store the tick rate ...
        tickRate = _tickRate;

        // create the handler runnable ....
        runnable = new Runnable() {
            public void run()
            {
                // called as each tick of the timer ...
                totalRunTime += tickRate;

                // Fire the callback ....
                callback.onTick();

                // SINGLE_TICK fires once, tickRate ms after starting.
                if (_duration == SINGLE_TICK) {
                    stopTimer(); // Stop after a single tick ....
                }
                else if ( totalRunTime >= _duration && _duration != INFINITE_DURATION) {
                    stopTimer();
                }
                else if (timerIsRunning) { // post again for the next timerCallback() call, unless the callback stopped it
                    // INFINITE_DURATION keeps reposting until stopTimer is called.
                    handler.postDelayed(this, tickRate);
                }
            }
        };

        // The first tick comes after one tickRate, not immediately.
        startTimer();
    }

    /**
     * Construct a play timer...
     * @param _tickRate = number of milliseconds between timerCallback() calls
     * @param _duration = number of milliseconds the timer will execute, or Timer.INFINITE_DURATION / Timer.SINGLE_TICK
     * @param callback = The callback that will be called each tick.
     * @param fireNow = Should the callback be called now OR just start the timer's counter
     *                    note: this lets you have the timer start immediately rather then waiting a tickRate
     */
    public Timer(final long _tickRate, final long _duration, final TimerCallback callback, final boolean fireNow) {
        this(_tickRate, _duration ,callback);

        // This extra call runs on the caller's thread and is not added to totalRunTime.
        if (fireNow)
            callback.onTick(); // Fire the callback ....
    }



    /**
     * Construct a play timer...
     * @param _tickRate = number of milliseconds between timerCallback() calls
     * @param ticks     = number of ticks we will call
     * @param callback = The callback that will be called each tick.
     */
    public Timer(final long _tickRate, final int ticks, final TimerCallback callback) {
        // For example, 500 ms × 4 ticks is a 2000 ms duration, which gives four callbacks.
        this(_tickRate, _tickRate*ticks ,callback);
    }

    /**
     * Construct a play timer...
     * @param _tickRate = number of milliseconds between timerCallback() calls
     * @param ticks = number of ticks we will call
     * @param callback = The callback that will be called each tick.
     * @param tickImmediately = Should the timer tick immediately, or first wait for the tick amount
     */
    public Timer(final long _tickRate, final int ticks, final TimerCallback callback, final boolean tickImmediately) {
        this(_tickRate, _tickRate*ticks ,callback, tickImmediately);
    }


    public void stopTimer() {
        Log.debug(TAG, "==== STOPPING TIMER ====");
        if (handler.hasCallbacks(runnable))
            handler.removeCallbacks(runnable);
        // totalRunTime is kept, so a later startTimer continues the old count; resetTimer clears
        // it.
        timerIsRunning = false;
    }

    public boolean startTimer() {

        // Prevents a second pending post, which would tick twice per interval.
        if (timerIsRunning) {
            Log.debug(TAG, "==== COULD NOT START TIMER. ALREADY RUNNING! ====");
            return false;
        }
            
        Log.debug(TAG, "==== STARTING TIMER ====");
        timerIsRunning = true;
        handler.postDelayed(runnable, tickRate);
        return timerIsRunning;
    }

    public void resetTimer() {
        Log.debug(TAG, "==== RESTING TIMER ====");
        // Stop first so no already-posted tick adds to the fresh count.
        stopTimer();
        totalRunTime = 0;
        startTimer();
    }

    public boolean isTimerIsRunning() {
        return timerIsRunning;
    }
}
