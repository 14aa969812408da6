/*
 * startShimmerAnimation runs mProgress from 0 to 1 over mDuration milliseconds, repeating without
 * end. Each update invalidates the view, and dispatchDraw then paints the band over the children
 * after they have drawn. mProgress stays -1 until the first update, so no band appears before a
 * start. setDuration takes effect only at the next start, while setReverse is read on every frame.
 */
package com.elvimex.playbook.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout over whose children a light band sweeps, left to right or, reversed, right to
 * left.
 */
public class ShimmerFrameLayout extends FrameLayout {

    private final Paint mPaint = new Paint();
    private ValueAnimator mAnimator;
    private boolean mReverse;
    private int mDuration = 1000;
    private float mProgress = -1;

    public ShimmerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setReverse(boolean reverse) {
        mReverse = reverse;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void startShimmerAnimation() {
        // A restart cancels the running animator, so two animators never write mProgress at once.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(mDuration);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // A progress of -1 means the animation has not started yet.
        if (mProgress >= 0) {
            float width = getWidth();
            float band = width / 3;
            // The band is a third of the width and runs from fully off the left edge to fully off
            // the right: with a width of 300 the band is 100, and x goes from -100 at progress 0
            // to 300 at progress 1. Reversed, 1 - progress runs the same path backwards.
            float x = -band + (mReverse ? 1 - mProgress : mProgress) * (width + band);
            // The gradient goes transparent, white, transparent across the band, and CLAMP
            // stretches the transparent ends, so the full-size rectangle only lightens the band.
            mPaint.setShader(new LinearGradient(x, 0, x + band, 0,
                    new int[]{0x00ffffff, 0xccffffff, 0x00ffffff}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, getHeight(), mPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling stops the updates that would keep invalidating a detached view; mProgress
        // keeps its last value until the next start.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
