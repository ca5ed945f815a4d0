package com.zenmetor.bridge;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class WindowInsetsDispatcher implements OnApplyWindowInsetsListener {
   public final int kind;
   public final int padding;
   public final MainActivity activity;

   /**
    * The two constructors differ only in parameter order: padding first gives kind 0, activity first
    * gives kind 1. Swapping the arguments at a call site changes which handler runs.
    */
   public WindowInsetsDispatcher(int padding, MainActivity activity) {
      this.kind = 0;
      this.padding = padding;
      this.activity = activity;
   }

   public WindowInsetsDispatcher(MainActivity activity, int padding) {
      this.kind = 1;
      this.activity = activity;
      this.padding = padding;
   }

   @Override
   public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
      switch(this.kind) {
         case 0:
            return MainActivity.applyBottomNavInsets(this.padding, this.activity, v, insets);
         default:
            return MainActivity.applyTopAppBarInsets(this.padding, this.activity, v, insets);
      }
   }
}
