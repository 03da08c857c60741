package co.zalravel.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Seek bar with two thumbs that select a range between a fixed minimum and maximum. The listener
 * hears every change while a thumb is dragged and once more when it is released; isDragging tells
 * the two apart.
 *
 * @param <T> the number type of the values, Integer, Long, Float or Double
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private static final int THUMB_NONE = 0;
    private static final int THUMB_MIN = 1;
    private static final int THUMB_MAX = 2;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final float thumbRadius;
    private final float lineHeight;

    private T absoluteMinValue;
    private T absoluteMaxValue;
    private double absoluteMin = 0;
    private double absoluteMax = 1;
    /**
     * Selected values as fractions of the range, 0 to 1.
     */
    private double normalizedMin = 0;
    private double normalizedMax = 1;

    private int pressedThumb = THUMB_NONE;
    private boolean dragging = false;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 12 * density;
        lineHeight = 4 * density;
        linePaint.setColor(0xFFBABABA);
        rangePaint.setColor(0xFF2E9E62);
        thumbPaint.setColor(0xFF2E9E62);
        setFocusable(true);
    }

    /**
     * Sets the bounds and selects the whole range.
     */
    public void setRange(T min, T max) {
        absoluteMinValue = min;
        absoluteMaxValue = max;
        absoluteMin = min.doubleValue();
        absoluteMax = max.doubleValue();
        normalizedMin = 0;
        normalizedMax = 1;
        invalidate();
    }

    public T getSelectedMinValue() {
        return toValue(toAbsolute(normalizedMin));
    }

    public T getSelectedMaxValue() {
        return toValue(toAbsolute(normalizedMax));
    }

    /**
     * A value outside the range is clamped, and the minimum never passes the maximum.
     */
    public void setSelectedMinValue(T value) {
        normalizedMin = Math.min(toNormalized(value.doubleValue()), normalizedMax);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        normalizedMax = Math.max(toNormalized(value.doubleValue()), normalizedMin);
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public boolean isDragging() {
        return dragging;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = (int) (200 * density);
        }
        int height = (int) (thumbRadius * 2 + getPaddingTop() + getPaddingBottom());
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        float left = getPaddingLeft() + thumbRadius;
        float right = getWidth() - getPaddingRight() - thumbRadius;
        canvas.drawRect(left, centerY - lineHeight / 2, right, centerY + lineHeight / 2, linePaint);

        float minX = toScreen(normalizedMin);
        float maxX = toScreen(normalizedMax);
        canvas.drawRect(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2, rangePaint);
        canvas.drawCircle(minX, centerY, thumbRadius, thumbPaint);
        canvas.drawCircle(maxX, centerY, thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || absoluteMinValue == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = findThumb(event.getX());
                if (pressedThumb == THUMB_NONE) {
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                dragging = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != THUMB_NONE) {
                    trackTouch(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != THUMB_NONE) {
                    trackTouch(event);
                    dragging = false;
                    setPressed(false);
                    pressedThumb = THUMB_NONE;
                    invalidate();
                    notifyRangeChanged();
                }
                break;
        }
        return true;
    }

    private void trackTouch(MotionEvent event) {
        double value = toNormalized(event.getX());
        T before = pressedThumb == THUMB_MIN ? getSelectedMinValue() : getSelectedMaxValue();
        if (pressedThumb == THUMB_MIN) {
            normalizedMin = Math.min(value, normalizedMax);
        } else if (pressedThumb == THUMB_MAX) {
            normalizedMax = Math.max(value, normalizedMin);
        }
        invalidate();
        T after = pressedThumb == THUMB_MIN ? getSelectedMinValue() : getSelectedMaxValue();
        // While dragging, only a change of the value shown is reported.
        if (dragging && !before.equals(after) && event.getAction() == MotionEvent.ACTION_MOVE) {
            notifyRangeChanged();
        }
    }

    private void notifyRangeChanged() {
        if (listener != null) {
            listener.onRangeChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    /**
     * Picks the thumb under x. When both thumbs are under it, the one with room to move is taken:
     * the minimum in the right half of the bar, the maximum in the left half.
     */
    private int findThumb(float x) {
        boolean onMin = Math.abs(x - toScreen(normalizedMin)) <= thumbRadius * 1.5f;
        boolean onMax = Math.abs(x - toScreen(normalizedMax)) <= thumbRadius * 1.5f;
        if (onMin && onMax) {
            return normalizedMin >= 0.5 ? THUMB_MIN : THUMB_MAX;
        } else if (onMin) {
            return THUMB_MIN;
        } else if (onMax) {
            return THUMB_MAX;
        }
        return THUMB_NONE;
    }

    private float toScreen(double normalized) {
        float left = getPaddingLeft() + thumbRadius;
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
        return (float) (left + normalized * width);
    }

    private double toNormalized(float screenX) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
        if (width <= 0) {
            return 0;
        }
        double result = (screenX - getPaddingLeft() - thumbRadius) / width;
        return Math.min(1, Math.max(0, result));
    }

    private double toNormalized(double value) {
        if (absoluteMax == absoluteMin) {
            return 0;
        }
        double result = (value - absoluteMin) / (absoluteMax - absoluteMin);
        return Math.min(1, Math.max(0, result));
    }

    private double toAbsolute(double normalized) {
        return absoluteMin + normalized * (absoluteMax - absoluteMin);
    }

    @SuppressWarnings("unchecked")
    private T toValue(double value) {
        Number number;
        if (absoluteMinValue instanceof Integer) {
            number = Integer.valueOf((int) Math.round(value));
        } else if (absoluteMinValue instanceof Long) {
            number = Long.valueOf(Math.round(value));
        } else if (absoluteMinValue instanceof Float) {
            number = Float.valueOf((float) value);
        } else {
            number = Double.valueOf(value);
        }
        return (T) number;
    }
}
