/*
 * Shows a paged list of international purchase requests for either the plant or the raise
 * category, re-read from the application object on every onResume. onResume resets the page index
 * and both adapters, shows the loading dialog and calls getDataFromInternetOrCache. When online,
 * that posts a request whose reply is cached per category and page. When offline, it reads that
 * cache instead. Both paths feed doRequestListData, which clears the shared list on the first
 * page, appends later pages, advances start_index and builds or refreshes the adapter for the
 * current category. Pull-to-refresh and a tap on the empty-data panel restart from the first page,
 * while load-more keeps the current index.
 */
package com.zalrinex.easyfarmer.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalrinex.easyfarmer.Constant;
import com.zalrinex.easyfarmer.ExitApplication;
import com.zalrinex.easyfarmer.MyApplication;
import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.adapter.InternationalPlantRequestAdapter;
import com.zalrinex.easyfarmer.adapter.InternationalRaiseRequestAdapter;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.model.InternationalRequest;
import com.zalrinex.easyfarmer.util.CacheUtil;
import com.zalrinex.easyfarmer.util.ConnectionUtil;
import com.zalrinex.easyfarmer.util.JsonUtil;
import com.zalrinex.easyfarmer.util.StringUtil;
import com.zalrinex.easyfarmer.util.ToastUtil;
import com.zalrinex.easyfarmer.widget.LoadingDialog;
import com.zalrinex.easyfarmer.widget.OnRefreshListener;
import com.zalrinex.easyfarmer.widget.RefreshListView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能：发布国际采购需求之后的需求列表页面
 */
public class InternationalAfterPublishRequestActivity extends Activity {
    /**
     * Source of the shared plantOrRaise value, copied into this activity on each onResume so the
     * list follows the category chosen elsewhere.
     */
    private MyApplication app;
    // 点击加号显示的隐藏控件
    private LinearLayout llHide;
    // 没有数据的显示区域
    private LinearLayout llNoDataShow;
    private TextView tvNoDataText;

