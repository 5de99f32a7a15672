/*
 * Shows a paged list of supply products of the plant or raise kind held by the application object,
 * with pull-to-refresh and load-more. Each onResume resets the page to Constant.START_INDEX, drops
 * both adapters and fetches again. getDataFromInternetOrCache either posts a Volley request or,
 * when offline, replays the reply cached for the same kind and page. Both paths end in
 * doRequestSalerPublishListData, which appends parsed items to the shared mProductList, advances
 * start_index only when items arrived, and builds the adapter on first use or notifies it
 * afterwards. A failure on the first page swaps the list for a no-data panel, and tapping that
 * panel reloads from the first page.
 */
package com.zalrinex.easyfarmer.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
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
import com.zalrinex.easyfarmer.adapter.PlantAdapter;
import com.zalrinex.easyfarmer.adapter.RaiseAdapter;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.model.Product;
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
 * Description:发布后显示的供给产品列表
 */
public class AfterPublishProductListActivity extends Activity {
    /**
     * Read on each resume for plantOrRaise, which picks the request type, cache keys, colours and
     * adapter class.
     */
    private MyApplication app;

    // 点击加号显示的隐藏控件
    private LinearLayout llHide;

    // 没有数据的显示区域
    private LinearLayout llNoDataShow;
    private TextView tvNoDataText;

    private RefreshListView lvPlantOrRaise;
    private PlantAdapter pAdapter;
    private RaiseAdapter rAdapter;
    /**
     * One list object lasts for the screen's whole life and each new adapter gets this same
     * reference, so later appends show after notifyDataSetChanged; it is cleared only when a
     * success reply for the first page arrives.
     */
    private List<Product> mProductList;
    /**
     * Next page to request. It advances by one for each reply that holds items, and goes back to
     * Constant.START_INDEX on resume, on pull-to-refresh and on a no-data tap.
     */
    private int start_index = Constant.START_INDEX;
    private LoadingDialog loadingDialog;

    /**
     * Only "plant" is tested for; every other value is handled as raise throughout.
     */
    private String plantOrRaise;

    private IWXAPI api = WXAPIFactory.createWXAPI(this, null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_after_publish_product_list);
        ExitApplication.getInstance().addActivity(this);

