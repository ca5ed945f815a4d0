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
    private List<Integer> samples = Collections.emptyList();

    public SignalSparkView(Context context) {
        this(context, null);
    }

    public SignalSparkView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Flag 1 turns on anti-aliasing for every paint here.
        Paint paint = new Paint(1);
        paint.setColor(Color.parseColor("#1E293B"));
        paint.setStrokeWidth(2.0F);
        this.gridPaint = paint;
        Paint paint2 = new Paint(1);
        paint2.setColor(Color.parseColor("#38BDF8"));
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeWidth(4.5F);
        paint2.setStrokeCap(Paint.Cap.ROUND);
        paint2.setStrokeJoin(Paint.Join.ROUND);
        this.linePaint = paint2;
        Paint paint3 = new Paint(1);
        paint3.setStyle(Paint.Style.FILL);
        this.fillPaint = paint3;
        Paint paint4 = new Paint(1);
        paint4.setStyle(Paint.Style.FILL);
        this.dotPaint = paint4;
        Paint paint5 = new Paint(1);
        paint5.setColor(Color.parseColor("#64748B"));
        paint5.setTextSize(24.0F);
        this.labelPaint = paint5;
    }

    /**
     * Color bands: -80 and up, -92 to -81, -105 to -93, and below -105.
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
        // The plot is inset 16 px left and right, 18 px top and 20 px bottom. A 200x100 view gives
        // width 168 and height 62. Views smaller than the insets draw nothing, not even the grid.
        float width = ((float) getWidth()) - 16.0f - 16.0f;
        float height = (((float) getHeight()) - 18.0f) - 20.0f;
        if (width <= 0.0f || height <= 0.0f) {
            return;
        }
        
        // Draw subtle horizontal grid lines
        for (Object factor : Arrays.asList(0.15f, 0.5f, 0.85f)) {
            float y = ((Number) factor).floatValue() * height;
            canvas.drawLine(16.0f, 18.0f + y, 16.0f + width, 18.0f + y, this.gridPaint);
        }
        
        // With no samples, only the grid and a label are drawn.
        if (this.samples.isEmpty()) {
            canvas.drawText("Waiting for RSRP samples...", 24.0f, (height / 2.0f) + 18.0f, this.labelPaint);
            return;
        }
        
        Path path = new Path();
        Path path2 = new Path();
        // Keeping the divisor at least 1 avoids division by zero. A single sample is drawn at the
        // horizontal center instead.
        int max = this.samples.size() - 1;
        if (max < 1) max = 1;
        // After the loop, min and y2 hold the last point's x and y. They are used to close the
        // fill and to place the dot.
        float min = 16.0f;
        float y2 = 18.0f + (height / 2.0f);
        int i = 0;
        for (int intValue : this.samples) {
            int coerceIn = Math.max(-125, Math.min(intValue, -60));
            // With 40 samples, max is 39, so index 39 lands at 16 + width, the right edge.
            min = 16.0f + (this.samples.size() == 1 ? width / 2.0f : (((float) i) / ((float) max)) * width);
            // -125 maps to the baseline at 18 + height and -60 to the top at 18, a span of 65.
            // -92.5 sits at mid-height.
            y2 = (18.0f + height) - (((((float) coerceIn) + 125.0f) / 65.0f) * height);
            if (i == 0) {
                path.moveTo(min, y2);
                // The fill starts on the baseline below the first point so the area under the line
                // can be closed.
                path2.moveTo(min, (18.0f + height));
                path2.lineTo(min, y2);
            } else {
                path.lineTo(min, y2);
                path2.lineTo(min, y2);
            }
            i++;
        }
        
        path2.lineTo(min, (18.0f + height));
        path2.close();
        
        // The gradient fades from the line color at alpha 0x38 to fully transparent. The fill is
        // drawn first so the line stays on top.
        this.fillPaint.setShader(new LinearGradient(0.0f, 18.0f, 0.0f, 18.0f + height, Color.parseColor("#3838BDF8"), Color.parseColor("#0038BDF8"), Shader.TileMode.CLAMP));
        canvas.drawPath(path2, this.fillPaint);
        canvas.drawPath(path, this.linePaint);
        
        this.dotPaint.setColor(rsrpColor(this.samples.get(this.samples.size() - 1)));
        canvas.drawCircle(min, y2, 8.0f, this.dotPaint);
    }

    public final void setSamples(List<Integer> list) {
        // The list is replaced, not merged. invalidate schedules a redraw.
        this.samples = new ArrayList<>(list.subList(Math.max(0, list.size() - 40), list.size()));
        invalidate();
    }
}
