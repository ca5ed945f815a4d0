/*
 * Wraps Kotlin one-argument callbacks so each calls a static MainActivity handler with the stored
 * button, activity and argument plus the callback value, returning that handler's result. The kind
 * fixes both casts: kinds 0, 1 and 2 read argument as a String and p1 as UserAccountState, String
 * or Result, while any other kind reads argument as an EditText and p1 as a Result.
 */
package com.zenmetor.bridge;

import android.widget.Button;
import android.widget.EditText;

import kotlin.Result;
import kotlin.jvm.functions.Function1;

public final class FunctionDispatcher implements Function1<Object, Object> {
   public final int kind;
   public final Button button;
   public final MainActivity activity;
   public final Object argument;

   /**
    * Always kind 3, which lands in the default branch where an EditText argument is expected.
    */
   public FunctionDispatcher(Button button, MainActivity activity, EditText argument) {
      this.kind = 3;
      this.button = button;
      this.activity = activity;
      this.argument = argument;
   }

   /**
    * The String argument fits kinds 0 to 2 only, since the default branch casts argument to
    * EditText.
    */
   public FunctionDispatcher(Button button, String text, MainActivity activity, int kind) {
      this.kind = kind;
      this.button = button;
      this.argument = text;
      this.activity = activity;
   }

   @Override
   public final Object invoke(Object p1) {
      switch(this.kind) {
         case 0: {
            UserAccountState state = (UserAccountState)p1;
            return MainActivity.onPhoneOtpAutoVerified(this.button, (String)this.argument, this.activity, state);
         }
         case 1: {
            String message = (String)p1;
            return MainActivity.onPhoneOtpError(this.button, (String)this.argument, this.activity, message);
         }
         case 2: {
            Result<?> result = (Result<?>)p1;
            return MainActivity.onGoogleSignInResult(this.button, (String)this.argument, this.activity, result);
         }
         default: {
            Result<?> result = (Result<?>)p1;
            return MainActivity.onOtpVerifyResult(this.button, this.activity, (EditText)this.argument, result);
         }
      }
   }
}
