/*
 * Runs the reset-password screen: it takes a phone number from the intent, asks the server to send
 * an SMS or voice code, then posts that code with a new password to reset the login password. At
 * startup it reads the phone and an optional captcha link, formats the number into a read-only
 * field, and either starts the resend countdown at once or opens an image-captcha dialog first.
 * Two fields are shared by all request paths: phone is sent with every request, and a non-blank
 * needICode means the next code request must go through the captcha dialog. A 60-second countdown
 * driven by mHandler keeps the send button disabled between requests, and a successful reset posts
 * ChangePwdEvent on the EventBus before the screen closes.
 */
package com.qc.xxk.ui.ucenter.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qc.framework.http.interfaces.HttpResultInterface;
import com.qc.framework.nohttp.HttpError;
import com.qc.iconkit.IconTextView;
import com.qc.sdk.component.interfaces.NoDoubleClickListener;
import com.qc.sdk.component.ui.dailog.AlertDialog;
import com.qc.utils.StringUtil;
import com.qc.utils.SystemBarTintAdjustManager;
import com.qc.utils.ViewUtil;
import com.qc.xxk.R;
import com.qc.xxk.component.MyApplication;
import com.qc.xxk.component.MyBaseActivity;
import com.qc.xxk.controls.TitleView;
import com.qc.xxk.events.ChangePwdEvent;
import com.qc.xxk.ui.ucenter.bean.RefreshIdentifyingCodeRequestBean;
import com.qc.xxk.ui.ucenter.bean.RegisterPhoneRequestBean;
import com.qc.xxk.ui.ucenter.bean.ResetPwdRequestBean;
import com.qc.xxk.ui.ucenter.view.IdentifyingCodeDialog;
import com.qc.xxk.util.ScUtil;
import com.qc.xxk.util.SharePreferenceUtil;
import com.webview.webviewlib.lib.QCActivityTAG;
import com.webview.webviewlib.lib.URLBean;
import com.webview.webviewlib.lib.UrlUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 功能：忘记密码
 */

@QCActivityTAG("forgetpwd")
public class ForgetPwdActivity extends MyBaseActivity {
    /**
     * Message code for one countdown tick; mHandler treats any other code as "stop counting and
     * allow resending".
     */
    private static final int INTERVAL = 1;
    private static final String TYPE = "find_pwd";//获取验证码的类型

