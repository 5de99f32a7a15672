package com.zalrinex.easyfarmer.util;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件相关的工具
 */
public class FileUtils {

    //拍照图片保存的文件夹（外部存储下）
    private static final String PHOTO_DIR = "EasyFarmer";

    /**
     * 把拍照的图片以JPEG保存到外部存储，返回文件的绝对路径
     */
    public static String saveBitToSD(Bitmap bitmap, String fileName) {
        File dir = new File(Environment.getExternalStorageDirectory(), PHOTO_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (IOException e) {
            Log.e("EasyFarmer", "save bitmap error:" + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * 删除文件夹及其中的所有文件
     */
    public static boolean deleteDirectory(String dirPath) {
        return delete(new File(dirPath));
    }

    private static boolean delete(File file) {
        if (!file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
