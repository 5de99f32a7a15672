package com.zalrinex.easyfarmer;

import com.android.volley.RequestQueue;
import com.easemob.chat.EMChatManager;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.ui.FlashActivity;
import com.zalrinex.easyfarmer.util.CommonUtils;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Before each test, forgets what the app's static state kept from the test before, as a new process of the app
 * would: the last click time (the test clock starts again), the chat listeners of the screens left open and the
 * splash screen's note that its global one is registered, and the Volley queue (a request whose answer was still on
 * its way when the test ended would hold back every later request to the same address).
 */
public class ResetBetweenTests implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        // The test clock starts again, so a click time kept from the last test could make the
        // first click of this one look too soon. -1 rules that out.
        ReflectionHelpers.setStaticField(CommonUtils.class, "lastClickTime", -1L);
        ((List<?>) ReflectionHelpers.getField(EMChatManager.getInstance(), "listeners")).clear();
        ReflectionHelpers.setStaticField(FlashActivity.class, "globalListener", null);
        Object queues = ReflectionHelpers.getStaticField(RequestQueueSingleton.class, "instance");
        // Null when the last test sent no request.
        if (queues != null) {
            ((RequestQueue) ReflectionHelpers.getField(queues, "requestQueue")).stop();
            ReflectionHelpers.setStaticField(RequestQueueSingleton.class, "instance", null);
        }
    }
}
