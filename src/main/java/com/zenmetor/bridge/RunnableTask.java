/*
 * Holds the activity and four home feature strings until run passes them to showHomeFeatureLines.
 * The only constructor sets kind 0, so the switch always takes that branch; the constructor's
 * argument order (crash, danger, dashcam, live) matches the handler call, so swapping arguments
 * swaps the lines shown.
 */
package com.zenmetor.bridge;

public final class RunnableTask implements Runnable {
   public final int kind;
   public final Object crash;
   public final Object activity;
   public final Object danger;
   public final Object dashcam;
   public final Object live;

   /**
    * The activity and the four home feature lines are kept for the UI thread.
    */
   public RunnableTask(MainActivity activity, String crash, String danger, String dashcam, String live) {
      this.kind = 0;
      this.crash = crash;
      this.activity = activity;
      this.danger = danger;
      this.dashcam = dashcam;
      this.live = live;
   }

   @Override
   public final void run() {
      switch(this.kind) {
         case 0: {
            MainActivity.showHomeFeatureLines((MainActivity)this.activity, (String)this.crash, (String)this.danger, (String)this.dashcam, (String)this.live);
            break;
         }
      }

   }
}
