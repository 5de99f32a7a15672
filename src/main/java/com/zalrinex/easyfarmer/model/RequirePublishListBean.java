package com.zalrinex.easyfarmer.model;

/**
 * One requirement record of the "my publishes" list (MyPublishListBean.RequirePublishList); the
 * record has the same fields as Requirement.
 */
public class RequirePublishListBean extends Requirement {
    /**
     * Fixed id keeps serialized records readable after recompiling.
     */
    private static final long serialVersionUID = 1L;
}
