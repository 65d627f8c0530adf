/*
 * Base screen that runs a fixed setup sequence on creation. It gives each subclass its own HTTP
 * client, toasts, and a custom number keyboard that can be rebuilt for each field. Subclasses find
 * their views in initView, wire them up in initLisenter and start work in loadData.
 */
package com.qc.xxk.component;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.qc.framework.nohttp.HttpClient;
import com.qc.xxk.controls.keyboard.KeyboardNumberUtil;

public abstract class MyBaseActivity extends Activity {
    protected Activity activity;
    protected Context context;
    private final HttpClient http = new HttpClient();
    private KeyboardNumberUtil keyboard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        context = this;
        // Order matters: initView must find the views before initLisenter attaches listeners to
        // them, and loadData runs last with both done.
        initView(savedInstanceState);
        initLisenter();
        loadData();
    }

    public abstract void initView(Bundle savedInstanceState);

    public abstract void initLisenter();

    public abstract void loadData();

    public abstract void handleMEssage(Message msg);

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public HttpClient getHttp() {
        return http;
    }

    /** Shows the custom keyboard of the given type in container, typing into target. */
    public void showKeyboard(View container, KeyboardNumberUtil.CUSTOMER_KEYBOARD_TYPE type, EditText target) {
        // Each call builds a fresh keyboard whose constructor replaces the container's children,
        // so only the newest target field receives keystrokes.
        keyboard = new KeyboardNumberUtil(container, type, target);
        keyboard.show();
    }

    public boolean isKeyboardShow() {
        // Returns false before the first showKeyboard call, because no keyboard exists yet.
        return keyboard != null && keyboard.isShow();
    }

    /** Hides the custom keyboard and the system one. */
    public void hideKeyboard() {
        if (keyboard != null) {
            keyboard.hide();
        }
        // The system soft keyboard is hidden through the focused view's window token; with no
        // focused view this step is skipped.
        View focus = getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
