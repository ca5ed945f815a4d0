/*
 * Lets a single listener class serve many map buttons: each instance pairs a NativeMapController
 * with a kind, and a click calls the static NativeMapController handler that kind selects. The
 * handler gets the controller first and the clicked view second, both unchanged. For example, an
 * instance built with kind 13 calls onRouteStartTap(controller, view) on every click, and one
 * built with kind 42 calls onHudRouteTap.
 */
package com.zenmetor.bridge;

import android.view.View;

/** Sends a map button click to the controller handler selected by {@code kind}. */
public final class MapButtonClickListener implements View.OnClickListener {
    /**
     * Fixed at construction, so an instance keeps the same handler for its whole life; changing
     * what a button does needs a new listener.
     */
    public final int kind;
    /**
     * Shared by every handler call; this class neither checks it for null nor changes it.
     */
    public final NativeMapController controller;

    /**
     * The kind comes last, after the controller, unlike the (binder, kind) order used by
     * MapActionClickListener.
     */
    public MapButtonClickListener(NativeMapController target, int kind) {
        super();
        this.kind = kind;
        controller = target;
    }

    /**
     * The clicked view goes to the handler as given, so a handler can tell apart several buttons
     * that share one kind.
     */
    @Override
    public final void onClick(View view) {
        // Kinds 0 to 17 each select one handler and return. Kind 18 and every other value,
        // including negatives, fall to the HUD route handler.
        switch (kind) {
            // Each case ends in return, so no case falls through into the next handler.
            case 0: {
                NativeMapController.onAlertTap(controller, view);
                return;
            }
            case 1: {
                NativeMapController.onAvoidHighwaysTap(controller, view);
                return;
            }
            case 2: {
                NativeMapController.onAvoidTollsTap(controller, view);
                return;
            }
            case 3: {
                NativeMapController.onCarModeTap(controller, view);
                return;
            }
            case 4: {
                NativeMapController.onOfflineChipTap(controller, view);
                return;
            }
            case 5: {
                NativeMapController.onParkingChipTap(controller, view);
                return;
            }
            case 6: {
                NativeMapController.onDirectionsTap(controller, view);
                return;
            }
            case 7: {
                NativeMapController.onSavedPlacesTap(controller, view);
                return;
            }
            case 8: {
                NativeMapController.navigateWork(controller, view);
                return;
            }
            case 9: {
                NativeMapController.onClearWaypointTap(controller, view);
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
                NativeMapController.onExitNavigationTap(controller, view);
                return;
            }
            case 13: {
                NativeMapController.onRouteStartTap(controller, view);
                return;
            }
            case 14: {
                NativeMapController.onOpenHudTap(controller, view);
                return;
            }
            case 15: {
                NativeMapController.onLocateTap(controller, view);
                return;
            }
            case 16: {
                NativeMapController.onHudExitTap(controller, view);
                return;
            }
            case 17: {
                NativeMapController.onHudMirrorTap(controller, view);
                return;
            }
            default: {
                NativeMapController.onHudRouteTap(controller, view);
            }
        }
    }
}
