// Stand-in for the maker's icon font view: a TextView that shows its icon as plain text.
package com.qc.iconkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class IconTextView extends TextView {
    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
