package com.zenmetor.bridge;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.functions.Function1;

/** Passes a result to the handler selected by {@code kind}. */
public final class AuthResultFunction implements Function1<Object, Object> {
    public final int kind;
    public final Context context;
    public final Object value;

    public AuthResultFunction(int kind, Context context, Object value) {
        super();
        this.kind = kind;
        this.context = context;
        this.value = value;
    }

    @Override
    public final Object invoke(Object result) {
        // Kind 0 needs value to be a Function1 and result a Void. Any other kind needs a
        // MainActivity context, SharedPreferences value and Boolean result, or the casts throw.
        switch (kind) {
            case 0:
                return AuthManager.clearLocalAccountData(
                        context,
                        (Function1) value,
                        (Void) result);
            default:
                return MainActivity.onSafetySettingsSaved(
                        (MainActivity) context,
                        (SharedPreferences) value,
                        (Boolean) result);
        }
    }
}
