/*
 * Entry screen for finding dealers. Four tier buttons open WholesalersListActivity with "type" set
 * to "1" through "4", another opens PersonalCenterActivity, and back closes the screen. On
 * creation it registers with ExitApplication and EaseUI, runs an update check and records the
 * screen size into Constant. When a phone number is stored, it also posts a Volley request whose
 * totalCount and roleId are saved back through SPUtil. EaseUI registration follows visibility
 * (pushActivity in onCreate and onResume, popActivity in onStop), and the analytics agent gets
 * matching onResume and onPause calls.
 */
package com.zalrinex.easyfarmer.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.easemob.easeui.controller.EaseUI;
import com.zalrinex.easyfarmer.Constant;
import com.zalrinex.easyfarmer.ExitApplication;
import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.util.JsonUtil;
import com.zalrinex.easyfarmer.util.SPUtil;
import com.zalrinex.easyfarmer.util.StringUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 找经销商
 */
public class WholesalersActivity extends Activity {
    private ImageView ivSearchProduct, ivSearchRequest, ivIPlant, ivIRaise, ivMyCollect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wholesalers);
        ExitApplication.getInstance().addActivity(this);
        // 注册需要使用EaseUI的Activity
        EaseUI.getInstance().pushActivity(this);
        UmengUpdateAgent.update(this);
        // Update checks are allowed on any network type, not only Wi-Fi.
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        // 初始化组件
        initWidget();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics session timing needs this call paired with the one in onPause below.
        MobclickAgent.onResume(this);
        // 回到本页面时重新注册EaseUI（onStop中去掉）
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
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Overwrites Constant's static screen size fields with this display's pixel width and
        // height each time the screen is created.
        Constant.SCREEN_WIDTH = dm.widthPixels;
        Constant.SCREEN_HEIGHT = dm.heightPixels;

        // 返回、一级经销商、二级经销商、三级经销商、四级经销商、个人中心组合监听
        findViewById(R.id.ll_back).setOnClickListener(mainOnClickListener);
        findViewById(R.id.ll_wholesalers_1).setOnClickListener(mainOnClickListener);
        findViewById(R.id.ll_wholesalers_2).setOnClickListener(mainOnClickListener);
        findViewById(R.id.ll_wholesalers_3).setOnClickListener(mainOnClickListener);
        findViewById(R.id.ll_wholesalers_4).setOnClickListener(mainOnClickListener);
        findViewById(R.id.ll_my).setOnClickListener(mainOnClickListener);

        // 用户已经登录，则获取用户数据
        if (!StringUtil.isNull(SPUtil.get(this, "sp_user_phonenumber", "").toString())) {
            getUserInfo();
        }

    }

    /**
     * 一级经销商、二级经销商 点击事件
     */
    private View.OnClickListener mainOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                // 返回
                case R.id.ll_back:
                    WholesalersActivity.this.finish();
                    break;
                // 一级经销商
                case R.id.ll_wholesalers_1:
                    intent = new Intent(WholesalersActivity.this, WholesalersListActivity.class);
                    // The tier travels as a string extra, so the list screen receives "1" to "4"
                    // matching the four buttons.
                    intent.putExtra("type", "1");
                    startActivity(intent);
                    break;
                // 二级经销商
                case R.id.ll_wholesalers_2:
                    intent = new Intent(WholesalersActivity.this, WholesalersListActivity.class);
                    intent.putExtra("type", "2");
                    startActivity(intent);
                    break;
                // 三级经销商
                case R.id.ll_wholesalers_3:
                    intent = new Intent(WholesalersActivity.this, WholesalersListActivity.class);
                    intent.putExtra("type", "3");
                    startActivity(intent);
                    break;
                // 四级经销商
                case R.id.ll_wholesalers_4:
                    intent = new Intent(WholesalersActivity.this, WholesalersListActivity.class);
                    intent.putExtra("type", "4");
                    startActivity(intent);
                    break;
                // 个人中心
                case R.id.ll_my:
                    intent = new Intent(WholesalersActivity.this, PersonalCenterActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    /***
     * EaseUI的Activity停止了，需要去掉
     */
    @Override
    protected void onStop() {
        // Removed before super.onStop so EaseUI no longer holds this screen while it is hidden;
        // onResume pushes it back.
        EaseUI.getInstance().popActivity(this);
        super.onStop();
    }

    /**
     * 请求Http获取用户总条数信息
     */
    private void getUserInfo() {
        // POSTs the stored phone number and caches the server's total count and role id for this
        // user.
        StringRequest mStringRequest = new StringRequest(Request.Method.POST, "https://farm-api.example/EasyFarmer/getTotalCount",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Only a status equal to Constant.REQUEST_SUCCESS_CODE writes anything;
                        // for example, data with totalCount "12" and roleId "3" stores the int 12
                        // under sp_user_totalcount and the string "3" under sp_user_role.
                        int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                        if (status == Constant.REQUEST_SUCCESS_CODE) {
                            String totalCountData = JsonUtil.getJsonValueByKey(response, "data");
                            int totalCount = Integer.parseInt(JsonUtil.getJsonValueByKey(totalCountData, "totalCount"));
                            String roleId = JsonUtil.getJsonValueByKey(totalCountData, "roleId");
                            SPUtil.put(WholesalersActivity.this, "sp_user_totalcount", totalCount);
                            SPUtil.put(WholesalersActivity.this, "sp_user_role", roleId);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged, so the previously cached values remain.
                Log.e("EasyFarmer", "get totalCount error:" + error.getMessage());
            }
        }) {
            // 添加参数
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams when it builds the body, so the phone number is read from
                // SPUtil at send time rather than when the request object is made.
                Map<String, String> map = new HashMap<String, String>();
                map.put("phoneNum", SPUtil.get(WholesalersActivity.this, "sp_user_phonenumber", "").toString());
                return map;
            }
        };
        // 添加到访问请求队列中
        RequestQueueSingleton.getInstance(this).addToRequestQueue(mStringRequest);
    }
}
