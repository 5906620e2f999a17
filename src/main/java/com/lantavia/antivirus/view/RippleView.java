/*
 * Draws filled circles at the view's center that grow and fade in an endless loop. The constructor
 * reads size, timing, ring count, scale and color from the RippleView styled attributes, then
 * builds one pair of infinite animators per ring, each pair started delayStep later than the one
 * before. Each pair maps a radius animator to an alpha animator, and onDraw reads both current
 * values to draw one circle per ring. Detaching from the window cancels every animator and empties
 * the map.
 */
package com.lantavia.antivirus.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lantavia.antivirus.R;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

public class RippleView extends View
{
    private int count;
    private float offset;
    private int duration;
    private float radius;
    private float scale;
    private Paint paint;
    private Map<Animator, Animator> animators;
    private int delayStep;
    private int color;


    /**
     * Attributes are required outside the layout editor. In the editor the constructor returns
     * before any animator exists, which is why onDraw also checks isInEditMode.
     */
    public RippleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        offset = 0.0f;
        duration = 6000;
        count = 4;
        // Computed from the default duration and count, and again once attributes are read. With 6000 ms
        // and 4 rings the step is 1500 ms, so ring i starts after i * 1500 ms.
        delayStep = duration / count;
        scale = 8.0f;

        if (isInEditMode()) {
            return;
        }

        if(attrs == null) {
            throw new IllegalArgumentException("Attributes should be provided to this view,");
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RippleView);

        // The indices are positions in R.styleable.RippleView, and each read falls back to the
        // default set above or to a resource value.
        radius = typedArray.getDimension(2, getResources().getDimension(R.dimen.rippleRadius));
        duration = typedArray.getInt(1, duration);
        count = typedArray.getInt(3, count);
        scale = typedArray.getFloat(4, scale);
        color = typedArray.getColor(0, ContextCompat.getColor(getContext(), R.color.rippelColor));
        delayStep = duration / count;
        typedArray.recycle();
        initAnimators();
    }


    private void initAnimators()
    {
        animators = new HashMap<>();
        paint = new Paint();

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                invalidate();
            }
        };


        for (int i = 0; i < count; i++) {


            // Each ring grows from radius to radius * scale over one duration and then restarts;
            // with a radius of 10 px and the default scale of 8 it spreads from 10 px to 80 px.
            ValueAnimator radiusAnimator = ValueAnimator.ofFloat(radius, radius * scale);
            radiusAnimator.setRepeatCount(ValueAnimator.INFINITE);
            radiusAnimator.setRepeatMode(ValueAnimator.RESTART);
            radiusAnimator.setStartDelay(delayStep * i);
            radiusAnimator.setDuration(duration);

            // Only the first radius animator drives the redraws
            if (updateListener != null) {
                radiusAnimator.addUpdateListener(updateListener);
                updateListener = null;
            }

            // Opacity falls from 255 to 0 with the same duration and delay as the paired radius
            // animator, so a ring fades as it widens.
            ValueAnimator alphaAnimator = ValueAnimator.ofInt(255, 0);
            alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
            alphaAnimator.setRepeatMode(ValueAnimator.RESTART);
            alphaAnimator.setStartDelay(delayStep * i);
            alphaAnimator.setDuration(duration);

            animators.put(radiusAnimator, alphaAnimator);

            radiusAnimator.start();
            alphaAnimator.start();

        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Both animators of each pair are cancelled before the map is emptied, so later draws find
        // no rings.
        for(Animator radiusAnimator: animators.keySet()){
            Animator alphaAnimator = animators.get(radiusAnimator);
            alphaAnimator.cancel();
            radiusAnimator.cancel();
        }
        animators.clear();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (isInEditMode()) {
            return;
        }

        for (Animator radiusAnimatorPointer: animators.keySet()) {

            // getAnimatedValue returns an Object, which is an Integer for this ofInt alpha
            // animator and a Float for the ofFloat radius animator.
            ValueAnimator animator = (ValueAnimator) animators.get(radiusAnimatorPointer);
            ValueAnimator radiusAnimator = (ValueAnimator) radiusAnimatorPointer;

            float radius = (float)radiusAnimator.getAnimatedValue();
            int centerX = getWidth() / 2;
            int centerY = getHeight() / 2;
            // All rings share one Paint, so its alpha must be set right before each circle is
            // drawn.
            paint.setAlpha((int) animator.getAnimatedValue());

            canvas.drawCircle(centerX, centerY, radius - offset, paint);
        }
    }

}
