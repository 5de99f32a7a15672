/*
 * Plain record for one collected entry, with public mutable fields and no methods. It holds ids,
 * product and origin text, region fields, contact details and two image lists, left at 0 or null
 * until assigned.
 */
package com.zalrinex.easyfarmer.model;

import java.util.List;

/**
 * 条目 详情
 */

public class Collection {
    public int collectId;
    public int  loginId;
    public int collectType;
    public String productType;
    public int productId;
    public int exImProductId;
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
    public List<String> imageList;
    public List<String> cImageList;
}
