/*
 * Drives the screen for recovering a forgotten transaction password: the user gives phone number,
 * real name, ID card number and a verification code, which are posted to the server and, on
 * success, passed on to RegisterPasswordNewActivity to set a new password. initView loads the
 * saved login name and voice-prompt text, prefills the phone field, wires listeners and registers
 * an SMS content observer. mHandler is shared by the 60-second resend countdown and by that
 * observer, which posts a received code to be filled in. A text watcher enables submit only while
 * all four fields are non-blank, and onDestroy releases the event bus, pending handler messages
 * and the observer.
 */
package com.qc.xxk.ui.ucenter.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.qc.framework.http.interfaces.HttpResultInterface;
import com.qc.framework.nohttp.HttpError;
import com.qc.sdk.component.interfaces.NoDoubleClickListener;
import com.qc.sdk.component.ui.ClearEditText;
import com.qc.utils.StringUtil;
import com.qc.utils.SystemBarTintAdjustManager;
import com.qc.utils.ViewUtil;
import com.qc.xxk.R;
import com.qc.xxk.component.MyApplication;
import com.qc.xxk.component.MyBaseActivity;
import com.qc.xxk.controls.TitleView;
import com.qc.xxk.controls.keyboard.KeyboardNumberUtil;
import com.qc.xxk.events.RefreshUIEvent;
import com.qc.xxk.ui.ucenter.bean.GetFindPwdVerifyRequestBean;
import com.qc.xxk.ui.ucenter.bean.RegisterPhoneRequestBean;
import com.qc.xxk.util.SharePreferenceUtil;
import com.webview.webviewlib.lib.QCActivityTAG;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 忘记交易密码 Activity
 */
@QCActivityTAG(value = "forgetpaypwd")
public class ForgetPayPwdActivity extends MyBaseActivity {

