/*
 * Routes sign-in button clicks to static MainActivity handlers, passing the activity, the stored
 * TripleFunctionAdapter and the clicked view. Kinds 0 to 3 and 4 to 7 form matching sets (Google
 * sign-in, email sign-in, send code, verify code), the second set being the gate versions.
 */
package com.zenmetor.bridge;

import android.view.View;

public final class NavClickDispatcher implements View.OnClickListener {
   public final int kind;
   public final MainActivity activity;
   /**
    * Passed through untouched; as a TripleFunctionAdapter it sends a restored contact, speed limit
    * and note to a regular or gate restore handler chosen by its own kind, which is set apart from
    * this one.
    */
   public final TripleFunctionAdapter onRestored;

   public NavClickDispatcher(MainActivity activity, TripleFunctionAdapter onRestored, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.onRestored = onRestored;
   }

   @Override
   public final void onClick(View view) {
      // Kinds 0 to 6 are explicit. Any other value, negatives included, runs the gate verify-code
      // handler.
      switch(this.kind) {
         case 0:
            MainActivity.onGoogleSignInClick(this.activity, this.onRestored, view);
            break;
         case 1:
            MainActivity.onEmailSignInClick(this.activity, this.onRestored, view);
            break;
         case 2:
            MainActivity.onSendOtpClick(this.activity, this.onRestored, view);
            break;
         case 3:
            MainActivity.onVerifyOtpClick(this.activity, this.onRestored, view);
            break;
         case 4:
            MainActivity.onGateGoogleSignInClick(this.activity, this.onRestored, view);
            break;
         case 5:
            MainActivity.onGateEmailSignInClick(this.activity, this.onRestored, view);
            break;
         case 6:
            MainActivity.onGateSendOtpClick(this.activity, this.onRestored, view);
            break;
         default:
            MainActivity.onGateVerifyOtpClick(this.activity, this.onRestored, view);
      }

   }
}
