package com.zalrinex.easyfarmer.model;

import java.util.List;

public class WholesalerCollection {

   /**
    * The list stays null until setAgentCollectionList is called, and the getter returns that same
    * list without copying it.
    */
   private List<AgentCollectionListBean> agentCollectionList;

    public List<AgentCollectionListBean> getAgentCollectionList() {
        return agentCollectionList;
    }

    public void setAgentCollectionList(List<AgentCollectionListBean> agentCollectionList) {
        this.agentCollectionList = agentCollectionList;
    }
}
