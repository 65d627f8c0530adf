package com.qc.xxk.ui.ucenter.activities;

import static com.qc.xxk.TestSupport.await;
import static com.qc.xxk.TestSupport.awaitServerLine;
import static com.qc.xxk.TestSupport.countServerLines;
import static com.qc.xxk.TestSupport.putPreference;
import static com.qc.xxk.TestSupport.startBackend;
import static com.qc.xxk.TestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.app.AlertDialog;

import com.qc.xxk.R;
import com.qc.xxk.controls.TitleView;
import com.qc.xxk.events.RefreshUIEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ForgetPayPwdActivityTest {

    private static ForgetPayPwdActivity open(String loginName) {
        putPreference("Uname", loginName);
        return Robolectric.buildActivity(ForgetPayPwdActivity.class).setup().get();
    }

    @Test
    public void opensWithTitleBackAndStoredLoginNameLocked() {
        ForgetPayPwdActivity activity = open("13812345678");
        EditText phone = activity.findViewById(R.id.et_phone_number);
        assertEquals("138 1234 5678", phone.getText().toString());
        assertFalse(phone.isFocusable());
        TitleView title = activity.findViewById(R.id.title);
        assertEquals("找回交易密码", ((TextView) title.getChildAt(1)).getText().toString());
        title.getChildAt(0).performClick();
        assertTrue(activity.isFinishing());

        assertTrue(open("").findViewById(R.id.et_phone_number).isFocusable());
    }

    @Test
    public void submitIsEnabledOnlyWhileNoFieldIsBlank() {
        ForgetPayPwdActivity activity = open("13812345678");
        View submit = activity.findViewById(R.id.tv_submit);
        ((EditText) activity.findViewById(R.id.et_real_name)).setText("张三");
        ((EditText) activity.findViewById(R.id.et_idcard_num)).setText("110101199003070011");
        assertFalse(submit.isEnabled());
        EditText code = activity.findViewById(R.id.et_verification);
        code.setText("123456");
        assertTrue(submit.isEnabled());
        code.setText(" ");
        assertFalse(submit.isEnabled());
    }

    /** The phone's SMS store, which the device provides. */
    public static class SmsInbox extends ContentProvider {
        private static String body;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"body"});
            cursor.addRow(new Object[] {body});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            body = values.getAsString("body");
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void newSmsCodeFillsTheCodeFieldUntilDestroyed() {
        Robolectric.setupContentProvider(SmsInbox.class, "sms");
        putPreference("Uname", "13812345678");
        ActivityController<ForgetPayPwdActivity> controller = Robolectric.buildActivity(ForgetPayPwdActivity.class).setup();
        ContentValues sms = new ContentValues();
        sms.put("body", "【信用卡】您的验证码是 482913，5分钟内有效");
        controller.get().getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
        shadowOf(Looper.getMainLooper()).idle();
        EditText code = controller.get().findViewById(R.id.et_verification);
        assertEquals("482913", code.getText().toString());
        assertEquals(6, code.getSelectionStart());

        controller.destroy();
        assertTrue(shadowOf(controller.get().getContentResolver()).getContentObservers(Uri.parse("content://sms/")).isEmpty());
    }

    @Test
    public void idCardFieldUsesTheCustomKeyboard() {
        ForgetPayPwdActivity activity = open("13812345678");
        EditText idCard = activity.findViewById(R.id.et_idcard_num);
        ViewGroup keyboard = activity.findViewById(R.id.llCustomerKb);
        shadowOf(activity).setCurrentFocus(idCard);
        touch(idCard, 5);
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        ViewGroup keys = (ViewGroup) keyboard.getChildAt(0);
        for (int key : new int[] {0, 9, 10, 11}) { // 1, X, 0, delete
            keys.getChildAt(key).performClick();
        }
        assertEquals("1X", idCard.getText().toString());

        touch(idCard, idCard.getWidth() - idCard.getPaddingRight() - 1);
        assertEquals("", idCard.getText().toString());

        activity.findViewById(R.id.tv_submit).performClick();
        assertEquals(View.GONE, keyboard.getVisibility());
    }

    @Test
    public void onlyRefreshOfTypeFourClosesTheScreen() {
        ForgetPayPwdActivity activity = open("13812345678");
        EventBus.getDefault().post(new RefreshUIEvent(3));
        assertFalse(activity.isFinishing());
        EventBus.getDefault().post(new RefreshUIEvent(4));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void smsCodeIsRequestedForAGoodNumberThenCountsDown() throws Exception {
        startBackend();
        putPreference("showVoiceVerification", true);
        ForgetPayPwdActivity activity = open("");
        EditText phone = activity.findViewById(R.id.et_phone_number);
        TextView send = activity.findViewById(R.id.tv_verification);
        send.performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        phone.setText("1381234567");
        send.performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertEquals("获取验证码", send.getText().toString());

        phone.setText("13700000000");
        send.performClick();
        await(() -> "重新发送".contentEquals(send.getText()));
        assertEquals("该手机号未注册", ShadowToast.getTextOfLatestToast());

        phone.setText("138 1234 5678");
        int sent = countServerLines("SMS to 13812345678: code (\\d+)");
        send.performClick();
        awaitServerLine("SMS to 13812345678: code (\\d+)", sent);
        await(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("60秒", send.getText().toString());
        assertFalse(send.isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_voice_verification).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("重新发送", send.getText().toString());
        assertTrue(send.isEnabled());
    }

    @Test
    public void voiceCodeGoesToTheStoredLoginName() throws Exception {
        startBackend();
        ForgetPayPwdActivity activity = open("13812345678");
        View voice = activity.findViewById(R.id.tv_voice_verification);
        voice.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("语音验证码", shadowOf(dialog).getTitle().toString());
        assertEquals("将收到语音验证码,请注意接听", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        int called = countServerLines("VOICE to 13812345678: code (\\d+)");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog.isShowing());
        voice.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitServerLine("VOICE to 13812345678: code (\\d+)", called);

        putPreference("VOICE_MESSAGE", "请接听来电");
        open("13812345678").findViewById(R.id.tv_voice_verification).performClick();
        assertEquals("请接听来电", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static void fill(ForgetPayPwdActivity activity, String idCard, String code) {
        ((EditText) activity.findViewById(R.id.et_real_name)).setText("张三");
        ((EditText) activity.findViewById(R.id.et_idcard_num)).setText(idCard);
        ((EditText) activity.findViewById(R.id.et_verification)).setText(code);
        activity.findViewById(R.id.tv_submit).performClick();
    }

    /** Asks for a code, passes the identity check with it and gives the screen it starts. */
    private static Intent passIdentityCheck(ForgetPayPwdActivity activity) {
        int sent = countServerLines("SMS to 13812345678: code (\\d+)");
        activity.findViewById(R.id.tv_verification).performClick();
        fill(activity, "110101199003070011", awaitServerLine("SMS to 13812345678: code (\\d+)", sent));
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void identityAndCodeCheckOpensTheNewPayPasswordScreen() throws Exception {
        startBackend();
        ForgetPayPwdActivity activity = open("13812345678");
        fill(activity, "11010119900307001", "123456");
        assertEquals("请输入正确的身份证号", ShadowToast.getTextOfLatestToast());
        fill(activity, "110101900307001", "12345");
        assertEquals("验证码输入不正确", ShadowToast.getTextOfLatestToast());
        fill(activity, "110101900307001", "1234567");
        await(() -> "身份证号不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());

        Intent next = passIdentityCheck(activity);
        assertEquals(RegisterPasswordNewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("password_type", 0));
        assertEquals(1, next.getIntExtra("type", 0));
        assertEquals("13812345678", next.getStringExtra("phone"));
        assertEquals(6, next.getStringExtra("verifyCode").length());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newPayPasswordIsSetOnceAndClosesTheFlow() throws Exception {
        startBackend();
        Intent next = passIdentityCheck(open("13812345678"));
        ForgetPayPwdActivity openPayScreen = open("13812345678");
        RegisterPasswordNewActivity screen = Robolectric.buildActivity(RegisterPasswordNewActivity.class, next).setup().get();
        ((EditText) screen.findViewById(R.id.et_password)).setText("246810");
        int set = countServerLines("(pay) password set for 13812345678");
        screen.findViewById(R.id.tv_submit).performClick();
        await(screen::isFinishing);
        assertEquals("交易密码设置成功", ShadowToast.getTextOfLatestToast());
        assertTrue(openPayScreen.isFinishing());
        awaitServerLine("(pay) password set for 13812345678", set);

        RegisterPasswordNewActivity again = Robolectric.buildActivity(RegisterPasswordNewActivity.class, next).setup().get();
        ((EditText) again.findViewById(R.id.et_password)).setText("246810");
        again.findViewById(R.id.tv_submit).performClick();
        await(() -> "验证码不正确或已失效".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }
}
