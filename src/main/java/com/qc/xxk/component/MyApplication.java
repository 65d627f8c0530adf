/*
 * Holds process-wide statics that are set once in onCreate: the application as a context, and the
 * endpoint config. Screens and the SMS observer reach both through static getters.
 */
package com.qc.xxk.component;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.qc.utils.ViewUtil;
import com.qc.xxk.R;

public class MyApplication extends Application {
    private static MyApplication instance;
    private static KOAConfig koaConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both getters return null until this runs, so they can be used only after the application
        // has been created.
        instance = this;
        koaConfig = new KOAConfig(getString(R.string.api_base_url));
    }

    public static Context getAppContext() {
        return instance;
    }

    public static KOAConfig getKOAConfig() {
        return koaConfig;
    }

    /** Shows the loading dialog; ViewUtil.hideLoading() closes it. */
    public static void loadingDefault(Activity activity) {
        ViewUtil.showLoading(activity, "加载中...");
    }
}
