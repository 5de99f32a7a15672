package com.zalrinex.easyfarmer.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期时间的工具：日期选择框中的年、月、旬，以及留言列表的时间显示
 */
public class DateTimeUtil {

    //一个月分为上中下三旬
    private static final String[] TEN_DAYS = {"上旬", "中旬", "下旬"};
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 当前年份，格式yyyy
     */
    public static String getYear() {
        return new SimpleDateFormat("yyyy", Locale.CHINA).format(new Date());
    }

    /**
     * 当前月份，格式MM
     */
    public static String getMonth() {
        return new SimpleDateFormat("MM", Locale.CHINA).format(new Date());
    }

    /**
     * 当前所在的旬：上旬、中旬、下旬
     */
    public static String getTenDay() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        if (day <= 10) {
            return TEN_DAYS[0];
        } else if (day <= 20) {
            return TEN_DAYS[1];
        }
        return TEN_DAYS[2];
    }

    /**
     * 年份加减，format为value的格式
     */
    public static String addYear(String value, int amount, String format) {
        return add(value, Calendar.YEAR, amount, format);
    }

    /**
     * 月份加减，format为value的格式；"MM"时12月加1为01，01月减1为12
     */
    public static String addMonth(String value, int amount, String format) {
        return add(value, Calendar.MONTH, amount, format);
    }

    /**
     * 旬的加减，在上旬、中旬、下旬之间循环
     */
    public static String addTenDay(String tenDay, int amount) {
        for (int i = 0; i < TEN_DAYS.length; i++) {
            if (TEN_DAYS[i].equals(tenDay)) {
                int index = ((i + amount) % TEN_DAYS.length + TEN_DAYS.length) % TEN_DAYS.length;
                return TEN_DAYS[index];
            }
        }
        return getTenDay();
    }

    /**
     * 把fromFormat格式的时间转换为toFormat格式，不能解析时原样返回
     */
    public static String formatDateTime(String value, String fromFormat, String toFormat) {
        try {
            Date date = new SimpleDateFormat(fromFormat, Locale.CHINA).parse(value);
            return new SimpleDateFormat(toFormat, Locale.CHINA).format(date);
        } catch (ParseException e) {
            return value;
        }
    }

    /**
     * 留言时间的显示：相对当前时间的 刚刚、x分钟前、x小时前、x天前，更早的显示日期
     *
     * @param now  当前时间，yyyy-MM-dd HH:mm:ss
     * @param time 留言时间，yyyy-MM-dd HH:mm:ss
     */
    public static String getTimes(String now, String time) {
        if (time == null) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.CHINA);
        try {
            long diff = sdf.parse(now).getTime() - sdf.parse(time).getTime();
            long minutes = diff / (60 * 1000);
            if (minutes < 1) {
                return "刚刚";
            } else if (minutes < 60) {
                return minutes + "分钟前";
            } else if (minutes < 24 * 60) {
                return minutes / 60 + "小时前";
            } else if (minutes < 30 * 24 * 60) {
                return minutes / (24 * 60) + "天前";
            }
            return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(sdf.parse(time));
        } catch (ParseException e) {
            return time;
        }
    }

    private static String add(String value, int field, int amount, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(sdf.parse(value));
            calendar.add(field, amount);
            return sdf.format(calendar.getTime());
        } catch (ParseException e) {
            return value;
        }
    }
}
