/*
 * Forwards each window insets pass to applyOverlayInsets with four padding values, two views and
 * the activity captured at construction, and returns that handler's insets to the framework for
 * further dispatch. The captured paddings are final, so every pass gets the same numbers however
 * the views' padding changes in between.
 */
package com.zenmetor.bridge;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class WindowInsetsBinder implements OnApplyWindowInsetsListener {
   public final int paddingLeft;
   public final int paddingTop;
   public final int paddingRight;
   public final int paddingBottom;
   public final View anchorView;
   public final View secondView;
   public final MainActivity activity;

   public WindowInsetsBinder(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, View anchorView, View secondView, MainActivity activity) {
      this.paddingLeft = paddingLeft;
      this.paddingTop = paddingTop;
      this.paddingRight = paddingRight;
      this.paddingBottom = paddingBottom;
      this.anchorView = anchorView;
      this.secondView = secondView;
      this.activity = activity;
   }

   @Override
   public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
      return MainActivity.applyOverlayInsets(this.paddingLeft, this.paddingTop, this.paddingRight, this.paddingBottom, this.anchorView, this.secondView, this.activity, view, insets);
   }
}
