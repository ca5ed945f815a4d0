package com.zenmetor.bridge;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class WindowInsetsDispatcher implements OnApplyWindowInsetsListener {
   public final int kind;
   public final int index;
   public final MainActivity activity;

   /**
    * The two constructors differ only in parameter order: index first gives kind 0, activity first
    * gives kind 1. Swapping the arguments at a call site changes which handler runs.
    */
   public WindowInsetsDispatcher(int index, MainActivity activity) {
      this.kind = 0;
      this.index = index;
      this.activity = activity;
   }

   public WindowInsetsDispatcher(MainActivity activity, int index) {
      this.kind = 1;
      this.activity = activity;
      this.index = index;
   }

   @Override
   public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
      switch(this.kind) {
         case 0:
            return MainActivity.applyBottomNavInsets(this.index, this.activity, v, insets);
         default:
            MainActivity activity = this.activity;
            return MainActivity.applyTopAppBarInsets(this.index, activity, v, insets);
      }
   }
}
