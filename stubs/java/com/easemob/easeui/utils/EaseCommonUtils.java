// Stand-in for EaseUI's EaseCommonUtils: the one-line digest of a message.
package com.easemob.easeui.utils;

import android.content.Context;

import com.easemob.chat.EMMessage;

public class EaseCommonUtils {

    public static String getMessageDigest(EMMessage message, Context context) {
        return message.getType() == EMMessage.Type.TXT ? message.getText() : "";
    }
}
