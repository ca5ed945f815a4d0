package com.zenmetor.bridge;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class WindowInsetsPadder implements OnApplyWindowInsetsListener {
   public final int kind;
   public final int first;
   public final int second;

   /**
    * Arguments go first, second, then kind. Kind 0 goes to the toast handler and anything else to
    * the demo card handler.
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
            return MainActivity.toast$lambda$38(this.first, this.second, view, insets);
         default:
            return MainActivity.addDemoQuickCard$lambda$17(this.first, this.second, view, insets);
      }
   }
}
