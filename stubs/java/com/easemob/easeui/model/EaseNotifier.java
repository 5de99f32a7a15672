// Stand-in for EaseUI's EaseNotifier: new-message notices are only logged, with the provider's text.
package com.easemob.easeui.model;

import android.content.Intent;
import android.util.Log;

import com.easemob.chat.EMMessage;

public class EaseNotifier {

    public interface EaseNotificationInfoProvider {

        String getDisplayedText(EMMessage message);

        String getLatestText(EMMessage message, int fromUsersNum, int messageNum);

        String getTitle(EMMessage message);

        int getSmallIcon(EMMessage message);

        Intent getLaunchIntent(EMMessage message);
    }

    private EaseNotificationInfoProvider provider;

    public void setNotificationInfoProvider(EaseNotificationInfoProvider provider) {
        this.provider = provider;
    }

    /**
     * Only logs the text here, unlike EaseUI, which posts a status-bar notification for the
     * message.
     */
    public synchronized void onNewMsg(EMMessage message) {
        if (message == null) {
            return;
        }
        String text = provider == null ? null : provider.getDisplayedText(message);
        if (text == null) {
            text = message.getFrom() + ": " + message.getText();
        }
        Log.d("EaseNotifier", "new message " + message.getMsgId() + ": " + text);
    }
}
