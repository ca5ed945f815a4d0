package com.zenmetor.bridge;

import android.content.DialogInterface;
import android.media.ToneGenerator;

/**
 * The tone's frequency, duration and label are fixed at creation. The handler receives those same
 * values whichever button fires it.
 */
public final class ToneDialogClickListener implements DialogInterface.OnClickListener {
   public final MainActivity activity;
   public final ToneGenerator generator;
   public final double frequency;
   public final double duration;
   public final String label;

   public ToneDialogClickListener(MainActivity activity, ToneGenerator generator, double frequency, double duration, String label) {
      this.activity = activity;
      this.generator = generator;
      this.frequency = frequency;
      this.duration = duration;
      this.label = label;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      MainActivity.onCrashDialogSendSos(this.activity, this.generator, this.frequency, this.duration, this.label, dialog, which);
   }
}
