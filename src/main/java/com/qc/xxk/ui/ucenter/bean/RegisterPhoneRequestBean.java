/*
 * Plain holder of request fields, filled through setters before it is sent; cookies stays null
 * until the first addCookie call.
 */
package com.qc.xxk.ui.ucenter.bean;

import java.util.HashMap;
import java.util.Map;

/** Asks for an SMS (or, with sms_type 1, voice) code; cookies tie a captcha to the request. */
public class RegisterPhoneRequestBean {
    private String phone;
    private String sms_type;
    private String type;
    private String captcha_code;
    private Map<String, String> cookies;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setSms_type(String sms_type) {
        this.sms_type = sms_type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCaptcha_code(String captcha_code) {
        this.captcha_code = captcha_code;
    }

    public void addCookie(String name, String value) {
        // The map is created on first use, and a repeated cookie name replaces the earlier value.
        if (cookies == null) {
            cookies = new HashMap<>();
        }
        cookies.put(name, value);
    }
}
