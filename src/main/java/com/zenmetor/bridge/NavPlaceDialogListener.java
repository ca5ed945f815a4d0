/*
 * Carries an EditText, controller and place to a dialog button handler, which reads whatever text
 * the field holds when the button is pressed. The two constructors differ only in parameter order,
 * and that order sets the kind: (input, target, place) confirms the multi-stop dialog, while
 * (input, place, target) confirms saving a favorite.
 */
package com.zenmetor.bridge;

import android.content.DialogInterface;
import android.widget.EditText;

/** Handles a dialog button using the text in {@code editText} for {@code place}. */
public final class NavPlaceDialogListener implements DialogInterface.OnClickListener {
    /**
     * Set only by the constructors, to 1 or 0, so the default branch is reached only through the
     * first constructor.
     */
    public final int kind;
    public final EditText editText;
    public final NativeMapController controller;
    public final NavPlace place;

    /**
     * Swapping the last two arguments selects the other constructor and so the other handler, with
     * no compile error.
     */
    public NavPlaceDialogListener(EditText input, NativeMapController target, NavPlace navPlace) {
        super();
        this.kind = 1;
        editText = input;
        controller = target;
        place = navPlace;
    }

    public NavPlaceDialogListener(EditText input, NavPlace navPlace, NativeMapController target) {
        super();
        this.kind = 0;
        editText = input;
        place = navPlace;
        controller = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Every handler receives the EditText first, then the controller, place, dialog and button
        // id.
        switch (kind) {
            case 0: {
                NativeMapController.onFavoriteSaveConfirmed(editText, controller, place, dialog, which);
                return;
            }
            default: {
                NativeMapController.confirmMultiStopDialog(editText, controller, place, dialog, which);
            }
        }
    }
}