        app = (MyApplication) getApplication();
        initWidget();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Dropping both adapters makes the next successful reply set a fresh one on the list;
        // resetting start_index makes that reply also clear the old items.
        start_index = Constant.START_INDEX;
        pAdapter = null;
        rAdapter = null;
        plantOrRaise = app.plantOrRaise;
        loadingDialog.setTitle("数据加载中...");
        loadingDialog.show();
        getDataFromInternetOrCache();
        // These listeners are set again on every resume, replacing the previous ones; refresh
        // restarts at the first page, while load-more asks for the current start_index.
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
                if (plantOrRaise.equals("plant")) {
                    // The position is reduced by one, which assumes the refresh list puts one
                    // header row above the items. Until the reply after onResume makes the new
                    // adapter, the rows shown are those of the dropped one and a tap does nothing.
                    if (pAdapter != null) {
                        pAdapter.changeImageVisable(view, position - 1);
                    }
                } else if (rAdapter != null) {
                    rAdapter.changeImageVisable(view, position - 1);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    private ImageView ivIWantPublish;
    private ImageView ivIHavePlant;
    private ImageView ivIHaveRaise;
    private ImageView ivSearchRequest;
    private ImageView ivListBack;
    private ImageView ivListMenu;

    /**
     * 初始化控件
     */
    private void initWidget() {
        api.registerApp("WX_APP_ID_PLACEHOLDER");
        // Created here because onResume, which always runs after onCreate, shows it immediately.
        loadingDialog = new LoadingDialog(this);

        llNoDataShow = (LinearLayout) findViewById(R.id.ll_salerpublishlist_nodata_show);
        tvNoDataText = (TextView) findViewById(R.id.tv_salerpublishlist_nodata_text);

        llHide = (LinearLayout) findViewById(R.id.list_ll_hide);
        ivIWantPublish = (ImageView) findViewById(R.id.iv_salerpublishlist_i_want_publish);
        ivIHavePlant = (ImageView) findViewById(R.id.list_i_have_plant);
        ivIHaveRaise = (ImageView) findViewById(R.id.list_i_have_raise);
        ivSearchRequest = (ImageView) findViewById(R.id.iv_salerpublishlist_search_request);
        ivListBack = (ImageView) findViewById(R.id.iv_salerpublishlist_back);
        ivListMenu = (ImageView) findViewById(R.id.iv_salerpublishlist_menu);
        lvPlantOrRaise = (RefreshListView) findViewById(R.id.rlv_salerpublishlist);

        ivIWantPublish.setOnClickListener(plantOrRaiseListOnclickListener);
        ivIHavePlant.setOnClickListener(plantOrRaiseListOnclickListener);
        ivIHaveRaise.setOnClickListener(plantOrRaiseListOnclickListener);
        ivSearchRequest.setOnClickListener(plantOrRaiseListOnclickListener);
        ivListBack.setOnClickListener(plantOrRaiseListOnclickListener);
        ivListMenu.setOnClickListener(plantOrRaiseListOnclickListener);

        mProductList = new ArrayList<Product>();
    }

    /**
     * 从缓存或从网络得到数据
     */
    private void getDataFromInternetOrCache() {
        String cacheKey;
        // The key joins kind, screen name and page; for example, raise with start_index 2 gives
        // "raise_AfterPublishProductListActivity_2", the same pattern the reply handler saves
        // under.
        if (plantOrRaise.equals("plant")) {
            cacheKey = "plant" + "_AfterPublishProductListActivity_" + start_index;
        } else {
            cacheKey = "raise" + "_AfterPublishProductListActivity_" + start_index;
        }
        if (ConnectionUtil.isOnline(this)) {
            requestHTTPGetProductList();
        } else {
            // Offline, the cached reply is parsed just like a network one, so it can advance
            // start_index and a later load-more then reads the next page's cache; when no cache
            // exists, only a toast shows.
            loadingDialog.dismiss();
            lvPlantOrRaise.onRefreshFinish();
            String cache = (String) CacheUtil.readObject(this, cacheKey);
            if (!StringUtil.isNull(cache)) {
                doRequestSalerPublishListData(cache);
            } else {
                ToastUtil.showToast(this, "网络连接异常，请稍候再试...");
            }
        }
    }

    /**
     * 从网络得到数据
     */
    private void requestHTTPGetProductList() {
        // The page this request asks for; its reply is dropped when another reply has moved the
        // page meanwhile (e.g. a refresh pulled while the first load was pending).
        final int page = start_index;
        String url = "https://server.example/EasyFarmer/getSupplyByCondition";
        StringRequest getProductsRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (page != start_index) {
                            return;
                        }
                        String cacheKey;

                        // At this point start_index still equals page, so the key matches the page
                        // that was requested.
                        if (plantOrRaise.equals("plant")) {
                            cacheKey = "plant" + "_AfterPublishProductListActivity_" + start_index;
                        } else {
                            cacheKey = "raise" + "_AfterPublishProductListActivity_" + start_index;
                        }

                        // Only replies whose status equals the success code are cached, so an
                        // offline replay never shows a cached error, but every reply is still
                        // parsed.
                        if (String.valueOf(Constant.REQUEST_SUCCESS_CODE).equals(JsonUtil.getJsonValueByKey(response, "status"))) { //只缓存成功的数据
                            CacheUtil.saveObject(AfterPublishProductListActivity.this, response, cacheKey);
                        }
                        doRequestSalerPublishListData(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                lvPlantOrRaise.onRefreshFinish();
                // Only a failed first page replaces the list with the tappable no-data panel; a
                // failed later page keeps the items already shown and only shows a toast.
                if (start_index == Constant.START_INDEX) {
                    if (plantOrRaise.equals("plant")) {
                        llNoDataShow.setBackgroundColor(getResources().getColor(R.color.plant_list_bgcolor));
                    } else {
                        llNoDataShow.setBackgroundColor(getResources().getColor(R.color.raise_list_bgcolor));
                    }
                    tvNoDataText.setText("与服务器连接异常，加载不到数据...");
                    lvPlantOrRaise.setVisibility(View.GONE);
                    llNoDataShow.setVisibility(View.VISIBLE);
                    llNoDataShow.setOnClickListener(refreshOnClickListener);
                }
                Log.e("easyfarmer", "getProducts :" + error.getMessage());
                ToastUtil.showToast(AfterPublishProductListActivity.this, "与服务器连接出现异常");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();

                // Volley calls getParams when it builds the request body, so the type comes from
                // plantOrRaise at that moment, while the page is the one captured above.
                if (plantOrRaise.equals("plant")) {
                    map.put("type", "种");
                } else {
                    map.put("type", "养");
                }
                map.put("provinces", "");
                map.put("productSubordinate", "供给");
                map.put("page", String.valueOf(page));
                // Pages hold 15 items.
                map.put("size", String.valueOf(Constant.PAGE_SIZE));
                map.put("isCountASC", String.valueOf(0));
                map.put("productName", "");

                return map;
            }
        };

        RequestQueueSingleton.getInstance(this).addToRequestQueue(getProductsRequest);
    }

