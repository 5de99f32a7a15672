package com.zalrinex.easyfarmer.model;

import java.io.Serializable;
import java.util.List;

public class MyPublishListBean implements Serializable {

   private List<SupplyPublishListBean> supplyPublishList ;
   /**
    * This field name starts with a capital letter while its accessor names don't, so code that
    * matches by field name has to use RequirePublishList.
    */
   private List<RequirePublishListBean> RequirePublishList;
    private List<AgentPublishListBean> agentPublishList;

    public List<SupplyPublishListBean> getSupplyPublishList() {
        return supplyPublishList;
    }

    public void setSupplyPublishList(List<SupplyPublishListBean> supplyPublishList) {
        this.supplyPublishList = supplyPublishList;
    }

    public List<RequirePublishListBean> getRequirePublishList() {
        return RequirePublishList;
    }

    /**
     * Assigns the field directly and leaves the null or list given unchanged.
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
