package com.zenmetor.bridge;

import android.content.DialogInterface;
import android.media.ToneGenerator;

/**
 * The crash's impact, speed and SOS contact are fixed at creation. The handler receives those same
 * values whichever button fires it.
 */
public final class ToneDialogClickListener implements DialogInterface.OnClickListener {
   public final MainActivity activity;
   public final ToneGenerator generator;
   public final double impactG;
   public final double preSpeedKmh;
   public final String contact;

   public ToneDialogClickListener(MainActivity activity, ToneGenerator generator, double impactG, double preSpeedKmh, String contact) {
      this.activity = activity;
      this.generator = generator;
      this.impactG = impactG;
      this.preSpeedKmh = preSpeedKmh;
      this.contact = contact;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      MainActivity.onCrashDialogSendSos(this.activity, this.generator, this.impactG, this.preSpeedKmh, this.contact, dialog, which);
   }
}
