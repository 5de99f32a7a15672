package com.zalrinex.easyfarmer.model;

/**
 * 用户资料: the login user fields (loginName, phoneNum, address) plus sex, avatar path and the agent
 * member flag ("1" = agent member).
 */
public class UserInfo extends User {
    public String sex;
    public String imageUrl;	//	头像, relative to the server
    /**
     * Compare as a string: only "1" marks an agent member; any other value, including null, does
     * not.
     */
    public String agentMemberFlag;

    public String getLoginName() {
        return loginName;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getAddress() {
        return address;
    }

    public String getSex() {
        return sex;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getAgentMemberFlag() {
        return agentMemberFlag;
    }
}
