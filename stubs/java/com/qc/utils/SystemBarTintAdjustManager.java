// Stand-in for the maker's utility library: colours the status bar of an activity.
package com.qc.utils;

import android.app.Activity;
import android.view.View;

public class SystemBarTintAdjustManager {
    private Activity activity;

    public static SystemBarTintAdjustManager getInstance() {
        return new SystemBarTintAdjustManager();
    }

    public SystemBarTintAdjustManager setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    /** Sets the bar to colorRes; darkIcons makes its icons dark for a light bar. */
    public void setStatusBar(int colorRes, boolean darkIcons) {
        activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorRes));
        if (darkIcons) {
            View decor = activity.getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
