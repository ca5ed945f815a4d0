/*
 * Runs one of three static steps on a captured object, chosen by an int fixed at construction. The
 * object's type depends on the step: kind 0 needs a DashcamRecorder, 1 a MainActivity, and every
 * other kind a ToneGenerator. A mismatched target throws ClassCastException when run() executes.
 */
package com.zenmetor.bridge;

import android.media.ToneGenerator;

/** Runs the step selected by {@code kind} on {@code target}. */
public final class ActivityRunnable2 implements Runnable {
    public final int kind;
    public final Object target;

    public ActivityRunnable2(Object target, int kind) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Kind 2 and any other value outside 0 and 1, including negatives, reach the tone branch.
        switch (kind) {
            case 0:
                DashcamRecorder.rotateIfRecording((DashcamRecorder) target);
                return;
            case 1:
                MainActivity.dismissDangerBanner((MainActivity) target);
                return;
            default:
                MainActivity.playDangerTone((ToneGenerator) target);
        }
    }
}
