package com.zenmetor.bridge;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class WindowInsetsPadder implements OnApplyWindowInsetsListener {
   public final int kind;
   public final int paddingTop;
   public final int paddingBottom;

   /**
    * Arguments go top padding, bottom padding, then kind. Kind 0 goes to the banner handler and anything else to
    * the HUD handler.
    */
   public WindowInsetsPadder(int paddingTop, int paddingBottom, int kind) {
      this.kind = kind;
      this.paddingTop = paddingTop;
      this.paddingBottom = paddingBottom;
   }

   @Override
   public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
      switch(this.kind) {
         case 0:
            return MainActivity.applyDangerBannerInsets(this.paddingTop, this.paddingBottom, view, insets);
         default:
            return MainActivity.applyNavHudInsets(this.paddingTop, this.paddingBottom, view, insets);
      }
   }
}
