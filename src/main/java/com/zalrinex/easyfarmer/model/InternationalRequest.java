/*
 * Serializable record of an international trade request: public ids, product text, origin, product
 * class, contact details and one image list. It lacks the company name and certificate list that
 * InternationalProduct has.
 */
package com.zalrinex.easyfarmer.model;

import java.io.Serializable;
import java.util.List;

/**
 * 国际贸易的请求内容
 */
public class InternationalRequest implements Serializable{
    private static final long serialVersionUID = 1L;
    public int exImProductId;
    public int loginId;
    public String productName;
    public String remark;
    public String country;			//生产地
    public String productSubordinate;	//所属产品类
    public String count;
    public String mutureDate;
    public String userName;
    public String phoneNumber;
    public String address;
    public List<String> pImageList;	//产品图片列表
}
