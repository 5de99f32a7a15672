package com.zalrinex.easyfarmer.wheel.model;

import java.io.Serializable;

/**
 * One entry of an address wheel (province, city, district, town): the code sent to ask for the next
 * level, and the name that is shown and sent.
 */
public class AddressData implements Serializable {
    /**
     * Fixed so that stored entries stay readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;
    public String dataCode;
    public String dataName;

    public String getDataName() {
        return dataName;
    }
}
