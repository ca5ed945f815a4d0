/*
 * Draws a filled line chart of up to the 40 newest RSRP readings. setSamples stores a copy of the
 * newest 40 values and calls invalidate. onDraw then clamps each value to -125..-60, maps it onto
 * a padded plot area, and marks the newest point with a dot colored by signal band. Until a
 * non-empty list is set, only the grid lines and a waiting label are drawn.
 */
package com.zenmetor.bridge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/* Canvas sparkline of recent RSRP signal samples. */
public final class SignalSparkView extends View {
    private final Paint gridPaint;
    private final Paint linePaint;
    private final Paint fillPaint;
    private final Paint dotPaint;
    private final Paint labelPaint;
    /**
     * Starts empty, so onDraw shows the waiting label. setSamples replaces it with a private copy,
     * so later changes to the caller's list appear only after setSamples is called again.
     */
    private List<Integer> samples = Collections.emptyList();

    public SignalSparkView(Context context) {
        this(context, null);
    }

    public SignalSparkView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Paint gridPaint = new Paint(1);
        gridPaint.setColor(Color.parseColor("#1E293B"));
        gridPaint.setStrokeWidth(2.0F);
        this.gridPaint = gridPaint;
        Paint linePaint = new Paint(1);
        linePaint.setColor(Color.parseColor("#38BDF8"));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4.5F);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        this.linePaint = linePaint;
        Paint fillPaint = new Paint(1);
        fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint = fillPaint;
        Paint dotPaint = new Paint(1);
        dotPaint.setStyle(Paint.Style.FILL);
        this.dotPaint = dotPaint;
        Paint labelPaint = new Paint(1);
        labelPaint.setColor(Color.parseColor("#64748B"));
        labelPaint.setTextSize(24.0F);
        this.labelPaint = labelPaint;
    }

    /**
     * Picks one of four colors by descending threshold: -80 and above, -92 and above, -105 and
     * above, then everything lower. For example, -85 gets the second color and -110 the fourth.
     */
    private final int rsrpColor(int value) {
        return value >= -80 ? Color.parseColor("#10B981") : 
               value >= -92 ? Color.parseColor("#38BDF8") : 
               value >= -105 ? Color.parseColor("#F59E0B") : 
               Color.parseColor("#F43F5E");
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The plot area leaves 16 px at left and right, 18 at the top and 20 at the bottom. A 300
        // by 120 view gives a 268 by 82 plot.
        float width = ((float) getWidth()) - 16.0f - 16.0f;
        float height = (((float) getHeight()) - 18.0f) - 20.0f;
        // A view that is not yet laid out, or is too small for the padding, draws nothing.
        if (width <= 0.0f || height <= 0.0f) {
            return;
        }
        
        // Draw subtle horizontal grid lines
        for (float factor : Arrays.asList(0.15f, 0.5f, 0.85f)) {
            float y = factor * height;
            canvas.drawLine(16.0f, 18.0f + y, 16.0f + width, 18.0f + y, this.gridPaint);
        }
        
        if (this.samples.isEmpty()) {
            canvas.drawText("Waiting for RSRP samples...", 24.0f, (height / 2.0f) + 18.0f, this.labelPaint);
            return;
        }
        
        Path linePath = new Path();
        Path fillPath = new Path();
        int divisor = this.samples.size() - 1;
        // The floor of 1 keeps the division defined. A single sample takes the centered branch
        // anyway.
        if (divisor < 1) divisor = 1;
        // After the loop, pointX and pointY hold the last point's x and y. They are used to close the
        // fill and to place the dot.
        float pointX = 16.0f;
        float pointY = 18.0f + (height / 2.0f);
        int i = 0;
        for (int rsrp : this.samples) {
            int clamped = Math.max(-125, Math.min(rsrp, -60));
            // With 40 samples, divisor is 39, so index 39 lands at 16 + width, the right edge.
            pointX = 16.0f + (this.samples.size() == 1 ? width / 2.0f : (((float) i) / ((float) divisor)) * width);
            // The clamped range of 65 spans the full height: -60 maps to the top edge at 18 and
            // -125 to the bottom at 18 + height. With height 82, a reading of -92 sits about 41.6
            // px above the bottom.
            pointY = (18.0f + height) - (((clamped + 125.0f) / 65.0f) * height);
            if (i == 0) {
                linePath.moveTo(pointX, pointY);
                // The fill starts on the baseline below the first point. Together with the final
                // drop from the last point, this makes the closed path enclose the area under the
                // curve.
                fillPath.moveTo(pointX, (18.0f + height));
                fillPath.lineTo(pointX, pointY);
            } else {
                linePath.lineTo(pointX, pointY);
                fillPath.lineTo(pointX, pointY);
            }
            i++;
        }
        
        fillPath.lineTo(pointX, (18.0f + height));
        fillPath.close();
        
        // The gradient runs top to bottom from a translucent blue to fully transparent, so the
        // fill fades toward the baseline.
        this.fillPaint.setShader(new LinearGradient(0.0f, 18.0f, 0.0f, 18.0f + height, Color.parseColor("#3838BDF8"), Color.parseColor("#0038BDF8"), Shader.TileMode.CLAMP));
        canvas.drawPath(fillPath, this.fillPaint);
        canvas.drawPath(linePath, this.linePaint);
        
        // Colors the dot with the raw last sample rather than the clamped one. The band is the
        // same either way, because clamping only moves values that are already outside -125..-60.
        this.dotPaint.setColor(rsrpColor(this.samples.get(this.samples.size() - 1)));
        canvas.drawCircle(pointX, pointY, 8.0f, this.dotPaint);
    }

    public final void setSamples(List<Integer> list) {
        // Keeps only the newest 40 values, and a shorter list is copied whole. A null list throws
        // NullPointerException before anything is stored.
        this.samples = new ArrayList<>(list.subList(Math.max(0, list.size() - 40), list.size()));
        invalidate();
    }
}
