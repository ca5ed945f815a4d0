/*
 * Draws a compass dial: a filled, outlined ring with twelve ticks, the four cardinal letters and,
 * when a heading is set, a needle and tail rotated by it around a center dot. setHasHeading and
 * setHeadingDeg store their value and call invalidate, so the next onDraw repaints with it; all
 * geometry is recomputed from the current size on each draw.
 */
package com.zenmetor.bridge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public final class CompassDialView extends View {
   private boolean hasHeading;
   /**
    * Always within 0 to 360 after setHeadingDeg; applied as a clockwise rotation.
    */
   private float headingDeg;
   private final Paint labelPaint;
   private final Paint northPaint;
   private final Paint needlePaint;
   private final Paint tailPaint;
   private final Paint centerPaint;
   private final Paint ringBgPaint;
   private final Paint ringStrokePaint;
   private final Paint tickPaint;

   public CompassDialView(Context context) {
      this(context, null);
   }

   public CompassDialView(Context context, AttributeSet attrs) {
      super(context, attrs);
      // Flag 1 is anti-aliasing; every paint is built once here, so onDraw creates none.
      Paint paint = new Paint(1);
      paint.setColor(Color.parseColor("#0D1322"));
      paint.setStyle(Paint.Style.FILL);
      this.ringBgPaint = paint;
      paint = new Paint(1);
      paint.setColor(Color.parseColor("#243044"));
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(4.0F);
      this.ringStrokePaint = paint;
      paint = new Paint(1);
      paint.setColor(Color.parseColor("#475569"));
      paint.setStrokeWidth(2.0F);
      this.tickPaint = paint;
      paint = new Paint(1);
      paint.setColor(Color.parseColor("#38BDF8"));
      paint.setTextSize(28.0F);
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setFakeBoldText(true);
      this.northPaint = paint;
      paint = new Paint(1);
      paint.setColor(Color.parseColor("#94A3B8"));
      paint.setTextSize(24.0F);
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setFakeBoldText(true);
      this.labelPaint = paint;
      paint = new Paint(1);
      paint.setColor(Color.parseColor("#38BDF8"));
      paint.setStyle(Paint.Style.FILL);
      this.needlePaint = paint;
      paint = new Paint(1);
      paint.setColor(Color.parseColor("#334155"));
      paint.setStyle(Paint.Style.FILL);
      this.tailPaint = paint;
      paint = new Paint(1);
      paint.setColor(Color.parseColor("#F1F5F9"));
      paint.setStyle(Paint.Style.FILL);
      this.centerPaint = paint;
   }

   public final boolean getHasHeading() {
      return this.hasHeading;
   }

   public final float getHeadingDeg() {
      return this.headingDeg;
   }

   @Override
   public void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float cx = (float)this.getWidth() / 2.0F;
      float cy = (float)this.getHeight() / 2.0F;
      // Example: a 200 by 300 view gives cx 100, cy 150 and radius 90. When the smaller half is 20
      // or less, the radius is at most 10 and nothing is drawn.
      float radius = Math.min(cx, cy) - 10.0F;
      if (!(radius <= 10.0F)) {
         canvas.drawCircle(cx, cy, radius, this.ringBgPaint);
         canvas.drawCircle(cx, cy, radius, this.ringStrokePaint);
         // One tick every 30 degrees (0 until 360 step 30); the cardinal ones are longer.
         int angle = 0;
         int last = 360 - 30;
         int step = 30;
         if (step > 0 && angle <= last || step < 0 && last <= angle) {
            while(true) {
               double rad = Math.toRadians(angle);
               // With radius 90, cardinal ticks run from 72 to 87 and the others from 80 to 87.
               double tickLen = angle % 90 == 0 ? radius - 18.0F : radius - 10.0F;
               // Sine for x and minus cosine for y put angle 0 at the top, with angles turning
               // clockwise.
               float x1 = (float)(Math.sin(rad) * tickLen) + cx;
               float y1 = cy - (float)(tickLen * Math.cos(rad));
               double outer = radius - 3.0F;
               canvas.drawLine(x1, y1, (float)(Math.sin(rad) * outer) + cx, cy - (float)(Math.cos(rad) * outer), this.tickPaint);
               if (angle == last) {
                  break;
               }

               angle += step;
            }
         }

         // drawText places text by its baseline, so the small added y offsets push each letter
         // down toward its point 34 pixels inside the rim.
         float labelR = radius - 34.0F;
         canvas.drawText("N", cx, cy - labelR + 9.0F, this.northPaint);
         canvas.drawText("E", cx + labelR, cy + 8.0F, this.labelPaint);
         canvas.drawText("S", cx, cy + labelR + 8.0F, this.labelPaint);
         canvas.drawText("W", cx - labelR, cy + 8.0F, this.labelPaint);
         if (this.hasHeading) {
            // save and restore confine the rotation to the needle and tail, so the dot drawn after
            // them uses the unrotated canvas; the tail is drawn first so the needle covers it. The
            // tip reaches 0.56 of the radius, the tail 0.36.
            canvas.save();
            canvas.rotate(this.headingDeg, cx, cy);
            Path needle = new Path();
            needle.moveTo(cx, cy - radius * 0.56F);
            needle.lineTo(cx + 12.0F, cy);
            needle.lineTo(cx - 12.0F, cy);
            needle.close();
            Path tail = new Path();
            tail.moveTo(cx, cy + radius * 0.36F);
            tail.lineTo(cx + 10.0F, cy);
            tail.lineTo(cx - 10.0F, cy);
            tail.close();
            canvas.drawPath(tail, this.tailPaint);
            canvas.drawPath(needle, this.needlePaint);
            canvas.restore();
         }

         canvas.drawCircle(cx, cy, 8.0F, this.centerPaint);
      }
   }

   public final void setHasHeading(boolean hasHeading) {
      this.hasHeading = hasHeading;
      this.invalidate();
   }

   public final void setHeadingDeg(float deg) {
      // Wraps any float into 0 to 360: -30 gives (-30 + 360) % 360 = 330, and 725 gives (5 + 360)
      // % 360 = 5.
      this.headingDeg = (deg % 360.0F + 360.0F) % 360.0F;
      this.invalidate();
   }
}
