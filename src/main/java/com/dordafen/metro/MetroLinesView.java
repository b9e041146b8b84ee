/*
 * Renders the metro scheme onto a view sized to the scheme map. It reads all geometry from the
 * JSON lines loaded by reloadLines and from static state in MyApplication: metroData,
 * selectedIndex and mapLayers. draw paints in fixed passes: the legend, route lines, station rings
 * with labels, then the selected route in full color over faded lines when one is selected, and
 * finally the line marks at each line's start and end. Zoom callbacks feed zoomScale into
 * updateDetailLevel, which toggles simplified mode and redraws. Night mode decides whether faded
 * colors move toward black or toward white.
 */
package com.dordafen.metro;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.dordafen.metro.hamburg.R;
import hotspot.Hotspot;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Draws the metro scheme: the legend, line routes, stations with their labels,
 * the selected route and the line marks.
 */
public class MetroLinesView
        extends View implements com.qozix.tileview.widgets.ZoomPanLayout.ZoomPanListener{
    /**
     * Route stroke width in pixels. Lines whose line_icon is 2 use half of it, 8 / 2 = 4.
     */
    private static int strokeWidth = 8;
    /**
     * Dot diameter. Circles are drawn with radius 26 / 2 = 13, and a background-colored circle of
     * radius 5 on top turns each dot into a ring.
     */
    private static int stationSize = 26;
    /**
     * Multiplier for fixed text sizes: legend names use 30 × 0.8 = 24 and line marks use 16 × 0.8
     * = 12.8.
     */
    private static float textScale = 0.8f;
    public MyApplication app;
    public LinkedList<Hotspot> items;
    /**
     * Set from "jlines" by reloadLines. Every pass in draw reads it, so until it is loaded each
     * try block fails at its first use and only the background appears.
     */
    JSONArray lines;
    // set when zoomed out: labels are drawn as boxes instead of text
    private boolean simplified;
    Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    TextPaint textPaint = new TextPaint();
    // how far route colors are faded while a route is selected
    float dimFactor = .8f;
    /**
     * Last scale reported by the zoom callbacks. updateDetailLevel compares it with 0.3.
     */
    private float zoomScale = 1.0f;

    public MetroLinesView(Context context) {
        super(context);
        app = (MyApplication) context.getApplicationContext();
        // Sizes the view from MyApplication's static map dimensions; reloadLines repeats this once
        // the data is loaded.
        setLayoutParams(new RelativeLayout.LayoutParams(MyApplication.mapWidth, MyApplication.mapHeight));
        setMeasuredDimension(MyApplication.mapWidth, MyApplication.mapHeight);
    }

    // switches to the simplified drawing below zoom 0.3 and redraws when the mode changes
    private void updateDetailLevel() {
        // Redraws only when the mode actually flips, so a pinch's many zoom updates do not each
        // force a redraw. For example, 0.29 after 0.35 switches to boxes, and 0.28 after that
        // changes nothing.
        if (zoomScale < 0.3) {
            if (!simplified) {
                simplified = true;
                invalidate();
            }
        } else {
            if (simplified) {
                simplified = false;
                invalidate();
            }
        }
    }

    /**
     * Draws station labels, as text or, in simplified mode, as boxes.
     *
     * @param labels label descriptions
     * @param canvas canvas to draw on
     * @param dimmed whether the dimmed colors are used
     */
    void drawLabels(JSONArray labels, Canvas canvas, boolean dimmed) {
        // Each label supplies sub, fs, a, x and y. Text mode also needs t, simplified mode needs w
        // and h, and rotated labels need tx and ty. A missing key throws JSONException, which
        // skips only that label.
        for (int i = 0; i < labels.length(); i++) {
            try {
                JSONObject jo = labels.getJSONObject(i);

                // text color depends on dimming, sub label and simplified mode
                if (dimmed) {
                    // Eight colors, chosen by three flags: dimmed, sub label and simplified.
                    if (jo.getBoolean("sub")) {
                        if (simplified) {
                            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorSecondaryTextSimplifyDimm));
                        } else {
                            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorSecondaryTextDimm));
                        }
                    } else {
                        if (simplified) {
                            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryTextSimplifyDimm));
                        } else {
                            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryTextDimm));
                        }
                    }
                } else {
                    if (jo.getBoolean("sub")) {
                        if (simplified) {
                            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorSecondaryTextSimplify));
                        } else {
                            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorSecondaryText));
                        }

                    } else {
                        if (simplified) {
                            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryTextSimplify));
                        } else {
                            textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryText));
                        }
                    }
                }

                // The label's own fs size replaces whatever size the caller set on textPaint.
                textPaint.setTextSize((float) jo.getDouble("fs"));
                int angle = jo.getInt("a");
                if (angle != 0) {
                    // Moves the origin to (tx, ty) and rotates by a degrees, so x and y are
                    // measured in the rotated frame. save and restore keep this transform from
                    // reaching later drawing.
                    canvas.save();
                    canvas.translate(jo.getInt("tx"), jo.getInt("ty"));
                    canvas.rotate(angle);
                    if (simplified) {
                        // Paints a w × h box in the label color with textPaint's default fill
                        // style instead of the text.
                        canvas.drawRect(new Rect(jo.getInt("x"), jo.getInt("y"), jo.getInt("x") + jo.getInt("w"), jo.getInt("y") + jo.getInt("h")), textPaint);
                    } else {
                        canvas.drawText(jo.getString("t"), jo.getInt("x"), jo.getInt("y"), textPaint);
                    }
                    canvas.restore();
                } else {
                    if (simplified) {
                        canvas.drawRect(new Rect(jo.getInt("x"), jo.getInt("y"), jo.getInt("x") + jo.getInt("w"), jo.getInt("y") + jo.getInt("h")), textPaint);
                    } else {
                        canvas.drawText(jo.getString("t"),  jo.getInt("x"), jo.getInt("y"), textPaint);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onZoomBegin(float scale, com.qozix.tileview.widgets.ZoomPanLayout.ZoomPanListener.Origination origin) {
        // Each zoom callback records the scale and lets updateDetailLevel decide whether to
        // redraw.
        this.zoomScale = scale;
        updateDetailLevel();
    }

    @Override
    public void draw(Canvas canvas) {
        // Paints the view's background before the scheme passes.
        super.draw(canvas);

        linePaint.setStrokeWidth(strokeWidth);
        if (simplified) {
            linePaint.setStrokeCap(Paint.Cap.SQUARE);
        } else {
            linePaint.setStrokeCap(Paint.Cap.ROUND);
        }
        linePaint.setAntiAlias(true);
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);
        linePaint.setStyle(Paint.Style.STROKE);
        // Converts dp sizes to pixels for the screen density. For example, at density 2, markpadx
        // is 1 × 2 × 1.5 = 3 px and lineleglen is 44 px.
        float markpadx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()) * 1.5f;
        float lineleglen = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, getResources().getDisplayMetrics());
        float linelegvspace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
        float linelegtextspace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        float colspace = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
