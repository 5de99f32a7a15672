package com.zalrinex.easyfarmer.model;

import java.io.Serializable;
import java.util.List;

public class AgentInfoListBean implements Serializable {

  private List<AgentInfoModel> agentInfoList ;

    /**
     * Returns the stored list itself, or null when nothing has been set.
     */
    public List<AgentInfoModel> getAgentInfoList() {
        return agentInfoList;
    }

    public void setAgentInfoList(List<AgentInfoModel> agentInfoList) {
        this.agentInfoList = agentInfoList;
    }
}
