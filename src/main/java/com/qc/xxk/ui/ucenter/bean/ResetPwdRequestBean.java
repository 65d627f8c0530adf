package com.qc.xxk.ui.ucenter.bean;

/** Sets a new password for phone, proven by the SMS code. */
public class ResetPwdRequestBean {
    private String code;
    private String phone;
    private String password;

    public void setCode(String code) {
        this.code = code;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
