package com.zalrinex.easyfarmer.model;

/**
 * 物流类
 */
public class LogisticsModel {
    /**
     * This field is an int, not a String, so it can't hold a URL text.
     */
    public int imageUrl;	//物流头像
    public String phoneNumber;	//物流联系方式
}
