package com.zalrinex.easyfarmer.model;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * Fixed serialization id. Holds the files together with both beans for one change, and any field
 * may be null.
 */
public class WholesalerChangeFileListModel implements Serializable {
    private static final long serialVersionUID = 1L;
     public List<File> productFiles;
    public AgentProductBean agentProductBean ;
    public AgentPublishListBean agentPublishListBean;
}
