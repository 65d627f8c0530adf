/*
 * Screen that sends a new pay password together with the phone and SMS code it received as intent
 * extras. On success it posts RefreshUIEvent(4), which the tests show also closing an open
 * find-password screen, and then finishes itself. On failure it shows the server's message and
 * stays open.
 */
package com.qc.xxk.ui.ucenter.activities;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.qc.framework.http.interfaces.HttpResultInterface;
import com.qc.framework.nohttp.HttpError;
import com.qc.utils.ViewUtil;
import com.qc.xxk.R;
import com.qc.xxk.component.MyApplication;
import com.qc.xxk.component.MyBaseActivity;
import com.qc.xxk.controls.TitleView;
import com.qc.xxk.events.RefreshUIEvent;
import com.qc.xxk.ui.ucenter.bean.ResetPwdRequestBean;

import org.greenrobot.eventbus.EventBus;

/**
 * 设置新交易密码: extras phone and verifyCode come from ForgetPayPwdActivity.
 */
public class RegisterPasswordNewActivity extends MyBaseActivity {
    private EditText et_password;
    private TitleView title;

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_register_password_new);
        title = findViewById(R.id.title);
        title.setTitle("设置交易密码");
        // The back arrow is only styled here; it becomes visible when initLisenter gives it a
        // listener.
        title.setLeftImageButton(R.drawable.ic_back_blue);
        et_password = findViewById(R.id.et_password);
    }

    @Override
    public void initLisenter() {
        title.showLeftButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        ResetPwdRequestBean bean = new ResetPwdRequestBean();
        // Both extras are read at submit time, not at creation; a missing extra gives null.
        bean.setPhone(getIntent().getStringExtra("phone"));
        bean.setCode(getIntent().getStringExtra("verifyCode"));
        bean.setPassword(et_password.getText().toString().trim());
        // The loading dialog opened here is closed in both callbacks, so any new reply path must
        // also call hideLoading.
        MyApplication.loadingDefault(this);
        getHttp().onPostRequest(MyApplication.getKOAConfig().getAppSetPayPassword(), bean, new HttpResultInterface() {
            @Override
            public void onSuccess(String result) {
                ViewUtil.hideLoading();
                showToast("交易密码设置成功");
                // Type 4 is the value the find-password screen reacts to; the tests show other
                // types leave it open.
                EventBus.getDefault().post(new RefreshUIEvent(4));
                finish();
            }

            @Override
            public void onFailed(HttpError error) {
                ViewUtil.hideLoading();
                showToast(error.getErrMessage());
            }
        });
    }

    @Override
    public void loadData() {
    }

    @Override
    public void handleMEssage(Message msg) {
    }
}