// One try covers the legend, route and station passes. A missing key or a bad color stops all
// three at that point, while the highlight and mark passes still run in their own try blocks.
try {
    // The legend position comes from the first element of metro.metro in the scheme data.
    int legx = MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getInt("legend_x");
    int legy = MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getInt("legend_y");
    // shift everything a bit
    legx += 100;
    // The line marks at the end of draw get the same +100, +50 shift.
    legy += 50;
    // split into rows of string height + linelegvspace
    double legn = MyApplication.metroData.getJSONObject("metro").getJSONArray("metro").getJSONObject(0).getDouble("legend_n");  // number of legend columns
    // count the lines without a parent
    double cnt = 0;
    int x = 0;
    for (int l = 0; l < lines.length(); l++) {
        if (lines.getJSONObject(l).getInt("line_link") <= 0) {
            cnt++;
        }
    }
    // Rows per column. legn is a double, so the division is not truncated: 10 lines with legn 3
    // give ceil(3.33) = 4, laid out in columns of 4, 4 and 2. If legn is 0 the result is infinite,
    // and every entry stays in one column.
    double colHeight = Math.ceil(cnt / legn);

    linePaint.setStyle(Paint.Style.FILL);
    int linex = legx, liney = legy;
    int cury = liney;
    // Row height, taken from the first legend label drawn, so all rows get the same spacing.
    float mh = 0;
    //draw lines and labels
    x = 0;
    // widest label in the current column
    float ml = 0;
    for (int l = 0; l < lines.length(); l++) {
        JSONObject linj = lines.getJSONObject(l);
        // Skips lines with a positive line_link, matching the count above.
        if (linj.getInt("line_link") > 0) continue;
        // line_color is stored without the leading #. Color.parseColor throws
        // IllegalArgumentException on a bad value, which the enclosing catch absorbs.
        int linecolor = Color.parseColor("#" + linj.getString("line_color"));
        linePaint.setColor(linecolor);
        linePaint.setStyle(Paint.Style.STROKE);
        // The legend swatch is a lineleglen-long stroke with a ring in its middle.
        canvas.drawLine(linex, cury, linex + lineleglen, cury, linePaint);
        linePaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(linex + lineleglen / 2, cury, stationSize / 2, linePaint);
        linePaint.setColor(ContextCompat.getColor(getContext(), R.color.schemeBG));
        canvas.drawCircle(linex + lineleglen / 2, cury, 5, linePaint);
        textPaint.setTextSize(30 * MetroLinesView.textScale);
        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryText));
        Rect bounds = new Rect();
        String lineName = app.getDisplayString(linj, "line_name");
        textPaint.getTextBounds(lineName, 0, lineName.length(), bounds);
        if (mh == 0) mh = bounds.height();
        // Placing the baseline half the text height below cury centers the name roughly on the
        // swatch.
        canvas.drawText(lineName, linex + lineleglen + linelegtextspace, cury+bounds.height()/2, textPaint);
        cury += mh + linelegvspace;
        if (ml < bounds.width()) ml = bounds.width();
        x++;
        // After colHeight rows, returns to the top row and moves right by the widest label in this
        // column plus the swatch, the text gap and colspace. ml is then reset for the next column.
        if (x >= colHeight) {
            x = 0;
            cury = liney;
            linex += ml + lineleglen + linelegtextspace + colspace;
            ml = 0;
        }
    }

    // line routes
    linePaint.setStyle(Paint.Style.STROKE);
    for (int l = 0; l < lines.length(); l++) {
        JSONObject linj = lines.getJSONObject(l);
        int linecolor = Color.parseColor("#" + linj.getString("line_color"));
        float linered = Color.red(linecolor) / 255.0f;
        float linega = Color.green(linecolor) / 255.0f;
        float lineblu = Color.blue(linecolor) / 255.0f;
        // Lines whose line_icon is 2 are drawn at half width.
        if (linj.getInt("line_icon") == 2) {
            linePaint.setStrokeWidth(strokeWidth / 2);
        } else {
            linePaint.setStrokeWidth(strokeWidth);
        }
        // The faded color moves each channel 80% toward black at night or toward white by day. For
        // pure red by day, green 0 becomes 0 + 1 × 0.8 = 0.8, giving (255, 204, 204); at night red
        // becomes 1 − 0.8 = 0.2, giving (51, 0, 0).
        if (isNightMode()) {
            linered -= linered * dimFactor;
            linega -= linega * dimFactor;
            lineblu -= lineblu * dimFactor;
        } else {
            linered += (1.0f - linered) * dimFactor;
            linega += (1.0f - linega) * dimFactor;
            lineblu += (1.0f - lineblu) * dimFactor;
        }
        int linecolor2 = android.graphics.Color.rgb((int) (linered * 255.0f), (int) (linega * 255.0f), (int) (lineblu * 255.0f));
        // While a route is selected, all lines are faded; the highlight pass later redraws the
        // route itself in full color.
        if (MyApplication.selectedIndex >= 0) {
            linePaint.setColor(linecolor2);
        } else {
            linePaint.setColor(linecolor);
        }
        // (0, 0) means no previous point yet, so the first station only sets the start point.
        int pointx = 0;
        int pointy = 0;
        for (int i = 0; i < linj.getJSONArray("stations").length(); i++) {
            JSONObject sj = linj.getJSONArray("stations").getJSONObject(i);
            int x_z = sj.getInt("x_z");
            int y_z = sj.getInt("y_z");
            int x_p = sj.getInt("x_p");
            int y_p = sj.getInt("y_p");
            if (pointx != 0 || pointy != 0) {
                // Straight case: c is 0 or there is no intermediate point (x_z, y_z). The line
                // goes through the intermediate point when one exists, then on to the station
                // point.
                if (sj.getInt("c") == 0 || (x_z <= 0 && y_z <= 0)) {
                    if (x_z > 0 || y_z > 0) {
                        canvas.drawLine(pointx, pointy, x_z, y_z, linePaint);
                        pointx = x_z;
                        pointy = y_z;
                    }
                    if (x_p > 0 || y_p > 0) {
                        canvas.drawLine(pointx, pointy, x_p, y_p, linePaint);
                    } else {
                        // Without a station point, the update below is skipped, so the next
                        // station connects from the intermediate point just drawn, or else from
                        // the earlier point.
                        continue;
                    }
                } else {
                    // Curve case: a quadratic curve from the previous point to the station point,
                    // bending toward (x_z, y_z). rMoveTo on an empty path is measured from the
                    // origin, so it acts as an absolute move.
                    Path drawPath = new Path();
                    drawPath.rMoveTo(pointx, pointy);
                    drawPath.quadTo(x_z, y_z, x_p, y_p);
                    canvas.drawPath(drawPath, linePaint);
                }
            }
            pointx = x_p;
            pointy = y_p;
        }
    }

    // stations
    linePaint.setStyle(Paint.Style.FILL);
    for (int l = 0; l < lines.length(); l++) {
        JSONObject linj = lines.getJSONObject(l);
        int linecolor = Color.parseColor("#" + linj.getString("line_color"));
        float linered = Color.red(linecolor) / 255.0f;
        float linega = Color.green(linecolor) / 255.0f;
        float lineblu = Color.blue(linecolor) / 255.0f;
        if (isNightMode()) {
            linered -= linered * dimFactor;
            linega -= linega * dimFactor;
            lineblu -= lineblu * dimFactor;
        } else {
            linered += (1.0f - linered) * dimFactor;
            linega += (1.0f - linega) * dimFactor;
            lineblu += (1.0f - lineblu) * dimFactor;
        }
        int linecolor2 = android.graphics.Color.rgb((int) (linered * 255.0f), (int) (linega * 255.0f), (int) (lineblu * 255.0f));
        for (int i = 0; i < linj.getJSONArray("stations").length(); i++) {
            JSONObject sj = linj.getJSONArray("stations").getJSONObject(i);
            int x_t = sj.getInt("x_t");
            int y_t = sj.getInt("y_t");
            int x_p = sj.getInt("x_p");
            int y_p = sj.getInt("y_p");
            String nm = sj.getString("station_name");
            // Only stations with both coordinates positive and a non-empty name get a ring and
            // labels.
            if (x_p > 0 && y_p > 0 && nm.length() > 0) {
                // Stations with d equal to 1 are grey whether or not a route is selected.
                if (sj.getInt("d") == 1) {
                    linePaint.setColor(Color.parseColor("#888888"));
                } else  if (MyApplication.selectedIndex >= 0) {
                    linePaint.setColor(linecolor2);
                } else {
                    linePaint.setColor(linecolor);
                }
                canvas.drawCircle(x_p, y_p, stationSize / 2, linePaint);
                linePaint.setColor(ContextCompat.getColor(getContext(), R.color.schemeBG));
                canvas.drawCircle(x_p, y_p, 5, linePaint);
                // label
                int rotate = sj.getInt("r");
                textPaint.setTextSize(16 * MetroLinesView.textScale);

                // Labels are dimmed only while a route is selected and the station id is missing
                // from that layer's routeAndCrossStations.
                boolean dimmed = (MyApplication.selectedIndex >= 0) && !MyApplication.mapLayers.get(MyApplication.selectedIndex).routeAndCrossStations.contains(sj.getString("station_id"));
                // When isNativeLanguage is false, both t and t2 are drawn. When it is true, tn is
                // drawn if present, otherwise t.
                if (!app.isNativeLanguage()) {
                    if (sj.has("t")) {
                        drawLabels(sj.getJSONArray("t"), canvas, dimmed);
                    }
                    if (sj.has("t2")) {
                        drawLabels(sj.getJSONArray("t2"), canvas, dimmed);
                    }
                } else {
                    if (sj.has("tn")) {
                        drawLabels(sj.getJSONArray("tn"), canvas, dimmed);
                    } else {
                        if (sj.has("t")) {
                            drawLabels(sj.getJSONArray("t"), canvas, dimmed);
                        }
                    }
                }

            }
        }
    }
}catch(Exception e){e.printStackTrace();}

