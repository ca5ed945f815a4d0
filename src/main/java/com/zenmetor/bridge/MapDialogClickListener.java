/*
 * Sends a dialog button click to one of three static NativeMapController handlers, chosen by the
 * kind set at construction, together with the stored controller.
 */
package com.zenmetor.bridge;

/* Dialog click helpers for NativeMapController. */
public final class MapDialogClickListener implements android.content.DialogInterface.OnClickListener {
    public final int kind;
    public final NativeMapController controller;

    public MapDialogClickListener(NativeMapController controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                NativeMapController.onRouteDialogConfirmed(controller, dialog, which);
                break;
            case 1:
                NativeMapController.onOfflineMapsConfirmed(controller, dialog, which);
                break;
            // Every kind other than 0 and 1, including negative values, goes to the location
            // prompt handler.
            default:
                NativeMapController.onLocationPromptConfirmed(controller, dialog, which);
                break;
        }
    }
}
