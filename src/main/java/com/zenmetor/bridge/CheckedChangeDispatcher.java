/*
 * Forwards each checked change of a compound button, with the button and its new state, to one of
 * four static MainActivity handlers picked by kind. Kinds 0 to 2 cast owner to
 * SafetyToggleListener, and any other kind casts it to MainActivity, so an owner of the wrong type
 * throws only when the toggle fires.
 */
package com.zenmetor.bridge;

import android.widget.CompoundButton;

public final class CheckedChangeDispatcher implements CompoundButton.OnCheckedChangeListener {
   public final int kind;
   public final Object owner;

   public CheckedChangeDispatcher(Object owner, int kind) {
      this.kind = kind;
      this.owner = owner;
   }

   @Override
   public final void onCheckedChanged(CompoundButton button, boolean checked) {
      switch(this.kind) {
         case 0:
            MainActivity.onDynamicSpeedLimitChanged((SafetyToggleListener)this.owner, button, checked);
            break;
         case 1:
            MainActivity.onAutoNightChanged((SafetyToggleListener)this.owner, button, checked);
            break;
         case 2:
            MainActivity.onPipEnabledChanged((SafetyToggleListener)this.owner, button, checked);
            break;
         default:
            MainActivity.onGoogleConfigToggled((MainActivity)this.owner, button, checked);
      }

   }
}
