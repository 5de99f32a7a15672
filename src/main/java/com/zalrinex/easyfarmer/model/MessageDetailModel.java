/*
 * Plain record of one message's sender, contact, content and date text.
 */
package com.zalrinex.easyfarmer.model;

/**
 * 信息类
 */
public class MessageDetailModel {
    public String loginName;
    public String phoneNum;
    public String address;
    public String content;
    public String comDate;
}
