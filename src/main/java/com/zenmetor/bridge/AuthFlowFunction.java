package com.zenmetor.bridge;

import android.content.Context;

import com.google.firebase.auth.AuthResult;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

/** Passes an auth result to the AuthManager completion selected by {@code kind}. */
public final class AuthFlowFunction implements Function1<Object, Object> {
    public final int kind;
    public final Context context;
    public final Function3 onRestored;
    public final Function1 onResult;
    public final AuthManager manager;

    /**
     * Manager comes first and kind last. All four captured values go unchanged to whichever
     * handler kind selects.
     */
    public AuthFlowFunction(AuthManager authManager, Context context, Function3 onRestored, Function1 onResult, int kind) {
        super();
        this.kind = kind;
        this.manager = authManager;
        this.context = context;
        this.onRestored = onRestored;
        this.onResult = onResult;
    }

    @Override
    public final Object invoke(Object value) {
        // The value must be an AuthResult or the cast throws ClassCastException. Kind 0 completes email
        // sign-in or registration, 1 completes email sign-in, and all others complete phone OTP
        // verification.
        switch(this.kind) {
            case 0:
                return AuthManager.signInWithEmailOrRegisterCompleted(this.manager, this.context, this.onRestored, this.onResult, ((AuthResult)value));
            case 1:
                return AuthManager.completeEmailSignIn(this.manager, this.context, this.onRestored, this.onResult, ((AuthResult)value));
            default:
                return AuthManager.verifyPhoneOtpCompleted(this.manager, this.context, this.onRestored, this.onResult, ((AuthResult)value));
        }
    }
}
