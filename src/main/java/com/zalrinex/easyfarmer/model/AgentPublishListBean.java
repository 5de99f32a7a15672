/*
 * Holds one of the user's dealer records as an edit screen works on it. Ids and type are
 * read-only, while the location, identity, product text and picture fields have setters for
 * editing. Its photo and product lists start empty and are returned as the live lists, so callers
 * add and remove entries in place.
 */
package com.zalrinex.easyfarmer.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One published dealer record of the user (one per dealer type): the personal info, its photos and
 * its product entries. deleteFileName and opened are client-side state, as in AgentProductBean.
 */
public class AgentPublishListBean implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * agentId and type have no setters, so they keep the values they were created with.
     */
    private String agentId;
    private String type;
    private String topFlag;
    private String imageUrl;
    private String loginName;
    /**
     * The label from the server (批发商/代办/其它), or the code 1/2/3 once set by the client.
     */
    private String identity;
    private String productName;
    private String remark;
    private String province;
    private String city;
    private String towns;
    /**
     * Returned as is by its getter, so changes made through getAgentInfoUrl alter this record.
     */
    private ArrayList<String> agentInfoUrl = new ArrayList<>();
    private List<AgentProductBean> agentProduct = new ArrayList<>();
    /**
     * Comma-joined names of the deleted photos; starts empty, never null.
     */
    private String deleteFileName = "";
    /**
     * Starts true, so the record's section first shows expanded.
     */
    private boolean opened = true;

    public String getAgentId() {
        return agentId;
    }

    public String getType() {
        return type;
    }

    public String getTopFlag() {
        return topFlag;
    }

    public void setTopFlag(String topFlag) {
        this.topFlag = topFlag;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getIdentity() {
        return identity;
    }

    /**
     * Replacing the server label with the code 1, 2 or 3 changes what getIdentity returns, so
     * readers must handle both forms.
     */
    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getTowns() {
        return towns;
    }

    public void setTowns(String towns) {
        this.towns = towns;
    }

    public ArrayList<String> getAgentInfoUrl() {
        return agentInfoUrl;
    }

    public List<AgentProductBean> getAgentProduct() {
        return agentProduct;
    }

    public String getDeleteFileName() {
        return deleteFileName;
    }

    /**
     * The value replaces the whole string, so adding a name means joining it onto
     * getDeleteFileName with a comma.
     */
    public void setDeleteFileName(String deleteFileName) {
        this.deleteFileName = deleteFileName;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }
}
