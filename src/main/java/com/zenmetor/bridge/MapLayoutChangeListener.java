package com.zenmetor.bridge;

import android.view.View;

/** Sends a layout change to the controller handler selected by {@code kind}. */
public final class MapLayoutChangeListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final NativeMapController controller;

    /**
     * Kind is final, so a listener always routes every layout change to the same handler.
     */
    public MapLayoutChangeListener(NativeMapController target, int kind) {
        super();
        this.kind = kind;
        controller = target;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // All eight bounds are forwarded in the listener's own order, new then old. Kinds 0 to 2
        // pick their handlers; every other value reaches the active-bottom handler.
        switch (kind) {
            case 0: {
                NativeMapController.onBrowseTopLayout(this.controller, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                return;
            }
            case 1: {
                NativeMapController.onPlaceSheetLayout(this.controller, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                return;
            }
            case 2: {
                NativeMapController.onRouteSheetLayout(this.controller, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                return;
            }
            default: {
                NativeMapController.onActiveBottomLayout(this.controller, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
            }
        }
    }
}
