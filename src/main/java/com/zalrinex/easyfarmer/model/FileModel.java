/*
 * Serializable holder for a single avatar File, null until assigned.
 */
package com.zalrinex.easyfarmer.model;

import java.io.File;
import java.io.Serializable;

/**
 * 上传的头像文件
 */
public class FileModel implements Serializable {
    private static final long serialVersionUID = 1L;
    public File avatarFile;
}
