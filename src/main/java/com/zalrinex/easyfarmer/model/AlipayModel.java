package com.zalrinex.easyfarmer.model;

/**
 * 支付宝订单信息: the order fields the server signs, and its signature. The field names are the keys
 * of the order string.
 */
public class AlipayModel {
    public String partner;
    public String seller_id;
    public String out_trade_no;
    public String subject;
    public String body;
    public String total_fee;
    public String notify_url;
    public String service;
    public String payment_type;
    /**
     * The leading underscore is part of the key, so renaming this field changes the order string.
     */
    public String _input_charset;
    public String it_b_pay;
    public String sign;
}
