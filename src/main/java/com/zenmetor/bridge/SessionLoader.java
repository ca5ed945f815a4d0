/*
 * Adapts a four-argument Kotlin function to MainActivity.showNativeMapAlert, casting each argument
 * to String in order and returning the handler's result.
 */
package com.zenmetor.bridge;

public final class SessionLoader implements kotlin.jvm.functions.Function4<Object, Object, Object, Object, Object> {
    public final MainActivity activity;

    public SessionLoader(MainActivity mainActivity) {
        super();
        activity = mainActivity;
    }

    @Override
    public final Object invoke(Object first, Object second, Object third, Object fourth) {
        // A null argument passes the String cast; any other non-String argument throws
        // ClassCastException.
        return MainActivity.showNativeMapAlert(this.activity, (String) first, (String) second, (String) third, (String) fourth);
    }
}
