/*
 * Builds an Alipay order-info string from an AlipayModel returned by the server, and supplies the
 * RSA sign-type fragment to append separately. getAlipayOrderInfo turns the model into a Gson tree
 * and joins each non-null field as key="value" with '&', skipping the sign and sign_type fields.
 */
package com.zalrinex.easyfarmer.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalrinex.easyfarmer.model.AlipayModel;

import java.util.Map;

/**
 * 支付宝订单信息：服务器下单后返回的订单参数和签名，在客户端拼成支付串
 */
public class AlipayUtil {

    /**
     * 订单信息串：服务器返回的订单参数按 key="value" 以&连接（签名与签名方式另外拼接）
     */
    public static String getAlipayOrderInfo(AlipayModel model) {
        // Gson's tree of the model gives field names as keys and fixes their order, so the output
        // follows that order.
        JsonObject object = new Gson().toJsonTree(model).getAsJsonObject();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            // Signature fields are left out because they are appended separately, and null values
            // are skipped.
            if ("sign".equals(key) || "sign_type".equals(key) || value.isJsonNull()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("&");
            }
            // Example: fields a = 1 and b = x give a="1"&b="x"; values that are not primitives are
            // written as JSON text.
            sb.append(key).append("=\"")
                    .append(value.isJsonPrimitive() ? value.getAsString() : value.toString())
                    .append("\"");
        }
        return sb.toString();
    }

    /**
     * 签名方式
     */
    public static String getSignType() {
        // Fixed fragment in the same key="value" form, ready to be joined to the order info.
        return "sign_type=\"RSA\"";
    }
}
