/*
 * Custom-draws one row of a route list: a vertical line segment and a station dot in the row's
 * colour, then the station name and, when it differs, an English name below it in grey. All
 * geometry comes from the view's size; the line sits at 24 dp when a name is shown and in the
 * middle otherwise, and the text starts at 48 dp.
 */
package com.dordafen.metro;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

// One row of the route list: the line in `color` with the station's dot, and the station's name.
// type 1 = dot only, 2 = last station, 3 = first station, 4 = station on the way,
// 5 = transfer (line in secondaryColor above, `color` below). Colours are hex strings without '#'.
public class RouteView extends View {
    public int type;
    public String color;
    public String secondaryColor;
    String name;   // the station name the row shows
    private String nameEn;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public RouteView(Context context, int type, String name, String nameEn, String color) {
        this(context, null);
        this.type = type;
        this.name = name;
        this.nameEn = nameEn;
        this.color = color;
    }

    public RouteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Text colour is the theme's primary text colour, black if the theme sets none; the
        // TypedArray must be recycled after reading.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        textPaint.setColor(a.getColor(0, Color.BLACK));
        a.recycle();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private static int parse(String hex) {
        // A missing colour maps to 0, which segment and the dot check both skip, so a row without
        // a colour draws no line and no dot; a malformed hex makes Color.parseColor throw.
        return hex == null || hex.length() == 0 ? 0 : Color.parseColor("#" + hex);
    }

    private void segment(Canvas canvas, int c, float x, float top, float bottom) {
        if (c == 0 || bottom <= top) return;
        paint.setColor(c);
        paint.setStrokeWidth(dp(6));
        canvas.drawLine(x, top, x, bottom, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean hasName = name != null && name.length() > 0;
        float x = hasName ? dp(24) : getWidth() / 2f;
        float cy = getHeight() / 2f;
        int c = parse(color);
        if (type == 5) {
            // The transfer row leaves a 6 dp gap around the centre between the line above and the
            // line below, and gets no dot, since the dot branch covers types 1 to 4 only.
            segment(canvas, parse(secondaryColor), x, 0, cy - dp(3));
            segment(canvas, c, x, cy + dp(3), getHeight());
        } else if (type >= 2 && type <= 4) {
            // The first station (3) runs from the centre down, the last (2) from the top to the
            // centre, and any other (4) spans the full height.
            segment(canvas, c, x, type == 3 ? cy : 0, type == 2 ? cy : getHeight());
        }
        if (type >= 1 && type <= 4 && c != 0) {
            float radius = dp(type == 4 ? 5 : 7);
            paint.setColor(c);
            canvas.drawCircle(x, cy, radius, paint);
            // Types 2 to 4 get a white core of half the radius; type 1 stays a solid dot.
            if (type != 1) {
                paint.setColor(Color.WHITE);
                canvas.drawCircle(x, cy, radius / 2, paint);
            }
        }
        if (!hasName) return;
        float left = dp(48), width = getWidth() - left - dp(8);
        boolean second = nameEn != null && nameEn.length() > 0 && !nameEn.equals(name);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        // ascent is negative, so this puts the text's vertical middle on cy. With a second line
        // the main baseline moves 2 dp above the centre, and the small line's top starts 2 dp
        // below it.
        float baseline = cy - (textPaint.ascent() + textPaint.descent()) / 2;
        if (second) baseline = cy - dp(2);
        canvas.drawText(TextUtils.ellipsize(name, textPaint, width, TextUtils.TruncateAt.END).toString(), left, baseline, textPaint);
        if (second) {
            int primary = textPaint.getColor();
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
            textPaint.setColor(Color.GRAY);
            canvas.drawText(TextUtils.ellipsize(nameEn, textPaint, width, TextUtils.TruncateAt.END).toString(),
                    left, cy + dp(2) - textPaint.ascent(), textPaint);
            // The paint is reused on every draw and the primary colour is set only in the
            // constructor, so it has to be put back here.
            textPaint.setColor(primary);
        }
    }
}
