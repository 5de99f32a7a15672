/*
 * Serializable pair of local file lists for an intermediary's upload, product files and
 * personal-info files, both null until assigned.
 */
package com.zalrinex.easyfarmer.model;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * 中介上传文件类
 */
public class WholesalerFileListModel implements Serializable {
    private static final long serialVersionUID = 1L;
    public List<File> productFiles;
    public List<File> personinfoFiles;	//本人信息文件

}
