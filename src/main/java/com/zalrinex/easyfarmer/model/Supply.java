/*
 * Serializable record of one supply entry, with public fields only and the same layout as
 * Requirement. It holds region fields with productId and imgList, plus international fields such
 * as exImSupplyId, country, company and certificate images. Unset fields stay 0 or null.
 */
package com.zalrinex.easyfarmer.model;

import java.io.Serializable;
import java.util.List;

/**
 * 条目 详情
 */

public class Supply implements Serializable {
    private static final long serialVersionUID = 1L;
    public int supplyId;
    public int  loginId;
    public int publishType;
    public String productType;
    public int productId;
    public int exImSupplyId;
    public String productName;
    public String mark;
    public String country;
    public String count;
    public String provinces;
    public String citys;
    public String towns;
    public String countys;
    public String mutureDate;
    public String userName;
    public String phoneNumber;
    public String companyName;
    public String address;
    public List<String> pImageList;//	产品图片列表
    public List<String> cImageList;	//	产地证书图片列表
    public List<String> imgList;
}
