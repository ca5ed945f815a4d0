package com.zenmetor.bridge;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

/**
 * Both kinds pass the same activity, holder and preferences to the safety checkbox handlers. Kind
 * 0 and any other kind differ only in which of the two handlers runs.
 */
public final class PrefsCheckedListener implements CompoundButton.OnCheckedChangeListener {
   public final int kind;
   public final MainActivity activity;
   public final AuthResultFunction holder;
   public final SharedPreferences preferences;

   public PrefsCheckedListener(MainActivity activity, AuthResultFunction holder, SharedPreferences preferences, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.holder = holder;
      this.preferences = preferences;
   }

   @Override
   public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      switch(this.kind) {
         case 0:
            MainActivity.onCrashDetectChanged(this.activity, this.holder, this.preferences, buttonView, isChecked);
            break;
         default:
            MainActivity.onNearbyAlertsChanged(this.activity, this.holder, this.preferences, buttonView, isChecked);
      }

   }
}
