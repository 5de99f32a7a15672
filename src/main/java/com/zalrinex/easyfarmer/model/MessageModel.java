/*
 * One message record: the detail fields plus sender id, message id and an int status.
 */
package com.zalrinex.easyfarmer.model;

/**
 * 留言类
 */
public class MessageModel {
    public int comUserId;
    public String loginName;
    public String phoneNum;
    public int communId;
    public int status;
    public String address;
    public String content;
    public String comDate;
}
