/*
 * Robolectric tests for the find-pay-password screen, from opening it through the identity check
 * to setting the new pay password on the next screen. Several tests talk to the backend process
 * and learn sent codes only from its printed lines. They take a line count before each action and
 * then wait for a newer line. The observed results are toasts, started intents and whether a
 * screen is finishing.
 */
package com.qc.xxk.ui.ucenter.activities;

import static com.qc.xxk.TestSupport.await;
import static com.qc.xxk.TestSupport.awaitServerLine;
import static com.qc.xxk.TestSupport.click;
import static com.qc.xxk.TestSupport.countServerLines;
import static com.qc.xxk.TestSupport.passSeconds;
import static com.qc.xxk.TestSupport.putPreference;
import static com.qc.xxk.TestSupport.startBackend;
import static com.qc.xxk.TestSupport.text;
import static com.qc.xxk.TestSupport.toast;
import static com.qc.xxk.TestSupport.touch;
import static com.qc.xxk.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.qc.xxk.R;
import com.qc.xxk.controls.TitleView;
import com.qc.xxk.events.RefreshUIEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForgetPayPwdActivityTest {
    /**
     * Group 1 captures the code the server printed for this phone, which tests type back in as the
     * real code.
     */
    private static final String SMS = "SMS to 13812345678: code (\\d+)";

    private static ActivityController<ForgetPayPwdActivity> start(String loginName) {
        // Written before setup; the first test shows a stored name locking the phone field and an
        // empty one leaving it editable.
        putPreference("Uname", loginName);
        return Robolectric.buildActivity(ForgetPayPwdActivity.class).setup();
    }

    private static ForgetPayPwdActivity open(String loginName) {
        return start(loginName).get();
    }

    @Test
    public void opensWithTitleBackAndStoredLoginNameLocked() {
        ForgetPayPwdActivity activity = open("13812345678");
        // The stored 11 digits are shown grouped 3-4-4, and the field cannot take focus.
        assertEquals("138 1234 5678", text(activity, R.id.et_phone_number));
        assertFalse(activity.findViewById(R.id.et_phone_number).isFocusable());
        TitleView title = activity.findViewById(R.id.title);
        // The indexes follow TitleView's add order: child 1 is the title text and child 0 is the
        // back button.
        assertEquals("找回交易密码", ((TextView) title.getChildAt(1)).getText().toString());
        title.getChildAt(0).performClick();
        assertTrue(activity.isFinishing());

        assertTrue(open("").findViewById(R.id.et_phone_number).isFocusable());
    }

    @Test
    public void submitIsEnabledOnlyWhileNoFieldIsBlank() {
        ForgetPayPwdActivity activity = open("13812345678");
        View submit = activity.findViewById(R.id.tv_submit);
        type(activity, R.id.et_real_name, "张三");
        type(activity, R.id.et_idcard_num, "110101199003070011");
        // Name and ID number are not enough on their own; the code field must be non-blank too,
        // and a single space counts as blank.
        assertFalse(submit.isEnabled());
        type(activity, R.id.et_verification, "123456");
        assertTrue(submit.isEnabled());
        type(activity, R.id.et_verification, " ");
        assertFalse(submit.isEnabled());
    }

    @Test
    public void newSmsCodeFillsTheCodeFieldUntilDestroyed() {
        ActivityController<ForgetPayPwdActivity> controller = start("13812345678");
        // the phone's SMS inbox, which the device provides
        RoboCursor inbox = new RoboCursor();
        inbox.setColumnNames(List.of("body"));
        // Only 482913 fits SmsObserver's 4-to-8-digit pattern; the single digit in 5分钟 is too
        // short.
        inbox.setResults(new Object[][] {{"【信用卡】您的验证码是 482913，5分钟内有效"}});
        Uri uri = Uri.parse("content://sms/inbox");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, inbox);
        // passSeconds(0) then drains the main looper, so the observer callback and the message it
        // sends are both handled before the asserts.
        controller.get().getContentResolver().notifyChange(uri, null);
        passSeconds(0);
        EditText code = controller.get().findViewById(R.id.et_verification);
        assertEquals("482913", code.getText().toString());
        // The cursor is expected at the end of the six filled digits.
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
        // Trace: 1 gives 1, X gives 1X, 0 gives 1X0, and delete gives 1X.
        for (int key : new int[] {0, 9, 10, 11}) { // 1, X, 0, delete
            keys.getChildAt(key).performClick();
        }
        assertEquals("1X", idCard.getText().toString());

        // A touch just inside the right padding empties the field, while the earlier touch at x 5
        // opened the keyboard.
        touch(idCard, idCard.getWidth() - idCard.getPaddingRight() - 1);
        assertEquals("", idCard.getText().toString());

        // Submitting hides the custom keyboard even when the form is incomplete.
        click(activity, R.id.tv_submit);
        assertEquals(View.GONE, keyboard.getVisibility());
    }

    @Test
    public void onlyRefreshOfTypeFourClosesTheScreen() {
        ForgetPayPwdActivity activity = open("13812345678");
        // The asserts right after each post show that the event has been handled by the time post
        // returns.
        EventBus.getDefault().post(new RefreshUIEvent(3));
        assertFalse(activity.isFinishing());
        EventBus.getDefault().post(new RefreshUIEvent(4));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void smsCodeIsRequestedForAGoodNumberThenCountsDown() throws Exception {
        startBackend();
        // Set before the screen opens; the voice link is expected to be visible once a code has
        // been sent.
        putPreference("showVoiceVerification", true);
        ForgetPayPwdActivity activity = open("");
        TextView send = activity.findViewById(R.id.tv_verification);
        send.performClick();
        assertEquals("请输入手机号", toast());
        // Ten digits fail the local format check, and the button label is left unchanged.
        type(activity, R.id.et_phone_number, "1381234567");
        send.performClick();
        assertEquals("请输入正确的手机号", toast());
        assertEquals("获取验证码", send.getText().toString());

        type(activity, R.id.et_phone_number, "13700000000");
        // A well-formed but unknown number reaches the server: the button still switches to the
        // resend label, and the server's message is shown.
        send.performClick();
        await(() -> "重新发送".contentEquals(send.getText()));
        assertEquals("该手机号未注册", toast());

        // Spaces in the typed number are accepted; the SMS line in the server output proves the
        // request went out.
        type(activity, R.id.et_phone_number, "138 1234 5678");
        int sent = countServerLines(SMS);
        send.performClick();
        awaitServerLine(SMS, sent);
        await(() -> "验证码已发送".equals(toast()));
        // The countdown starts at 60 with the button disabled. After 61 seconds of looper time,
        // the button shows the resend label again and is enabled.
        assertEquals("60秒", send.getText().toString());
        assertFalse(send.isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_voice_verification).getVisibility());
        passSeconds(61);
        assertEquals("重新发送", send.getText().toString());
        assertTrue(send.isEnabled());
    }

    @Test
    public void voiceCodeGoesToTheStoredLoginName() throws Exception {
        startBackend();
        ForgetPayPwdActivity activity = open("13812345678");
        click(activity, R.id.tv_voice_verification);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("语音验证码", shadowOf(dialog).getTitle().toString());
        assertEquals("将收到语音验证码,请注意接听", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The count is taken after cancelling, so only a call made after the confirm below can end
        // the wait.
        int called = countServerLines("VOICE to 13812345678: code (\\d+)");
        passSeconds(1);
        assertFalse(dialog.isShowing());
        click(activity, R.id.tv_voice_verification);
        // Confirming sends the voice request to the stored login name.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitServerLine("VOICE to 13812345678: code (\\d+)", called);

        // A stored message replaces the default text in the dialog of a screen opened afterwards.
        putPreference("VOICE_MESSAGE", "请接听来电");
        click(open("13812345678"), R.id.tv_voice_verification);
        assertEquals("请接听来电", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static void submit(ForgetPayPwdActivity activity, String idCard, String code) {
        type(activity, R.id.et_real_name, "张三");
        type(activity, R.id.et_idcard_num, idCard);
        type(activity, R.id.et_verification, code);
        click(activity, R.id.tv_submit);
    }

    /** Asks for a code, passes the identity check with it and gives the screen it starts. */
    private static Intent passIdentityCheck(ForgetPayPwdActivity activity) {
        int sent = countServerLines(SMS);
        click(activity, R.id.tv_verification);
        // The code printed by the server is typed back together with a valid 18-digit ID number.
        submit(activity, "110101199003070011", awaitServerLine(SMS, sent));
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // peek only looks, while get removes the intent from the shadow's queue.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void identityAndCodeCheckOpensTheNewPayPasswordScreen() throws Exception {
        startBackend();
        ForgetPayPwdActivity activity = open("13812345678");
        // 17 digits fail the ID check locally, so the toast is already there with no waiting.
        submit(activity, "11010119900307001", "123456");
        assertEquals("请输入正确的身份证号", toast());
        // A 15-digit ID passes locally but a 5-digit code is rejected. With 7 digits both local
        // checks pass, so the server's ID verdict arrives later and has to be awaited.
        submit(activity, "110101900307001", "12345");
        assertEquals("验证码输入不正确", toast());
        submit(activity, "110101900307001", "1234567");
        await(() -> "身份证号不正确".equals(toast()));
        assertFalse(activity.isFinishing());

        Intent next = passIdentityCheck(activity);
        assertEquals(RegisterPasswordNewActivity.class.getName(), next.getComponent().getClassName());
        // The next screen receives both type extras as 1, plus the phone and the 6-digit code the
        // server accepted.
        assertEquals(1, next.getIntExtra("password_type", 0));
        assertEquals(1, next.getIntExtra("type", 0));
        assertEquals("13812345678", next.getStringExtra("phone"));
        assertEquals(6, next.getStringExtra("verifyCode").length());
        assertTrue(activity.isFinishing());
    }

    private static RegisterPasswordNewActivity setPayPassword(Intent intent) {
        RegisterPasswordNewActivity screen = Robolectric.buildActivity(RegisterPasswordNewActivity.class, intent).setup().get();
        type(screen, R.id.et_password, "246810");
        click(screen, R.id.tv_submit);
        return screen;
    }

    @Test
    public void newPayPasswordIsSetOnceAndClosesTheFlow() throws Exception {
        startBackend();
        // The first screen finishes after starting the next one, so a second screen is opened to
        // show that the password screen's RefreshUIEvent(4) closes it too.
        Intent next = passIdentityCheck(open("13812345678"));
        ForgetPayPwdActivity openPayScreen = open("13812345678");
        // The parentheses form the regex group, so the counted line reads pay password set for
        // 13812345678.
        int set = countServerLines("(pay) password set for 13812345678");
        RegisterPasswordNewActivity screen = setPayPassword(next);
        await(screen::isFinishing);
        assertEquals("交易密码设置成功", toast());
        assertTrue(openPayScreen.isFinishing());
        awaitServerLine("(pay) password set for 13812345678", set);

        // Reusing the same intent resends the spent code; the server rejects it and the screen
        // stays open, so a code works only once.
        RegisterPasswordNewActivity again = setPayPassword(next);
        await(() -> "验证码不正确或已失效".equals(toast()));
        assertFalse(again.isFinishing());
    }
}
