package com.zalrinex.easyfarmer.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 离线缓存：把对象序列化保存在应用的缓存目录中，一个key一个文件
 */
public class CacheUtil {

    //缓存文件所在的子目录
    private static final String CACHE_DIR = "object_cache";

    /**
     * 保存对象
     */
    public static boolean saveObject(Context context, Serializable object, String key) {
        File dir = new File(context.getCacheDir(), CACHE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(new File(dir, key)));
            out.writeObject(object);
            out.flush();
            return true;
        } catch (IOException e) {
            Log.e("EasyFarmer", "save cache error:" + e.getMessage());
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 读取对象，没有缓存或读取失败时返回null
     */
    public static Object readObject(Context context, String key) {
        File file = new File(new File(context.getCacheDir(), CACHE_DIR), key);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            Log.e("EasyFarmer", "read cache error:" + e.getMessage());
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
