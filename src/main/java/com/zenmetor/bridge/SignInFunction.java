package com.zenmetor.bridge;

import android.content.SharedPreferences;

import com.google.firebase.firestore.g_2;
import com.google.firebase.firestore.i;

/** Passes a Firestore result together with the captured sign-in data to AuthManager. */
public final class SignInFunction implements r4.l_2 {
    public final String email;
    public final String password;
    public final int attempt;
    public final SharedPreferences preferences;
    public final r4.q_2 callback;
    public final g3.r state;
    public final String userId;
    public final String displayName;
    public final g_2 document;

    /**
     * Captures every argument of one profile snapshot. The fields are final, so each instance
     * carries a single attempt's data.
     */
    public SignInFunction(
            String email,
            String password,
            int attempt,
            SharedPreferences preferences,
            r4.q_2 callback,
            g3.r state,
            String userId,
            String displayName,
            g_2 document) {
        super();
        this.email = email;
        this.password = password;
        this.attempt = attempt;
        this.preferences = preferences;
        this.callback = callback;
        this.state = state;
        this.userId = userId;
        this.displayName = displayName;
        this.document = document;
    }

    /**
     * The result must be an i, or the cast throws ClassCastException. The nine captured values go
     * in constructor order, ahead of the result.
     */
    @Override
    public final Object invoke(Object result) {
        return AuthManager.saveProfileSnapshot(
                email,
                password,
                attempt,
                preferences,
                callback,
                state,
                userId,
                displayName,
                document,
                (i) result);
    }
}
