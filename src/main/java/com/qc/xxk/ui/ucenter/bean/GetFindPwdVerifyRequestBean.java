package com.qc.xxk.ui.ucenter.bean;

/** Asks for a pay-flow SMS code (phone, type), then verifies the identity and code. */
public class GetFindPwdVerifyRequestBean {
    private String phone;
    private String type;
    private String realname;
    private String id_card;
    private String code;

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public void setId_card(String id_card) {
        this.id_card = id_card;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
