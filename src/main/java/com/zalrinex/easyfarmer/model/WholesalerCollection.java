/*
 * Holds one list of agent collection records, null until set and swapped whole through its getter
 * and setter. It does not implement Serializable.
 */
package com.zalrinex.easyfarmer.model;

import java.util.List;

public class WholesalerCollection {

   private List<AgentCollectionListBean> agentCollectionList;

    public List<AgentCollectionListBean> getAgentCollectionList() {
        return agentCollectionList;
    }

    public void setAgentCollectionList(List<AgentCollectionListBean> agentCollectionList) {
        this.agentCollectionList = agentCollectionList;
    }
}
