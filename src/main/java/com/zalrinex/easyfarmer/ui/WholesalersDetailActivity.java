/*
 * Shows one dealer's details and lets a logged-in user collect the dealer, phone them or share to
 * WeChat. onCreate reads the "userId" and "type" extras and posts the detail request. Its response
 * is parsed with Gson into AgentInfoDetailData and handed to the RecyclerView adapter, and its
 * agent info is kept in agentInfo, which the collect and phone handlers and the requests they
 * start all read. Collecting and phoning both require a stored token, and phoning must pass a
 * server check of the viewing period before CALL_PHONE is requested and the dial starts. Each
 * request shows the shared loading dialog and dismisses it on both response and error.
 */
package com.zalrinex.easyfarmer.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.zalrinex.easyfarmer.CommonMethod;
import com.zalrinex.easyfarmer.Constant;
import com.zalrinex.easyfarmer.ExitApplication;
import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.adapter.WholesalersDetailAdapter;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.model.AgentInfoDetailBean;
import com.zalrinex.easyfarmer.model.AgentInfoDetailData;
import com.zalrinex.easyfarmer.util.JsonUtil;
import com.zalrinex.easyfarmer.util.SPUtil;
import com.zalrinex.easyfarmer.util.ToastUtil;
import com.zalrinex.easyfarmer.util.WechatShareUtil;
import com.zalrinex.easyfarmer.widget.LoadingDialog;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WholesalersDetailActivity extends Activity {
    RecyclerView rv_wholesaler;
    LinearLayout ll_back, ll_collection, ll_phone, ll_share;
    private TextView tv_collection;
    private LoadingDialog loadingDialog;
    /**
     * userId is the dealer's id from the intent, sent under a different key by each request; type
     * is passed through unchanged to the server and to CommonMethod.dealPayMessage.
     */
    private String userId, type;
    private WholesalersDetailAdapter wholesalersAdapter;
    /**
     * Null until a successful detail response carries agent info; while it is null, the collect
     * and phone buttons do nothing for a logged-in user.
     */
    private AgentInfoDetailBean agentInfo;
    //微信分享
    private IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wholesalers_detail);
        ExitApplication.getInstance().addActivity(this);
        userId = getIntent().getStringExtra("userId");
        type = getIntent().getStringExtra("type");
        // 初始化组件
        initWidget();
        // 请求网络获取用户信息
        requestHTTPAgentProductInfoDetail();
    }

    /**
     * 初始化组件
     */
    private void initWidget() {
        // One dialog is reused by all three requests, and each of them sets its title before
        // showing it.
        loadingDialog = new LoadingDialog(this);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        ll_collection = (LinearLayout) findViewById(R.id.ll_collection);
        ll_phone = (LinearLayout) findViewById(R.id.ll_phone);
        ll_share = (LinearLayout) findViewById(R.id.ll_share);
        tv_collection = (TextView) findViewById(R.id.tv_collection);

        rv_wholesaler = (RecyclerView) findViewById(R.id.rv_wholesaler);
        rv_wholesaler.setLayoutManager(new LinearLayoutManager(this));
        wholesalersAdapter = new WholesalersDetailAdapter(this);
        rv_wholesaler.setAdapter(wholesalersAdapter);

        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WholesalersDetailActivity.this.finish();
            }
        });
        ll_collection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty token means logged out, so the user is told and sent to the login
                // screen instead of a request being sent.
                if (TextUtils.isEmpty(SPUtil.get(WholesalersDetailActivity.this, "sp_user_token", "").toString())) {
                    ToastUtil.showToast(WholesalersDetailActivity.this, "登录后才能收藏");
                    CommonMethod.turnToLoginActivity(WholesalersDetailActivity.this, true);
                } else {
                    if (agentInfo != null) {
                        // A collectFlag of "0" sends the add request; any other value is treated
                        // as already collected and only shows a toast.
                        if (agentInfo.getCollectFlag().equals("0")) {
                            requestHTTPAddCollectionAgent();
                        } else {
                            ToastUtil.showToast(WholesalersDetailActivity.this, "该条信息已被收藏");
                        }
                    }
                }
            }
        });
        ll_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(SPUtil.get(WholesalersDetailActivity.this, "sp_user_token", "").toString())) {
                    ToastUtil.showToast(WholesalersDetailActivity.this, "登录后才能电话联系");
                    CommonMethod.turnToLoginActivity(WholesalersDetailActivity.this, true);
                } else if (agentInfo != null) {
                    // Dialing never starts here; the server check must succeed first, and its
                    // success handler places the call.
                    requestHTTPCheckAgentViewTime();
                }
            }
        });
        ll_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing needs no login and does not wait for the detail data.
                WechatShareUtil.WXShareImage(api, WholesalersDetailActivity.this);
            }
        });
    }

    /**
     * 请求Http获取经销商详细信息
     */
    private void requestHTTPAgentProductInfoDetail() {
        loadingDialog.setTitle("加载数据中...");
        loadingDialog.show();
        StringRequest mStringRequest = new StringRequest(Request.Method.POST, "https://farm-api.example/EasyFarmer/getAgentProductInfoDetail",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed before parsing, so the dialog closes even when
                        // doRequestAgentProductInfoDetail meets bad data.
                        loadingDialog.dismiss();
                        doRequestAgentProductInfoDetail(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                ToastUtil.showToast(WholesalersDetailActivity.this, "与服务器连接出现异常");
            }
        }) {
            // 添加参数
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("userId", userId);
                map.put("type", type);
                // loginUserId falls back to the int 0 when no login id is stored, so a logged-out
                // viewer is sent as "0".
                map.put("loginUserId", SPUtil.get(WholesalersDetailActivity.this, "sp_user_loginId", 0).toString());
                return map;
            }
        };
        // 添加到访问请求队列中
        RequestQueueSingleton.getInstance(this).addToRequestQueue(mStringRequest);
    }

    /**
     * 请求Http将该经销商添加至自己的收藏里
     */
    private void requestHTTPAddCollectionAgent() {
        loadingDialog.setTitle("加载数据中...");
        loadingDialog.show();
        StringRequest mStringRequest = new StringRequest(Request.Method.POST, "https://farm-api.example/EasyFarmer/addCollectionAgent",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        loadingDialog.dismiss();
                        // The label changes only on success, but every status, success included,
                        // is passed to CommonMethod.dealPayMessage together with type.
                        int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                        if (status == Constant.REQUEST_SUCCESS_CODE) {
                            tv_collection.setText("已收藏");
                        }
                        CommonMethod.dealPayMessage(status, type, WholesalersDetailActivity.this);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                ToastUtil.showToast(WholesalersDetailActivity.this, "与服务器连接出现异常");
            }
        }) {
            // 添加参数
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("collectLoginId", userId);
                // The collect button starts this request only once agentInfo is set, and nothing
                // later clears it, so getAgentId has an object to read when Volley builds the
                // body.
                map.put("collectAgentId", agentInfo.getAgentId());
                map.put("type", type);
                map.put("userId", SPUtil.get(WholesalersDetailActivity.this, "sp_user_loginId", 0).toString());
                map.put("token", SPUtil.get(WholesalersDetailActivity.this, "sp_user_token", "").toString());
                return map;
            }
        };
        // 添加到访问请求队列中
        RequestQueueSingleton.getInstance(this).addToRequestQueue(mStringRequest);
    }

    /**
     * 请求Http检查是否还处于可查看联系方式的时间
     */
    private void requestHTTPCheckAgentViewTime() {
        loadingDialog.setTitle("加载数据中...");
        loadingDialog.show();
        StringRequest mStringRequest = new StringRequest(Request.Method.POST, "https://farm-api.example/EasyFarmer/checkAgentViewTime",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        loadingDialog.dismiss();
                        int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                        // On success the call goes to the phone number from the loaded detail; any
                        // other status is left to CommonMethod.dealPayMessage.
                        if (status == Constant.REQUEST_SUCCESS_CODE) {
                            callPhone(agentInfo.getPhoneNum());
                        } else {
                            CommonMethod.dealPayMessage(status, type, WholesalersDetailActivity.this);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                ToastUtil.showToast(WholesalersDetailActivity.this, "与服务器连接出现异常");
            }
        }) {
            // 添加参数
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                // The dealer goes under viewUserId here, while the viewer's own login id,
                // defaulting to "0", goes under userId.
                map.put("viewUserId", userId);
                map.put("token", SPUtil.get(WholesalersDetailActivity.this, "sp_user_token", "").toString());
                map.put("type", type);
                map.put("userId", SPUtil.get(WholesalersDetailActivity.this, "sp_user_loginId", 0).toString());
                return map;
            }
        };
        // 添加到访问请求队列中
        RequestQueueSingleton.getInstance(this).addToRequestQueue(mStringRequest);
    }

    /**
     * 处理详细信息返回
     */
    private void doRequestAgentProductInfoDetail(String response) {
        // Any parse failure is caught and printed, leaving the list and label unchanged; this
        // covers a missing or non-numeric status, data Gson cannot map, or a null data object.
        try {
            // 判断返回码
            int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
            if (status == Constant.REQUEST_SUCCESS_CODE) {
                String data = JsonUtil.getJsonValueByKey(response, "data");
                Gson gson = new Gson();
                AgentInfoDetailData agentInfoDetailData = gson.fromJson(data, AgentInfoDetailData.class);
                // The adapter gets the whole detail object even when it holds no agent info, in
                // which case agentInfo stays null.
                wholesalersAdapter.setData(agentInfoDetailData);
                agentInfo = agentInfoDetailData.getAgentInfo();
                if (agentInfo != null) {
                    // Only "1" shows the collected label; every other flag, including the "0" that
                    // enables collecting, shows the plain label.
                    if (agentInfo.getCollectFlag().equals("1")) {
                        tv_collection.setText("已收藏");
                    } else {
                        tv_collection.setText("收藏");
                    }
                }
            } else {
                // A non-success status shows the server's message text as a toast.
                ToastUtil.showToast(this, JsonUtil.getJsonValueByKey(response, "message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 手机号码直接跳转打电话
     *
     * @param phoneNum 手机号码
     */
    public void callPhone(final String phoneNum) {
        // The CALL_PHONE runtime permission is requested through AndPermission before ACTION_CALL,
        // which dials directly without a confirming dialer screen.
        AndPermission.with(this)
                .permission(Manifest.permission.CALL_PHONE)
                .onGranted(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + phoneNum));
                        startActivity(intent);
                    }
                }).onDenied(new Action() {
            @Override
            public void onAction(List<String> permissions) {
                // When the user has chosen never to be asked again, no prompt can appear, so the
                // app settings page is opened instead; otherwise a toast explains why the call did
                // not happen.
                if (AndPermission.hasAlwaysDeniedPermission(WholesalersDetailActivity.this, permissions)) {
                    startAppSettingActivity(WholesalersDetailActivity.this);
                } else {
                    ToastUtil.showToast(WholesalersDetailActivity.this, "请先同意手机权限，才可以电话联系");
                }
            }
        }).start();
    }

    /**
     * 跳转到当前应用对应的设置页面
     *
     * @param activity 跳转的activity
     */
    private void startAppSettingActivity(Activity activity) {
        // Opens this package's details page in system settings. NO_HISTORY keeps that page out of
        // the back stack once the user leaves it, EXCLUDE_FROM_RECENTS keeps it off the recent
        // tasks list, and request code 200 tags the result.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivityForResult(intent, 200);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPause below so the analytics agent can time this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
