/*
 * Eases a float property of a view toward a target value on the main thread, with one frame posted
 * about every 16 ms while started. setTargetValue and start both go through scheduleFrame, which
 * keeps at most one frame pending. Each frame moves part of the remaining distance, snaps once it
 * is within one unit, and reposts itself until then. stop only clears the started flag, so the
 * pending frame sees it and ends the chain.
 */
package at.obrerix.soundcontrol.animation;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import at.obrerix.soundcontrol.SoundControlLog;

/**
 * Moves a value of a view toward a target, frame by frame on the UI thread, while started. Each
 * frame covers stepFactor * millisecondStepSize * elapsed milliseconds of the remaining distance.
 */
public class Animator {
    private static final int FRAME_MILLIS = 16;

    private final Activity activity;
    private final View view;
    private final ViewAccessor accessor;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private String debugName = "Animator";
    private float stepFactor = 1f;
    private float millisecondStepSize = 0.005f;
    private float targetValue;
    private boolean started;
    /**
     * Set while a frame is posted, so repeated setTargetValue calls never queue a second chain.
     * The frame clears it first so that its own repost can go through.
     */
    private boolean frameScheduled;
    private long lastFrameTime;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            frameScheduled = false;
            if (!started || activity.isFinishing())
                return;

            float current = accessor.getValue(view);
            float distance = targetValue - current;
            // Within one unit the value is snapped and no frame is posted, which ends the chain
            // until the target changes.
            if (Math.abs(distance) <= 1f) {
                accessor.setValue(view, targetValue);
                SoundControlLog.v(debugName, "reached " + targetValue);
                return;
            }

            // The fraction is capped at 1 so a late frame never overshoots. With the defaults and
            // 16 ms elapsed, 1 * 0.005 * 16 = 0.08, so a distance of 100 moves 8. After 250 ms the
            // product is 1.25, which is capped to 1, and the target is reached.
            float step = distance * Math.min(1f, stepFactor * millisecondStepSize * (SystemClock.uptimeMillis() - lastFrameTime));
            // At least one unit a frame, so an accessor that rounds still reaches the target
            if (Math.abs(step) < 1f)
                step = Math.signum(distance);
            accessor.setValue(view, current + step);
            scheduleFrame();
        }
    };

    public Animator(Activity activity, View view, ViewAccessor accessor) {
        this.activity = activity;
        this.view = view;
        this.accessor = accessor;
        // Starting at the current value means start() alone writes that value back once and stops.
        targetValue = accessor.getValue(view);
    }

    public void setDebugName(String debugName) {
        this.debugName = debugName;
    }

    public void setStepFactor(float stepFactor) {
        this.stepFactor = stepFactor;
    }

    public void setMillisecondStepSize(float millisecondStepSize) {
        this.millisecondStepSize = millisecondStepSize;
    }

    public void setTargetValue(float targetValue) {
        this.targetValue = targetValue;
        scheduleFrame();
    }

    public void start() {
        started = true;
        scheduleFrame();
    }

    public void stop() {
        started = false;
    }

    private void scheduleFrame() {
        if (!started || frameScheduled)
            return;

        frameScheduled = true;
        lastFrameTime = SystemClock.uptimeMillis();
        handler.postDelayed(frame, FRAME_MILLIS);
    }

    /**
     * Reads and writes the animated value of the view.
     */
    public interface ViewAccessor {
        float getValue(View view);

        void setValue(View view, float value);
    }
}
