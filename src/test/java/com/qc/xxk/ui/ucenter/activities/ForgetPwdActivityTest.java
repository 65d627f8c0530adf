/*
 * Runs ForgetPwdActivity under Robolectric and checks it through its views: opening from a
 * username or a qcjsApiUrl link, the code countdown, the password controls, the captcha dialog,
 * voice codes and the reset. Tests that call startBackend talk to BackendServer, whose console
 * output is where codes and captcha texts appear. Before an action, each test counts the matching
 * lines, so that awaitServerLine, given that count, waits for the line the action causes. The
 * server keeps sent codes per phone while it runs, so each test uses its own phone number.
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
import static com.qc.xxk.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.qc.xxk.R;
import com.qc.xxk.events.ChangePwdEvent;
import com.qc.xxk.util.ScUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ForgetPwdActivityTest {
    /**
     * Matches the line BackendServer.captchaImage prints for each image it serves; the group
     * captures the captcha text, a number from 1000 to 9999.
     */
    private static final String CAPTCHA = "CAPTCHA \\w+: (\\d+)";

    private static ForgetPwdActivity open(Intent intent) {
        return Robolectric.buildActivity(ForgetPwdActivity.class, intent).setup().get();
    }

    private static ForgetPwdActivity open(String username) {
        return open(new Intent().putExtra("username", username));
    }

    @Test
    public void opensWithPhoneFromUrlOrUsername() {
        ForgetPwdActivity activity = open("13912345678");
        // An 11-digit phone is shown grouped 3-4-4, e.g. 13912345678 as 139 1234 5678, and the
        // field is not focusable, so a phone handed in can't be edited.
        assertEquals("139 1234 5678", text(activity, R.id.et_phone_number));
        assertFalse(activity.findViewById(R.id.et_phone_number).isFocusable());
        assertEquals("找回登录密码", text(activity, R.id.tv_login_top_display));
        // The first log under ScUtil.TAG must be the page-view report, whose message starts with
        // viewXJK.
        assertTrue(ShadowLog.getLogsForTag(ScUtil.TAG).get(0).msg.startsWith("viewXJK"));
        click(activity, R.id.rl_top_back);
        assertTrue(activity.isFinishing());

        ShadowToast.reset();
        // A link with from before phone opens without a toast; the same parameters with phone
        // first must raise the toast that the phone could not be read, so the test pins both
        // orders.
        open(new Intent().putExtra("qcjsApiUrl", "xxk://forgetpwd?from=login&phone=13912345678"));
        assertNull(toast());
        open(new Intent().putExtra("qcjsApiUrl", "xxk://forgetpwd?phone=13912345678&from=login"));
        assertEquals("手机号码获取失败，请重试", toast());
    }

    @Test
    public void withoutCaptchaTheCountdownStartsAtOnce() {
        // Without needICode no captcha dialog is shown and the send button counts down at once:
        // disabled, reading 60秒.
        TextView send = open("13912345678").findViewById(R.id.tv_verification);
        assertEquals("60秒", send.getText().toString());
        assertFalse(send.isEnabled());
        // 61 seconds outlast the 60-second countdown, after which the button reads 重新发送 and is
        // enabled again.
        passSeconds(61);
        assertEquals("重新发送", send.getText().toString());
        assertTrue(send.isEnabled());
    }

    @Test
    public void passwordFieldClearsAndShowsOrHidesItsText() {
        ForgetPwdActivity activity = open("13912345678");
        EditText password = activity.findViewById(R.id.et_password);
        View clear = activity.findViewById(R.id.tv_password_login_clear);
        // Any text shows the clear control; clicking it empties the field and hides the control as
        // INVISIBLE, which keeps its space in the layout.
        password.setText("abc");
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("", password.getText().toString());
        assertEquals(View.INVISIBLE, clear.getVisibility());

        password.setText("secret1");
        // Showing the password removes PasswordTransformationMethod, switches the eye to icon_show
        // and leaves the cursor at the end: 7 is the length of secret1.
        click(activity, R.id.tv_password_login_eye);
        assertNotEquals(PasswordTransformationMethod.getInstance(), password.getTransformationMethod());
        assertEquals(activity.getString(R.string.icon_show), text(activity, R.id.tv_password_login_eye));
        assertEquals(7, password.getSelectionStart());
        // A second passes between the two eye clicks; a NoDoubleClickListener drops any click less
        // than 1000 ms after the last one it accepted.
        passSeconds(1);
        click(activity, R.id.tv_password_login_eye);
        assertEquals(PasswordTransformationMethod.getInstance(), password.getTransformationMethod());
        assertEquals(activity.getString(R.string.icon_hide), text(activity, R.id.tv_password_login_eye));
    }

    @Test
    public void captchaDialogShowsTheImageAndSendsTheCodeWithItsCookie() throws Exception {
        startBackend();
        // Counted before the page opens, so captchas + 0 is this test's first image, + 1 the one
        // loaded after the failed apply and + 2 the one loaded by the tap.
        int captchas = countServerLines(CAPTCHA);
        ForgetPwdActivity activity = open(new Intent().putExtra("username", "13912345678")
                .putExtra("needICode", "http://localhost:18080/captcha/image?phone=13912345678"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView image = dialog.findViewById(R.id.iv_code);
        await(() -> image.getDrawable() != null);
        Drawable first = image.getDrawable();
        // An empty code can't match, so sendCode removes that captcha and answers 图形验证码错误; the
        // dialog shows this as its hint and loads a new image.
        dialog.findViewById(R.id.tv_apply).performClick();
        await(() -> image.getDrawable() != first);
        assertEquals("提示：图形验证码错误", ((TextView) dialog.findViewById(R.id.tv_hint)).getText().toString());

        Drawable second = image.getDrawable();
        // Tapping the image fetches a new one, and its cookie names the captcha that sendCode will
        // check next.
        image.performClick();
        await(() -> image.getDrawable() != second);
        ((EditText) dialog.findViewById(R.id.et_code)).setText(awaitServerLine(CAPTCHA, captchas + 2));
        int sent = countServerLines("SMS to 13912345678: code (\\d+)");
        // With the right text, sendCode uses up the captcha and sends a code; the dialog must
        // close, show the toast 验证码已发送 and start the countdown.
        dialog.findViewById(R.id.tv_apply).performClick();
        awaitServerLine("SMS to 13912345678: code (\\d+)", sent);
        await(() -> !dialog.isShowing());
        assertEquals("验证码已发送", toast());
        assertEquals("60秒", text(activity, R.id.tv_verification));
    }

    @Test
    public void resendAsksDirectlyUntilTheBackendWantsACaptcha() throws Exception {
        startBackend();
        // With showVoiceVerification set, the voice code link must be visible once a code has gone
        // out.
        putPreference("showVoiceVerification", true);
        ForgetPwdActivity activity = open("15012345678");
        passSeconds(61);
        int sent = countServerLines("SMS to 15012345678: code (\\d+)");
        // This is the first find_pwd SMS to this phone on the server, so sendCode sends it without
        // a captcha and stores the code under 15012345678/find_pwd.
        click(activity, R.id.tv_verification);
        awaitServerLine("SMS to 15012345678: code (\\d+)", sent);
        await(() -> "60秒".equals(text(activity, R.id.tv_verification)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_voice_verification).getVisibility());

        // The next resend finds that stored code, so sendCode returns a captcha link instead of a
        // code, and the page must open the captcha dialog.
        passSeconds(61);
        click(activity, R.id.tv_verification);
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.iv_code) != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Relies on 13700000000 being absent from accounts.txt: phone() rejects it with 该手机号未注册,
        // and the button must go back to 重新发送 instead of counting down.
        ForgetPwdActivity unknown = open("13700000000");
        passSeconds(61);
        click(unknown, R.id.tv_verification);
        await(() -> "该手机号未注册".equals(toast()));
        assertEquals("重新发送", text(unknown, R.id.tv_verification));
    }

    /**
     * True when one ScUtil.TAG log contains every part, in any order; e.g. reported("eventXJK",
     * "语音", "status=1") finds a voice report marked as a success.
     */
    private static boolean reported(String... parts) {
        return ShadowLog.getLogsForTag(ScUtil.TAG).stream().anyMatch(log -> Arrays.stream(parts).allMatch(log.msg::contains));
    }

    @Test
    public void voiceCodeIsRequestedForThePhoneAndReportedEitherWay() throws Exception {
        startBackend();
        int called = countServerLines("VOICE to 15112345678: code (\\d+)");
        // One page gets a registered phone from its link and the other an unregistered username;
        // on each, the voice link opens a confirm dialog, and its positive button sends the
        // request.
        for (Intent intent : new Intent[] {new Intent().putExtra("qcjsApiUrl", "xxk://forgetpwd?phone=15112345678"),
                new Intent().putExtra("username", "13700000000")}) {
            click(open(intent), R.id.tv_voice_verification);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Only the registered phone yields a VOICE line; sendCode skips its captcha rule for voice
        // requests.
        awaitServerLine("VOICE to 15112345678: code (\\d+)", called);
        // Both outcomes must be reported: status=1 for the sent call, and status=0 with the
        // server's message for the unregistered phone.
        await(() -> reported("eventXJK", "语音", "status=1") && reported("eventXJK", "语音", "status=0", "该手机号未注册"));
    }

    public static class ChangePwdSubscriber {
        ChangePwdEvent event;

        @Subscribe
        public void onEvent(ChangePwdEvent event) {
            this.event = event;
        }
    }

    @Test
    public void resetChecksTheFieldsThenSetsTheNewPassword() throws Exception {
        startBackend();
        ForgetPwdActivity activity = open("15212345678");
        View submit = activity.findViewById(R.id.tv_submit);
        submit.performClick();
        assertEquals("请输入短信验证码", toast());
        type(activity, R.id.et_verification, "000000");
        type(activity, R.id.et_password, "12345");
        // Submit stays disabled at 5 characters but is enabled at 17, so the upper limit of 16 is
        // caught only on click.
        assertFalse(submit.isEnabled());
        type(activity, R.id.et_password, "12345678901234567");
        assertTrue(submit.isEnabled());
        submit.performClick();
        // Asserted right after the click, without await, so this length check happens in the page
        // before any request is sent.
        assertEquals("登录密码需由6~16字符组成", toast());
        type(activity, R.id.et_password, "newpass1");
        submit.performClick();
        // 000000 was never sent to this phone, so setPassword finds no stored code for
        // 15212345678/find_pwd and answers 验证码不正确或已失效.
        await(() -> "验证码不正确或已失效".equals(toast()));

        passSeconds(61);
        int sent = countServerLines("SMS to 15212345678: code (\\d+)");
        click(activity, R.id.tv_verification);
        type(activity, R.id.et_verification, awaitServerLine("SMS to 15212345678: code (\\d+)", sent));
        // setPassword now matches the code, accepts newpass1 against .{6,16}, removes the code and
        // prints the login password line.
        submit.performClick();
        await(() -> "登录密码设置成功".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        ChangePwdSubscriber subscriber = new ChangePwdSubscriber();
        EventBus.getDefault().register(subscriber);
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        passSeconds(0);
        EventBus.getDefault().unregister(subscriber);
        // The event must carry this activity as its context, and the page must finish.
        assertEquals(activity, subscriber.event.context);
        assertTrue(activity.isFinishing());
        // The parentheses form a regex group, so this matches the line "login password set for
        // 15212345678" that setPassword prints.
        awaitServerLine("(login) password set for 15212345678", 0);
    }
}
