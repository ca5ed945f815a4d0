package com.zenmetor.bridge;

import android.view.View;

/** Sends a click together with {@code binder} to the controller handler selected by {@code kind}. */
public final class MapActionClickListener implements View.OnClickListener {
    public final int kind;
    public final MapStringFunction binder;

    /**
     * Captures a MapStringFunction, not the controller. Handlers receive that binder, and its own
     * kind is separate from this one.
     */
    public MapActionClickListener(MapStringFunction mapStringFunction, int kind) {
        super();
        this.kind = kind;
        binder = mapStringFunction;
    }

    @Override
    public final void onClick(View view) {
        // Values other than 0 to 2 reach the EV charging handler.
        switch (kind) {
            case 0: {
                NativeMapController.searchRestaurants(binder, view);
                return;
            }
            case 1: {
                NativeMapController.searchAtms(binder, view);
                return;
            }
            case 2: {
                NativeMapController.searchHospitals(binder, view);
                return;
            }
            default: {
                NativeMapController.searchEvChargingStations(binder, view);
            }
        }
    }
}
