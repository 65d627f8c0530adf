/*
 * Plain data holder for six string values with getters and setters and no other logic.
 */
package com.qc.xxk.ui.ucenter.activities;

/**
 * Each field starts as null and changes only through its setter; no getter supplies a default, so
 * callers must handle null for any value never set.
 */
public class PersonCenterBean  {

    /**
     * name : string
     * my_repayment : string
     * quota : string
     * operater : string
     * relation_url : string
     * help_url : string
     */

    private String name;
    private String my_repayment;
    private String quota;
    private String operater;
    private String relation_url;
    private String help_url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMy_repayment() {
        return my_repayment;
    }

    public void setMy_repayment(String my_repayment) {
        this.my_repayment = my_repayment;
    }

    public String getQuota() {
        return quota;
    }

    public void setQuota(String quota) {
        this.quota = quota;
    }

    public String getOperater() {
        return operater;
    }

    public void setOperater(String operater) {
        this.operater = operater;
    }

    public String getRelation_url() {
        return relation_url;
    }

    public void setRelation_url(String relation_url) {
        this.relation_url = relation_url;
    }

    public String getHelp_url() {
        return help_url;
    }

    public void setHelp_url(String help_url) {
        this.help_url = help_url;
    }
}
