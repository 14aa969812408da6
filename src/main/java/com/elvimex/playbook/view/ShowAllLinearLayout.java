/*
 * Lets a horizontal pair of children share the width so that the second child is shown at its full
 * size. After the normal LinearLayout measure, it checks whether the first two visible children,
 * with their margins, fill or overflow the layout. If so, it measures the right child again
 * against the whole parent width, then gives the left child exactly the width that remains. The
 * layout's own measured size is left as super.onMeasure set it.
 */
package com.elvimex.playbook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * LinearLayout显示全部的部分
 */
public class ShowAllLinearLayout extends LinearLayout {


    public ShowAllLinearLayout(Context c, AttributeSet attr) {
        super(c, attr);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only children 0 and 1 are adjusted; any further children keep their measurements from
        // super.
        if (getChildCount() >= 2) {
            final View leftView = getChildAt(0);
            final View rightView = getChildAt(1);
            if (leftView.getVisibility() == View.VISIBLE
                    && rightView.getVisibility() == View.VISIBLE) {
                int parentWidth = getMeasuredWidth();
                // 测量宽度加上左右边距
                final LayoutParams leftlp = (LayoutParams) leftView.getLayoutParams();
                int leftMeasuredWidth = leftView.getMeasuredWidth()
                        + leftlp.leftMargin + leftlp.rightMargin;
                final LayoutParams rightlp = (LayoutParams) rightView.getLayoutParams();
                int rightMeasuredWidth = rightView.getMeasuredWidth()
                        + rightlp.leftMargin + rightlp.rightMargin;

                // Example: parent 300, left 200, right 150, no margins; 350 >= 300, so the right
                // child is measured again (say it stays 150) and the left child is forced to 300 -
                // 150 = 150.
                if (leftMeasuredWidth + rightMeasuredWidth >= parentWidth) {
                    int childHeightSpec = getChildMeasureSpec(heightMeasureSpec,
                                                              getPaddingTop() + getPaddingBottom()  + rightlp.topMargin + rightlp.bottomMargin,
                                                              rightlp.height);
                    int childWidthSpec = getChildMeasureSpec(widthMeasureSpec,
                                                             getPaddingLeft() + getPaddingRight() + rightlp.leftMargin + rightlp.rightMargin,
                                                             rightlp.width);

                    // The right child's spec subtracts only padding and its own margins, not the
                    // left child's width, so it can claim its full desired size.
                    rightView.measure(childWidthSpec, childHeightSpec);
                    rightMeasuredWidth = rightView.getMeasuredWidth();
                    leftMeasuredWidth = parentWidth - rightMeasuredWidth - rightlp.leftMargin - rightlp.rightMargin;

                    int childWidthSpecLeft = MeasureSpec.makeMeasureSpec(leftMeasuredWidth, MeasureSpec.EXACTLY);
                    int childHeightSpecLeft = getChildMeasureSpec(heightMeasureSpec,
                                                                  getPaddingTop() + getPaddingBottom() + leftlp.topMargin + leftlp.bottomMargin,
                                                                  leftlp.height);
                    leftView.measure(childWidthSpecLeft, childHeightSpecLeft);
                }
            }
        }
    }
}
