// Stand-in for EaseUI's EaseUI controller: the stack of visible chat-aware activities and the notifier.
package com.easemob.easeui.controller;

import android.app.Activity;
import android.content.Context;

import com.easemob.easeui.model.EaseNotifier;

import java.util.ArrayList;
import java.util.List;

public class EaseUI {

    private static final EaseUI instance = new EaseUI();

    private final List<Activity> activityList = new ArrayList<Activity>();
    private final EaseNotifier notifier = new EaseNotifier();

    public static EaseUI getInstance() {
        return instance;
    }

    /** Nothing to start: the chat service lives in memory (see EMChatManager). */
    public synchronized boolean init(Context context) {
        return true;
    }

    public synchronized void pushActivity(Activity activity) {
        if (!activityList.contains(activity)) {
            activityList.add(0, activity);
        }
    }

    public synchronized void popActivity(Activity activity) {
        activityList.remove(activity);
    }

    /** True while a pushed activity has not been popped. */
    public synchronized boolean hasForegroundActivies() {
        return activityList.size() != 0;
    }

    public EaseNotifier getNotifier() {
        return notifier;
    }
}
