package com.zalrinex.easyfarmer.model;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * The files of one changed product entry, with the product bean and the dealer record it belongs to.
 */
public class WholesalerChangeFileListModel implements Serializable {
    private static final long serialVersionUID = 1L;
     public List<File> productFiles;
    public AgentProductBean agentProductBean ;
    public AgentPublishListBean agentPublishListBean;
}
