/*
 * Holds the user's services as three lists of AgentInfoBean, for agent memberships,
 * contact-viewing periods and top services, readable only through getters since the fields are
 * private.
 */
package com.zalrinex.easyfarmer.model;

import java.util.List;

/**
 * The user's services: agent memberships, contact-viewing periods and top services.
 */
public class UserInfoAgent {
    private List<AgentInfoBean> agentMember;
    private List<AgentInfoBean> viewTimeInfo;
    private List<AgentInfoBean> topInfo;

    public List<AgentInfoBean> getAgentMember() {
        return agentMember;
    }

    public List<AgentInfoBean> getViewTimeInfo() {
        return viewTimeInfo;
    }

    public List<AgentInfoBean> getTopInfo() {
        return topInfo;
    }
}
