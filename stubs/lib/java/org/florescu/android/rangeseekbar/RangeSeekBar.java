package org.florescu.android.rangeseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the range seek bar library (the served 0.3.0 has no constructor that takes the
 * preference's TypedArray): a bar with a thumb at each end of the selected range, or one thumb
 * for the maximum when singleThumb is set, dragged by the nearer thumb. The minimum never passes
 * the maximum and both stay inside the absolute range.
 */
public class RangeSeekBar<T extends Number> extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final boolean singleThumb;
    private T absoluteMinValue;
    private T absoluteMaxValue;
    private double selectedMin;
    private double selectedMax;
    private boolean draggingMin;

    @SuppressWarnings("unchecked")
    public RangeSeekBar(Context context, AttributeSet attrs, TypedArray styledAttributes) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        int min = 0;
        int max = 100;
        boolean single = false;
        if (styledAttributes != null) {
            min = styledAttributes.getInt(R.styleable.RangeSeekBar_absoluteMinValue, min);
            max = styledAttributes.getInt(R.styleable.RangeSeekBar_absoluteMaxValue, max);
            single = styledAttributes.getBoolean(R.styleable.RangeSeekBar_singleThumb, false);
        }
        singleThumb = single;
        setRangeValues((T) Integer.valueOf(min), (T) Integer.valueOf(max));
    }

    public void setRangeValues(T minValue, T maxValue) {
        absoluteMinValue = minValue;
        absoluteMaxValue = maxValue;
        selectedMin = minValue.doubleValue();
        selectedMax = maxValue.doubleValue();
        invalidate();
    }

    public T getAbsoluteMinValue() {
        return absoluteMinValue;
    }

    public T getAbsoluteMaxValue() {
        return absoluteMaxValue;
    }

    public T getSelectedMinValue() {
        return toValue(selectedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(selectedMax);
    }

    public void setSelectedMinValue(T value) {
        selectedMin = Math.max(absoluteMinValue.doubleValue(), Math.min(value.doubleValue(), selectedMax));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        selectedMax = Math.min(absoluteMaxValue.doubleValue(), Math.max(value.doubleValue(), selectedMin));
        invalidate();
    }

    @SuppressWarnings("unchecked")
    private T toValue(double value) {
        // Any number type but Integer comes back as a Double here. The library converts the value
        // back to the bar's own number type, such as Long, Float or Short.
        if (absoluteMinValue instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(value));
        }
        return (T) Double.valueOf(value);
    }

    private float padding() {
        return 16 * density;
    }

    private float toX(double value) {
        double span = absoluteMaxValue.doubleValue() - absoluteMinValue.doubleValue();
        double fraction = span == 0 ? 0 : (value - absoluteMinValue.doubleValue()) / span;
        return (float) (padding() + fraction * (getWidth() - 2 * padding()));
    }

    private double toValueAt(float x) {
        double fraction = Math.max(0, Math.min(1, (x - padding()) / (getWidth() - 2 * padding())));
        return absoluteMinValue.doubleValue() + fraction * (absoluteMaxValue.doubleValue() - absoluteMinValue.doubleValue());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (56 * density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float lineY = getHeight() * 0.65f;
        paint.setStrokeWidth(4 * density);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(padding(), lineY, getWidth() - padding(), lineY, paint);
        paint.setColor(Color.rgb(21, 101, 192));
        canvas.drawLine(toX(selectedMin), lineY, toX(selectedMax), lineY, paint);
        paint.setTextSize(14 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        if (!singleThumb) {
            drawThumb(canvas, selectedMin, lineY);
        }
        drawThumb(canvas, selectedMax, lineY);
    }

    private void drawThumb(Canvas canvas, double value, float lineY) {
        canvas.drawCircle(toX(value), lineY, 10 * density, paint);
        canvas.drawText(String.valueOf(toValue(value)), toX(value), lineY - 16 * density, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Any touch picks a thumb and moves it to the touch point. In the library, a press
                // that misses both thumbs drags nothing and goes to the View's own handling.
                draggingMin = !singleThumb && (event.getX() < toX(selectedMin)
                        || Math.abs(event.getX() - toX(selectedMin)) < Math.abs(event.getX() - toX(selectedMax)));
                // fall through: the thumb also jumps to where it was touched
            case MotionEvent.ACTION_MOVE:
                // Dragging here reports to no change listener, whereas the library tells its
                // OnRangeSeekBarChangeListener of the new values.
                if (draggingMin) {
                    setSelectedMinValue(toValue(toValueAt(event.getX())));
                } else {
                    setSelectedMaxValue(toValue(toValueAt(event.getX())));
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
