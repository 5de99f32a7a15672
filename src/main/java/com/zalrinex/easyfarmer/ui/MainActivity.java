/*
 * Home screen: six entry tiles share one click listener that switches on the view id and starts
 * the matching activity. The activity is pushed to EaseUI in onResume and popped in onStop, so it
 * is registered only while visible. Analytics pause and resume are paired in onPause and onResume.
 */
package com.zalrinex.easyfarmer.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.easemob.easeui.controller.EaseUI;
import com.zalrinex.easyfarmer.ExitApplication;
import com.zalrinex.easyfarmer.R;
import com.umeng.analytics.MobclickAgent;

/**
 * 首页
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Adds this page to the activities that ExitApplication keeps track of.
        ExitApplication.getInstance().addActivity(this);
        // 初始化组件
        initWidget();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause in onPause so analytics sees each visible period.
        MobclickAgent.onResume(this);
        // 注册需要使用EaseUI的Activity（回到本页面时重新注册，onStop中去掉）
        EaseUI.getInstance().pushActivity(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 初始化组件
     */
    private void initWidget() {
        // 我有种、我有养、会员套餐、农产品、批发商、个人中心组合监听
        findViewById(R.id.ll_i_have_plant).setOnClickListener(mainOnClickListener);
        // All six tiles share one listener, which tells them apart by view id.
        findViewById(R.id.ll_i_have_raise).setOnClickListener(mainOnClickListener);
        findViewById(R.id.ll_pay_for_package).setOnClickListener(mainOnClickListener);
        findViewById(R.id.ll_agricultural_product).setOnClickListener(mainOnClickListener);
        findViewById(R.id.ll_wholesalers).setOnClickListener(mainOnClickListener);
        findViewById(R.id.ll_my).setOnClickListener(mainOnClickListener);
    }

    /**
     * 首页入口点击事件
     */
    private View.OnClickListener mainOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ids not listed here fall through the switch and do nothing.
            switch (v.getId()) {
                // 我有种
                case R.id.ll_i_have_plant:
                    startActivity(new Intent(MainActivity.this, IHavePlantListActivity.class));
                    break;
                // 我有养
                case R.id.ll_i_have_raise:
                    startActivity(new Intent(MainActivity.this, IHaveRaiseListActivity.class));
                    break;
                // 会员套餐
                case R.id.ll_pay_for_package:
                    startActivity(new Intent(MainActivity.this, PayForPackageActivity.class));
                    break;
                // 农产品
                case R.id.ll_agricultural_product:
                    startActivity(new Intent(MainActivity.this, AgriculturalProductsActivity.class));
                    break;
                // 批发商
                case R.id.ll_wholesalers:
                    startActivity(new Intent(MainActivity.this, WholesalersActivity.class));
                    break;
                // 个人中心
                case R.id.ll_my:
                    startActivity(new Intent(MainActivity.this, PersonalCenterActivity.class));
                    break;
            }
        }
    };

    /***
     * EaseUI的Activity停止了，需要去掉
     */
    @Override
    protected void onStop() {
        // Pop runs before super.onStop, and it is matched by the push in onResume, so each visible
        // period adds this activity once and removes it once.
        EaseUI.getInstance().popActivity(this);
        super.onStop();
    }
}
