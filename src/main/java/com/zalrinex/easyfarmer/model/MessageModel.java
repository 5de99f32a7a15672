package com.zalrinex.easyfarmer.model;

/**
 * 留言类
 */
public class MessageModel {
    /**
     * Public fields with no checks, so status defaults to 0 when it is never set.
     */
    public int comUserId;
    public String loginName;
    public String phoneNum;
    public int communId;
    public int status;
    public String address;
    public String content;
    public String comDate;
}
