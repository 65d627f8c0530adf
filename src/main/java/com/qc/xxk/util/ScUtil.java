// Stand-in for the analytics SDK: it logs each event's name and properties instead of sending them.
package com.qc.xxk.util;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class ScUtil {
    public static final String TAG = "ScUtil";

    public static void sensorDataClickReport(Context context, String eventName, Map<String, String> properties) {
        Log.i(TAG, eventName + " " + properties);
    }
}
