// Stand-in for the Easemob chat SDK's EMLog: android.util.Log, written while EMChat's debug mode is on.
package com.easemob.util;

import android.util.Log;

import com.easemob.chat.EMChat;

public class EMLog {

    public static void d(String tag, String msg) {
        if (EMChat.getInstance().isDebugMode()) {
            Log.d(tag, msg);
        }
    }
}
