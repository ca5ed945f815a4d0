/*
 * Runs one of four MainActivity UI updates with the stored text, choosing the handler by the kind
 * fixed at construction, so one Runnable class serves the Google status, purchase, paywall restore
 * and settings restore messages.
 */
package com.zenmetor.bridge;

public final class ActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final int kind;
    public final String text;

    public ActivityRunnable(MainActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SyncGoogleStatusFromBridgeKt.showGoogleActiveStatus(this.activity, this.text);
                return;
            case 1:
                MainActivity.showPurchaseMessage(this.activity, this.text);
                return;
            case 2:
                MainActivity.showPaywallRestoreMessage(this.activity, this.text);
                return;
            // Any kind other than 0, 1 or 2, including negatives, shows the settings restore
            // message.
            default:
                MainActivity.showSettingsRestoreMessage(this.activity, this.text);
                return;
        }
    }
}
