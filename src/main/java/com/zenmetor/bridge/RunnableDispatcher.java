/*
 * Carries one of two unrelated jobs as a Runnable: kind 0 renders a SubscriptionState on a
 * MainActivity, any other kind reports an OfflineRegionError for a NativeMapController. first and
 * second are untyped, so wrong types throw ClassCastException only when run executes.
 */
package com.zenmetor.bridge;

import org.maplibre.android.offline.OfflineRegionError;

public final class RunnableDispatcher implements Runnable {
   public final int kind;
   public final Object first;
   public final Object second;

   public RunnableDispatcher(int kind, Object first, Object second) {
      this.kind = kind;
      this.first = first;
      this.second = second;
   }

   @Override
   public final void run() {
      switch(this.kind) {
         case 0:
            MainActivity.renderSubscriptionState((MainActivity)this.first, (SubscriptionState)this.second);
            break;
         default:
            OfflineRegionProgressObserver.reportDownloadError((NativeMapController)this.first, (OfflineRegionError)this.second);
      }

   }
}
