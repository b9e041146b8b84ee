/*
 * While its endless animator runs, draws a fading ring that grows from the centre to half the
 * smaller side, plus a solid dot a quarter of that radius.
 */
package pulse;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Stand-in for the unserved pulse marker view: while started, a dot with a ring that grows and fades.
 */
public class PulseMarker extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private int color;

    public PulseMarker(Context context) {
        super(context);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                invalidate();
            }
        });
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setDuration(long duration) {
        animator.setDuration(duration);
    }

    public void start() {
        animator.start();
    }

    public void stop() {
        animator.cancel();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!animator.isRunning()) return;
        float f = (Float) animator.getAnimatedValue(), radius = Math.min(getWidth(), getHeight()) / 2f;
        paint.setColor(color);
        paint.setAlpha((int) (255 * (1 - f)));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * f, paint);
        paint.setAlpha(255);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius / 4, paint);
    }
}
