package com.zenmetor.bridge;

import android.content.Context;

/** Passes an auth result to the AuthManager completion selected by {@code kind}. */
public final class AuthFlowFunction implements r4.l_2 {
    public final int kind;
    public final Context context;
    public final r4.q_2 action;
    public final r4.l_2 continuation;
    public final AuthManager manager;

    /**
     * Manager comes first and kind last. All four captured values go unchanged to whichever
     * handler kind selects.
     */
    public AuthFlowFunction(AuthManager authManager, Context context, r4.q_2 action, r4.l_2 continuation, int kind) {
        super();
        this.kind = kind;
        this.manager = authManager;
        this.context = context;
        this.action = action;
        this.continuation = continuation;
    }

    @Override
    public final Object invoke(Object value) {
        // The value must be a g3.d_2 or the cast throws ClassCastException. Kind 0 completes email
        // sign-in or registration, 1 completes email sign-in, and all others complete phone OTP
        // verification.
        switch(this.kind) {
            case 0:
                return AuthManager.signInWithEmailOrRegisterCompleted(this.manager, this.context, this.action, this.continuation, ((g3.d_2)value));
            case 1:
                return AuthManager.completeEmailSignIn(this.manager, this.context, this.action, this.continuation, ((g3.d_2)value));
            default:
                return AuthManager.verifyPhoneOtpCompleted(this.manager, this.context, this.action, this.continuation, ((g3.d_2)value));
        }
    }
}
