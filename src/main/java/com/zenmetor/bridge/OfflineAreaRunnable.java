package com.zenmetor.bridge;

/** Runs the controller step selected by {@code kind} with {@code text}. */
public final class OfflineAreaRunnable implements Runnable {
    public final int kind;
    public final NativeMapController controller;
    public final String text;

    /**
     * The order (controller, text) sets kind 1, which reports an offline init failure.
     */
    public OfflineAreaRunnable(NativeMapController target, String msg) {
        super();
        kind = 1;
        controller = target;
        text = msg;
    }

    /**
     * The order (text, controller) sets kind 0, the voice search handler, so swapping the
     * arguments swaps the behaviour.
     */
    public OfflineAreaRunnable(String msg, NativeMapController target) {
        super();
        kind = 0;
        text = msg;
        controller = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                NativeMapController.runVoiceSearch(controller, text);
                return;
            }
            default: {
                OfflineAreaCreateCallback.reportInitFailure(controller, text);
            }
        }
    }
}
