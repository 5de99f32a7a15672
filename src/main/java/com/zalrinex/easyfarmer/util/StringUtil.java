package com.zalrinex.easyfarmer.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

import java.util.regex.Pattern;

/**
 * 字符串相关的工具
 */
public class StringUtil {

    //提示文字的字号（sp）
    private static final int HINT_TEXT_SIZE = 14;
    //直辖市：省和市同名，列表中不重复显示省
    private static final String[] SPECIAL_PROVINCES = {"北京", "上海", "天津", "重庆"};

    /**
     * 是否为null或空串（只有空白也算空）
     */
    public static boolean isNull(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * 手机号码格式：1开头的11位数字
     */
    public static boolean isPhoneNumberValid(String phoneNumber) {
        return phoneNumber != null && Pattern.matches("^1\\d{10}$", phoneNumber);
    }

    /**
     * 是否全是数字（不能为空）
     */
    public static boolean isAllNumber(String str) {
        return str != null && Pattern.matches("^\\d+$", str);
    }

    /**
     * 提示文字设置成小号字
     */
    public static CharSequence setHintTextSize(String hint) {
        SpannableString ss = new SpannableString(hint);
        ss.setSpan(new AbsoluteSizeSpan(HINT_TEXT_SIZE, true), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * 图片路径中的文件名（最后一个"/"之后的部分）
     */
    public static String splitImageName(String path) {
        if (path == null) {
            return "";
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * 从完整地址中取出省份，例如"福建省厦门市"得到"福建省"
     */
    public static String splitAddressToProvince(String address) {
        if (isNull(address)) {
            return "";
        }
        int end = -1;
        for (String suffix : new String[]{"省", "自治区", "特别行政区", "市"}) {
            int index = address.indexOf(suffix);
            if (index > 0 && (end < 0 || index + suffix.length() < end)) {
                end = index + suffix.length();
            }
        }
        return end < 0 ? address : address.substring(0, end);
    }

    /**
     * 列表中显示在城市前面的省份，直辖市不显示（城市里已经有了），null时为空串
     */
    public static String splitSpecialProvince(String provinces) {
        if (isNull(provinces)) {
            return "";
        }
        for (String special : SPECIAL_PROVINCES) {
            if (provinces.startsWith(special)) {
                return "";
            }
        }
        return provinces;
    }
}
