/*
 * Serializable container for one user's published entries, split into supply, requirement and
 * agent lists. Each list is swapped whole through its getter and setter and is null until set.
 */
package com.zalrinex.easyfarmer.model;

import java.io.Serializable;
import java.util.List;

public class MyPublishListBean implements Serializable {

   private List<SupplyPublishListBean> supplyPublishList ;
   //the JSON key of this list starts with a capital letter
   private List<RequirePublishListBean> RequirePublishList;
    private List<AgentPublishListBean> agentPublishList;

    public List<SupplyPublishListBean> getSupplyPublishList() {
        return supplyPublishList;
    }

    public void setSupplyPublishList(List<SupplyPublishListBean> supplyPublishList) {
        this.supplyPublishList = supplyPublishList;
    }

    /**
     * The getter and setter names keep the usual camel case even though the field name is
     * capitalised.
     */
    public List<RequirePublishListBean> getRequirePublishList() {
        return RequirePublishList;
    }

    /**
     * The parameter is lower-case, so this plain assignment reaches the capitalised field without
     * needing this.
     */
    public void setRequirePublishList(List<RequirePublishListBean> requirePublishList) {
        RequirePublishList = requirePublishList;
    }

    public List<AgentPublishListBean> getAgentPublishList() {
        return agentPublishList;
    }

    public void setAgentPublishList(List<AgentPublishListBean> agentPublishList) {
        this.agentPublishList = agentPublishList;
    }
}
