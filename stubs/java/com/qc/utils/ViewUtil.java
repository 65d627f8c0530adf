// Stand-in for the maker's utility library: the one loading dialog of the app.
package com.qc.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

public class ViewUtil {
    private static Dialog loading;

    public static void showLoading(Activity activity, String message) {
        hideLoading();
        loading = ProgressDialog.show(activity, null, message);
    }

    public static void hideLoading() {
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }
        loading = null;
    }
}
