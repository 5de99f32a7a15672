package com.zalrinex.easyfarmer;

import com.easemob.chat.EMChatManager;
import com.zalrinex.easyfarmer.util.CommonUtils;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Before each test, forgets what the app's static state kept from the test before, as a new process of the app
 * would: the last click time (the test clock starts again) and the chat listeners of the screens left open.
 */
public class ResetBetweenTests implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        ReflectionHelpers.setStaticField(CommonUtils.class, "lastClickTime", -1L);
        ((List<?>) ReflectionHelpers.getField(EMChatManager.getInstance(), "listeners")).clear();
    }
}
