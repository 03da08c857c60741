/*
 * Draws one circle, translucent white by default, whose center, radius, stroke width and color can
 * be changed through chainable setters that each request a redraw. Every redraw goes through the
 * stored Handler, which the shortest constructor binds to the main looper. The active flag
 * switches the paint between the selected color and white. Because of this, setSelectedColor only
 * shows after the next setActive(true).
 */
package co.zalravel.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class CircleView extends View {

    private Handler handler;
    private float centerX = 0;
    private float centerY = 0;
    private float radius = 0;
    private Paint paint;
    private boolean active = false;
    private int selectedColor = 0;

    public CircleView(Context context, float centerX, float centerY, float radius) {
        this(context, new Handler(Looper.getMainLooper()), centerX, centerY, radius);
    }

    public CircleView(Context context, Handler handler, float centerX, float centerY, float radius) {
        this(context, handler, centerX, centerY, radius, null);
    }

    /**
     * A supplied Paint is kept as given, not copied, so setStrokeWidth and setActive change the
     * caller's object. Passing null builds the default paint: white, alpha 80, anti-aliased,
     * fill-and-stroke, width 5.
     */
    public CircleView(Context context, Handler handler, float centerX, float centerY, float radius, Paint paint) {
        super(context);
        this.handler = handler;
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;

        if (paint == null) {
            paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setAlpha(80);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(5);
        }

        this.paint = paint;
    }

    /**
     * Coordinates are in this view's own canvas space, since onDraw passes them straight to
     * drawCircle.
     */
    public CircleView setCenter(float x, float y) {
        this.centerX = x;
        this.centerY = y;
        invalidate();
        return this;
    }

    public CircleView setRadius(float radius) {
        this.radius = radius;
        invalidate();
        return this;
    }

    public float getRadius() {
        return this.radius;
    }

    public Paint getPaint() {
        return this.paint;
    }

    /**
     * Stores the color only. The paint picks it up when setActive(true) is next called.
     */
    public CircleView setSelectedColor(int color) {
        this.selectedColor = color;
        invalidate();
        return this;
    }

    public CircleView setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
        invalidate();
        return this;
    }

    /**
     * Alpha is set after the color because setColor replaces the alpha too. For example, with the
     * default selectedColor 0, activating paints black at alpha 80.
     */
    public CircleView setActive(boolean active) {
        this.active = active;
        if (active) {
            paint.setColor(selectedColor);
            paint.setAlpha(80);
        } else {
            paint.setColor(Color.WHITE);
            paint.setAlpha(80);
        }
        invalidate();
        return this;
    }

    public boolean isActive() {
        return this.active;
    }

    public CircleView show() {
        setVisibility(VISIBLE);
        return this;
    }

    /**
     * INVISIBLE keeps the view's layout space, unlike GONE.
     */
    public CircleView hide() {
        setVisibility(INVISIBLE);
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, radius, paint);
    }

    // Redraws are always posted through the handler so they can be requested from any thread
    @Override
    public void invalidate() {
        // Posting defers the real invalidation to the handler's looper, so it runs after the
        // current call returns rather than at once.
        handler.post(new Runnable() {
            @Override
            public void run() {
                CircleView.super.invalidate();
            }
        });
    }
}
