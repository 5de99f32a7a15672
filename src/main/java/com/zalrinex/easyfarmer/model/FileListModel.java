/*
 * Serializable pair of local file lists, product files and certificate files, both null until
 * assigned.
 */
package com.zalrinex.easyfarmer.model;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * 生产者——上传文件列表
 */
public class FileListModel implements Serializable {
    private static final long serialVersionUID = 1L;
    public List<File> productFiles;
    public List<File> certFiles;
}
