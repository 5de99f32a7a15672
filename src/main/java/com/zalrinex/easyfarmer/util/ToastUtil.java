/*
 * Shows a short Toast with the given message, turning a null message into an empty string first.
 */
package com.zalrinex.easyfarmer.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 显示Toast提示
 */
public class ToastUtil {

    /**
     * 短时间显示message；null按空串显示（Toast没有文字时会抛出异常）
     */
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message == null ? "" : message, Toast.LENGTH_SHORT).show();
    }
}
