/*
 * Builds a map callout view in code: a rounded, slightly see-through bubble with a title, an
 * optional subtitle and distance line, and an optional right arrow icon. A From/To button row and
 * a hidden Clear button sit above the bubble, and a small downward triangle sits below it all. The
 * constructor assembles the whole view tree once, and the setters afterwards only change text,
 * colour and visibility. The text setters hide empty lines so the bubble shrinks to fit its
 * content, and animateIn pops the view in from the triangle's tip.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordafen.metro.hamburg.R;

import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;

public class StationPopup extends RelativeLayout {
    /**
     * Colours are ARGB ints, and the 0xea alpha is 234 of 255, so the bubble is white and slightly
     * see-through. TriangleView paints with this static value too, so the pointer matches the
     * bubble's default fill.
     */
    static int bubbleColor = 0xeaffffff;
    static int titleColor = 0xff000000;
    static int subtitleColor = 0xff777777;
    public LinearLayout bubbleLayout;
    public LinearLayout outerLayout;
    public LinearLayout centerLayout;
    public LinearLayout contentRow;
    public LinearLayout buttonsLayout;
    public Button fromButton;
    public Button toButton;
    public Button clearButton;
    public TextView kmView;
    public View arrowView;
    public float bearing;
    public float distance;
    public LatLong latLong;
    public Location location;
    public JSONObject json;
    public LinearLayout textColumn;
    FrameLayout.LayoutParams layoutParams;
    GradientDrawable bubbleBackground;
    /**
     * Converts density-independent pixels to device pixels and truncates toward zero; for example,
     * 11 dp at density 1.5 gives 16.5 and returns 16, while at density 2.0 it returns 22.
     */
    private static int toPixels(Context context,int value){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
    /**
     * Hides the whole button block, which is the From/To row and the Clear button together; GONE
     * rather than INVISIBLE, so the popup's height drops to just the bubble and the triangle.
     */
    public void hideButtons(){
        buttonsLayout.setVisibility(GONE);
    }

    private ImageView arrowIcon;

    /**
     * Toggles the small arrow image inside the bubble, beside the text, not the triangle pointer
     * below the bubble; the image starts hidden.
     */
    public void setArrowVisible(boolean visible) {
        arrowIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    public void showButtons(){
        buttonsLayout.setVisibility(VISIBLE);
    }
    public void animateIn() {
        // Scales both axes from 0 to 1 around the horizontal centre and the bottom edge (pivots
        // 0.5 and 1.0), so the popup grows upward out of the triangle's tip at the bottom of the
        // view.
        ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 1.0f);

        // OvershootInterpolator (немного отскока, но с плавным выходом)
        scale.setInterpolator(new OvershootInterpolator(1.2f));
        scale.setDuration(250);

        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(200);

        // Passing false lets each child keep its own interpolator, so only the scale overshoots;
        // the fade keeps its default easing and ends 50 ms before the 250 ms scale.
        AnimationSet set = new AnimationSet(false);
        set.addAnimation(scale);
        set.addAnimation(fadeIn);

        startAnimation(set);
        // Because this call makes the view visible, a caller can show a hidden popup with this one
        // call.
        this.setVisibility(VISIBLE);
    }
    /**
     * Child order sets the vertical stack: outerLayout holds centerLayout and then the triangle,
     * and centerLayout holds the button block and then the bubble. From top to bottom the popup
     * therefore reads buttons, bubble, triangle.
     */
    public StationPopup(Context context) {
        super(context);
        outerLayout = new LinearLayout(context);
        outerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        outerLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(outerLayout,layoutParams);

        centerLayout = new LinearLayout(context);
        centerLayout.setGravity(Gravity.CENTER);
        centerLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams layoutParams1 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams1.addRule(CENTER_IN_PARENT);
        outerLayout.addView(centerLayout,layoutParams1);

        bubbleLayout = new LinearLayout(context);
        bubbleLayout.setOrientation(LinearLayout.VERTICAL);
        bubbleBackground = new GradientDrawable();
        bubbleBackground.setColor(bubbleColor);
        bubbleBackground.setCornerRadius(toPixels(context,11));
        bubbleLayout.setBackground(bubbleBackground);
        // The bubble gets a fixed resource id so that it can be looked up with findViewById.
        bubbleLayout.setId(R.id.bubleid);
        // The padding is 10 dp at the sides and 4 dp at the top and bottom; the 45 dp minimum
        // height keeps a title-only bubble from shrinking to one short line.
        int paddingV = toPixels(context,4);
        int paddingH = toPixels(context,10);
        bubbleLayout.setGravity(Gravity.CENTER);
        bubbleLayout.setPadding(paddingH,paddingV,paddingH,paddingV);
        bubbleLayout.setMinimumHeight(toPixels(context,45));
        // These params are built here but used only at the centerLayout.addView call after the
        // button block, which is what places the bubble under the buttons.
        LayoutParams layoutParams3 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        arrowView = new TriangleView(context);
        LayoutParams layoutParams4 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams4.addRule(CENTER_IN_PARENT);
        outerLayout.addView(arrowView,layoutParams4);
       // contentRow puts the text column and the arrow image side by side, both centred
       // vertically.
       contentRow = new LinearLayout(context);
        contentRow.setGravity(Gravity.CENTER);
        contentRow.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams layoutParams5 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams5.addRule(CENTER_IN_PARENT);
        bubbleLayout.addView(contentRow,layoutParams5);

        textColumn = new LinearLayout(context);
        textColumn.setGravity(Gravity.CENTER);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        LayoutParams layoutParams6 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams6.addRule(CENTER_IN_PARENT);
        contentRow.addView(textColumn,layoutParams6);
        arrowIcon = new ImageView(context);
        arrowIcon.setImageResource(R.drawable.arrow_right);
        arrowIcon.setVisibility(GONE);
        contentRow.addView(arrowIcon);

        // All three text lines share a 230 dp maximum width, so long names wrap instead of
        // widening the bubble; the title's 160 dp minimum keeps short names from giving a narrow
        // bubble.
        int maxTextViewSize = toPixels(context,230);
        titleView = new TextView(context);
        titleView.setTextColor(titleColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setMaxWidth(maxTextViewSize);
        titleView.setMinimumWidth(toPixels(context,160));
        titleView.setGravity(Gravity.CENTER);
        LayoutParams layoutParams7 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams7.addRule(CENTER_IN_PARENT);
        textColumn.addView(titleView,layoutParams7);

        subtitleView = new TextView(context);
        subtitleView.setTextColor(subtitleColor);
        subtitleView.setTypeface(Typeface.SANS_SERIF);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        subtitleView.setMaxWidth(maxTextViewSize);
        subtitleView.setGravity(Gravity.CENTER);
        // This later call replaces subtitleColor with the platform's darker grey, so the shown
        // colour comes from resources, not from the static field.
        subtitleView.setTextColor(getResources().getColor(android.R.color.darker_gray));
        LinearLayout.LayoutParams layoutParams8 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textColumn.addView(subtitleView,layoutParams8);

        kmView = new TextView(context);
        kmView.setTextColor(subtitleColor);
        kmView.setTypeface(Typeface.SANS_SERIF);
        kmView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        kmView.setMaxWidth(maxTextViewSize);
        kmView.setGravity(Gravity.CENTER);
        kmView.setTextColor(getResources().getColor(android.R.color.darker_gray));
        LinearLayout.LayoutParams layoutParams9 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textColumn.addView(kmView,layoutParams9);

        // The layout is vertical so the From/To row sits on top and the Clear button below it.
        buttonsLayout = new LinearLayout(context);
        buttonsLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams layoutParams10 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams10.addRule(CENTER_IN_PARENT);
        centerLayout.addView(buttonsLayout,layoutParams10);

        centerLayout.addView(bubbleLayout,layoutParams3);

        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams buttonRowLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonRowLayoutParams.addRule(CENTER_IN_PARENT);
        buttonsLayout.addView(buttonRow,buttonRowLayoutParams);

// Кнопка From
        fromButton = new Button(context);
        fromButton.setText("From");
        // A null transformation method keeps the label as written instead of the button theme's
        // all-caps; zero padding lets the text fit within the fixed 36 dp height.
        fromButton.setTransformationMethod(null);
        fromButton.setTypeface(null, Typeface.NORMAL);
        fromButton.setPadding(0,0,0,0);
        fromButton.setBackgroundResource(R.drawable.button_semi_bg);
        fromButton.setTextColor(Color.parseColor("#FFFFFF"));
        LinearLayout.LayoutParams fromParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                toPixels(context,36)
        );
        // The 1 dp end margin here and the 1 dp start margin on To leave a 2 dp gap between the
        // two buttons, and both leave 2 dp below the row.
        fromParams.setMargins(0,0,toPixels(context,1),toPixels(context,2));
        buttonRow.addView(fromButton, fromParams);

// Кнопка To
        toButton = new Button(context);
        toButton.setText("To");
        toButton.setTransformationMethod(null);
        toButton.setTypeface(null, Typeface.NORMAL);
        toButton.setPadding(0,0,0,0);
        toButton.setBackgroundResource(R.drawable.button_semi_bg);
        toButton.setTextColor(Color.parseColor("#FFFFFF"));
        LinearLayout.LayoutParams toParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                toPixels(context,36)
        );
        toParams.setMargins(toPixels(context,1),0,0,toPixels(context,2));
       buttonRow.addView(toButton, toParams);

// Кнопка Clear (одна нижняя кнопка)
        clearButton = new Button(context);
        clearButton.setText("");
        clearButton.setTransformationMethod(null);
        clearButton.setTypeface(null, Typeface.NORMAL);
        clearButton.setPadding(0,0,0,0);
        clearButton.setVisibility(View.GONE);
        clearButton.setBackgroundResource(R.drawable.button_semi_bg);
        clearButton.setTextColor(Color.parseColor("#FFFFFF"));
        LinearLayout.LayoutParams clearParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                toPixels(context,36));

        clearParams.setMargins(0,0,0,toPixels(context,3));
        buttonsLayout.addView(clearButton, clearParams);
    }
    /**
     * Draws the bubble's pointer, a filled triangle from (0,0) to (20 dp,0) to (10 dp,10 dp) with
     * its apex pointing down, exactly filling the 20 by 10 dp size that onMeasure reports.
     */
    private static class TriangleView extends View {
        private Paint paint;
        private Path path;

        public TriangleView(Context context) {
            super(context);
            paint = new Paint();
            path = new Path();
            // Действия по созданию треугольника
            path.lineTo(toPixels(context,20), 0);
            path.lineTo(toPixels(context,10), toPixels(context,10));
            path.close();
        }
        @Override
        public void onDraw(Canvas canvas) {
            // Настроить стиль, цвет и другие параметры для рисования треугольника
            paint.setStyle(Paint.Style.FILL);
            // Reads the static bubbleColor on each draw, so setBg, which recolours only the bubble
            // drawable, leaves the triangle in the default colour.
            paint.setColor(bubbleColor);
            paint.setAntiAlias(true);
            // Нарисовать треугольник на canvas
            canvas.drawPath(path, paint);
            super.onDraw(canvas);
        }
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Задайте ширину и высоту, которые будут использоваться для измерения View
            int width = toPixels(getContext(),20);
            int height = toPixels(getContext(),10);
            // Вызовите метод setMeasuredDimension для установки размеров View
            setMeasuredDimension(width, height);
        }
    }
    private TextView subtitleView;

    /**
     * Replaces the bubble fill; the GradientDrawable is kept in a field so later calls can
     * recolour it without rebuilding the background.
     */
    public void setBg(int color) {


        bubbleBackground.setColor(color);
    }
    /**
     * Visibility follows the text the view ends up holding, and TextView stores null as empty
     * text, so null or "" hides the line and removes its height.
     */
    public void setKm(CharSequence km) {

        kmView.setText(km);

        if(kmView.getText() != null && kmView.getText().length() > 0) {
            kmView.setVisibility(VISIBLE);
        } else {
            kmView.setVisibility(GONE);
        }

    }
    /**
     * Same show-or-hide rule as setKm, applied to the subtitle line.
     */
    public void setSubtitle(CharSequence subtitle) {

        subtitleView.setText(subtitle);

        if(subtitleView.getText() != null && subtitleView.getText().length() > 0) {
            subtitleView.setVisibility(VISIBLE);
        } else {
            subtitleView.setVisibility(GONE);
        }

    }

    private TextView titleView;
    /**
     * The title itself always stays visible; this also re-applies the show-or-hide rule to the
     * subtitle and distance lines from their current text, so the order in which the setters are
     * called does not change the result.
     */
    public void setTitle(CharSequence cs) {

        titleView.setText(cs);
        if(subtitleView.getText() != null && subtitleView.getText().length() > 0) {
            subtitleView.setVisibility(VISIBLE);
        } else {
            subtitleView.setVisibility(GONE);
        }

        if(kmView.getText() != null && kmView.getText().length() > 0) {
            kmView.setVisibility(VISIBLE);
        } else {
            kmView.setVisibility(GONE);
        }
    }
}
