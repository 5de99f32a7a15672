package com.zalrinex.easyfarmer.util;

import android.content.Context;

/**
 * 尺寸单位换算
 */
public class DisplayUtil {

    /**
     * dp转换为px
     */
    public static int dip2Px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
