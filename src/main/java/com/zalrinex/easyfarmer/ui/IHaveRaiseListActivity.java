/*
 * Lists raising products on the supply side page by page, with a small ad strip above them.
 * onCreate wires the views, then starts the first list load and a separate ad request.
 * Pull-to-refresh resets start_index and reloads, while load-more reuses the current start_index.
 * Each load goes to the server when online, caching each successful raw response under its page
 * index, or reads that cache when offline. Both paths end in doRequestRaiseListData, which parses
 * the page, advances start_index and appends to mProductList, the list the adapter shows.
 * start_index is shared by the cache key, the request parameters and the error handler.
 */
package com.zalrinex.easyfarmer.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalrinex.easyfarmer.CommonMethod;
import com.zalrinex.easyfarmer.Constant;
import com.zalrinex.easyfarmer.ExitApplication;
import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.adapter.RaiseAdapter;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.model.Product;
import com.zalrinex.easyfarmer.util.CacheUtil;
import com.zalrinex.easyfarmer.util.ConnectionUtil;
import com.zalrinex.easyfarmer.util.JsonUtil;
import com.zalrinex.easyfarmer.util.SPUtil;
import com.zalrinex.easyfarmer.util.StringUtil;
import com.zalrinex.easyfarmer.util.ToastUtil;
import com.zalrinex.easyfarmer.widget.LoadingDialog;
import com.zalrinex.easyfarmer.widget.OnRefreshListener;
import com.zalrinex.easyfarmer.widget.RefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IHaveRaiseListActivity extends Activity {


    private RefreshListView lvRaiseList;
    private ImageView ivIWantPublish;
    private ImageView ivSearchProduct;
    private ImageView ivListBack;
    private ImageView ivListMenu;
    private LinearLayout llNoDataShow;
    private TextView tvNoDataText;
    private List<Product> mProductList;
    private RaiseAdapter rAdapter;
    /**
     * Index of the next page to request. It is reset to Constant.START_INDEX on refresh or retry,
     * and only doRequestRaiseListData advances it.
     */
    private int start_index = Constant.START_INDEX;// 查询开始的索引
    /**
     * Holds start_index as it was before the current page was handled, and is compared afterwards
     * to decide whether the page's rows are appended.
     */
    private int lastIndex = 0;
    private LoadingDialog loadingDialog;
    /**
     * Stays true until a short page (fewer than PAGE_SIZE items) has advanced start_index once,
     * and is set back to true whenever the first page is reloaded.
     */
    private boolean isFirstLack = true;

    private ImageView ivAdImage;
    private RelativeLayout rlSmallAd;
    /**
     * Created when the activity object is built and handed to the RaiseAdapter. initWidget
     * registers it before any list data is loaded.
     */
    private IWXAPI api = WXAPIFactory.createWXAPI(this, null);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ihave_raise_list);
        ExitApplication.getInstance().addActivity(this);
        initWidget();
        // The ad request runs independently of the list load, and its result only affects
        // rlSmallAd.
        requestHTTPGetRaiseAdvertise();
    }

    public void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause in onPause, so the two calls must stay balanced.
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initWidget() {
        api.registerApp("YOUR_WX_APP_ID");
        loadingDialog = new LoadingDialog(IHaveRaiseListActivity.this);
        ivIWantPublish = (ImageView) findViewById(R.id.iv_ihaveraiselist_publish);
        ivSearchProduct = (ImageView) findViewById(R.id.iv_ihaveraiselist_find_product);
        ivListBack = (ImageView) findViewById(R.id.iv_ihaveraiselist_back);
        ivListMenu = (ImageView) findViewById(R.id.iv_ihaveraiselist_menu);
        llNoDataShow = (LinearLayout) findViewById(R.id.ll_ihaveraiselist_nodata_show);
        tvNoDataText = (TextView) findViewById(R.id.tv_ihaveraiselist_nodata_text);
        lvRaiseList = (RefreshListView) findViewById(R.id.rlv_ihaveraiselist);

        ivIWantPublish.setOnClickListener(plantOrRaiseListOnclickListener);
        ivSearchProduct.setOnClickListener(plantOrRaiseListOnclickListener);
        ivListBack.setOnClickListener(plantOrRaiseListOnclickListener);
        ivListMenu.setOnClickListener(plantOrRaiseListOnclickListener);

        rlSmallAd = (RelativeLayout) findViewById(R.id.rl_small_ad);
        ivAdImage = (ImageView) findViewById(R.id.iv_ad_image);




        // mProductList must exist before the first load, because doRequestRaiseListData clears it,
        // appends to it and hands it to the adapter.
        mProductList = new ArrayList<Product>();
        loadingDialog.setTitle("加载数据中...");
        // The dialog is dismissed on every load path: the offline branch, the error listener and
        // doRequestRaiseListData.
        loadingDialog.show();
        getDataFromInternetOrCache();

        lvRaiseList.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Refresh restarts from the first page, so doRequestRaiseListData clears
                // mProductList because start_index equals START_INDEX.
                start_index = Constant.START_INDEX;
                getDataFromInternetOrCache();
            }

            @Override
            public void onLoadMoring() {
                // Load-more keeps start_index, which already points past the last page that was
                // appended.
                getDataFromInternetOrCache();
            }
        });

        lvRaiseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //刷新item
                rAdapter.changeImageVisable(view, position - 1);
                //隐藏广告
                rlSmallAd.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 从缓存中获得数据，或者从网络获取数据
     */
    private void getDataFromInternetOrCache() {
        // One cache entry per page: page index 2, for example, uses key
        // raise_IHaveRaiseListActivity_2, so offline load-more can replay later pages.
        String key_cache = "raise_IHaveRaiseListActivity_" + start_index;
        if (ConnectionUtil.isOnline(IHaveRaiseListActivity.this)) {//连接网络
            requestHTTPRaiseProductList();//请求网络获取数据

        } else {//未连接到网络
            //去掉进度条弹框

            loadingDialog.dismiss();
            //去掉刷新头
            lvRaiseList.onRefreshFinish();
            // Cached text goes through the same parser as a live response, so start_index advances
            // the same way offline.
            String cacheData = (String) CacheUtil.readObject(this, key_cache);
            if (!StringUtil.isNull(cacheData)) {
                doRequestRaiseListData(cacheData);
            } else {
                ToastUtil.showToast(IHaveRaiseListActivity.this, "网络连接异常，请稍候再试...");
            }
        }
    }

    private void requestHTTPRaiseProductList() {
        StringRequest request = new StringRequest(Request.Method.POST,
                "https://server.example/EasyFarmer/supplyShowList",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String result) {
                        //将数据存到缓存中
                        String key_cache = "raise_IHaveRaiseListActivity_" + start_index;
                        // Only responses whose status equals REQUEST_SUCCESS_CODE are cached, so
                        // an offline replay never shows a stored error payload.
                        if (String.valueOf(Constant.REQUEST_SUCCESS_CODE).equals(JsonUtil.getJsonValueByKey(result, "status"))) { //只缓存成功的数据
                            CacheUtil.saveObject(IHaveRaiseListActivity.this, result, key_cache);
                        }
                        doRequestRaiseListData(result);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                lvRaiseList.onRefreshFinish();
                // A failed first page replaces the list with the tappable no-data panel. A failed
                // load-more keeps the rows already shown and only shows a toast.
                if (start_index == Constant.START_INDEX) {
                    tvNoDataText.setText("与服务器连接异常，加载不到数据...");
                    lvRaiseList.setVisibility(View.GONE);
                    llNoDataShow.setVisibility(View.VISIBLE);
                    llNoDataShow.setOnClickListener(refreshOnClickListener);
                }
                Log.e("easyfarmer", "getProducts :" + error.getMessage());
                ToastUtil.showToast(IHaveRaiseListActivity.this, "与服务器连接出现异常");

            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Province from preferences, or an empty string if none is stored.
                String provinces = SPUtil.get(IHaveRaiseListActivity.this, "sp_province", "").toString();
                // Fixed filters that pick out the raising supply listing.
                String productType = "养";
                String productSubordinate = "供给";//供给
                Map<String, String> map = new HashMap<String, String>();

                map.put("provinces", provinces);
                map.put("productType", productType);
                map.put("productSubordinate", productSubordinate);
                // page is the current start_index, so the request asks for exactly the page this
                // load will append.
                map.put("page", String.valueOf(start_index));
                map.put("size", String.valueOf(Constant.PAGE_SIZE));

                return map;
            }
        };
        RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
    }

    private void doRequestRaiseListData(String result) {
        try {
            //去掉进度条弹框
            loadingDialog.dismiss();
            // A missing or non-numeric status makes parseInt throw, which ends in the catch below
            // with a generic toast.
            int status = Integer.parseInt(JsonUtil.getJsonValueByKey(result, "status"));
            if (status == Constant.REQUEST_SUCCESS_CODE) {// 加载成功
                System.out.println("列表数据" + result);
                String data = JsonUtil.getJsonValueByKey(result, "data");
                String supplyList = JsonUtil.getJsonValueByKey(data, "supplyList");
                List<Product> pageList = new ArrayList<Product>();
                pageList = JsonUtil.parseProductList(supplyList);
                // Reloading the first page discards the old rows and lets one short page advance
                // the index again.
                if (start_index == Constant.START_INDEX) {
                    mProductList.clear();
                    isFirstLack = true;
                }

                // An empty first page shows the no-data panel. An empty later page only shows a
                // toast and leaves start_index unchanged, so the next load-more asks for the same
                // page.
                if (pageList.size() == 0) {
                    if (start_index == Constant.START_INDEX) {
                        tvNoDataText.setText("该地区暂无数据...");
                        lvRaiseList.setVisibility(View.GONE);
                        llNoDataShow.setVisibility(View.VISIBLE);
                        llNoDataShow.setOnClickListener(refreshOnClickListener);
                    } else {
                        ToastUtil.showToast(IHaveRaiseListActivity.this, "数据已经全部加载完成");
                    }
                } else {//如果有数据
                    //去掉无数据提示
                    llNoDataShow.setVisibility(View.GONE);
                    lvRaiseList.setVisibility(View.VISIBLE);
                    // start_index advances after a full page, but after a short page only the
                    // first time since the last first-page load. Example: a full page at index 1
                    // moves it to 2; a short page at 2 moves it to 3 and clears isFirstLack;
                    // another short page at 3 leaves it at 3.
                    lastIndex = start_index;
                    if (pageList.size() == Constant.PAGE_SIZE) {//满页
                        start_index++;
                    } else {//不满页
                        if (isFirstLack) {
                            start_index++;
                            isFirstLack = false;
                        }
                    }
                    //每次将新获取的数据加入到集合中
                    if (lastIndex != start_index) {
                        for (Product product : pageList) {
                            mProductList.add(product);
                        }
                    }
                }
                //刷新数据
                //绑定适配器
                if (rAdapter == null) {
                    rAdapter = new RaiseAdapter(api, IHaveRaiseListActivity.this, mProductList, 1,"11");
                    lvRaiseList.setAdapter(rAdapter);
                } else {
                    rAdapter.notifyDataSetChanged();
                }
                //去掉刷新头
                lvRaiseList.onRefreshFinish();
            } else {//操作失败
                // A non-success status shows the server's message field and leaves the current
                // rows as they are.
                lvRaiseList.onRefreshFinish();
                ToastUtil.showToast(this, JsonUtil.getJsonValueByKey(result, "message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            lvRaiseList.onRefreshFinish();
            ToastUtil.showToast(this, "与服务器连接出现异常");
        }
    }


    /**
     * Shared by the four header buttons and dispatches on the view id.
     */
    private View.OnClickListener plantOrRaiseListOnclickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_ihaveraiselist_publish://我有要卖
                    Intent intent = new Intent(IHaveRaiseListActivity.this, IHaveRaiseActivity.class);
                    startActivity(intent);
                    break;
                case R.id.iv_ihaveraiselist_find_product://查询
                    Intent searchIntent = new Intent(IHaveRaiseListActivity.this, SearchProductListActivity.class);
                    // Tells SearchProductListActivity to search the raising category.
                    searchIntent.putExtra("plant_or_raise", "raise");//养殖查询
                    startActivity(searchIntent);
                    break;
                case R.id.iv_ihaveraiselist_back://返回
                    finish();
                    break;
                case R.id.iv_ihaveraiselist_menu://菜单
                    Intent menuIntent = new Intent(IHaveRaiseListActivity.this, PersonalCenterActivity.class);
                    startActivity(menuIntent);
                    break;
            }
        }
    };

    /**
     * Attached to the no-data panel only after a failed or empty first page; a tap retries from
     * the first page with the dialog shown.
     */
    private View.OnClickListener refreshOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ll_ihaveraiselist_nodata_show://无数据显示
                    start_index = Constant.START_INDEX;//从第一页开始请求
                    loadingDialog.show();
                    getDataFromInternetOrCache();
                    break;
            }
        }
    };

    //请求广告
    private void requestHTTPGetRaiseAdvertise() {
        StringRequest request = new StringRequest(Request.Method.POST,
                "https://server.example/EasyFarmer/showAD",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Any parse failure is only printed, and no ad is shown.
                            int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                            if (status == Constant.REQUEST_SUCCESS_CODE) {
                                String data = JsonUtil.getJsonValueByKey(response, "data");
                                String imageURL = JsonUtil.getJsonValueByKey(data, "imageURL");
                                String sellerURL = JsonUtil.getJsonValueByKey(data, "sellerURL");
                                //做广告显示
                                doSmallAdvertise(imageURL, sellerURL);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Ad failures are only logged, and the list is unaffected.
                        Log.e("EasyFarmer", "plant advertise" + error.getMessage());
                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // City from preferences, empty if unset, sent together with a fixed adType of 2.
                String address = SPUtil.get(IHaveRaiseListActivity.this, "sp_city", "").toString();
                Map<String, String> params = new HashMap<String, String>();
                params.put("address", address);
                params.put("adType", String.valueOf(2));
                return params;
            }
        };
        RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
    }

    //做小广告显示
    private void doSmallAdvertise(String imageURL, final String sellerURL) {

        // With an empty image path, nothing is displayed and no click handler is attached.
        if (!StringUtil.isNull(imageURL)) {
            //有广告显示广告
            ImageLoader.getInstance().displayImage("http://server.example/EasyFarmer/" + imageURL, ivAdImage, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // The strip is made visible only once the image has loaded, so failed or
                    // cancelled loads leave it unchanged. Clicking any list item hides it again.
                    rlSmallAd.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });

            ivAdImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //点击广告
                    String userToken = SPUtil.get(IHaveRaiseListActivity.this, "sp_user_token", "").toString();
                    if (TextUtils.isEmpty(userToken)) {
                        ToastUtil.showToast(IHaveRaiseListActivity.this, "请先登录");
                        CommonMethod.turnToLoginActivity(IHaveRaiseListActivity.this, true);
                        return;
                    }

                    if (!StringUtil.isNull(sellerURL)) {
                        Intent intent = new Intent(IHaveRaiseListActivity.this, WebActivity.class);
                        //添加userId参数
                        String userId = SPUtil.get(IHaveRaiseListActivity.this, "sp_user_loginId", 0).toString();
                        String webUrl = String.format("%s?userId=%s", sellerURL, userId);
                        intent.putExtra("webUrl", webUrl);
                        startActivity(intent);
                    }
                }
            });
        }
    }
}
