/*
 * Holds one row of the dealer list as read-only values. It is Serializable with a fixed version
 * id, so it can be put into an Intent or Bundle as an extra.
 */
package com.zalrinex.easyfarmer.model;

import java.io.Serializable;

/**
 * One dealer of the wholesalers list. topFlag "1" means the dealer is on top.
 */
public class AgentInfoModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private String userId;
    private String imageUrl;
    private String loginName;
    private String identity;
    private String province;
    private String city;
    private String productName;
    /**
     * Starts empty rather than null, so a row without the flag compares as not on top.
     */
    private String topFlag = "";

    public String getUserId() {
        return userId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLoginName() {
        return loginName;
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

    public String getProductName() {
        return productName;
    }

    public String getTopFlag() {
        return topFlag;
    }
}
