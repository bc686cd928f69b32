/*
 * The float rotation is the only shared state: onDraw reads it, setStopPosition sets it at once,
 * and the animator in stopAtPosition changes it frame by frame. angleOf turns a sector index into
 * the rotation that brings that sector under the pointer. A touch on the middle button goes
 * through performClick to the OnBtnClickListener, and only while the button is clickable.
 */
package com.belretra.traffic.view.custom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * The lucky wheel: one sector per label, a start button in the middle. stopAtPosition spins the
 * wheel a few turns and stops with that sector under the pointer at the top, then tells the
 * OnRotatingStopListener.
 */
public class LuckyPlateView extends View {

    public interface OnRotatingStopListener {
        void onRotatingStop(int position);
    }

    public interface OnBtnClickListener {
        void onBtnClick();
    }

    /**
     * Sector i takes colour i % 2, so neighbouring sectors alternate.
     */
    private static final int[] SECTOR_COLORS = {0xFFFFC107, 0xFFFF7043};
    private static final long SPIN_MILLIS = 3000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private List<String> items = new ArrayList<>();
    /**
     * Degrees clockwise. After a spin it holds a value of 1800 or more, which the drawing treats
     * the same as the value mod 360.
     */
    private float rotation;
    private boolean startBtnClickable = true;
    private ValueAnimator animator;
    private OnRotatingStopListener rotatingStopListener;
    private OnBtnClickListener btnClickListener;

    public LuckyPlateView(Context context) {
        super(context);
    }

    public LuckyPlateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemTextStrList(List<String> items) {
        // Copied, so later changes to the caller's list do not alter the wheel until this is
        // called again.
        this.items = new ArrayList<>(items);
        invalidate();
    }

    /** Turns the wheel at once so that this sector is at the top. */
    public void setStopPosition(int position) {
        rotation = angleOf(position);
        invalidate();
    }

    public void setStartBtnClickable(boolean clickable) {
        startBtnClickable = clickable;
    }

    public void setOnRotatingStopListener(OnRotatingStopListener listener) {
        rotatingStopListener = listener;
    }

    public void setOnBtnClickListener(OnBtnClickListener listener) {
        btnClickListener = listener;
    }

    public void stopAtPosition(final int position) {
        if (animator != null) {
            // ValueAnimator.cancel() also runs the end listeners, so an interrupted spin still
            // reports its own position before the new spin starts.
            animator.cancel();
        }
        // Taking the value mod 360 starts the new spin from the wheel's current look without
        // jumping, and keeps from below 360.
        float from = rotation % 360;
        // Because to is always at least 1800 and from is below 360, the wheel always turns
        // forward, making at least four full turns. For 4 sectors and position 1 the target is
        // 1800 + 225 = 2025.
        float to = 360 * 5 + angleOf(position);
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(SPIN_MILLIS);
        // The wheel slows down smoothly towards the target.
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                rotation = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (rotatingStopListener != null) {
                    rotatingStopListener.onRotatingStop(position);
                }
            }
        });
        animator.start();
    }

    public void release() {
        if (animator != null) {
            // The listeners are removed first so that cancel() does not call onRotatingStop for a
            // wheel that is being torn down.
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
    }

    /** The wheel's turn (degrees, clockwise) that puts the middle of the sector at the top. */
    private float angleOf(int position) {
        // With no labels the count is 1, which avoids dividing by zero.
        int count = Math.max(items.size(), 1);
        float sweep = 360f / count;
        // For example, with 4 sectors the sweep is 90; position 1 has its middle at 135, so the
        // result is 225. In onDraw that sector then starts at -90 + 225 + 90 = 225, so its middle
        // sits at 270, which is the top.
        return (360 - (position * sweep + sweep / 2)) % 360;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = size / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        int count = items.size();
        if (count > 0) {
            float sweep = 360f / count;
            paint.setTextAlign(Paint.Align.CENTER);
            // The text sizes scale with the radius, so the labels keep their proportions on any
            // view size.
            paint.setTextSize(radius / 8);
            for (int i = 0; i < count; i++) {
                // Sector i starts at the top (-90 degrees) turned by the wheel's rotation.
                float start = -90 + rotation + i * sweep;
                paint.setColor(SECTOR_COLORS[i % SECTOR_COLORS.length]);
                canvas.drawArc(oval, start, sweep, true, paint);
                double middle = Math.toRadians(start + sweep / 2);
                paint.setColor(Color.WHITE);
                // Each label is drawn at 65% of the radius along the middle of its sector. With
                // the centred alignment, the point given is the middle of the text's baseline.
                canvas.drawText(items.get(i), cx + (float) Math.cos(middle) * radius * 0.65f,
                        cy + (float) Math.sin(middle) * radius * 0.65f, paint);
            }
        }
        // A grey button shows that presses are being ignored.
        paint.setColor(startBtnClickable ? 0xFFE53935 : Color.GRAY);
        canvas.drawCircle(cx, cy, radius / 4, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(radius / 7);
        canvas.drawText("抽奖", cx, cy + radius / 20, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        // Half the shorter side divided by 4 equals size / 8, so the hit area matches the drawn
        // button.
        boolean onButton = Math.hypot(dx, dy) <= Math.min(getWidth(), getHeight()) / 8f;
        if (event.getAction() == MotionEvent.ACTION_UP && onButton) {
            performClick();
        }
        // Returning true for a touch on the button claims the ACTION_DOWN, which is needed to
        // receive the matching ACTION_UP. Touches elsewhere go to View's own handling.
        return onButton || super.onTouchEvent(event);
    }

    /** A click is a press of the start button. */
    @Override
    public boolean performClick() {
        // The super call still runs any OnClickListener and the accessibility click event. The
        // button listener then fires only while the button is clickable.
        super.performClick();
        if (startBtnClickable && btnClickListener != null) {
            btnClickListener.onBtnClick();
        }
        return true;
    }
}
