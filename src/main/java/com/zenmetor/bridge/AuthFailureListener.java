/*
 * Adapts a task OnFailureListener to five static AuthManager failure reporters, each given the
 * captured Kotlin callback and the exception unchanged. Kind 0 reports credential sign-in, 1 phone
 * OTP, 2 account deletion and 3 the fallback; kind 4 and every other value report
 * auto-verification failure.
 */
package com.zenmetor.bridge;

import com.google.android.gms.tasks.OnFailureListener;

import kotlin.jvm.functions.Function1;

/** Reports a failed task through {@code callback} with the handler selected by {@code kind}. */
public final class AuthFailureListener implements OnFailureListener {
    public final int kind;
    /**
     * Passed first to whichever reporter runs; the listener never calls it itself.
     */
    public final Function1 callback;

    public AuthFailureListener(int kind, Function1 callback) {
        super();
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void onFailure(Exception exception) {
        switch (this.kind) {
            case 0:
                AuthManager.reportCredentialSignInFailure(this.callback, exception);
                return;
            case 1:
                AuthManager.verifyPhoneOtpFailed(this.callback, exception);
                return;
            case 2:
                AuthManager.reportDeleteAccountFailure(this.callback, exception);
                return;
            case 3:
                AuthManager.reportFallbackFailure(this.callback, exception);
                return;
            default:
                AuthManager.reportAutoVerifyFailure(this.callback, exception);
        }
    }
}
