// Stand-in for Umeng's UmengUpdateAgent: does nothing (no update check, no dialog).
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

    public static void update(Context context) {
    }

    public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
    }
}
