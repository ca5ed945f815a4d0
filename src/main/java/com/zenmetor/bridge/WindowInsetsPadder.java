package com.zenmetor.bridge;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class WindowInsetsPadder implements OnApplyWindowInsetsListener {
   public final int kind;
   public final int first;
   public final int second;

   /**
    * Arguments go first, second, then kind. Kind 0 goes to the banner handler and anything else to
    * the HUD handler.
    */
   public WindowInsetsPadder(int first, int second, int kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
   }

   @Override
   public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
      switch(this.kind) {
         case 0:
            return MainActivity.applyDangerBannerInsets(this.first, this.second, view, insets);
         default:
            return MainActivity.applyNavHudInsets(this.first, this.second, view, insets);
      }
   }
}
