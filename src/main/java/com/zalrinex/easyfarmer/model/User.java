/*
 * Plain record of a user's id, role, unread message count, token and contact details.
 */
package com.zalrinex.easyfarmer.model;

public class User {
    public int loginId;	//	用户id
    public String roleId;	//	用户角色
    public int totalCount;	//未处理的留言条数（生产者端）或新的留言条数（买家端）
    public String token;
    public String loginName;
    public String phoneNum;
    public String address;
}
