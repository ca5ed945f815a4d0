/*
 * Sends a dialog button click to one of three handlers, chosen by kind, along with the stored
 * target and payload plus the dialog and the clicked button index. Kind 0 opens a download link,
 * kind 1 selects an OBD device from a list, and any other kind confirms a heads-up display search.
 */
package com.zenmetor.bridge;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.List;

public final class DialogClickAction implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object payload;
    /**
     * Typed as KeyEvent.Callback so it can hold either an Activity or an EditText, since both
     * implement that interface. Each case casts it back, along with the payload, so kind and the
     * runtime types must agree or onClick throws ClassCastException.
     */
    public final KeyEvent.Callback target;

    public DialogClickAction(KeyEvent.Callback target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                CheckAppUpdateInBackgroundKt.openDownloadLink((MainActivity) this.target, (String) this.payload, dialogInterface, i);
                return;
            case 1:
                MainActivity.onObdDeviceSelected((MainActivity) this.target, (List) this.payload, dialogInterface, i);
                return;
            // Every kind other than 0 and 1 takes this branch, which expects an EditText target
            // and a NativeMapController payload.
            default:
                NativeMapController.onHudSearchConfirmed((EditText) this.target, (NativeMapController) this.payload, dialogInterface, i);
                return;
        }
    }
}
