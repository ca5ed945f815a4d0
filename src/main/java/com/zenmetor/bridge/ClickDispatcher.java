package com.zenmetor.bridge;

import android.view.View;

/**
 * One click listener class serves many MainActivity handlers, and the kind picks which one runs.
 */
public final class ClickDispatcher implements View.OnClickListener {
   public final int kind;
   public final MainActivity activity;

   /**
    * The activity is held strongly, so it stays reachable for as long as a view keeps this
    * listener.
    */
   public ClickDispatcher(MainActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      // Each kind maps to exactly one handler. Any value outside 0 to 28, negatives included,
      // reaches the default and runs the onboarding note handler instead of failing. Every
      // instance holds its number, so renumbering a case silently changes what existing listeners
      // do.
      switch(this.kind) {
         case 0:
            MainActivity.showPendingDemoNav$lambda$14(this.activity, view);
            break;
         case 1:
            MainActivity.onboardingWarns$lambda$5(this.activity, view);
            break;
         case 2:
            MainActivity.showOnboardingNoteStep$lambda$17(this.activity, view);
            break;
         case 3:
            MainActivity.showManualEntryDialog$lambda$23(this.activity, view);
            break;
         case 4:
            MainActivity.onboardingDemo$lambda$24(this.activity, view);
            break;
         case 5:
            MainActivity.onboardingPermCard$lambda$3(this.activity, view);
            break;
         case 6:
            MainActivity.onboardingContacts$lambda$2(this.activity, view);
            break;
         case 7:
            MainActivity.openMapSearch$lambda$45(this.activity, view);
            break;
         case 8:
            MainActivity.showIncomingCrashAlertForTesting$lambda$18(this.activity, view);
            break;
         case 9:
            MainActivity.onboardingWarns$lambda$6(this.activity, view);
            break;
         case 10:
            MainActivity.onAccountSectionTap$lambda$55(this.activity, view);
            break;
         case 11:
            MainActivity.accountDialogSaveClicked$lambda$58(this.activity, view);
            break;
         case 12:
            MainActivity.showAccountEditDialog$lambda$57(this.activity, view);
            break;
         case 13:
            MainActivity.onSharedNavClick$lambda$56(this.activity, view);
            break;
         case 14:
            MainActivity.onHypothesisDoctorChanged$lambda$50$lambda$44(this.activity, view);
            break;
         case 15:
            MainActivity.parseBookingFromNotification$lambda$71(this.activity, view);
            break;
         case 16:
            MainActivity.onHypothesisDoctorChanged$lambda$50$lambda$43(this.activity, view);
            break;
         case 17:
            MainActivity.applyPremium$lambda$78(this.activity, view);
            break;
         case 18:
            MainActivity.applyPremium$lambda$85$lambda$77(this.activity, view);
            break;
         case 19:
            MainActivity.upgradePremiumClicked$lambda$75(this.activity, view);
            break;
         case 20:
            MainActivity.onSharedNavClick$lambda$53(this.activity, view);
            break;
         case 21:
            MainActivity.loadPremiumPanel$lambda$74(this.activity, view);
            break;
         case 22:
            MainActivity.onHypothesisDoctorChanged$lambda$50$lambda$42(this.activity, view);
            break;
         case 23:
            MainActivity.showPendingDemoNav$lambda$12(this.activity, view);
            break;
         case 24:
            MainActivity.showIncomingCrashNotification$lambda$21(this.activity, view);
            break;
         case 25:
            MainActivity.applyPremium$lambda$80(this.activity, view);
            break;
         case 26:
            MainActivity.onSharedNavClick$lambda$55(this.activity, view);
            break;
         case 27:
            MainActivity.showPendingDemoNav$lambda$13(this.activity, view);
            break;
         case 28:
            MainActivity.upgradePremiumClicked$lambda$76(this.activity, view);
            break;
         default:
            MainActivity.showOnboardingNoteStep$lambda$16(this.activity, view);
      }

   }
}
