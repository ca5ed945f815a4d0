/*
 * Routes clicks from map controls to static NativeMapController handlers, one handler per kind
 * value, each given the captured controller and the clicked view. Kinds 0 to 28 have their own
 * handlers, while 29 and every other value, including negatives, reach onVoiceLanguageTap. An
 * instance built with kind 14, for example, calls cycleStyleClick(controller, view) on each click.
 */
package com.zenmetor.bridge;

import android.view.View;

/** Sends a map view click to the controller handler selected by {@code kind}. */
public final class MapControlClickListener implements View.OnClickListener {
    /**
     * Chosen by whoever creates the listener and never changed, so the control keeps one behaviour
     * until a new listener is set.
     */
    public final int kind;
    /**
     * Passed unchanged as the first argument of every handler; this class never reads its state.
     */
    public final NativeMapController controller;

    /**
     * Arguments come in (controller, kind) order, the same as MapButtonClickListener, whose kind
     * numbers select a different set of handlers.
     */
    public MapControlClickListener(NativeMapController target, int kind) {
        super();
        this.kind = kind;
        controller = target;
    }

    @Override
    public final void onClick(View view) {
        // Each case returns right after its handler, so exactly one handler runs per click and its
        // exceptions reach the caller.
        switch (kind) {
            case 0: {
                NativeMapController.onSearchInputTap(controller, view);
                return;
            }
            case 1: {
                NativeMapController.onBikeModeTap(controller, view);
                return;
            }
            case 2: {
                NativeMapController.onCycleModeTap(controller, view);
                return;
            }
            case 3: {
                NativeMapController.navigateHome(controller, view);
                return;
            }
            case 4: {
                NativeMapController.onDriveModeTap(controller, view);
                return;
            }
            case 5: {
                NativeMapController.onWalkModeTap(controller, view);
                return;
            }
            case 6: {
                NativeMapController.onPlaceCloseTap(controller, view);
                return;
            }
            case 7: {
                NativeMapController.onSearchTap(controller, view);
                return;
            }
            case 8: {
                NativeMapController.onSaveFavoriteTap(controller, view);
                return;
            }
            // Petrol search takes the controller itself, while MapActionClickListener sends the
            // restaurant, ATM, hospital and EV charging searches a MapStringFunction instead.
            case 9: {
                NativeMapController.searchPetrolStations(controller, view);
                return;
            }
            case 10: {
                NativeMapController.onPlaceStartTap(controller, view);
                return;
            }
            case 11: {
                NativeMapController.onReportTap(controller, view);
                return;
            }
            case 12: {
                NativeMapController.onPreviewTap(controller, view);
                return;
            }
            case 13: {
                NativeMapController.onRerouteTap(controller, view);
                return;
            }
            case 14: {
                NativeMapController.cycleStyleClick(controller, view);
                return;
            }
            case 15: {
                NativeMapController.onRouteCloseTap(controller, view);
                return;
            }
            case 16: {
                NativeMapController.onRouteStopsTap(controller, view);
                return;
            }
            case 17: {
                NativeMapController.onSearchClearTap(controller, view);
                return;
            }
            case 18: {
                NativeMapController.onRecenterTap(controller, view);
                return;
            }
            case 19: {
                NativeMapController.onSearchGoTap(controller, view);
                return;
            }
            case 20: {
                NativeMapController.onVoiceSearchTap(controller, view);
                return;
            }
            case 21: {
                NativeMapController.onSetHomeTap(controller, view);
                return;
            }
            case 22: {
                NativeMapController.onSetWorkTap(controller, view);
                return;
            }
            case 23: {
                NativeMapController.onShareLocationTap(controller, view);
                return;
            }
            case 24: {
                NativeMapController.onVoiceToggleTap(controller, view);
                return;
            }
            case 25: {
                NativeMapController.onSignalLayerTap(controller, view);
                return;
            }
            case 26: {
                NativeMapController.onSosTap(controller, view);
                return;
            }
            case 27: {
                NativeMapController.onStepsTap(controller, view);
                return;
            }
            // The HUD SOS handler is separate from onSosTap at kind 26, so the two SOS controls
            // can act differently.
            case 28: {
                NativeMapController.onHudSosClick(controller, view);
                return;
            }
            // This branch also catches mistyped kinds, so a wrong number opens the voice language
            // handler instead of failing.
            default: {
                NativeMapController.onVoiceLanguageTap(controller, view);
                return;
            }
        }
    }
}
