/*
 * Serializable record of an international trade product: public ids, text fields and contact
 * details, plus product and origin-certificate image lists. The numeric ids default to 0 and
 * everything else to null.
 */
package com.zalrinex.easyfarmer.model;

import java.io.Serializable;
import java.util.List;

/**
 * 国际贸易的商品详情本体
 */

public class InternationalProduct implements Serializable {
    private static final long serialVersionUID = 1L;
    public int exImProductId;
    public int loginId;
    public String productName;
    public String remark;
    public String country;
    public String count;
    public String mutureDate;
    public String userName;
    public String phoneNumber;
    public String companyName;
    public String address;
    public List<String> pImageList;	//	产品图片列表
    public List<String> cImageList;	//	产地证书图片列表
}
