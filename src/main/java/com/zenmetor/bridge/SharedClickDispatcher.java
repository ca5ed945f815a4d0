/*
 * Routes clicks for two unrelated views by kind, and the meaning of first and second flips with
 * it: for kind 0 they are SharedPreferences and MainActivity for the gate skip; otherwise they are
 * a NativeMapController and the tapped NavPlace for a saved place row.
 */
package com.zenmetor.bridge;

import android.content.SharedPreferences;
import android.view.View;

public final class SharedClickDispatcher implements View.OnClickListener {
   public final int kind;
   public final Object first;
   public final Object second;

   public SharedClickDispatcher(int kind, Object first, Object second) {
      this.kind = kind;
      this.first = first;
      this.second = second;
   }

   @Override
   public final void onClick(View view) {
      switch(this.kind) {
         case 0:
            MainActivity.onGateSkipClick((SharedPreferences)this.first, (MainActivity)this.second, view);
            break;
         default:
            NativeMapController.onSavedPlaceRowTap((NativeMapController)this.first, (NavPlace)this.second, view);
      }

   }
}