// highlight
        linePaint.setStyle(Paint.Style.STROKE);

        // Redraws, in full line color, only the segments between consecutive stations that are
        // both in the selected layer's rawRoute.
        if (MyApplication.selectedIndex >= 0) {
            try {
                for (int l = 0; l < lines.length(); l++) {
                    JSONObject linj = lines.getJSONObject(l);
                    int linecolor = Color.parseColor("#" + linj.getString("line_color"));

                    linePaint.setColor(linecolor);
                    if (linj.getInt("line_icon") == 2) {
                        linePaint.setStrokeWidth(strokeWidth / 2);
                    } else {
                        linePaint.setStrokeWidth(strokeWidth);
                    }

                    int pointx = 0;
                    int pointy = 0;
                    for (int i = 0; i < linj.getJSONArray("stations").length(); i++) {
                        JSONObject sj = linj.getJSONArray("stations").getJSONObject(i);
                        boolean onRoute = MyApplication.mapLayers.get(MyApplication.selectedIndex).rawRoute.contains(sj.getString("station_id"));
                        // Resetting to (0, 0) stops a segment from bridging a station that is off
                        // the route.
                        if (!onRoute) {
                            pointx = pointy = 0;
                            continue;
                        }
                        int x_z = sj.getInt("x_z");
                        int y_z = sj.getInt("y_z");
                        int x_p = sj.getInt("x_p");
                        int y_p = sj.getInt("y_p");
                        if (pointx != 0 || pointy != 0) {
                            if (sj.getInt("c") == 0 || (x_z <= 0 && y_z <= 0)) {
                                if (x_z > 0 || y_z > 0) {
                                    canvas.drawLine(pointx, pointy, x_z, y_z, linePaint);
                                    pointx = x_z;
                                    pointy = y_z;
                                }
                                if (x_p > 0 || y_p > 0) {
                                    canvas.drawLine(pointx, pointy, x_p, y_p, linePaint);
                                } else {
                                    continue;
                                }
                            } else {
                                Path drawPath = new Path();
                                drawPath.rMoveTo(pointx, pointy);
                                drawPath.quadTo(x_z, y_z, x_p, y_p);
                                canvas.drawPath(drawPath, linePaint);
                            }
                        }
                        pointx = x_p;
                        pointy = y_p;
                    }
                }

                // highlight / locations
                linePaint.setStyle(Paint.Style.FILL);
                // Redraws full-color rings for route stations that have a name or a loop flag of
                // 1.
                for (int l = 0; l < lines.length(); l++) {
                    JSONObject linj = lines.getJSONObject(l);
                    int linecolor = Color.parseColor("#" + linj.getString("line_color"));
                    for (int i = 0; i < linj.getJSONArray("stations").length(); i++) {

                        JSONObject sj = linj.getJSONArray("stations").getJSONObject(i);
                        boolean onRoute = MyApplication.mapLayers.get(MyApplication.selectedIndex).rawRoute.contains(sj.getString("station_id"));
                        if (!onRoute) continue;
                        int x_p = sj.getInt("x_p");
                        int y_p = sj.getInt("y_p");
                        String nm = sj.getString("station_name");
                        if (x_p > 0 && y_p > 0) {
                            // loop is read only when the name is empty, so named stations need not
                            // carry that key.
                            if (nm.length() > 0 || sj.getInt("loop") == 1) {
                                linePaint.setColor(linecolor);
                                canvas.drawCircle(x_p, y_p, stationSize / 2, linePaint);
                                linePaint.setColor(ContextCompat.getColor(getContext(), R.color.schemeBG));
                                canvas.drawCircle(x_p, y_p, 5, linePaint);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Line marks are drawn last, so they sit above the routes and the highlight.
        try {
        for (int l = 0; l < lines.length(); l++) {
            JSONObject linj = lines.getJSONObject(l);
            int linecolor = Color.parseColor("#" + linj.getString("line_color"));
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(16*MetroLinesView.textScale );
            String txt= linj.getString("line_mark");
            Rect bounds = new Rect();
            // The text bounds are measured relative to the baseline, so bounds.top is negative.
            textPaint.getTextBounds(txt, 0, txt.length(), bounds);
            int x_p = linj.getInt("line_start_x");
            int y_p = linj.getInt("line_start_y");
            if (x_p > 0 && y_p > 0 && txt.length() > 0) {
                // Moving the bounds by (x_p, h/2 + y_p) frames the text drawn at that baseline.
                // The negative inset then grows the box by 2 × markpadx on each side and markpadx
                // above and below; for example, at 3 px that is 6 px and 3 px.
                RectF rec = new RectF(bounds);
                x_p += 100; y_p += 50;
                rec.offset(x_p,bounds.height()/2+y_p);
                rec.inset(-markpadx*2.0f, -markpadx);
                linePaint.setStyle(Paint.Style.FILL);
                linePaint.setColor(linecolor);
                float rounding=10;
                canvas.drawRoundRect(rec, rounding, rounding, linePaint);
                canvas.drawText(txt, x_p , bounds.height()/2+y_p, textPaint);
            }
            // The end position gets the same mark, with the same shift and padding.
            x_p = linj.getInt("line_end_x");
            y_p = linj.getInt("line_end_y");
            if (x_p > 0 && y_p > 0 && txt.length() > 0) {
                RectF rec = new RectF(bounds);
                x_p += 100; y_p += 50;
                rec.offset(x_p,bounds.height()/2+y_p);
                rec.inset(-markpadx*2.0f, -markpadx);
                linePaint.setStyle(Paint.Style.FILL);
                linePaint.setColor(linecolor);
                float rounding=10;
                canvas.drawRoundRect(rec, rounding, rounding, linePaint);
                canvas.drawText(txt, x_p , bounds.height()/2+y_p, textPaint);
            }
        }
        }catch(Exception e){e.printStackTrace();}
    }
    boolean isNightMode(){
        // True only when the configuration's night bits are UI_MODE_NIGHT_YES; this picks the
        // direction of the fading.
        return  (getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==Configuration.UI_MODE_NIGHT_YES;
    }

    @Override
    public void onPanBegin(int sx, int sy, com.qozix.tileview.widgets.ZoomPanLayout.ZoomPanListener.Origination origin) {

    }

    @Override
    public void onZoomUpdate(float scale, com.qozix.tileview.widgets.ZoomPanLayout.ZoomPanListener.Origination origin) {
        this.zoomScale = scale;
        updateDetailLevel();
    }

    @Override
    public void onZoomEnd(float scale, com.qozix.tileview.widgets.ZoomPanLayout.ZoomPanListener.Origination origin) {
        this.zoomScale = scale;
        updateDetailLevel();
    }

    @Override
    public void onPanUpdate(int sx, int sy, com.qozix.tileview.widgets.ZoomPanLayout.ZoomPanListener.Origination origin) {

    }

    @Override
    public void onPanEnd(int sx, int sy,  com.qozix.tileview.widgets.ZoomPanLayout.ZoomPanListener.Origination origin) {
    }

    /**
     * Loads the lines from the scheme data, resizes the view to the scheme and redraws it.
     */
    public void reloadLines() {
        try {
            // On failure, lines keeps its previous value, which is null before the first
            // successful load.
            lines = MyApplication.metroData.getJSONArray("jlines");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Resizes again, since the map dimensions may have changed with the new data.
        setLayoutParams(new RelativeLayout.LayoutParams(MyApplication.mapWidth, MyApplication.mapHeight));
        setMeasuredDimension(MyApplication.mapWidth, MyApplication.mapHeight);
        invalidate();
    }

}
