package com.zenmetor.bridge;

import android.view.View;

/**
 * Every handler receives the activity and the same TripleFunctionAdapter instance given at
 * construction.
 */
public final class NavClickDispatcher implements View.OnClickListener {
   public final int kind;
   public final MainActivity activity;
   public final TripleFunctionAdapter navigator;

   public NavClickDispatcher(MainActivity activity, TripleFunctionAdapter navigator, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.navigator = navigator;
   }

   @Override
   public final void onClick(View view) {
      // Kinds 0 to 6 are explicit. Any other value, negatives included, runs the lambda$32 event
      // card handler.
      switch(this.kind) {
         case 0:
            MainActivity.onAccountActionClicked$lambda$62(this.activity, this.navigator, view);
            break;
         case 1:
            MainActivity.onAccountSectionTap$lambda$56(this.activity, this.navigator, view);
            break;
         case 2:
            MainActivity.onAccountActionClicked$lambda$59$lambda$58(this.activity, this.navigator, view);
            break;
         case 3:
            MainActivity.onAccountActionClicked$lambda$60(this.activity, this.navigator, view);
            break;
         case 4:
            MainActivity.eventCard$lambda$35$lambda$31(this.activity, this.navigator, view);
            break;
         case 5:
            MainActivity.eventCard$lambda$35$lambda$33(this.activity, this.navigator, view);
            break;
         case 6:
            MainActivity.onEventCardActionClick(this.activity, this.navigator, view);
            break;
         default:
            MainActivity.eventCard$lambda$35$lambda$32(this.activity, this.navigator, view);
      }

   }
}
