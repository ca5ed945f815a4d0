/*
 * Adapts a dialog button to one of two static NativeMapController handlers, each given the
 * captured controller and place followed by the dialog and the pressed button id. Kind 0 handles
 * the multi-stop dialog, and every other kind, including negatives, handles the parking dialog.
 */
package com.zenmetor.bridge;

import android.content.DialogInterface;

/** Handles a dialog button for {@code place} with the controller handler selected by {@code kind}. */
public final class NavPlaceDialogAction implements DialogInterface.OnClickListener {
    public final int kind;
    public final NativeMapController controller;
    /**
     * Captured when the dialog is built, so the handler acts on that place even if the selection
     * changes before the button is pressed.
     */
    public final NavPlace place;

    public NavPlaceDialogAction(NativeMapController target, NavPlace navPlace, int kind) {
        super();
        this.kind = kind;
        controller = target;
        place = navPlace;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The which value is forwarded as is, so telling the positive, negative and neutral
        // buttons apart happens inside the handler.
        switch (kind) {
            case 0: {
                NativeMapController.onMultiStopDialogClicked(controller, place, dialog, which);
                return;
            }
            default: {
                NativeMapController.onParkingDialogClicked(controller, place, dialog, which);
                return;
            }
        }
    }
}
