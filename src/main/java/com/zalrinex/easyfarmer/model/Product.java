/*
 * Plain record of one product's details: ids, name, mark, count, maturity date, top mark, home
 * region fields, contact details and an image list, all public and defaulting to 0 or null.
 */
package com.zalrinex.easyfarmer.model;

import java.util.List;

/**
 * 详情——产品
 */

public class Product {
    public int productId;	//	产品
    public int loginId;
    public String productName;
    public String mark;
    public String count;
    public String mutureDate;
    public String topMark;
    public String provinces;			//	户籍省
    public String citys;				//	户籍市
    public String towns;				//	户籍镇
    public String countys;			//	户籍市/县/区
    public String userName;
    public String phoneNumber;
    public String address;
    public List<String> imgList;		//	图片列表
}
