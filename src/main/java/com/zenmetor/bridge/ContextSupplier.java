/*
 * Turns a stored ContextWrapper into a no-argument Kotlin function whose value comes from the
 * handler chosen by kind. Kinds 0 to 9 cast the wrapper to MainActivity and call one of its static
 * handlers, while 10 and every other value, including negatives, cast it to
 * ZenmeTorForegroundService and return queueFileFor. A wrapper of the wrong type throws
 * ClassCastException on invoke.
 */
package com.zenmetor.bridge;

import android.content.ContextWrapper;

/** Supplies the value selected by {@code kind} from {@code wrapper}. */
public final class ContextSupplier implements kotlin.jvm.functions.Function0<Object> {
    public final int kind;
    /**
     * Held for the instance's lifetime; its runtime type must match the kind given with it.
     */
    public final ContextWrapper wrapper;

    public ContextSupplier(ContextWrapper contextWrapper, int kind) {
        super();
        this.kind = kind;
        wrapper = contextWrapper;
    }

    @Override
    public final Object invoke() {
        // Each branch returns the handler's result as is; for example kind 4 returns whatever
        // MainActivity.isNativeMapReady returns for the wrapper.
        switch (kind) {
            case 0: {
                return MainActivity.isNavImmersiveActive(((MainActivity) wrapper));
            }
            case 1: {
                return MainActivity.onNativeMapReady(((MainActivity) wrapper));
            }
            case 2: {
                return MainActivity.onNavigationStarted(((MainActivity) wrapper));
            }
            case 3: {
                return MainActivity.onNavigationStopped(((MainActivity) wrapper));
            }
            case 4: {
                return MainActivity.isNativeMapReady(((MainActivity) wrapper));
            }
            case 5: {
                return MainActivity.onSettingsRefreshRequested(((MainActivity) wrapper));
            }
            case 6: {
                return MainActivity.onPremiumCheckoutRequested(((MainActivity) wrapper));
            }
            case 7: {
                return MainActivity.onHomeRefresh(((MainActivity) wrapper));
            }
            case 8: {
                return MainActivity.onHomeGreetingRefreshed(((MainActivity) wrapper));
            }
            case 9: {
                return MainActivity.openReportHazardDialog(((MainActivity) wrapper));
            }
            default: {
                return ZenmeTorForegroundService.queueFileFor(((ZenmeTorForegroundService) wrapper));
            }
        }
    }
}
