/*
 * Packs four untyped captured values and a kind into a one-argument Kotlin function and, on
 * invoke, casts each one to the type its handler needs. Kind 0 completes auto verification in
 * AuthManager, kind 1 handles a sent OTP code in MainActivity, and every other kind handles an
 * email sign-in result. A value of the wrong type for the kind throws ClassCastException.
 */
package com.zenmetor.bridge;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.auth.AuthResult;

import kotlin.Result;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

/** Passes a result to the handler selected by {@code kind}; the captured values depend on the kind. */
public final class SignInStepFunction implements Function1<Object, Object> {
    public final int kind;
    /**
     * For kind 0 this holds an AuthManager, for kind 1 a MainActivity, and for other kinds a
     * Button.
     */
    public final Object owner;
    /**
     * Despite its name, kind 1 expects a Button here and other kinds above 1 a String.
     */
    public final Object activity;
    /**
     * Kind 0 expects a Function3, kind 1 a View, and other kinds an EditText.
     */
    public final Object callback;
    /**
     * Kind 0 expects a Function1, kind 1 a String, and other kinds the MainActivity.
     */
    public final Object extra;

    public SignInStepFunction(Object owner, Object activity, Object callback, Object extra, int kind) {
        super();
        this.kind = kind;
        this.owner = owner;
        this.activity = activity;
        this.callback = callback;
        this.extra = extra;
    }

    @Override
    public final Object invoke(Object value) {
        // The value must be an AuthResult for kind 0, a String for kind 1 and a kotlin Result for
        // the others.
        switch(this.kind) {
            case 0:
                return AuthManager.completeAutoVerification(((AuthManager)this.owner), ((Activity)this.activity), ((Function3)this.callback), ((Function1)this.extra), ((AuthResult)value));
            case 1:
                return MainActivity.onPhoneOtpCodeSent(((MainActivity)this.owner), ((Button)this.activity), ((View)this.callback), ((String)this.extra), ((String)value));
            default:
                return MainActivity.onEmailSignInResult(((Button)this.owner), ((String)this.activity), ((EditText)this.callback), ((MainActivity)this.extra), ((Result<?>)value));
        }
    }
}
