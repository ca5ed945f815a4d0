/*
 * Lets one listener class serve many buttons: each instance stores a kind number and the activity,
 * and onClick forwards the activity and the clicked view to the static MainActivity handler that
 * kind selects. Nothing is checked at construction, so the kind matters only when a click arrives,
 * and all behavior lives in the handlers, not here. The handlers cover the home screen tools and
 * quick actions, account sign out and deletion, trip and live sharing, presets, plan cards and SOS
 * tests.
 */
package com.zenmetor.bridge;

import android.view.View;

public final class ClickDispatcher implements View.OnClickListener {
   /**
    * Fixed at construction and read on every click for the life of the listener.
    */
   public final int kind;
   /**
    * Passed unchanged as the first argument to whichever handler runs.
    */
   public final MainActivity activity;

   /**
    * Accepts any int without a range check; the handler is chosen only in onClick.
    */
   public ClickDispatcher(MainActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      // Each kind maps to exactly one handler. Any value outside 0 to 28, negatives included,
      // reaches the default and runs the settings button handler instead of failing. Every
      // instance holds its number, so renumbering a case silently changes what existing listeners
      // do.
      switch(this.kind) {
         case 0:
            MainActivity.onHomeStartNavClick(this.activity, view);
            break;
         case 1:
            MainActivity.onHomeToolLiveClick(this.activity, view);
            break;
         case 2:
            MainActivity.onHomeToolSettingsClick(this.activity, view);
            break;
         case 3:
            MainActivity.onSaveGoogleKeyClick(this.activity, view);
            break;
         case 4:
            MainActivity.onHomeQuickDashcamClick(this.activity, view);
            break;
         case 5:
            MainActivity.onHomeSafetyShieldClick(this.activity, view);
            break;
         case 6:
            MainActivity.onHomeUnlockSafetyClick(this.activity, view);
            break;
         case 7:
            MainActivity.onHomeToolMapClick(this.activity, view);
            break;
         case 8:
            MainActivity.onTestSosClick(this.activity, view);
            break;
         case 9:
            MainActivity.onHomeToolSensorsClick(this.activity, view);
            break;
         case 10:
            MainActivity.onHomeAccountPillClick(this.activity, view);
            break;
         case 11:
            MainActivity.onDeleteAccountClick(this.activity, view);
            break;
         case 12:
            MainActivity.onSignOutClick(this.activity, view);
            break;
         case 13:
            MainActivity.onShareTripClick(this.activity, view);
            break;
         case 14:
            MainActivity.onPresetWifiClick(this.activity, view);
            break;
         case 15:
            MainActivity.onDangerDismissClick(this.activity, view);
            break;
         case 16:
            MainActivity.onPresetUsbClick(this.activity, view);
            break;
         case 17:
            // The three plan cards use kinds 17 (monthly), 18 (yearly) and 25 (quarterly), so
            // their numbers do not follow plan length order.
            MainActivity.onPlanCardMonthlyClick(this.activity, view);
            break;
         case 18:
            MainActivity.onPlanCardYearlyClick(this.activity, view);
            break;
         case 19:
            MainActivity.onSettingsUpgradePremiumClick(this.activity, view);
            break;
         case 20:
            MainActivity.onShareLiveLinkClick(this.activity, view);
            break;
         case 21:
            MainActivity.onPaywallSubscribeClick(this.activity, view);
            break;
         case 22:
            MainActivity.onToggleStreamClick(this.activity, view);
            break;
         case 23:
            MainActivity.onHomeQuickHomeClick(this.activity, view);
            break;
         case 24:
            // Kind 24 reaches the quick SOS handler and kind 8 the test SOS handler; these are
            // separate methods, so swapping the numbers swaps which handler each button reaches.
            MainActivity.onQuickSosClick(this.activity, view);
            break;
         case 25:
            MainActivity.onPlanCardQuarterlyClick(this.activity, view);
            break;
         case 26:
            MainActivity.onShareLatestCsvClick(this.activity, view);
            break;
         case 27:
            MainActivity.onHomeQuickWorkClick(this.activity, view);
            break;
         case 28:
            MainActivity.onHomePremiumActionClick(this.activity, view);
            break;
         default:
            MainActivity.onSettingsButtonClick(this.activity, view);
      }

   }
}
