/*
 * Keeps a process-wide registry of opened Activities behind a lazily created, synchronized
 * singleton. Each add first prunes entries whose Activity was collected or is finishing, so the
 * list holds only live screens.
 */
package com.zalrinex.easyfarmer;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 记录打开过的Activity，以便退出应用时一起关闭
 */
public class ExitApplication {

    private static ExitApplication instance;

    //弱引用，已经销毁的Activity不会因为这里而无法回收
    private final List<WeakReference<Activity>> activityList = new LinkedList<>();

    private ExitApplication() {
    }

    public static synchronized ExitApplication getInstance() {
        if (instance == null) {
            instance = new ExitApplication();
        }
        return instance;
    }

    /**
     * 添加Activity，同时去掉已经结束的
     */
    public synchronized void addActivity(Activity activity) {
        // Pruning happens on every add, so stale references never pile up; adding the same
        // Activity twice stores two references.
        Iterator<WeakReference<Activity>> it = activityList.iterator();
        while (it.hasNext()) {
            Activity a = it.next().get();
            if (a == null || a.isFinishing()) {
                it.remove();
            }
        }
        activityList.add(new WeakReference<>(activity));
    }
}
