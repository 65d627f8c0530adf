// Stand-in for the maker's UI library: an EditText that shows a clear icon on its right while it
// has text; a tap on the icon empties it.
package com.qc.sdk.component.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class ClearEditText extends EditText implements View.OnTouchListener {

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
        updateClearIcon();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearIcon();
    }

    private void updateClearIcon() {
        Drawable icon = null;
        if (length() > 0) {
            int size = (int) (24 * getResources().getDisplayMetrics().density);
            icon = new ColorDrawable(Color.GRAY);
            icon.setBounds(0, 0, size, size);
        }
        setCompoundDrawables(null, null, icon, null);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() > getWidth() - getTotalPaddingRight()) {
            setText("");
        }
        return false;
    }
}
