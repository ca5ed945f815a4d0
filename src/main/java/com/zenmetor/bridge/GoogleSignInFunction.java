package com.zenmetor.bridge;

import androidx.activity.ComponentActivity;

import com.google.firebase.auth.AuthResult;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

/** Passes a Google sign-in result to the completion selected by {@code kind}. */
public final class GoogleSignInFunction implements Function1<Object, Object> {
    public final int kind;
    public final Function1 onResult;
    public final ComponentActivity activity;
    public final AuthManager manager;
    public final Function3 onRestored;

    public GoogleSignInFunction(AuthManager authManager, ComponentActivity componentActivity, Function3 onRestored, Function1 onResult, int kind) {
        super();
        this.kind = kind;
        this.manager = authManager;
        this.activity = componentActivity;
        this.onRestored = onRestored;
        this.onResult = onResult;
    }

    @Override
    public final Object invoke(Object value) {
        // The value must be an AuthResult. Kind 0 finishes the credential sign-in and every other kind
        // finishes the web OAuth fallback, both with the same captured arguments.
        switch(this.kind) {
            case 0:
                return AuthManager.completeCredentialSignIn(this.manager, this.activity, this.onRestored, this.onResult, ((AuthResult)value));
            default:
                return AuthManager.fallbackGoogleWebOAuthCompleted(this.manager, this.activity, this.onRestored, this.onResult, ((AuthResult)value));
        }
    }
}
