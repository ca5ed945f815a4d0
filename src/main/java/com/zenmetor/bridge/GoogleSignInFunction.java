package com.zenmetor.bridge;

import androidx.activity.ComponentActivity;

/** Passes a Google sign-in result to the completion selected by {@code kind}. */
public final class GoogleSignInFunction implements r4.l_2 {
    public final int kind;
    public final r4.l_2 continuation;
    public final ComponentActivity activity;
    public final AuthManager manager;
    public final r4.q_2 action;

    public GoogleSignInFunction(AuthManager authManager, ComponentActivity componentActivity, r4.q_2 action, r4.l_2 continuation, int kind) {
        super();
        this.kind = kind;
        this.manager = authManager;
        this.activity = componentActivity;
        this.action = action;
        this.continuation = continuation;
    }

    @Override
    public final Object invoke(Object value) {
        // The value must be a g3.d_2. Kind 0 finishes the credential sign-in and every other kind
        // finishes the web OAuth fallback, both with the same captured arguments.
        switch(this.kind) {
            case 0:
                return AuthManager$signInWithGoogle$1.completeCredentialSignIn(this.manager, this.activity, this.action, this.continuation, ((g3.d_2)value));
            default:
                return AuthManager.fallbackGoogleWebOAuthCompleted(this.manager, this.activity, this.action, this.continuation, ((g3.d_2)value));
        }
    }
}
