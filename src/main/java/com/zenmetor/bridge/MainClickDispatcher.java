/*
 * Routes clicks by kind: each instance keeps a kind and the activity, and a click calls the static
 * MainActivity handler that kind picks, passing the activity and the clicked view. Its handlers
 * cover the home live share shortcut, dashcam toggle and lock, OBD connect, data refreshes,
 * offline download, the paywall actions, closing settings, the privacy link, and clearing trips
 * and cache.
 */
package com.zenmetor.bridge;

import android.view.View;

public final class MainClickDispatcher implements View.OnClickListener {
   /**
    * Set once in the constructor and read on every click.
    */
   public final int kind;
   public final MainActivity activity;

   /**
    * Kind numbers here are independent of ClickDispatcher's: kind 0 here is the live share
    * shortcut, while there it is the start navigation handler.
    */
   public MainClickDispatcher(MainActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void onClick(View view) {
      // Kinds 0 to 14 are explicit, and any other value runs the settings restore purchase handler. A new
      // case added as 15 or above would take over listeners that now reach the default.
      switch(this.kind) {
         case 0:
            MainActivity.onHomeQuickLiveShareClick(this.activity, view);
            break;
         case 1:
            MainActivity.onDashcamToggleClick(this.activity, view);
            break;
         case 2:
            MainActivity.onObdConnectClick(this.activity, view);
            break;
         case 3:
            MainActivity.onDashcamLockClick(this.activity, view);
            break;
         case 4:
            MainActivity.onRefreshAgpsClick(this.activity, view);
            break;
         case 5:
            MainActivity.onRefreshLogsClick(this.activity, view);
            break;
         case 6:
            MainActivity.onPaywallRestoreClick(this.activity, view);
            break;
         case 7:
            MainActivity.onDownloadOfflineClick(this.activity, view);
            break;
         case 8:
            MainActivity.onPaywallManageClick(this.activity, view);
            break;
         case 9:
            MainActivity.onPaywallCloseClick(this.activity, view);
            break;
         case 10:
            MainActivity.onCloseSettingsClick(this.activity, view);
            break;
         case 11:
            MainActivity.onGatePrivacyLinkClick(this.activity, view);
            break;
         case 12:
            MainActivity.onPaywallDebugToggleClick(this.activity, view);
            break;
         case 13:
            MainActivity.onClearTripsClick(this.activity, view);
            break;
         case 14:
            MainActivity.onClearCacheClick(this.activity, view);
            break;
         default:
            MainActivity.onSettingsRestorePurchaseClick(this.activity, view);
      }

   }
}
