/*
 * Clips the image to a circle, or to a rounded rectangle when the corner radius is positive, and
 * can stroke a border on top of it. The constructors read the XML attributes once into fields and
 * build the border paint. The setters update that shared paint and redraw. Each onDraw call
 * rebuilds the clip path from the current size, draws the ImageView content inside the clip,
 * restores the canvas, and then draws the border outside the clip.
 */
package com.elvimex.playbook.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elvimex.playbook.R;

/**
 * 该类实现了圆形和圆角矩形的ImageView.<br>
 * 默认是圆形ImageView，若设置了圆角半径，则显示为圆角矩形.<br>
 */
public class RoundImageView extends ImageView {
    /** 边框厚度，可自定义 */
    private float mBorderThickness = 0;
    /** 边框颜色，可自定义 */
    private int mBorderOutsideColor = Color.WHITE;
    /** 圆角半径，可自定义，默认为0 */
    private float mRoundRectRadius = 0;
    /** 画笔对象 */
    private Paint mBorderPaint;
    /** 保存裁剪区域 */
    private Path mRoundPath;
    /**
     * Reused by onDraw for both the rounded-rect path and the border bounds, so no RectF is
     * allocated per frame.
     */
    private RectF mRectF = new RectF();
    /** 上下文参数 */
    private Context mContext;


    /**
     * Both constructors store the context before setCustomAttributes, which reads the styled
     * attributes through it.
     */
    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setCustomAttributes(attrs);
    }


    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setCustomAttributes(attrs);
    }


    /**
     * 获取自定义属性的值
     */
    private void setCustomAttributes(AttributeSet attrs) {
        // Attributes left unset keep the field defaults: a white border colour and radius 0, which
        // means the circle shape.
        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
        // A thickness of 0 means no border.
        mBorderThickness = a.getDimension(R.styleable.RoundImageView_borderThickness, 0);
        mBorderOutsideColor = a.getColor(R.styleable.RoundImageView_outsideColor, mBorderOutsideColor);
        mRoundRectRadius = a.getDimension(R.styleable.RoundImageView_roundRadius, mRoundRectRadius);
        a.recycle();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // 使用软件图层绘制
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        mRoundPath = new Path();
        // The paint exists only for a positive thickness; otherwise it stays null, and onDraw
        // never touches it because it checks the thickness first.
        if (mBorderThickness > 0) {
            mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setStrokeWidth(mBorderThickness);
            mBorderPaint.setColor(mBorderOutsideColor);
        }
    }


    /**
     * 获取边框厚度
     */
    public float getBorderThickness() {
        return mBorderThickness;
    }


    /**
     * 设置边框厚度
     */
    public void setBorderThickness(float borderThickness) {
        this.mBorderThickness = borderThickness;
        // A non-positive thickness only hides the border on the next draw; any existing paint is
        // kept for later reuse.
        if (borderThickness <= 0) {
            invalidate();
        } else {
            // The paint is created lazily when the constructor skipped it because the thickness
            // was 0.
            if (mBorderPaint == null) {
                mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                mBorderPaint.setStyle(Paint.Style.STROKE);
            }

            mBorderPaint.setStrokeWidth(mBorderThickness);
            mBorderPaint.setColor(mBorderOutsideColor);
            invalidate();
        }
    }


    /**
     * 设置边框颜色
     */
    public void setBorderColor(int borderColor) {
        this.mBorderOutsideColor = borderColor;
        // With no border the colour is only stored; setBorderThickness copies it into the paint
        // once the thickness becomes positive.
        if (mBorderThickness <= 0) {
            return;
        }

        if (mBorderPaint == null) {
            mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mBorderPaint.setStyle(Paint.Style.STROKE);
        }

        mBorderPaint.setColor(mBorderOutsideColor);
        invalidate();
    }


    /**
     * 获取边框颜色
     */
    public int getBorderColor() {
        return mBorderOutsideColor;
    }


    @Override
    public void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        // Without a drawable nothing is drawn at all, not even the border.
        if (drawable == null) {
            return;
        }

        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        // The clip is confined between save and restore, so the border drawn after restore is not
        // cut by it.
        canvas.save();
        mRoundPath.reset();
        // 真实区域长
        int realWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // 真实区域高
        int realHeight = getHeight() - getPaddingBottom() - getPaddingTop();
        // 取最短边用于计算半径
        int minSide = (realWidth > realHeight) ? realHeight : realWidth;

        // The circle is centred on the whole view, but its size comes from the shorter padded
        // side, reduced by the border thickness. Example: 100x80 with no padding and thickness 4
        // gives radius (80-4)/2 = 38; the stroke then spans 36 to 40, ending exactly at half the
        // short side.
        if (mRoundRectRadius <= 0) {
            // 作绘制圆形的路径
            mRoundPath.addCircle(getWidth() / 2, getHeight() / 2, (minSide - mBorderThickness) / 2,
                                 Path.Direction.CCW);
        } else {
            // The rounded rectangle uses the full view bounds, not the padded area.
            mRectF.set(0, 0, getWidth(), getHeight());
            // 作绘制圆角矩形的路径
            mRoundPath.addRoundRect(mRectF, mRoundRectRadius, mRoundRectRadius, Path.Direction.CCW);
        }

        canvas.clipPath(mRoundPath);
        super.onDraw(canvas);
        canvas.restore();

        if (mBorderThickness > 0) {
            if (mRoundRectRadius <= 0) {
                // 需要绘制的圆的半径
                float radius = (minSide - mBorderThickness) / 2;
                // 画边框
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, mBorderPaint);
            } else {
                // The stroke is centred on its path, so insetting by half the thickness keeps it
                // inside the view. Thickness 6 gives a rect from 3 to width-3, and the stroke
                // covers 0 to 6 on each edge.
                float offset = mBorderThickness / 2;
                mRectF.set(offset, offset, getWidth() - offset, getHeight() - offset);
                // 画边框
                canvas.drawRoundRect(mRectF, mRoundRectRadius, mRoundRectRadius, mBorderPaint);
            }
        }
    }


}
