package com.zenmetor.bridge;

import android.content.DialogInterface;
import android.media.ToneGenerator;

/**
 * Both kinds share the activity and one ToneGenerator. Kind 0 and any other kind call two
 * different handlers of the crash countdown dialog.
 */
public final class DialogClickDispatcher implements DialogInterface.OnClickListener {
   public final int kind;
   public final MainActivity activity;
   public final ToneGenerator generator;

   public DialogClickDispatcher(MainActivity activity, ToneGenerator generator, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.generator = generator;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch(this.kind) {
         case 0:
            MainActivity.onCrashDialogOk(this.activity, this.generator, dialog, which);
            break;
         default:
            MainActivity.onCrashDialogCallContact(this.activity, this.generator, dialog, which);
      }

   }
}
