/*
 * Builds a grid of twelve buttons, three per row, inside the given container; each button edits
 * the target field's text directly. show, hide and isShow only set or read the container's
 * visibility, so hiding the container by other means also counts as hidden.
 */
package com.qc.xxk.controls.keyboard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;

/**
 * A custom number keyboard drawn into a container view; the ID-card type adds the key X.
 */
public class KeyboardNumberUtil {
    public enum CUSTOMER_KEYBOARD_TYPE {
        ID_CARD
    }

    private static final String DELETE = "删除";
    private final View container;

    public KeyboardNumberUtil(View container, CUSTOMER_KEYBOARD_TYPE type, final EditText target) {
        this.container = container;
        GridLayout keys = new GridLayout(container.getContext());
        keys.setColumnCount(3);
        // The tenth key (index 9) is X for ID_CARD; for any other value it is an empty-labelled
        // key that appends nothing.
        String extraKey = type == CUSTOMER_KEYBOARD_TYPE.ID_CARD ? "X" : "";
        for (final String key : new String[] {"1", "2", "3", "4", "5", "6", "7", "8", "9", extraKey, "0", DELETE}) {
            Button button = new Button(container.getContext());
            button.setText(key);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Keys act on the end of the text whatever the cursor position. Digits append,
                    // and delete removes the last character only when there is one, so delete on
                    // an empty field does nothing.
                    int end = target.getText().length();
                    if (!DELETE.equals(key)) {
                        target.getText().append(key);
                    } else if (end > 0) {
                        target.getText().delete(end - 1, end);
                    }
                }
            });
            keys.addView(button);
        }
        ((ViewGroup) container).removeAllViews();
        ((ViewGroup) container).addView(keys);
    }

    public void show() {
        container.setVisibility(View.VISIBLE);
    }

    public void hide() {
        container.setVisibility(View.GONE);
    }

    public boolean isShow() {
        return container.getVisibility() == View.VISIBLE;
    }
}
