/*
 * Shows the agricultural products menu. initWidget points the seven entry views at one shared
 * listener, which switches on the view id and either finishes or opens the matching activity. The
 * activity is added to ExitApplication at creation and reports resume and pause to MobclickAgent.
 * It is pushed onto EaseUI in onResume and popped in onStop, so each return after a stop registers
 * it again.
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
 * 农产品
 */
public class AgriculturalProductsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agricultural_products);
        ExitApplication.getInstance().addActivity(this);
        // 初始化组件
        initWidget();
    }

    @Override
    public void onResume() {
        super.onResume();
        // MobclickAgent resume and pause calls come in pairs, one in onResume and one in onPause,
        // so each visit to this screen is counted from start to end.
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
        // 返回、我有种、我有养、国际种植、国际养殖、物流、个人中心组合监听
        findViewById(R.id.ll_back).setOnClickListener(entryOnClickListener);
        findViewById(R.id.ll_i_have_plant).setOnClickListener(entryOnClickListener);
        findViewById(R.id.ll_i_have_raise).setOnClickListener(entryOnClickListener);
        findViewById(R.id.ll_international_plant).setOnClickListener(entryOnClickListener);
        findViewById(R.id.ll_international_raise).setOnClickListener(entryOnClickListener);
        findViewById(R.id.ll_logistics).setOnClickListener(entryOnClickListener);
        findViewById(R.id.ll_my).setOnClickListener(entryOnClickListener);
    }

    /**
     * 农产品入口点击事件
     */
    private View.OnClickListener entryOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ids not listed fall through and do nothing. Only the back entry finishes this
            // activity. The other entries open their screen on top of it, and returning to it runs
            // onResume again.
            switch (v.getId()) {
                // 返回
                case R.id.ll_back:
                    AgriculturalProductsActivity.this.finish();
                    break;
                // 我有种
                case R.id.ll_i_have_plant:
                    startActivity(new Intent(AgriculturalProductsActivity.this, IHavePlantListActivity.class));
                    break;
                // 我有养
                case R.id.ll_i_have_raise:
                    startActivity(new Intent(AgriculturalProductsActivity.this, IHaveRaiseListActivity.class));
                    break;
                // 国际种植
                case R.id.ll_international_plant:
                    startActivity(new Intent(AgriculturalProductsActivity.this, InternationalPlantProductListActivity.class));
                    break;
                // 国际养殖
                case R.id.ll_international_raise:
                    startActivity(new Intent(AgriculturalProductsActivity.this, InternationalRaiseProductListActivity.class));
                    break;
                // 物流
                case R.id.ll_logistics:
                    startActivity(new Intent(AgriculturalProductsActivity.this, LogisticsActivity.class));
                    break;
                // 个人中心
                case R.id.ll_my:
                    startActivity(new Intent(AgriculturalProductsActivity.this, PersonalCenterActivity.class));
                    break;
            }
        }
    };

    /***
     * EaseUI的Activity停止了，需要去掉
     */
    @Override
    protected void onStop() {
        // Pop comes before super.onStop and pairs with the push in onResume. Because a return
        // after a stop runs onResume again, pushes and pops stay balanced for each visit.
        EaseUI.getInstance().popActivity(this);
        super.onStop();
    }
}
