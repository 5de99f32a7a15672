package com.zalrinex.easyfarmer.model;

/**
 * One supply record of the "my publishes" list (MyPublishListBean.supplyPublishList); the record has
 * the same fields as Supply.
 */
public class SupplyPublishListBean extends Supply {
    /**
     * Fixed id keeps serialized records readable after recompiling.
     */
    private static final long serialVersionUID = 1L;
}
