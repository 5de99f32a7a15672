// Stand-in for the Easemob chat SDK's EMChat: start-up of the in-process chat service and its log switch.
package com.easemob.chat;

import android.content.Context;

public class EMChat {

    private static final EMChat instance = new EMChat();

    private boolean debugMode;

    public static EMChat getInstance() {
        return instance;
    }

    /** Nothing to start: EMChatManager keeps everything in memory. */
    public void init(Context context) {
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }
}
