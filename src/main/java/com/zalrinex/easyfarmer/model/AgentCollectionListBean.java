package com.zalrinex.easyfarmer.model;

/**
 * One collected dealer: the collection id, the dealer's user id (collectLoginId) and dealer type,
 * and the dealer fields shown in the list.
 */
public class AgentCollectionListBean {
    /**
     * There are no setters or initializers, so every field holds only what the parsed reply gave
     * and is null when it gave nothing.
     */
    private String collectId;
    private String collectLoginId;
    private String type;
    private String imageUrl;
    private String productName;
    private String province;
    private String city;
    private String loginName;

    public String getCollectId() {
        return collectId;
    }

    public String getCollectLoginId() {
        return collectLoginId;
    }

    public String getType() {
        return type;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getProductName() {
        return productName;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getLoginName() {
        return loginName;
    }
}
