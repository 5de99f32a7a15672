package com.zalrinex.easyfarmer.model;

/**
 * 信息类
 */
public class MessageDetailModel {
    /**
     * Plain holder whose fields stay null until assigned.
     */
    public String loginName;
    public String phoneNum;
    public String address;
    public String content;
    public String comDate;
}