    /**
     * Pull-to-refresh list whose refresh and load-more callbacks both go through
     * getDataFromInternetOrCache.
     */
    private RefreshListView lvPlantOrRaise;
    /**
     * At most one of the two adapters is built after each onResume, chosen by plantOrRaise, and
     * both are set to null there so the next reply calls setAdapter again.
     */
    private InternationalPlantRequestAdapter pAdapter;
    private InternationalRaiseRequestAdapter rAdapter;
    /**
     * The one backing list handed to whichever adapter is built; it is only cleared and appended
     * in place, so notifyDataSetChanged is enough to show new rows.
     */
    private List<InternationalRequest> mProductList;
    /**
     * Page number sent as "page" and used in the cache key; it advances by one only after a page
     * with rows arrives, so a load-more after the last page asks for the same index again.
     */
    private int start_index = Constant.START_INDEX;
    private LoadingDialog loadingDialog;
    /**
     * "plant" selects the plant adapter, colours and the "种" type; any other value takes the raise
     * branches.
     */
    private String plantOrRaise;
    private IWXAPI api = WXAPIFactory.createWXAPI(this, null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 与国际供给列表同样的控件
        setContentView(R.layout.activity_international_after_publish_product);
        ExitApplication.getInstance().addActivity(this);
        app = (MyApplication) getApplication();
        initWidget();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Restarting at the first page makes the reply clear the list, and nulling the adapters
        // forces a new setAdapter in case the category changed while away.
        start_index = Constant.START_INDEX;
        pAdapter = null;
        rAdapter = null;
        plantOrRaise = app.plantOrRaise;
        loadingDialog.setTitle("数据加载中...");
        loadingDialog.show();
        getDataFromInternetOrCache();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 初始化控件
     */
    private void initWidget() {
        // Registration happens before either adapter is built and given api in doRequestListData.
        api.registerApp(Constant.APP_ID);
        loadingDialog = new LoadingDialog(this);

        llNoDataShow = (LinearLayout) findViewById(R.id.ll_salerpublishlist_nodata_show);
        tvNoDataText = (TextView) findViewById(R.id.tv_salerpublishlist_nodata_text);
        llHide = (LinearLayout) findViewById(R.id.list_ll_hide);
        lvPlantOrRaise = (RefreshListView) findViewById(R.id.rlv_salerpublishlist);
        ((TextView) findViewById(R.id.tv_salerpublishlist_title)).setText("国际需求列表");

        findViewById(R.id.iv_salerpublishlist_i_want_publish).setOnClickListener(requestListOnclickListener);
        findViewById(R.id.list_i_have_plant).setOnClickListener(requestListOnclickListener);
        findViewById(R.id.list_i_have_raise).setOnClickListener(requestListOnclickListener);
        findViewById(R.id.iv_salerpublishlist_search_request).setOnClickListener(requestListOnclickListener);
        findViewById(R.id.iv_salerpublishlist_back).setOnClickListener(requestListOnclickListener);
        findViewById(R.id.iv_salerpublishlist_menu).setOnClickListener(requestListOnclickListener);

        // onRefresh resets to the first page so the reply replaces the rows; onLoadMoring keeps
        // start_index, which already points past the last page that had rows.
        lvPlantOrRaise.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                start_index = Constant.START_INDEX;
                getDataFromInternetOrCache();
            }

            @Override
            public void onLoadMoring() {
                getDataFromInternetOrCache();
            }
        });
        lvPlantOrRaise.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // onResume drops the adapters; until the reply makes the new one a tap does nothing
                if (plantOrRaise.equals("plant")) {
                    if (pAdapter != null) {
                        // The adapter index is one less than the list position, so a tap at
                        // position 1 acts on item 0.
                        pAdapter.changeImageVisable(view, position - 1);
                    }
                } else if (rAdapter != null) {
                    rAdapter.changeImageVisable(view, position - 1);
                }
            }
        });
        mProductList = new ArrayList<InternationalRequest>();
    }

    /**
     * Example: category "plant" on page 3 gives "plant_" + the constant + "_3", so each category
     * and page is cached separately, and offline load-more finds a page only if it was fetched
     * before.
     */
    private String getCacheKey() {
        return plantOrRaise + "_" + Constant.CACHE_INTERNATIONAL_AFTER_PUBLISH_REQUEST_LIST + "_" + start_index;
    }

    /**
     * 从缓存或从网络得到数据
     */
    private void getDataFromInternetOrCache() {
        // When online the network is always used; the cache is read only when offline.
        if (ConnectionUtil.isOnline(this)) {
            requestHTTPGetRequestList();
        } else {
            // No request is pending on this path, so the dialog and refresh indicator are closed
            // at once.
            loadingDialog.dismiss();
            lvPlantOrRaise.onRefreshFinish();
            // The cached value is the raw reply saved in onResponse, so it goes through the same
            // parsing as a live reply.
            String cache = (String) CacheUtil.readObject(this, getCacheKey());
            if (!StringUtil.isNull(cache)) {
                doRequestListData(cache);
            } else {
                ToastUtil.showToast(this, "网络连接异常，请稍候再试...");
            }
        }
    }

    /**
     * 从网络得到需求数据
     */
    private void requestHTTPGetRequestList() {
        StringRequest getRequireRequest = new StringRequest(Request.Method.POST,
                "https://farm-api.example/EasyFarmer/exImGetRequireByCondition", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Saved before parsing, while start_index still holds the page that was asked for,
                // so the key matches that page.
                CacheUtil.saveObject(InternationalAfterPublishRequestActivity.this, response, getCacheKey());
                doRequestListData(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                lvPlantOrRaise.onRefreshFinish();
                // Only a failed first page swaps the list for the no-data panel; a failed
                // load-more leaves the loaded rows visible.
                if (start_index == Constant.START_INDEX) {
                    showNoData("与服务器连接异常，加载不到数据...");
                }
                Log.e("easyfarmer", "exImGetRequireByCondition :" + error.getMessage());
                ToastUtil.showToast(InternationalAfterPublishRequestActivity.this, "与服务器连接出现异常");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                // Volley calls getParams when it builds the body, so plantOrRaise and start_index
                // are read at send time rather than when the request object is created;
                // productName goes empty and isCountASC goes as "0".
                map.put("productType", plantOrRaise.equals("plant") ? "种" : "养");
                map.put("page", String.valueOf(start_index));
                map.put("size", String.valueOf(Constant.PAGE_SIZE));
                map.put("productSubordinate", "需求");
                map.put("productName", "");
                map.put("isCountASC", String.valueOf(0));
                return map;
            }
        };
        RequestQueueSingleton.getInstance(this).addToRequestQueue(getRequireRequest);
    }

    /**
     * The panel takes the category colour, hides the list and becomes a tap target that reloads
     * the first page through refreshOnClickListener.
     */
    private void showNoData(String text) {
        llNoDataShow.setBackgroundColor(getResources().getColor(
                plantOrRaise.equals("plant") ? R.color.plant_list_bgcolor : R.color.raise_list_bgcolor));
        tvNoDataText.setText(text);
        lvPlantOrRaise.setVisibility(View.GONE);
        llNoDataShow.setVisibility(View.VISIBLE);
        llNoDataShow.setOnClickListener(refreshOnClickListener);
    }

    /**
     * 对JSON数据进行解析
     */
    private void doRequestListData(String result) {
        try {
            loadingDialog.dismiss();
            // A missing or non-numeric status makes parseInt throw, which lands in the catch below
            // and shows the connection toast.
            if (Integer.parseInt(JsonUtil.getJsonValueByKey(result, "status")) == Constant.REQUEST_SUCCESS_CODE) {
                String data = JsonUtil.getJsonValueByKey(result, "data");
                List<InternationalRequest> productList = JsonUtil.parseInternationalRequestList(JsonUtil.getJsonValueByKey(data, "exImRequirementList"));
                // Cleared before the emptiness check, so an empty first page leaves no stale rows
                // behind.
                if (start_index == Constant.START_INDEX) {
                    mProductList.clear();
                }
                // An empty first page shows the no-data panel, and an empty later page means
                // everything is loaded; in both cases start_index stays put.
                if (productList.size() == 0) {
                    if (start_index == Constant.START_INDEX) {
                        showNoData("暂无相关需求数据...");
                    } else {
                        ToastUtil.showToast(this, "数据已经全部加载完成");
                    }
                } else {
                    lvPlantOrRaise.setBackgroundColor(getResources().getColor(
                            plantOrRaise.equals("plant") ? R.color.plant_list_bgcolor : R.color.raise_list_bgcolor));
                    lvPlantOrRaise.setVisibility(View.VISIBLE);
                    llNoDataShow.setVisibility(View.GONE);
                    // Example: after the first page arrives with rows, start_index becomes
                    // START_INDEX + 1, which the next load-more sends.
                    start_index = start_index + 1;
                    mProductList.addAll(productList);
                }
                // 需求列表：isProduct 2
                if (plantOrRaise.equals("plant")) {
                    if (pAdapter == null) {
                        pAdapter = new InternationalPlantRequestAdapter(api, this, mProductList, 2);
                        lvPlantOrRaise.setAdapter(pAdapter);
                    } else {
                        pAdapter.notifyDataSetChanged();
                    }
                } else {
                    if (rAdapter == null) {
                        rAdapter = new InternationalRaiseRequestAdapter(api, this, mProductList, 2);
                        lvPlantOrRaise.setAdapter(rAdapter);
                    } else {
                        rAdapter.notifyDataSetChanged();
                    }
                }
                lvPlantOrRaise.onRefreshFinish();
            } else {
                // On a non-success status the current rows stay as they are and the server's
                // message is toasted; the dialog was already dismissed at the top.
                lvPlantOrRaise.onRefreshFinish();
                ToastUtil.showToast(this, JsonUtil.getJsonValueByKey(result, "message"));
            }
        } catch (Exception e) {
            // Parse failures, including a cached reply in an unexpected shape, end here with the
            // refresh indicator stopped.
            e.printStackTrace();
            lvPlantOrRaise.onRefreshFinish();
            ToastUtil.showToast(this, "与服务器连接出现异常");
        }
    }

    /**
     * 列表页面顶部按钮及发布菜单的点击事件
     */
    private View.OnClickListener requestListOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent;
            switch (view.getId()) {
                // 发布国际种植需求
                case R.id.list_i_have_plant:
                    llHide.setVisibility(View.GONE);
                    intent = new Intent(InternationalAfterPublishRequestActivity.this, InternationalPublishRequestActivity.class);
                    intent.putExtra("plant_or_raise", "plant");
                    startActivity(intent);
                    break;
                // 发布国际养殖需求
                case R.id.list_i_have_raise:
                    llHide.setVisibility(View.GONE);
                    intent = new Intent(InternationalAfterPublishRequestActivity.this, InternationalPublishRequestActivity.class);
                    intent.putExtra("plant_or_raise", "raise");
                    startActivity(intent);
                    break;
                // 找国际产品
                case R.id.iv_salerpublishlist_search_request:
                    llHide.setVisibility(View.GONE);
                    intent = new Intent(InternationalAfterPublishRequestActivity.this, InternationalSearchProductListActivity.class);
                    // The search page gets the category currently shown here.
                    intent.putExtra("plant_or_raise", plantOrRaise);
                    startActivity(intent);
                    break;
                // 个人中心
                case R.id.iv_salerpublishlist_menu:
                    llHide.setVisibility(View.GONE);
                    startActivity(new Intent(InternationalAfterPublishRequestActivity.this, PersonalCenterActivity.class));
                    break;
                case R.id.iv_salerpublishlist_back:
                    llHide.setVisibility(View.GONE);
                    finish();
                    break;
                case R.id.iv_salerpublishlist_i_want_publish:
                    llHide.setVisibility(llHide.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * 点击重新刷新需求列表
     */
    private View.OnClickListener refreshOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Restarts from the first page so the reply clears the list before adding rows.
            start_index = Constant.START_INDEX;
            loadingDialog.show();
            getDataFromInternetOrCache();
        }
    };
}
