// Stand-in for the Easemob chat SDK's EMEventListener (registered with EMChatManager).
package com.easemob;

public interface EMEventListener {

    void onEvent(EMNotifierEvent event);
}
