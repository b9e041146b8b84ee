/*
 * Draws one route as a horizontal bar split into segments sized by their station counts and
 * coloured by line. White-centred dots mark the start, each transfer and the end, and each
 * segment's count is drawn as a label. setN picks a route from the shared route list, setData sets
 * one directly, and setScrolledBy records the pager offset. Each setter invalidates the view, so
 * onDraw repaints with the new state.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

// Route diagram: a bar split into the route's line segments (length by station count, in the line's colour)
// with dots at start, transfers and end, and each segment's station count above it (below when mirrored).
// setScrolledBy gives the pager's scroll offset; the diagram follows it at half speed.
public class DiagramView extends View {
    public boolean mirrored = false;
    private MapLayer layer;
    private int scrolledBy;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DiagramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
    }

    /**
     * An index at or beyond the list size clears the diagram instead of throwing.
     */
    public void setN(int index) {
        setData(index < MyApplication.mapLayers.size() ? MyApplication.mapLayers.get(index) : null);
    }

    public void setData(MapLayer layer) {
        this.layer = layer;
        invalidate();
    }

    public void setScrolledBy(int px) {
        scrolledBy = px;
        invalidate();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void dot(Canvas canvas, float x, float y, float radius, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(x, y, radius, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, radius / 2, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without counts there is nothing to draw. A zero total is rejected just below, so the
        // proportional widths never divide by zero.
        if (layer == null || layer.segmentCounts == null || layer.segmentCounts.isEmpty()) return;
        int total = 0;
        for (int count : layer.segmentCounts) total += count;
        if (total == 0) return;
        canvas.save();
        // Shifts by half the pager offset, so scrolling by 200 px moves the bar only 100 px and it
        // lags behind the page.
        canvas.translate(scrolledBy / 2f, 0);
        float left = dp(16), width = getWidth() - 2 * left;
        float y = getHeight() / 2f + (mirrored ? -dp(7) : dp(7));
        // Labels sit 12 dp above the bar normally. When mirrored they go 22 dp below it, because
        // drawText places text by its baseline and needs room for the glyph height.
        float labelY = mirrored ? y + dp(22) : y - dp(12);
        float x = left;
        int[] colors = new int[layer.segmentCounts.size()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color.parseColor("#" + layer.segmentColors.get(i));
            // Each segment gets its share of the width: counts 3 and 1 on a 400 px bar give 300 px
            // and 100 px.
            float end = x + width * layer.segmentCounts.get(i) / total;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(6));
            paint.setColor(colors[i]);
            canvas.drawLine(x, y, end, y, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(String.valueOf(layer.segmentCounts.get(i)), (x + end) / 2, labelY, paint);
            x = end;
        }
        x = left;
        dot(canvas, x, y, dp(7), colors[0]);
        // Transfer dots sit at each inner boundary, coloured by the line being entered. The
        // boundaries are recomputed with the same formula as the first pass, so dots line up with
        // the segment ends.
        for (int i = 0; i < colors.length - 1; i++) {
            x += width * layer.segmentCounts.get(i) / total;
            dot(canvas, x, y, dp(5), colors[i + 1]);
        }
        dot(canvas, left + width, y, dp(7), colors[colors.length - 1]);
        canvas.restore();
    }
}
