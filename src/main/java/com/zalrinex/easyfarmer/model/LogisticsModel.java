package com.zalrinex.easyfarmer.model;

/**
 * 物流类
 */
public class LogisticsModel {
    public int imageResId;	//物流头像
    public String phoneNumber;	//物流联系方式
}
