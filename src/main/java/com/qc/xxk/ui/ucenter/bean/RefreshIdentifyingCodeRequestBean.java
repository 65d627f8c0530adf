package com.qc.xxk.ui.ucenter.bean;

/** Asks for a new captcha image link for phone. */
public class RefreshIdentifyingCodeRequestBean {
    private String phone;

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