    private EditText et_password, et_verification, et_phone_number;
    private TextView tvVerification;
    private TextView tvSubmit;
    private View llCustomerKb;
    /**
     * phone is the trimmed number sent with every request; needICode holds the captcha image link
     * and is blank when no captcha is needed; mPhoneNumber is the raw username extra and is used
     * only to fill the phone field.
     */
    private String phone, needICode, mPhoneNumber;
    /**
     * Seconds left in the resend countdown; setSendCode resets it to 60, and each tick shows it
     * and then decrements it.
     */
    private int curTime;
    private TextView tv_voice_verification;    //语言验证码
    private String mVoice_Message;
    String urlScheme;
    private IconTextView tv_password_login_clear, tv_password_login_eye;
    private TextView tv_login_top_back;
    private TextView tv_login_top_display;
    private TextView tv_login_top_left;
    private RelativeLayout rl_top_back;
    private TitleView title;
    protected android.app.AlertDialog dialog;
    /**
     * Shared event category added to every analytics report this screen sends.
     */
    private String eventType = "登录注册业务";

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_ucenter_forgetpwd);
        SystemBarTintAdjustManager.getInstance().setActivity(this).setStatusBar(R.color.transparent, true);
        if (getIntent() != null) {
            mPhoneNumber = getIntent().getStringExtra("username");
        }
        // Optional custom text for the voice-code dialog; showVoice falls back to a built-in
        // message when this is blank.
        mVoice_Message = SharePreferenceUtil.getInstance(this).getData("VOICE_MESSAGE");
        // findViews must run first, because the listener setup, the phone formatting and
        // initContents all use the views it looks up.
        findViews();
        initListener();
        doEditTextPhone();
        initContents();
    }

    private void findViews() {
        et_password = findViewById(R.id.et_password);
        et_verification = findViewById(R.id.et_verification);
        tvVerification = findViewById(R.id.tv_verification);
        tvSubmit = findViewById(R.id.tv_submit);
        llCustomerKb = findViewById(R.id.llCustomerKb);
        et_phone_number = findViewById(R.id.et_phone_number);
        tv_password_login_eye = findViewById(R.id.tv_password_login_eye);
        tv_voice_verification = findViewById(R.id.tv_voice_verification);
        tv_password_login_clear = findViewById(R.id.tv_password_login_clear);
        tv_login_top_back = findViewById(R.id.tv_login_top_back);
        tv_login_top_display = findViewById(R.id.tv_login_top_display);
        tv_login_top_left = findViewById(R.id.tv_login_top_left);
        rl_top_back = findViewById(R.id.rl_top_back);
        tv_login_top_left.setText("");
        tv_login_top_display.setText("找回登录密码");
    }

    /**
     * Copies the username extra into the phone field in 3-4-4 groups. Tracing "13812345678": after
     * the fourth digit the builder reads "1381", so a space is inserted to give "138 1"; at nine
     * characters "138 12345" becomes "138 1234 5"; the result is "138 1234 5678".
     */
    private void doEditTextPhone() {
        if (!StringUtil.isBlank(mPhoneNumber)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mPhoneNumber.length(); i++) {
                // Positions 3 and 8 are copied even when they hold spaces, so an already formatted
                // "138 1234 5678" passes through unchanged; spaces anywhere else are dropped.
                if (i == 3 || i == 8 || mPhoneNumber.charAt(i) != ' ') {
                    sb.append(mPhoneNumber.charAt(i));
                    // A space is inserted only when the character just added at length 4 or 9 is
                    // not already a space, which stops double spaces in pre-formatted input.
                    if (sb.length() == 4 || sb.length() == 9) {
                        if (sb.charAt(sb.length() - 1) != ' ') {
                            sb.insert(sb.length() - 1, ' ');
                        }
                    }
                }
            }
            et_phone_number.setText(sb.toString());
            // A number that arrives with the intent is shown but cannot be edited; requests use
            // the phone field, not this text.
            et_phone_number.setFocusable(false);
        } else {
            et_phone_number.setFocusable(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reports one page-view event each time the activity is created.
        Map<String, String> map = new HashMap<>();
        map.put("pageType", eventType);
        map.put("pageName", "忘记密码页面");
        ScUtil.sensorDataClickReport(context, "viewXJK", map);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending countdown ticks so the handler no longer updates views after the activity
        // is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }


    private void initContents() {
        urlScheme = getIntent().getStringExtra("qcjsApiUrl");
        if (urlScheme != null) {
            URLBean urlBean = UrlUtil.toUrlBean(urlScheme);
            List<URLBean.Param> querys = urlBean.getQuerys();
            if (querys != null && querys.size() > 0) {
                // Only the last query parameter is checked, and only when its key is "phone"; a
                // phone parameter earlier in the url is ignored.
                URLBean.Param param = querys.get(querys.size() - 1);
                if ("phone".equals(param.getKey())) {
                    phone = param.getValue();
                }
            }
        }
        // Overwrites the url extra with an empty string once it has been read, so later reads of
        // the intent no longer see the url.
        getIntent().putExtra("qcjsApiUrl", "");
        // Falls back to the username extra when the url supplied no phone.
        if (StringUtil.isBlank(phone)) {
            phone = getIntent().getStringExtra("username");
        }
        needICode = getIntent().getStringExtra("needICode");
        // A missing phone only shows a toast; the screen stays open.
        if (StringUtil.isBlank(phone)) {
            showToast("手机号码获取失败，请重试");
        } else {
            phone = phone.trim();
        }
        // With no captcha link the countdown starts straight away and this method sends no
        // request; with a link the captcha dialog opens first.
        if (StringUtil.isBlank(needICode)) {
            setSendCode(true);
        } else {
            if (null != activity && SharePreferenceUtil.getInstance(activity).getBoolData("showVoiceVerification", false)) {
                tv_voice_verification.setVisibility(View.VISIBLE);
            }
            showIdentifyingCodeDialog();
        }
    }

    /**
     * Builds the captcha dialog around the current needICode link. Its image button reloads the
     * captcha, and its apply button passes the typed text, the dialog's cookies and the builder to
     * get_verificationCode, which uses the builder to close the dialog or update it.
     */
    private void showIdentifyingCodeDialog() {
        final IdentifyingCodeDialog.Builder build = new IdentifyingCodeDialog.Builder(this, needICode);
        build.setOnGetImgClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                refreshIdentfyImage(build);
            }
        }).setOnClickListener(new IdentifyingCodeDialog.OnApplyBtnCilck() {
            @Override
            public void onClick(String identifyingCode, View view, Map<String, String> cookieMap) {
                get_verificationCode(identifyingCode, build, cookieMap);
            }
        }).create().show();
    }

    /**
     * true starts a countdown and locks the button; false shows "重新发送" and unlocks it. Both reset
     * curTime to 60, so the next start always counts a full minute.
     */
    private void setSendCode(boolean send) {
        curTime = 60;
        if (send) {
            // The first tick is queued with no delay, so "60秒" appears at once instead of after a
            // second.
            mHandler.sendEmptyMessage(INTERVAL);
            tvVerification.setTextColor(getResources().getColor(R.color.global_label_color));
            tvVerification.setEnabled(false);
        } else {
            tvVerification.setText("重新发送");
            tvVerification.setTextColor(getResources().getColor(R.color.global_white_color));
            tvVerification.setEnabled(true);
        }
    }

    /**
     * Starting from curTime 60, the ticks show "60秒" down to "1秒" one second apart; the tick that
     * finds 0 calls setSendCode(false). Created during activity construction, it runs on the main
     * thread's looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INTERVAL:
                    if (curTime > 0) {
                        tvVerification.setText(curTime + "秒");
                        mHandler.sendEmptyMessageDelayed(INTERVAL, 1000);
                        curTime--;
                    } else {
                        setSendCode(false);
                    }
                    break;
                default:
                    setSendCode(false);
                    break;
            }
        }

    };

    /**
     * Shows the loader and sends a GET request with the phone; the "link" in the reply replaces
     * needICode and, when it is non-blank, the image in the open dialog.
     */
    private void refreshIdentfyImage(final IdentifyingCodeDialog.Builder build) {
        MyApplication.loadingDefault(this);
        String url = MyApplication.getKOAConfig().getAppRefreshCaptcha();
        RefreshIdentifyingCodeRequestBean bean = new RefreshIdentifyingCodeRequestBean();
        bean.setPhone(phone);
        getHttp().onGetRequest(url, bean, new HttpResultInterface() {
            @Override
            public void onSuccess(String result) {
                ViewUtil.hideLoading();
                try {
                    JSONObject json = new JSONObject(result);
                    // A reply without "link" sets needICode to null, so a later click on the send
                    // button calls get_verificationCode directly instead of reopening the dialog.
                    needICode = json.optString("link", null);
                    if (!StringUtil.isBlank(needICode)) {
                        build.setImageUrl(needICode);
                    }
                } catch (Exception e) {
                    showToast("网络出错,请稍候再试");
                }
            }

            @Override
            public void onFailed(HttpError error) {
                ViewUtil.hideLoading();
                showToast(error.getErrMessage());
            }
        });
    }

    @Override
    public void initLisenter() {
        rl_top_back.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });
        tv_password_login_eye.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Checks for the shared password-mask instance: if the field is masked it switches
                // to plain text and the "show" icon, otherwise it masks the field again.
                TransformationMethod method = et_password.getTransformationMethod();
                if (PasswordTransformationMethod.getInstance().equals(method)) {
                    tv_password_login_eye.setText(getResources().getString(R.string.icon_show));
                    et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    // Changing the transformation method moves the cursor, so it is put back at
                    // the end of the text.
                    et_password.setSelection(et_password.getText().length());
                } else {
                    tv_password_login_eye.setText(getResources().getString(R.string.icon_hide));
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    et_password.setSelection(et_password.getText().length());
                }
            }
        });
        tv_voice_verification.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                showVoice();
            }
        });
    }

    /**
     * Asks the user to confirm before requesting a voice call, using the stored message when one
     * exists.
     */
    private void showVoice() {
        String dialogMessage;
        if (!StringUtil.isBlank(mVoice_Message)) {
            dialogMessage = mVoice_Message;
        } else {
            dialogMessage = "将收到语音验证码,请注意接听";
        }
        new com.qc.sdk.component.ui.dailog.AlertDialog(this).builder().setCancelable(false)
                .setTitle("语音验证码")
                .setMsg(dialogMessage)
                .setPositiveBold()
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The voice request starts only on confirm; cancel just closes the dialog.
                        sendNetVoiceMessage();
                    }
                })
                .setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // only closes the dialog
                    }
                })
                .show();
    }

    private void sendNetVoiceMessage() {
        RegisterPhoneRequestBean bean = new RegisterPhoneRequestBean();
        // The same trimmed phone, from the url or the username extra, that the SMS request uses.
        bean.setPhone(phone);
        // Differs from the SMS request by setting sms_type "1" and by sending no captcha or
        // cookies. Neither outcome touches the countdown or the views; they only produce an
        // analytics report and a log line.
        bean.setSms_type("1");
        bean.setType("find_pwd");

        Map<String, String> map = new HashMap<>();
        map.put("eventType", eventType);
        map.put("eventName", "忘记密码-点击获取验证码");
        map.put("verifyCodeType", "语音");
        String url = MyApplication.getKOAConfig().getAppLoginSendCode();
        getHttp().onPostRequest(url, bean, new HttpResultInterface() {

            @Override
            public void onSuccess(String result) {
                map.put("status", "1");
                ScUtil.sensorDataClickReport(context, "eventXJK", map);
                Log.e("CTAS", "语音通知成功");
            }

            @Override
            public void onFailed(HttpError error) {
                map.put("status", "0");
                map.put("errorMsg", error.getErrMessage());
                ScUtil.sensorDataClickReport(context, "eventXJK", map);
                Log.e("CTAS", "语音通知失败");
            }
        });

    }

    /**
     * Hooks both fields to the submit-button rule, the send button to the code request, and the
     * clear icon to emptying the password.
     */
    private void initListener() {
        et_password.addTextChangedListener(changepasswordText);
        et_verification.addTextChangedListener(changeText);
        tvVerification.setOnClickListener(verification);
        tvSubmit.setOnClickListener(submit);
        tv_password_login_clear.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Clearing the text also fires changepasswordText, which disables submit again.
                et_password.setText("");
                et_password.setFocusable(true);
                et_password.setSelection(0);
                tv_password_login_clear.setVisibility(View.INVISIBLE);
            }
        });
    }

    private View.OnClickListener verification = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The voice-code link becomes visible on the first send click when the stored flag is
            // on.
            if (null != activity && SharePreferenceUtil.getInstance(activity).getBoolData("showVoiceVerification", false)) {
                tv_voice_verification.setVisibility(View.VISIBLE);
            }
            // A pending captcha link routes the click through the dialog; otherwise the code is
            // requested with no captcha, builder or cookies.
            if (!StringUtil.isBlank(needICode)) {
                showIdentifyingCodeDialog();
            } else {
                get_verificationCode(null, null, null);
            }
        }
    };

    /**
     * Shows the loader and posts the phone, the captcha text and the type find_pwd, adding each
     * cookie from the dialog to the request. A null build means the call came straight from the
     * send button, and every branch below checks for it.
     */
    private void get_verificationCode(String identifyingCode, final IdentifyingCodeDialog.Builder build, Map<String, String> cookieMap) {
        MyApplication.loadingDefault(this);
        RegisterPhoneRequestBean bean = new RegisterPhoneRequestBean();
        bean.setPhone(phone);
        bean.setCaptcha_code(identifyingCode);
        bean.setType(TYPE);
        if (null != cookieMap) {
            for (Map.Entry<String, String> entry : cookieMap.entrySet()) {
                bean.addCookie(entry.getKey(), entry.getValue());
            }
        }

        Map<String, String> map = new HashMap<>();
        map.put("eventType", eventType);
        map.put("eventName", "忘记密码-点击获取验证码");
        map.put("verifyCodeType", "短信");
        String url = MyApplication.getKOAConfig().getAppLoginSendCode();
        getHttp().onPostRequest(url, bean, new HttpResultInterface() {
            @Override
            public void onSuccess(String result) {
                // Success is reported as soon as the call returns, before the reply is checked for
                // a new captcha link.
                map.put("status", "1");
                ScUtil.sensorDataClickReport(context, "eventXJK", map);
                ViewUtil.hideLoading();
                try {
                    JSONObject json = new JSONObject(result);
                    // A non-blank "link" in the reply means another image captcha is required, so
                    // a new dialog replaces the open one instead of starting the countdown.
                    needICode = json.optString("link", null);
                    if (!StringUtil.isBlank(needICode)) {
                        if (build != null) {
                            build.getDialog().dismiss();
                        }
                        showIdentifyingCodeDialog();
                    } else {
                        // "正在发送" appears only on the direct path, and the first tick that
                        // setSendCode queues soon replaces it with "60秒".
                        if (build == null) {
                            tvVerification.setText("正在发送");
                        }
                        showToast("验证码已发送");
                        setSendCode(true);
                        if (build != null) {
                            build.getDialog().dismiss();
                        }
                    }
                } catch (Exception e) {
                    showToast("网络出错,请稍候再试");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(HttpError error) {
                ViewUtil.hideLoading();
                map.put("status", "0");
                map.put("errorMsg", error.getErrMessage());
                ScUtil.sensorDataClickReport(context, "eventXJK", map);
                // With a dialog open, the error appears as its hint and a new captcha loads while
                // the dialog stays up; without a dialog, a toast appears and the button text
                // changes to "重新发送".
                if (build != null) {
                    build.setHintText("提示：" + error.getErrMessage());
                    refreshIdentfyImage(build);
                } else {
                    showToast(error.getErrMessage());
                    tvVerification.setText("重新发送");
                }
            }
        });

    }

    /**
     * Shows the clear icon only while the password is non-empty. Its afterTextChanged applies the
     * same rule as changeText, so a change in either field re-evaluates the submit button.
     */
    TextWatcher changepasswordText = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s == null || s.length() == 0) {//et_password
                tv_password_login_clear.setVisibility(View.INVISIBLE);
            } else {
                tv_password_login_clear.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Example: code "1" with password "abcdef" enables submit; shortening the password to
            // "abcde" disables it.
            if (et_verification.length() > 0 && et_password.length() >= 6) {
                tvSubmit.setEnabled(true);
            } else {
                tvSubmit.setEnabled(false);
            }
        }
    };

    TextWatcher changeText = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (et_verification.length() > 0 && et_password.length() >= 6) {
                tvSubmit.setEnabled(true);
            } else {
                tvSubmit.setEnabled(false);
            }
        }
    };

    private View.OnClickListener submit = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both inputs are trimmed before they are checked and sent.
            String vCode = et_verification.getText().toString().trim();
            String pwd = et_password.getText().toString().trim();
            if (StringUtil.isBlank(vCode)) {
                showToast("请输入短信验证码");
            } else if (pwd.length() < 6 || pwd.length() > 16) {
                showToast("登录密码需由6~16字符组成");
            } else {
                MyApplication.loadingDefault(ForgetPwdActivity.this);
                String url = MyApplication.getKOAConfig().getAppResetPassword();
                ResetPwdRequestBean bean = new ResetPwdRequestBean();
                bean.setCode(vCode);
                bean.setPhone(phone);
                bean.setPassword(pwd);
                getHttp().onPostRequest(url, bean, new HttpResultInterface() {
                    @Override
                    public void onSuccess(String result) {
                        ViewUtil.hideLoading();
                        // The success dialog cannot be cancelled, so the event report, the
                        // EventBus post and finish all happen only through 确定.
                        new AlertDialog(ForgetPwdActivity.this).builder()
                                .setCancelable(false)
                                .setMsg("登录密码设置成功")
                                .setPositiveBold()
                                .setPositiveButton("确定", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Map<String, String> map = new HashMap<>();
                                        map.put("eventType", eventType);
                                        map.put("eventName", "忘记密码-点击确认");
                                        ScUtil.sensorDataClickReport(context, "eventXJK", map);
                                        // Posts ChangePwdEvent carrying this activity and then
                                        // closes the screen.
                                        EventBus.getDefault().post(new ChangePwdEvent(ForgetPwdActivity.this));
                                        finish();
                                    }
                                }).show();

                    }

                    @Override
                    public void onFailed(HttpError error) {
                        ViewUtil.hideLoading();
                        showToast(error.getErrMessage());
                    }
                });
            }
        }
    };

    /**
     * Empty: all of this screen's data comes from the intent in initContents.
     */
    @Override
    public void loadData() {

    }

    /**
     * Empty: the countdown messages go to mHandler, not through this method.
     */
    @Override
    public void handleMEssage(Message msg) {

    }
}
