/*
 * Serializable wrapper around a single list of agent records; the list starts null and is swapped
 * whole through its getter and setter.
 */
package com.zalrinex.easyfarmer.model;

import java.io.Serializable;
import java.util.List;

public class AgentInfoListBean implements Serializable {

  private List<AgentInfoModel> agentInfoList ;

    public List<AgentInfoModel> getAgentInfoList() {
        return agentInfoList;
    }

    public void setAgentInfoList(List<AgentInfoModel> agentInfoList) {
        this.agentInfoList = agentInfoList;
    }
}
