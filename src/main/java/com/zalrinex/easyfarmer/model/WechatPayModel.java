package com.zalrinex.easyfarmer.model;

import com.google.gson.annotations.SerializedName;

/**
 * 微信支付参数, as the server returns them for PayReq; the JSON key of packageValue is "package".
 */
public class WechatPayModel {
    public String appid;
    public String partnerid;
    public String prepayid;
    /**
     * "package" is a Java keyword, so the field needs another name and this mapping.
     */
    @SerializedName("package")
    public String packageValue;
    public String noncestr;
    public String timestamp;
    public String sign;
}