    private EditText          et_phone_number;
    private ClearEditText     et_real_name;
    private ClearEditText     et_idcard_num;
    private EditText          et_verification;
    private TextView          tvVerification;
    private TextView          tvSubmit;
    private TitleView         title;
    /**
     * Registered with notifyForDescendants set to true, so changes under any sub-URI of this one
     * also reach smsObserver.
     */
    private Uri               SMS_INBOX = Uri.parse("content://sms/");
    /**
     * Seconds left in the resend countdown; every setSendCode call resets it to 60 and each
     * INTERVAL tick decrements it.
     */
    private int               curTime;
    /**
     * Message what for a countdown tick.
     */
    private static final int  INTERVAL  = 1;
    private SmsObserver       smsObserver;
    /**
     * Last validated phone number with spaces removed; the submit success callback reads it to
     * fill the next screen's extras.
     */
    private String            phone;
    private TextView          tv_voice_verification;
    /**
     * Login name read from preferences; when non-blank it is shown in the phone field in grouped
     * form and the field is locked.
     */
    private String            mPhoneNumber;
    private View llCustomerKb;
    /**
     * Optional custom text for the voice-code dialog; when blank, showVoice falls back to its
     * built-in message.
     */
    private String            mVoice_Message;
    protected AlertDialog dialog;

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_ucenter_forgetpaypwd);
        SystemBarTintAdjustManager.getInstance().setActivity(this).setStatusBar(R.color.transparent,
                true);
        // Needed so onEventMainThread receives RefreshUIEvent; onDestroy undoes it.
        EventBus.getDefault().register(this);
        mPhoneNumber = SharePreferenceUtil.getInstance(this).getData("Uname");
        mVoice_Message = SharePreferenceUtil.getInstance(this).getData("VOICE_MESSAGE");
        findViews();
        //给输入框上手机号
        doEditTextPhone();
        setListener();
        initSmsGet();

    }

    /**
     * Rebuilds the stored number with spaces after its 3rd and 7th digits, e.g. "13812345678"
     * gives "138 1", then "138 1234 5", then "138 1234 5678", because a space is inserted before
     * the last character whenever the builder reaches length 4 or 9.
     */
    private void doEditTextPhone() {
        if (!StringUtil.isBlank(mPhoneNumber)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mPhoneNumber.length(); i++) {
                // Spaces already at the grouping positions 3 and 8 are kept; any other space in
                // the stored value is dropped so it cannot shift the groups.
                if (i != 3 && i != 8 && mPhoneNumber.charAt(i) == ' ') {
                    continue;

                } else {
                    sb.append(mPhoneNumber.charAt(i));
                    if ((sb.length() == 4 || sb.length() == 9) && sb.charAt(sb.length() - 1) != ' ') {
                        sb.insert(sb.length() - 1, ' ');
                    }
                }
            }
            et_phone_number.setText(sb.toString());
            // Non-focusable so the prefilled number cannot be edited; the blank branch keeps the
            // field editable for manual entry.
            et_phone_number.setFocusable(false);
        } else {
            et_phone_number.setFocusable(true);
        }
    }

    private void findViews() {
        et_phone_number = findViewById(R.id.et_phone_number);
        et_real_name = findViewById(R.id.et_real_name);
        et_idcard_num = findViewById(R.id.et_idcard_num);
        et_verification = findViewById(R.id.et_verification);
        tvVerification = findViewById(R.id.tv_verification);
        tvSubmit = findViewById(R.id.tv_submit);
        llCustomerKb = findViewById(R.id.llCustomerKb);
        title = findViewById(R.id.title);
        title.setTitle("找回交易密码");
        title.setLeftImageButton(R.drawable.ic_back_blue);
        et_phone_number.addTextChangedListener(textWatcher);
        et_real_name.addTextChangedListener(textWatcher);
        et_idcard_num.addTextChangedListener(textWatcher);
        et_verification.addTextChangedListener(textWatcher);
        tv_voice_verification = findViewById(R.id.tv_voice_verification);

    }

    /**
     * Both branches reset curTime to 60, so the next countdown always starts from 60 whether it
     * was finished or never started.
     */
    private void setSendCode(boolean send) {
        curTime = 60;
        if (send) {
            // Starts the countdown at once; the handler then re-posts itself every second and
            // keeps the button disabled until it ends.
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
     * smsObserver gets mHandler so it can post MSG_VERIFY_CODE back to the main thread for
     * auto-fill.
     */
    private void initSmsGet() {
        smsObserver = new SmsObserver(mHandler);
        getContentResolver().registerContentObserver(SMS_INBOX, true, smsObserver);
    }

    @Override
    public void initLisenter() {
        et_idcard_num.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // True when the touch lands between the text area and the right padding, i.e. on
                // the right compound drawable, which acts as a clear button.
                boolean isInnerWidth = event.getX() > (et_idcard_num.getWidth() - et_idcard_num.getTotalPaddingRight()) && event
                        .getX() < (et_idcard_num.getWidth() - et_idcard_num.getPaddingRight());
                if (isInnerWidth) {
                    et_idcard_num.setText("");
                } else {
                    // 弹出自定义身份证键盘
                    if (!isKeyboardShow()) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        // The system keyboard is hidden first so it does not stay open under the
                        // custom ID-card keyboard.
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); //强制隐藏键盘
                        showKeyboard(llCustomerKb ,KeyboardNumberUtil.CUSTOMER_KEYBOARD_TYPE.ID_CARD,
                                et_idcard_num);
                    }
                }
                // Returning true consumes every touch, so the field's default handling, including
                // opening the system keyboard, never runs.
                return true;
            }
        });
        title.showLeftButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //语音验证码
        tv_voice_verification.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                showVoice();
            }
        });
    }
    /**
     * 语音验证码确认对话框
     */
    private void showVoice(){
        String voice_message;
        if(!StringUtil.isBlank(mVoice_Message)){
            voice_message = mVoice_Message;
        }else{
            voice_message = "将收到语音验证码,请注意接听";
        }
        new com.qc.sdk.component.ui.dailog.AlertDialog(this).builder().setCancelable(false).setTitle("语音验证码")
                .setMsg(voice_message).setPositiveBold().setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the confirm button sends the request; cancel just closes the dialog.
                sendNetVoiceMessage();
            }
        }).setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        }).show();


    }

    //发起语言通知
    private void sendNetVoiceMessage() {
        RegisterPhoneRequestBean bean = new RegisterPhoneRequestBean();
        // The phone field holds the stored login name, or the number the user typed.
        bean.setPhone(et_phone_number.getText().toString().trim().replace(" ", ""));
        // Posted to the same endpoint as the SMS code request, with sms_type "1" added; the
        // outcome is only logged, and no toast or countdown follows.
        bean.setSms_type("1");
        bean.setType("find_pay_pwd");
        String url = MyApplication.getKOAConfig().getAppLoginSendCode();
        getHttp().onPostRequest(url, bean, new HttpResultInterface() {
            @Override
            public void onSuccess(String result) {
                Log.e("CTAS","语音通知成功");
            }
            @Override
            public void onFailed(HttpError error) {
                Log.e("CTAS","语音通知失败");
            }
        });

    }

    private void setListener() {
        tvVerification.setOnClickListener(verification);
        tvSubmit.setOnClickListener(submit);
    }

    /**
     * 获取验证码
     */
    private View.OnClickListener verification = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //按配置显示语音验证码选项
            if (activity != null && SharePreferenceUtil.getInstance(activity)
                    .getBoolData("showVoiceVerification", false)) {
                tv_voice_verification.setVisibility(View.VISIBLE);
            }
            if (StringUtil.isBlankEdit(et_phone_number)) {
                showToast("请输入手机号");
                return;
            }
            if (!StringUtil.isMobileNO(et_phone_number.getText().toString().trim().replace(" ", ""))) {
                showToast("请输入正确的手机号");
                return;
            }
            phone = et_phone_number.getText().toString().trim().replace(" ", "");
            // Shown while the request is in flight; on failure the text becomes the resend label
            // with no countdown, so the button stays usable.
            tvVerification.setText("正在发送");
            GetFindPwdVerifyRequestBean bean = new GetFindPwdVerifyRequestBean();
            bean.setPhone(phone);
            bean.setType("find_pay_pwd");
            String url = MyApplication.getKOAConfig().getAppLoginSendCode();
            getHttp().onPostRequest(url, bean, new HttpResultInterface() {
                @Override
                public void onSuccess(String result) {
                    showToast("验证码已发送");
                    setSendCode(true);
                }

                @Override
                public void onFailed(HttpError error) {
                    tvVerification.setText("重新发送");
                    showToast(error.getErrMessage());
                }
            });
        }
    };

    private View.OnClickListener submit = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each check below stops at the first failure with one toast, in the order phone, ID
            // card, code; the real name is not checked here, only required to be non-blank by
            // check().
            hideKeyboard();
            final String verifyCode = et_verification.getText().toString().trim();
            if (!StringUtil.isMobileNO(et_phone_number.getText().toString().trim().replace(" ", ""))) {
                showToast("请输入正确的手机号");
                return;
            }
            // Only the length is tested, so any 15- or 18-character input passes, e.g. 17
            // characters is rejected and 18 accepted.
            if (et_idcard_num.getText().length() != 15 && et_idcard_num.getText().length() != 18) {
                showToast("请输入正确的身份证号");
                return;
            }

            // Six or more characters pass; longer codes are not rejected here.
            if (et_verification.getText().length() < 6) {
                showToast("验证码输入不正确");
                return;
            }
            phone = et_phone_number.getText().toString().trim().replace(" ", "");
            // The loading indicator is hidden in both callbacks, so every response clears it.
            MyApplication.loadingDefault(ForgetPayPwdActivity.this);
            GetFindPwdVerifyRequestBean bean = new GetFindPwdVerifyRequestBean();
            bean.setPhone(phone);
            bean.setRealname(et_real_name.getText().toString());
            bean.setId_card(et_idcard_num.getText().toString());
            bean.setCode(verifyCode);
            bean.setType("find_pay_pwd");
            String url = MyApplication.getKOAConfig().getAppLoginVerifyPwd();
            getHttp().onPostRequest(url, bean, new HttpResultInterface() {
                @Override
                public void onSuccess(String result) {
                    ViewUtil.hideLoading();
                    Intent intent = new Intent(ForgetPayPwdActivity.this, RegisterPasswordNewActivity.class);
                    // The next screen receives the phone and the code that was verified, so it can
                    // use them when setting the new password.
                    intent.putExtra("password_type", 1);
                    intent.putExtra("type", 1);
                    intent.putExtra("phone", phone);
                    intent.putExtra("verifyCode", verifyCode);
                    startActivity(intent);
                    // Finishing here means back from the next screen does not return to this form.
                    ForgetPayPwdActivity.this.finish();
                }

                @Override
                public void onFailed(HttpError error) {
                    ViewUtil.hideLoading();
                    showToast(error.getErrMessage());
                }
            });

        }
    };

    /**
     * Serves two jobs: INTERVAL ticks drive the countdown text, and MSG_VERIFY_CODE from
     * smsObserver fills in the code.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case INTERVAL:
                    // Ticks show 60 down to 1 second, one per second; the tick that finds curTime
                    // at 0 restores the resend button instead of re-posting.
                    if (curTime > 0) {
                        tvVerification.setText(curTime + "秒");
                        mHandler.sendEmptyMessageDelayed(INTERVAL, 1000);
                        curTime--;
                    } else {
                        setSendCode(false);
                    }

                    break;
                case SmsObserver.MSG_VERIFY_CODE:
                    // The cursor is moved to the end so further typing appends after the filled
                    // code.
                    et_verification.setText(smsObserver.verifyNum);
                    et_verification.setSelection(smsObserver.verifyNum.length());
                    break;
                // Any other message what also ends the countdown and re-enables the button.
                default:
                    setSendCode(false);
                    break;
            }
        }
    };

    @Override
    public void handleMEssage(Message msg) {

    }

    @Override
    public void loadData() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Dropping pending ticks stops the countdown from touching views after the activity is
        // gone.
        mHandler.removeCallbacksAndMessages(null);
        getContentResolver().unregisterContentObserver(smsObserver);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshUIEvent event) {
        // Only events of type 4 close this screen; all other types are ignored.
        if (event.getType() == 4) {
            finish();
        }

    }

    /**
     * True only when all four fields are non-blank; format is checked separately on submit.
     */
    private boolean check() {
        return !StringUtil.isBlankEdit(et_phone_number) && !StringUtil.isBlankEdit(et_real_name) && !StringUtil
                .isBlankEdit(et_idcard_num) && !StringUtil.isBlankEdit(et_verification);
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit of any of the four watched fields, so the submit button's
            // enabled state always tracks the current contents.
            if (check()) {
                tvSubmit.setEnabled(true);
            } else {
                tvSubmit.setEnabled(false);
            }
        }
    };
}
