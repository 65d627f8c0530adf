// Stand-in for the maker's utility library: blank and mobile number checks.
package com.qc.utils;

import android.widget.EditText;

public class StringUtil {

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isBlankEdit(EditText editText) {
        return isBlank(editText.getText().toString());
    }

    /** A mainland mobile number: 11 digits starting with 13 to 19. */
    public static boolean isMobileNO(String s) {
        return s != null && s.matches("1[3-9]\\d{9}");
    }
}
