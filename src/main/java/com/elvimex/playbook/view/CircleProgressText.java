/*
 * A TextView that draws a filled disc and a progress arc behind its text, both centred on the
 * whole view. Sizes, colours, max and progress are read from styled attributes in the constructor.
 * onDraw fits the disc and the arc to the padded content area and derives the arc's sweep from
 * progress over max.
 */
package com.elvimex.playbook.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elvimex.playbook.R;

public class CircleProgressText extends TextView {

	private float mCircleSize;
	private int mCircleColor;
	private Paint mPaint;

	private float mProgressSize;
	private float mProgressThick;
	private int mProgressColor;
	private Paint mProgressPaint;

	private int mMax;
	private int mProgress;

	private RectF mOval;

	public CircleProgressText(Context context) {
		this(context, null);
	}

	public CircleProgressText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public CircleProgressText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Defaults apply only when attrs is non-null. With the one-argument constructor, every
		// size, colour, max and progress field stays zero.
		if (attrs != null) {
			float density = getResources().getDisplayMetrics().density;
			TypedArray typedArray = context.obtainStyledAttributes(attrs,
					R.styleable.CircleProgressText);
			mCircleSize = typedArray.getDimension(
					R.styleable.CircleProgressText_circleSize, 56 * density);
			mCircleColor = typedArray.getColor(
					R.styleable.CircleProgressText_circleColor, 0xb2000000);

			mProgressSize = typedArray
					.getDimension(R.styleable.CircleProgressText_progressSize,
							44 * density);
			mProgressColor = typedArray.getColor(
					R.styleable.CircleProgressText_progressColor, 0xffff553a);
			mProgressThick = typedArray
					.getDimension(R.styleable.CircleProgressText_progressThick,
							2 * density);

			mMax = typedArray.getInt(R.styleable.CircleProgressText_max, 100);
			mProgress = typedArray.getInt(
					R.styleable.CircleProgressText_progress, 0);
			typedArray.recycle();
		}

		// circle paint
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(mCircleColor);

		// progress paint
		mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mProgressPaint.setStyle(Paint.Style.STROKE);
		mProgressPaint.setStrokeWidth(mProgressThick);
		mProgressPaint.setColor(mProgressColor);
		mOval = new RectF();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int contentHeight = getHeight() - getPaddingBottom() - getPaddingTop();
		// Example at density 2 with the defaults: a 200x200 view with no padding gives a disc
		// diameter of min(200, 200, 112) = 112. The arc diameter is then min(112, 88) = 88, so
		// mOval spans 56 to 144 on both axes.
		float diameter = Math.min(contentWidth, contentHeight);
		diameter = Math.min(diameter, mCircleSize);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, diameter / 2, mPaint);

		diameter = Math.min(diameter, mProgressSize);
		mOval.set((getWidth() - diameter) / 2, (getHeight() - diameter) / 2,
				(getWidth() + diameter) / 2, (getHeight() + diameter) / 2);
		// The sweep starts at -90 degrees, which is 12 o'clock, and runs clockwise. Progress 25 of
		// max 100 gives 90 degrees and ends at 3 o'clock.
		float sweepAngle = 360f * mProgress / mMax;
		canvas.drawArc(mOval, -90f, sweepAngle, false, mProgressPaint);
		// The text is drawn last so it sits on top of the disc and the arc.
		super.onDraw(canvas);
	}

	/**
	 * Neither setter calls invalidate, so a new value appears at the next draw.
	 */
	public void setMax(int max) {
		mMax = max;
	}

	public void setProgress(int progress) {
		mProgress = progress;
	}

}
