package com.qc.xxk.events;

import android.content.Context;

/** Posted when the login password has been changed; context is the screen that changed it. */
public class ChangePwdEvent {
    public final Context context;

    public ChangePwdEvent(Context context) {
        this.context = context;
    }
}
