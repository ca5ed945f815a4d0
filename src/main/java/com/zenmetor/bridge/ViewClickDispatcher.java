package com.zenmetor.bridge;

import android.view.View;

/**
 * Both kinds pass the same holder. Kind 0 and any other kind run the two different button handlers
 * of the safety settings (save SOS, reset trip score).
 */
public final class ViewClickDispatcher implements View.OnClickListener {
   public final int kind;
   public final AuthResultFunction holder;

   public ViewClickDispatcher(AuthResultFunction holder, int kind) {
      this.kind = kind;
      this.holder = holder;
   }

   @Override
   public final void onClick(View view) {
      switch(this.kind) {
         case 0:
            MainActivity.onSaveSosClick(this.holder, view);
            break;
         default:
            MainActivity.onResetTripScoreClick(this.holder, view);
      }

   }
}
