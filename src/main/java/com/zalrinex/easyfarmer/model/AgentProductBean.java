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
     * Starts as an empty string rather than null, so callers can read it without a null check.
     */
    private String deleteFileName ="";

    /**
     * New instances start opened; only setOpened changes this.
     */
    private boolean isOpened = true;

    /**
     * Starts as an empty list so the getter never returns null unless a caller passes null to the
     * setter.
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
       * Returns the live list rather than a copy, so adding to the result changes this product's
       * URLs.
       */
      public ArrayList<String> getAgentProductUrl() {
        return agentProductUrl;
    }

    /**
     * Replaces the list reference, and a null argument is stored as given.
     */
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
