package com.zenmetor.bridge;

import android.content.Context;
import android.content.SharedPreferences;

/** Passes a result to the handler selected by {@code kind}. */
public final class AuthResultFunction implements r4.l_2 {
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
        // Kind 0 needs value to be an r4.l_2 and result a Void. Any other kind needs a
        // MainActivity context, SharedPreferences value and Boolean result, or the casts throw.
        switch (kind) {
            case 0:
                return AuthManager.clearLocalAccountData(
                        context,
                        (r4.l_2) value,
                        (Void) result);
            default:
                return MainActivity.onSafetySettingsSaved(
                        (MainActivity) context,
                        (SharedPreferences) value,
                        (Boolean) result);
        }
    }
}
