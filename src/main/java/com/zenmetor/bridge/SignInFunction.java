package com.zenmetor.bridge;

import android.content.SharedPreferences;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

/** Passes a Firestore result together with the captured sign-in data to AuthManager. */
public final class SignInFunction implements Function1<Object, Object> {
    public final String email;
    public final String password;
    public final int attempt;
    public final SharedPreferences preferences;
    public final Function3 callback;
    public final FirebaseUser state;
    public final String userId;
    public final String displayName;
    public final DocumentReference document;

    /**
     * Captures every argument of one profile snapshot. The fields are final, so each instance
     * carries a single attempt's data.
     */
    public SignInFunction(
            String email,
            String password,
            int attempt,
            SharedPreferences preferences,
            Function3 callback,
            FirebaseUser state,
            String userId,
            String displayName,
            DocumentReference document) {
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
     * The result must be a DocumentSnapshot, or the cast throws ClassCastException. The nine captured values go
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
                (DocumentSnapshot) result);
    }
}
