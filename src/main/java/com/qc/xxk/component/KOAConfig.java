/*
 * Each getter appends a fixed relative path to the base URL given at construction. MyApplication
 * creates the one instance the screens read.
 */
package com.qc.xxk.component;

/**
 * The backend's URLs, built from the base URL setting (R.string.api_base_url).
 */
public class KOAConfig {
    /**
     * Paths are appended with no separator, so the base must end with a slash; otherwise the path
     * is glued onto the base's last segment.
     */
    private final String baseUrl;

    public KOAConfig(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getAppLoginSendCode() {
        return baseUrl + "user/send-code";
    }

    public String getAppLoginVerifyPwd() {
        return baseUrl + "user/verify-find-pwd";
    }

    public String getAppRefreshCaptcha() {
        return baseUrl + "user/refresh-captcha";
    }

    public String getAppResetPassword() {
        return baseUrl + "user/reset-password";
    }

    public String getAppSetPayPassword() {
        return baseUrl + "user/set-pay-password";
    }
}
