/*
 * Serializable container pairing one agent's detail record with that agent's product list, read
 * and written only through plain getters and setters.
 */
package com.zalrinex.easyfarmer.model;

import java.io.Serializable;
import java.util.List;

public class AgentInfoDetailData implements Serializable {

    private AgentInfoDetailBean agentInfo ;
    /**
     * Has no default value, so this stays null until setAgentProduct is called.
     */
    private List<AgentProductBean> agentProduct ;

    public AgentInfoDetailBean getAgentInfo() {
        return agentInfo;
    }

    public void setAgentInfo(AgentInfoDetailBean agentInfo) {
        this.agentInfo = agentInfo;
    }

    public List<AgentProductBean> getAgentProduct() {
        return agentProduct;
    }

    public void setAgentProduct(List<AgentProductBean> agentProduct) {
        this.agentProduct = agentProduct;
    }
}
