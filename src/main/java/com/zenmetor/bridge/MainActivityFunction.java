package com.zenmetor.bridge;

/** Passes a value to the MainActivity handler selected by {@code kind}. */
public final class MainActivityFunction implements kotlin.jvm.functions.Function1<Object, Object> {
    public final int kind;
    public final MainActivity activity;

    public MainActivityFunction(MainActivity mainActivity, int kind) {
        super();
        this.kind = kind;
        activity = mainActivity;
    }

    @Override
    public final Object invoke(Object value) {
        // Kind 2 unboxes a Boolean, so a null value throws NullPointerException. Kind 3 expects
        // a boxed kotlin.Result, 4 a SubscriptionState, and every other kind a String; any value above 6 relays
        // the subscription message.
        switch(this.kind) {
            case 0:
                return MainActivity.onNativeMapCue(this.activity, ((String)value));
            case 1:
                return MainActivity.onNativeMapStatus(this.activity, ((String)value));
            case 2:
                return MainActivity.onNavImmersiveChanged(this.activity, ((Boolean)value).booleanValue());
            case 3:
                return MainActivity.onAccountDeleteResult(this.activity, value);
            case 4:
                return MainActivity.onSubscriptionStateChanged(this.activity, ((SubscriptionState)value));
            case 5:
                return MainActivity.onPurchaseMessage(this.activity, ((String)value));
            case 6:
                return MainActivity.onPaywallRestoreMessage(this.activity, ((String)value));
            default:
                return MainActivity.onSettingsRestoreMessage(this.activity, ((String)value));
        }
    }
}
