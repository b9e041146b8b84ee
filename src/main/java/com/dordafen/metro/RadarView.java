/*
 * Draws the AR tab's radar from the state of the ArRadarFragment held in listener: a dim disc with
 * an outer ring and a half-radius ring, then, once the fragment has markers, the camera's view
 * cone, a dot for each marker within the seek bar's range, and the user's dot at the centre.
 * Nothing is cached between frames, so every change needs a fresh draw.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

// Round radar of the AR screen: the camera's view cone points up, each station within the chosen range
// is a dot at its bearing relative to the user's azimuth and at its distance scaled to the radius.
public class RadarView extends View {
    public ArRadarFragment listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Inset by 2 dp so the 1 dp outline stays inside the view's bounds.
        float radius = Math.min(cx, cy) - dp(2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x66000000);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(0x99FFFFFF);
        canvas.drawCircle(cx, cy, radius, paint);
        canvas.drawCircle(cx, cy, radius / 2, paint);
        paint.setStyle(Paint.Style.FILL);
        if (listener == null || listener.stationMarkers == null) return;
        float viewAngle = listener.horizontalViewAngle > 0 ? listener.horizontalViewAngle : 60;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setColor(0x44FFFFFF);
        // Canvas angles run clockwise from 3 o'clock, so -90 points straight up; a 60° view spans
        // -120 to -60, centred on the top.
        canvas.drawArc(oval, -90 - viewAngle / 2, viewAngle, true, paint);
        // The range is the progress times 100, in the units of marker.distance; progress 20 gives
        // 2000, and a zero range draws no dots.
        float range = listener.distanceSeekBar.getProgress() * 100;
        paint.setColor(0xFFFFFFFF);
        for (StationPopup marker : listener.stationMarkers) {
            if (range <= 0 || marker.distance > range) continue;
            double angle = Math.toRadians(marker.bearing - listener.azimuth);
            float distance = marker.distance / range * radius;
            // A marker 1000 away at range 2000 and radius 46 sits 23 px out; 90° right of the
            // azimuth gives sin 1 and cos 0, so the dot lands 23 px right of the centre. y is
            // subtracted because screen y grows downward.
            canvas.drawCircle(cx + (float) (distance * Math.sin(angle)), cy - (float) (distance * Math.cos(angle)), dp(3), paint);
        }
        paint.setColor(0xFF33B5E5);
        canvas.drawCircle(cx, cy, dp(4), paint);
    }
}
