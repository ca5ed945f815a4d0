package com.zenmetor.bridge;

import android.view.View;

/**
 * This click table is numbered independently of the other click dispatcher, so the same kind value
 * means a different handler here.
 */
public final class MainClickDispatcher implements View.OnClickListener {
   public final int kind;
   public final MainActivity activity;

   public MainClickDispatcher(MainActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      // Kinds 0 to 14 are explicit, and any other value runs the account form reset handler. A new
      // case added as 15 or above would take over listeners that now reach the default.
      switch(this.kind) {
         case 0:
            MainActivity.onboardingDemo$lambda$26(this.activity, view);
            break;
         case 1:
            MainActivity.addDemoQuickCard$lambda$15(this.activity, view);
            break;
         case 2:
            MainActivity.applyRadiusToCircle$lambda$50(this.activity, view);
            break;
         case 3:
            MainActivity.addDemoQuickCard$lambda$20(this.activity, view);
            break;
         case 4:
            MainActivity.applySensitivityToCircle$lambda$52(this.activity, view);
            break;
         case 5:
            MainActivity.bindHome$lambda$91(this.activity, view);
            break;
         case 6:
            MainActivity.hypothesisSetupCard$lambda$48$lambda$39(this.activity, view);
            break;
         case 7:
            MainActivity.showManualEntryDialog$lambda$25(this.activity, view);
            break;
         case 8:
            MainActivity.hypothesisSetupCard$lambda$48(this.activity, view);
            break;
         case 9:
            MainActivity.applyStartNavCardState$lambda$115$lambda$113(this.activity, view);
            break;
         case 10:
            MainActivity.onboardingDone$lambda$11(this.activity, view);
            break;
         case 11:
            MainActivity.onAccountActionClick$lambda$3$lambda$2(this.activity, view);
            break;
         case 12:
            MainActivity.handleHeatStatusTap$lambda$29(this.activity, view);
            break;
         case 13:
            MainActivity.addSharedCard$lambda$10(this.activity, view);
            break;
         case 14:
            MainActivity.setupRuntimeModules$lambda$50(this.activity, view);
            break;
         default:
            MainActivity.resetAccountForm$lambda$23(this.activity, view);
      }

   }
}
