package com.qc.xxk.ui.ucenter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.qc.xxk.R;
import com.qc.xxk.util.ScUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ForgetPwdActivityTest {

    private static ForgetPwdActivity open(Intent extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtras(extras);
        return Robolectric.buildActivity(ForgetPwdActivity.class, intent).setup().get();
    }

    @Test
    public void opensWithPhoneFromUrlOrUsername() {
        ForgetPwdActivity activity = open(new Intent().putExtra("username", "13912345678"));
        EditText phone = activity.findViewById(R.id.et_phone_number);
        assertEquals("139 1234 5678", phone.getText().toString());
        assertFalse(phone.isFocusable());
        assertEquals("找回登录密码", ((TextView) activity.findViewById(R.id.tv_login_top_display)).getText().toString());
        assertTrue(ShadowLog.getLogsForTag(ScUtil.TAG).get(0).msg.startsWith("viewXJK"));
        activity.findViewById(R.id.rl_top_back).performClick();
        assertTrue(activity.isFinishing());

        ShadowToast.reset();
        open(new Intent().putExtra("qcjsApiUrl", "xxk://forgetpwd?from=login&phone=13912345678"));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        open(new Intent().putExtra("qcjsApiUrl", "xxk://forgetpwd?phone=13912345678&from=login"));
        assertEquals("手机号码获取失败，请重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutCaptchaTheCountdownStartsAtOnce() {
        ForgetPwdActivity activity = open(new Intent().putExtra("username", "13912345678"));
        TextView send = activity.findViewById(R.id.tv_verification);
        assertEquals("60秒", send.getText().toString());
        assertFalse(send.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("重新发送", send.getText().toString());
        assertTrue(send.isEnabled());
    }

    @Test
    public void passwordFieldClearsAndShowsOrHidesItsText() {
        ForgetPwdActivity activity = open(new Intent().putExtra("username", "13912345678"));
        EditText password = activity.findViewById(R.id.et_password);
        TextView clear = activity.findViewById(R.id.tv_password_login_clear);
        TextView eye = activity.findViewById(R.id.tv_password_login_eye);
        password.setText("abc");
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", password.getText().toString());
        assertEquals(View.INVISIBLE, clear.getVisibility());

        password.setText("secret1");
        eye.performClick();
        assertNotEquals(PasswordTransformationMethod.getInstance(), password.getTransformationMethod());
        assertEquals(activity.getString(R.string.icon_show), eye.getText().toString());
        assertEquals(7, password.getSelectionStart());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        eye.performClick();
        assertEquals(PasswordTransformationMethod.getInstance(), password.getTransformationMethod());
        assertEquals(activity.getString(R.string.icon_hide), eye.getText().toString());
    }
}
