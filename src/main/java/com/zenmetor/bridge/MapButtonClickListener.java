package com.zenmetor.bridge;

import android.view.View;

/** Sends a map button click to the controller handler selected by {@code kind}. */
public final class MapButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final NativeMapController controller;

    /**
     * Target comes first and kind last. The kind is final, so a listener never changes handler
     * after it is attached.
     */
    public MapButtonClickListener(NativeMapController target, int kind) {
        super();
        this.kind = kind;
        controller = target;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 0 to 17 each select one handler and return. Kind 18 and every other value,
        // including negatives, fall to the default wire-tap handler.
        switch (kind) {
            case 0: {
                NativeMapController.onAlertTap(controller, view);
                return;
            }
            case 1: {
                NativeMapController.onWireTapL(controller, view);
                return;
            }
            case 2: {
                NativeMapController.onWireTapLowerC0(controller, view);
                return;
            }
            case 3: {
                NativeMapController.onWireControlPress(controller, view);
                return;
            }
            case 4: {
                NativeMapController.onWireTapZ(controller, view);
                return;
            }
            case 5: {
                NativeMapController.onWireTapW(controller, view);
                return;
            }
            case 6: {
                NativeMapController.onPrimaryControlClick(controller, view);
                return;
            }
            case 7: {
                NativeMapController.onWireTapG(controller, view);
                return;
            }
            case 8: {
                NativeMapController.onWireTapD(controller, view);
                return;
            }
            case 9: {
                NativeMapController.onWireControlClick142(controller, view);
                return;
            }
            case 10: {
                NativeMapController.onOverviewClick(controller, view);
                return;
            }
            case 11: {
                NativeMapController.onNavBackTap(controller, view);
                return;
            }
            case 12: {
                NativeMapController.onWireTapN(controller, view);
                return;
            }
            case 13: {
                NativeMapController.onRouteStartTap(controller, view);
                return;
            }
            case 14: {
                NativeMapController.onWireTapE(controller, view);
                return;
            }
            case 15: {
                NativeMapController.onLocateTap(controller, view);
                return;
            }
            case 16: {
                NativeMapController.onWireTapF(controller, view);
                return;
            }
            case 17: {
                NativeMapController.onWireControlClick83(controller, view);
                return;
            }
            // Every listener built with 18 or higher lands here, so inserting a new case number
            // changes what those listeners run.
            default: {
                NativeMapController.onWireTapC(controller, view);
            }
        }
    }
}
