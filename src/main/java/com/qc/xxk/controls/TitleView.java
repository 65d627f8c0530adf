/*
 * Children are added in a fixed order, with the button at index 0 and the title at index 1, and
 * tests reach them by those indexes. setLeftImageButton only styles the button; showLeftButton is
 * what makes it visible.
 */
package com.qc.xxk.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A title bar: a left (back) button, hidden until showLeftButton, and the title.
 */
public class TitleView extends LinearLayout {
    private final TextView leftButton;
    private final TextView titleText;

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        leftButton = new TextView(context);
        leftButton.setVisibility(View.GONE);
        titleText = new TextView(context);
        titleText.setGravity(Gravity.CENTER);
        addView(leftButton);
        // Zero width with weight 1 makes the title take all the space the button leaves. Its
        // centred text therefore sits in that remainder, not in the whole bar.
        addView(titleText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void setLeftImageButton(int imageRes) {
        leftButton.setCompoundDrawablesWithIntrinsicBounds(imageRes, 0, 0, 0);
        leftButton.setText("返回");
    }

    public void showLeftButton(View.OnClickListener listener) {
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(listener);
    }
}
