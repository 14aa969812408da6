/*
 * Sets up the whole popup once in the constructor; show then only places it below the anchor.
 */
package com.elvimex.playbook.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup with the given content under its anchor; a touch outside dismisses it.
 */
public class QuickAction extends PopupWindow {

    public QuickAction(Context context, int animStyle, View content) {
        super(context);
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(animStyle);
        // The transparent background drawable, together with focusable and outside-touchable, lets
        // the popup take back presses and be dismissed by a touch outside.
        setBackgroundDrawable(new ColorDrawable(0));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void show(View anchor) {
        showAsDropDown(anchor);
    }
}
