/*
 * Carries the dealer half of a dealer-detail reply for the detail screen. Values are only read
 * here, and the class is Serializable with a fixed version id.
 */
package com.zalrinex.easyfarmer.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The dealer part of the dealer detail: ids, whether the viewer has collected it (collectFlag "1"),
 * the phone number, and the personal info shown in the detail header.
 */
public class AgentInfoDetailBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private String agentId;
    /**
     * Defaults to "0", so a reply without the flag reads as not collected.
     */
    private String collectFlag = "0";
    private String phoneNum;
    private String loginName;
    private String imageUrl;
    private String identity;
    private String province;
    private String city;
    private String towns;
    private String productName;
    private String remark;
    /**
     * Starts as an empty list, so the header's photo grid has a list even when no photos are set.
     * WholesalersDetailAdapter still drops empty paths and camera placeholders.
     */
    private ArrayList<String> agentInfoUrl = new ArrayList<>();

    public String getAgentId() {
        return agentId;
    }

    public String getCollectFlag() {
        return collectFlag;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getIdentity() {
        return identity;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getTowns() {
        return towns;
    }

    public String getProductName() {
        return productName;
    }

    public String getRemark() {
        return remark;
    }

    public ArrayList<String> getAgentInfoUrl() {
        return agentInfoUrl;
    }
}
