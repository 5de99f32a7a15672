package com.zalrinex.easyfarmer.model;

/**
 * One service of the user (agent member, contact viewing or top): title, period and content.
 * payType is set by the client from the list the bean came in.
 */
public class AgentInfoBean {
    private String title;
    private String beginDate;
    private String endDate;
    private String content;
    private String type;
    /**
     * payType is not part of the reply. It stays null until setPayType is called.
     */
    private String payType;

    public String getTitle() {
        return title;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getContent() {
        return content;
    }

    public String getType() {
        return type;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }
}
