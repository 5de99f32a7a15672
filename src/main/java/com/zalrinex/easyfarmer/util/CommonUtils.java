package com.zalrinex.easyfarmer.util;

import android.os.SystemClock;

/**
 * 通用的小工具
 */
public class CommonUtils {

    //两次点击的最小间隔（毫秒）
    private static final long CLICK_INTERVAL = 800;
    //上次有效点击的时间，-1表示还没有点击过
    private static long lastClickTime = -1;

    /**
     * 是否在短时间内重复点击
     */
    public static synchronized boolean isFastDoubleClick() {
        long time = SystemClock.elapsedRealtime();
        //时钟比上次点击还早（时钟重新开始）时不算重复点击
        if (lastClickTime >= 0 && time >= lastClickTime && time - lastClickTime < CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
