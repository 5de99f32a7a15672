package com.zalrinex.easyfarmer;

import android.app.Application;

/**
 * 应用的Application，页面之间共享的状态放在这里
 */
public class MyApplication extends Application {

    //刚发布的是种植还是养殖："plant" 或 "raise"，发布后的列表页面据此显示
    public String plantOrRaise = Constant.PLANT;

    //发起微信支付的页面：0 PayForPackageActivity, 1 PayForToTopActivity,
    //2 InternationalVipPayActivity, 3 PayActivity, 4 PlantOrRaisePublishPayActivity
    public int wechatPayActivity;
}