    /**
     * 对JSON数据进行解析
     */
    private void doRequestSalerPublishListData(String result) {
        try {
            // The dialog is dismissed before parsing, so it closes on every outcome, including a
            // thrown exception.
            loadingDialog.dismiss();
            String status = JsonUtil.getJsonValueByKey(result, "status");
            // A missing or non-numeric status throws and is caught below, so a bad reply leaves
            // the list unchanged; it still ends the refresh and says so.
            if (Integer.parseInt(status) == Constant.REQUEST_SUCCESS_CODE) {
                String data = JsonUtil.getJsonValueByKey(result, "data");
                String supplyList = JsonUtil.getJsonValueByKey(data, "supplyList");
                List<Product> productList = new ArrayList<Product>();
                productList = JsonUtil.parseProductList(supplyList);
                // Clearing comes before the empty check, so an empty first page also leaves
                // mProductList empty.
                if (start_index == Constant.START_INDEX) {
                    mProductList.clear();
                }
                // An empty first page shows the no-data panel. An empty later page means the end
                // was reached: it only shows a toast and leaves start_index unchanged, so a
                // further load-more asks for the same page again.
                if (productList.size() == 0) {
                    if (start_index == Constant.START_INDEX) {
                        // 种植或养殖的背景颜色
                        if (plantOrRaise.equals("plant")) {
                            llNoDataShow.setBackgroundColor(getResources().getColor(R.color.plant_list_bgcolor));
                        } else {
                            llNoDataShow.setBackgroundColor(getResources().getColor(R.color.raise_list_bgcolor));
                        }
                        tvNoDataText.setText("暂无相关需求数据...");
                        lvPlantOrRaise.setVisibility(View.GONE);
                        llNoDataShow.setVisibility(View.VISIBLE);
                        llNoDataShow.setOnClickListener(refreshOnClickListener);
                    } else {
                        ToastUtil.showToast(this, "数据已经全部加载完成");
                    }
                } else {
                    if (plantOrRaise.equals("plant")) {
                        lvPlantOrRaise.setBackgroundColor(getResources().getColor(R.color.plant_list_bgcolor));
                    } else {
                        lvPlantOrRaise.setBackgroundColor(getResources().getColor(R.color.raise_list_bgcolor));
                    }
                    lvPlantOrRaise.setVisibility(View.VISIBLE);
                    llNoDataShow.setVisibility(View.GONE);
                    // The page advances only here, after items arrive; for example, if start_index
                    // is 1, a reply with 15 items moves it to 2, ready for load-more.
                    start_index = start_index + 1;
                    for (Product product : productList) {
                        mProductList.add(product);
                    }
                }

                // 列表更新，分页显示更多数据
                if (plantOrRaise.equals("plant")) {
                    // A null adapter, as right after onResume, means a new one over mProductList
                    // is set on the list; otherwise the existing one is told that the shared list
                    // changed.
                    if (pAdapter == null) {
                        pAdapter = new PlantAdapter(api, this, mProductList, 1, "10");
                        lvPlantOrRaise.setAdapter(pAdapter);
                    } else {
                        pAdapter.notifyDataSetChanged();
                    }
                } else {
                    if (rAdapter == null) {
                        rAdapter = new RaiseAdapter(api, this, mProductList, 1, "11");
                        lvPlantOrRaise.setAdapter(rAdapter);
                    } else {
                        rAdapter.notifyDataSetChanged();
                    }
                }

                // 通知listview刷新完毕
                lvPlantOrRaise.onRefreshFinish();
            } else {
                // A non-success status ends the refresh and shows the reply's message field,
                // leaving the list and the page as they were.
                lvPlantOrRaise.onRefreshFinish();
                ToastUtil.showToast(this, JsonUtil.getJsonValueByKey(result, "message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            lvPlantOrRaise.onRefreshFinish();
            ToastUtil.showToast(this, "与服务器连接出现异常");
        }
    }

    /**
     * 列表页面顶部按钮及发布菜单的点击事件
     */
    private View.OnClickListener plantOrRaiseListOnclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent;
            switch (view.getId()) {
                case R.id.list_i_have_plant:
                    // Each navigation case first hides the publish menu, so the menu is closed
                    // when the user comes back.
                    llHide.setVisibility(View.GONE);
                    intent = new Intent(AfterPublishProductListActivity.this, IHavePlantActivity.class);
                    startActivity(intent);
                    break;
                case R.id.list_i_have_raise:
                    llHide.setVisibility(View.GONE);
                    intent = new Intent(AfterPublishProductListActivity.this, IHaveRaiseActivity.class);
                    startActivity(intent);
                    break;
                case R.id.iv_salerpublishlist_search_request:
                    llHide.setVisibility(View.GONE);
                    // 这个地方跳转到搜索界面
                    intent = new Intent(AfterPublishProductListActivity.this, SearchRequestListActivity.class);
                    intent.putExtra("plant_or_raise", plantOrRaise);
                    startActivity(intent);
                    break;
                case R.id.iv_salerpublishlist_menu:
                    // 这个地方跳转到个人中心
                    llHide.setVisibility(View.GONE);
                    Intent menuIntent = new Intent(AfterPublishProductListActivity.this, PersonalCenterActivity.class);
                    startActivity(menuIntent);
                    break;
                case R.id.iv_salerpublishlist_back:
                    llHide.setVisibility(View.GONE);
                    // 返回到上一级页面
                    AfterPublishProductListActivity.this.finish();
                    break;
                case R.id.iv_salerpublishlist_i_want_publish:
                    // 点击加号显示隐藏的控件
                    if (llHide.getVisibility() == View.VISIBLE) {
                        llHide.setVisibility(View.GONE);
                    } else {
                        llHide.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };
    /**
     * 点击重新刷新产品列表
     */
    private View.OnClickListener refreshOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This listener is attached only to the no-data panel. It restarts from the first page
            // and shows the dialog, which the reply or the offline path then dismisses.
            if (view.getId() == R.id.ll_salerpublishlist_nodata_show) {
                start_index = Constant.START_INDEX;
                loadingDialog.show();
                getDataFromInternetOrCache();
            }
        }
    };
}
