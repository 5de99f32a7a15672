/*
 * Serializable bean for one agent product entry. Its text fields are set by plain setters. It also
 * holds an image URL list, a deleteFileName string and an open flag, and each of these three
 * starts with a non-null default.
 */
package com.zalrinex.easyfarmer.model;

import java.io.Serializable;
import java.util.ArrayList;

public class AgentProductBean implements Serializable {

    private String agentProductId;
    private String updateDate ;
    private String productContent ;
    private String type ;
    private String topFlag ;
    /**
     * Starts non-null, so callers can read it before any set without a null check.
     */
    private String deleteFileName ="";

    /**
     * Defaults to true, so a new entry reports isOpened() as true until setOpened(false) is
     * called.
     */
    private boolean isOpened = true;

    /**
     * Created empty with the bean, so getAgentProductUrl returns null only if setAgentProductUrl
     * was given null.
     */
    private ArrayList<String> agentProductUrl = new ArrayList<>();

    public String getAgentProductId() {
        return agentProductId;
    }

    public void setAgentProductId(String agentProductId) {
        this.agentProductId = agentProductId;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }
    public String getProductContent() {
        return productContent;
    }
    public String getDeleteFileName() {
        return deleteFileName;
    }

    public void setDeleteFileName(String deleteFileName) {
        this.deleteFileName = deleteFileName;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public String getTopFlag() {
        return topFlag;
    }
    public void setTopFlag(String topFlag) {
        this.topFlag = topFlag;
    }

    public void setProductContent(String productContent) {
        this.productContent = productContent;
    }
      /**
       * Returns the field itself, so adding URLs to the returned list changes this bean.
       */
      public ArrayList<String> getAgentProductUrl() {
        return agentProductUrl;
    }

    public void setAgentProductUrl(ArrayList<String> agentProductUrl) {
        this.agentProductUrl = agentProductUrl;
    }

    public boolean isOpened() {
        return isOpened;
    }

    public void setOpened(boolean opened) {
        isOpened = opened;
    }
}
