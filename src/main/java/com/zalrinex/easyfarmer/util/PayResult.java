package com.zalrinex.easyfarmer.util;

/**
 * 支付宝支付结果的解析，结果串的格式为 resultStatus={9000};memo={...};result={...}
 */
public class PayResult {

    private String resultStatus;
    private String result;

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = getValue(rawResult, "resultStatus");
        result = getValue(rawResult, "result");
    }

    //取 key={value} 中的value，value到下一个 "};" 或最后一个 "}" 为止
    private static String getValue(String content, String key) {
        String prefix = key + "={";
        int start;
        if (content.startsWith(prefix)) {
            start = prefix.length();
        } else {
            start = content.indexOf(";" + prefix);
            if (start < 0) {
                return null;
            }
            start += 1 + prefix.length();
        }
        int end = content.indexOf("};", start);
        if (end < 0) {
            end = content.lastIndexOf("}");
        }
        return end < start ? null : content.substring(start, end);
    }

    /**
     * 9000 支付成功，8000 处理中，其他为失败
     */
    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
