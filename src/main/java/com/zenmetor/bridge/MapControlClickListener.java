package com.zenmetor.bridge;

import android.view.View;

/** Sends a map view click to the controller handler selected by {@code kind}. */
public final class MapControlClickListener implements View.OnClickListener {
    /**
     * Fixed at construction, so a listener always runs the same handler after it is attached.
     */
    public final int kind;
    public final NativeMapController controller;

    /**
     * Arguments are target first, then kind; the same controller can back many listeners with
     * different kinds.
     */
    public MapControlClickListener(NativeMapController target, int kind) {
        super();
        this.kind = kind;
        controller = target;
    }

    /**
     * The clicked view is passed on unchanged, together with the controller captured at
     * construction.
     */
    @Override
    public final void onClick(View view) {
        // Each listed kind maps to exactly one handler and returns at once; nothing falls through
        // between cases.
        switch (kind) {
            case 0: {
                NativeMapController.onSuggestionTapped(controller, view);
                return;
            }
            case 1: {
                NativeMapController.onWireControlRelease(controller, view);
                return;
            }
            case 2: {
                NativeMapController.onWireTapK(controller, view);
                return;
            }
            case 3: {
                NativeMapController.navigateHome(controller, view);
                return;
            }
            case 4: {
                NativeMapController.onWireControlClick(controller, view);
                return;
            }
            case 5: {
                NativeMapController.onWireTapV(controller, view);
                return;
            }
            case 6: {
                NativeMapController.onWireTapA(controller, view);
                return;
            }
            case 7: {
                NativeMapController.onSearchTap(controller, view);
                return;
            }
            case 8: {
                NativeMapController.onWireTapX(controller, view);
                return;
            }
            case 9: {
                NativeMapController.searchPetrolStations(controller, view);
                return;
            }
            case 10: {
                NativeMapController.onWireTapT(controller, view);
                return;
            }
            case 11: {
                NativeMapController.onWireTapJ(controller, view);
                return;
            }
            case 12: {
                NativeMapController.onPreviewTap(controller, view);
                return;
            }
            case 13: {
                NativeMapController.onWireTapD0(controller, view);
                return;
            }
            case 14: {
                NativeMapController.cycleStyleClick(controller, view);
                return;
            }
            case 15: {
                NativeMapController.onControlViewClick(controller, view);
                return;
            }
            case 16: {
                NativeMapController.onWireControlClick103(controller, view);
                return;
            }
            case 17: {
                NativeMapController.onMapControlClick(controller, view);
                return;
            }
            case 18: {
                NativeMapController.onRecenterTap(controller, view);
                return;
            }
            case 19: {
                NativeMapController.onWireTapI(controller, view);
                return;
            }
            case 20: {
                NativeMapController.onWireTapLowerA(controller, view);
                return;
            }
            case 21: {
                NativeMapController.onWireTapF0(controller, view);
                return;
            }
            case 22: {
                NativeMapController.onWireControlTap(controller, view);
                return;
            }
            case 23: {
                NativeMapController.onViewTapped(controller, view);
                return;
            }
            case 24: {
                NativeMapController.onNativeMapCue(controller, view);
                return;
            }
            case 25: {
                NativeMapController.onStyleToggleTap(controller, view);
                return;
            }
            case 26: {
                NativeMapController.onMapControlClick2(controller, view);
                return;
            }
            case 27: {
                NativeMapController.onWireTapLowerB(controller, view);
                return;
            }
            case 28: {
                NativeMapController.onHudSosClick(controller, view);
                return;
            }
            // Kind 29 and every unlisted value, including negatives, land here, so an out-of-range
            // kind runs this handler instead of failing. Adding a case number changes what such
            // listeners run.
            default: {
                NativeMapController.onWireTapLowerC(controller, view);
                return;
            }
        }
    }
}
