/*
 * Shows a paged list of raise-type international supply products, with a pull-to-refresh list, a
 * no-data retry panel and an optional small advert. onCreate wires the views, shows the loading
 * dialog and starts the first page load, then asks for the advert. Each page load goes to the
 * server when online, or to a per-page cache entry when offline, and both paths feed
 * doRequestRaiseListData, which merges the results into mProductList and moves start_index
 * forward. The fields start_index, lastIndex and isFirstLack are shared by the refresh listener,
 * the retry listener and the response handler, and together they decide which page is fetched
 * next.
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
import com.zalrinex.easyfarmer.adapter.InternationalRaiseAdapter;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.model.InternationalProduct;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 国际馆，养殖业产品列表展示界面
 */
public class InternationalRaiseProductListActivity extends Activity implements View.OnClickListener {
    private ImageView ivBack, ivMenu, ivInternationalPublishProduct, ivSearchProduct, ivAdImage;

    private RelativeLayout rlSmallAd;

    private RefreshListView rlvRaiseProductList;

    private LinearLayout llNoDataShow;
    private TextView tvNoDataText;

    private LoadingDialog loadingDialog;
    private List<InternationalProduct> mProductList;
    /**
     * Page number for the next request. It is reset to Constant.START_INDEX on refresh or retry,
     * and advanced only by doRequestRaiseListData after a successful non-empty page.
     */
    private int start_index = Constant.START_INDEX;
    /**
     * Page number before the latest advance; comparing it with start_index tells whether the page
     * just parsed should be appended.
     */
    private int lastIndex = 0;
    /**
     * Set back to true whenever the first page is parsed, so each fresh list allows exactly one
     * advance on a short page.
     */
    private boolean isFirstLack = true; // 当从网络返回的数据，不够每页15条时，执行页数加数一次

    private InternationalRaiseAdapter rAdapter;

    /**
     * Created when the field is initialised and handed to the adapter; initWidgets registers it
     * before any list data is loaded.
     */
    private IWXAPI api = WXAPIFactory.createWXAPI(this, null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_international_raise_product_list);
        ExitApplication.getInstance().addActivity(this);
        initWidgets();
        // Sent after initWidgets, so when online the list request is already queued ahead of the
        // advert request.
        requestHTTPGetRaiseAdvertise();
    }

    private void initWidgets() {
        api.registerApp("YOUR_WECHAT_APP_ID");
        loadingDialog = new LoadingDialog(this);
        llNoDataShow = (LinearLayout) findViewById(R.id.ll_international_raiseproduct_nodata_show);
        tvNoDataText = (TextView) findViewById(R.id.tv_international_raiseproduct_nodata_text);

        rlSmallAd = (RelativeLayout) findViewById(R.id.rl_small_ad);
        ivAdImage = (ImageView) findViewById(R.id.iv_ad_image);

        ivInternationalPublishProduct = (ImageView) findViewById(R.id.iv_international_publish_product);
        ivSearchProduct = (ImageView) findViewById(R.id.iv_international_search_product);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivMenu = (ImageView) findViewById(R.id.iv_menu);
        ivBack.setOnClickListener(this);
        ivMenu.setOnClickListener(this);
        ivInternationalPublishProduct.setOnClickListener(this);
        ivSearchProduct.setOnClickListener(this);

        rlvRaiseProductList = (RefreshListView) findViewById(R.id.rlv_international_raise_list);
        mProductList = new ArrayList<>();
        loadingDialog.setTitle("加载数据中...");
        // The dialog is shown before the first load; the online, offline and parse paths each
        // dismiss it.
        loadingDialog.show();
        // 联网或缓存获取数据
        getDataFromInternetOrCache();

        // 上拉刷新或下拉加载接口
        rlvRaiseProductList.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-down starts again from the first page, so the next successful response
                // clears mProductList instead of appending to it.
                start_index = Constant.START_INDEX;
                getDataFromInternetOrCache();
            }

            @Override
            public void onLoadMoring() {
                // Load-more reuses start_index as the last successful page already advanced it.
                getDataFromInternetOrCache();
            }
        });

        // 点击列表事件监听
        rlvRaiseProductList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter gets the list position minus one, so list position 1 becomes adapter
                // index 0. Any item tap also hides the advert bar.
                rAdapter.changeImageVisable(view, position - 1);
                rlSmallAd.setVisibility(View.GONE);
            }
        });
    }

    private void getDataFromInternetOrCache() {
        // The page number is part of the key, so each page is cached and read separately; page 2,
        // for example, uses the key ending in _2.
        String cacheKey = "raise_InternationalRaiseProductList_" + start_index;
        if (ConnectionUtil.isOnline(this)) {
            requestHTTPRaiseProductList();
        } else {
            // Offline there is no request, so the dialog and the refresh indicator are closed here
            // rather than in a response callback.
            loadingDialog.dismiss();
            rlvRaiseProductList.onRefreshFinish();
            // If this page has no cache entry, the user only gets a toast and the list keeps what
            // it already shows.
            String cacheJosnStr = (String) CacheUtil.readObject(this, cacheKey);
            if (!StringUtil.isNull(cacheJosnStr)) {
                doRequestRaiseListData(cacheJosnStr);
            } else {
                ToastUtil.showToast(this, "网络连接异常，请稍候再试...");
            }
        }
    }

    private void requestHTTPRaiseProductList() {
        StringRequest raiseRequest = new StringRequest(
                Request.Method.POST,
                "https://farm-api.example/EasyFarmer/exImSupplyShowList",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The key is built from start_index before doRequestRaiseListData can
                        // advance it, so the body is stored under the current page number.
                        String cacheKey = "raise_InternationalRaiseProductList_" + start_index;
                        // 只缓存成功的数据，错误返回不覆盖已缓存的页面
                        if (String.valueOf(Constant.REQUEST_SUCCESS_CODE).equals(JsonUtil.getJsonValueByKey(response, "status"))) {
                            CacheUtil.saveObject(InternationalRaiseProductListActivity.this, response, cacheKey);
                        }
                        doRequestRaiseListData(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingDialog.dismiss();
                        rlvRaiseProductList.onRefreshFinish();
                        // Only a failed first page swaps the list for the retry panel; a failed
                        // later page keeps the items already shown and only shows a toast.
                        if (start_index == Constant.START_INDEX) {
                            tvNoDataText.setText("与服务器连接异常，加载不到数据...");
                            rlvRaiseProductList.setVisibility(View.GONE);
                            llNoDataShow.setVisibility(View.VISIBLE);
                            llNoDataShow.setOnClickListener(refreshOnClickListener);
                        }
                        ToastUtil.showToast(InternationalRaiseProductListActivity.this, "与服务器连接出现异常");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The form has a fixed product type and supply category, plus the page number and
                // Constant.PAGE_SIZE. Volley reads getParams when it builds the body, so
                // start_index is taken at send time.
                Map<String, String> map = new HashMap<>();
                map.put("productType", "养");
                map.put("productSubordinate", "供给");
                map.put("page", String.valueOf(start_index));
                map.put("size", String.valueOf(Constant.PAGE_SIZE));
                return map;
            }
        };
        RequestQueueSingleton.getInstance(this).addToRequestQueue(raiseRequest);
    }

    private View.OnClickListener refreshOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Tapping the panel resets to the first page, shows the dialog again and reloads
            // through the same online-or-cache path.
            if (view.getId() == R.id.ll_international_raiseproduct_nodata_show) {
                start_index = Constant.START_INDEX;
                loadingDialog.show();
                getDataFromInternetOrCache();
            }
        }
    };

    /**
     * Parses a server or cached body. On a success status it reads exImSupplyList inside data,
     * updates the paging state and refreshes the adapter. Any other status shows the body's
     * message field. Any exception, such as a missing or non-numeric status, ends in the generic
     * connection-error toast.
     */
    private void doRequestRaiseListData(String josnStr) {
        try {
            loadingDialog.dismiss();
            int status = Integer.parseInt(JsonUtil.getJsonValueByKey(josnStr, "status"));
            if (status == Constant.REQUEST_SUCCESS_CODE) {
                String dataJsonStr = JsonUtil.getJsonValueByKey(josnStr, "data");
                dataJsonStr = JsonUtil.getJsonValueByKey(dataJsonStr, "exImSupplyList");
                List<InternationalProduct> lists = JsonUtil.parseInternationalProductList(dataJsonStr);

                // The first page replaces the whole list and re-arms the one-time advance for a
                // short page.
                if (start_index == Constant.START_INDEX) {
                    mProductList.clear();
                    isFirstLack = true;
                }

                // An empty page never advances start_index. On the first page it shows the retry
                // panel; on later pages it means all data is loaded.
                if (lists.size() == 0) {
                    if (start_index == Constant.START_INDEX) {
                        tvNoDataText.setText("暂无任何产品数据...");
                        rlvRaiseProductList.setVisibility(View.GONE);
                        llNoDataShow.setVisibility(View.VISIBLE);
                        llNoDataShow.setOnClickListener(refreshOnClickListener);
                    } else {
                        ToastUtil.showToast(InternationalRaiseProductListActivity.this, "数据已经全部加载完成");
                    }
                } else {
                    rlvRaiseProductList.setVisibility(View.VISIBLE);
                    llNoDataShow.setVisibility(View.GONE);

                    // Example with START_INDEX s: a full page s moves start_index to s+1 and is
                    // appended. A short page s+1 moves it to s+2, because isFirstLack is still
                    // true, and is appended. Another short page at s+2 leaves start_index at s+2,
                    // equal to lastIndex, so its items are not added and the end-of-data toast
                    // appears.
                    lastIndex = start_index;
                    if (lists.size() == Constant.PAGE_SIZE) {
                        start_index += 1;
                    } else if (isFirstLack) {
                        start_index += 1;
                        isFirstLack = false;
                    }

                    if (lastIndex != start_index) {
                        for (InternationalProduct product : lists) {
                            mProductList.add(product);
                        }
                    } else {
                        // 页数未变化，表示数据已经全部加载完成
                        ToastUtil.showToast(InternationalRaiseProductListActivity.this, "数据已经全部加载完成");
                    }
                }
                // The adapter is built once over mProductList itself, so later pages only need
                // notifyDataSetChanged. It is created even when the first page is empty.
                if (rAdapter == null) {
                    rAdapter = new InternationalRaiseAdapter(api, InternationalRaiseProductListActivity.this, mProductList, 1);
                    rlvRaiseProductList.setAdapter(rAdapter);
                } else {
                    rAdapter.notifyDataSetChanged();
                }
                // The refresh indicator is cleared on the success, error-status and exception
                // paths alike.
                rlvRaiseProductList.onRefreshFinish();
            } else {
                rlvRaiseProductList.onRefreshFinish();
                // A non-success status keeps the current list unchanged.
                ToastUtil.showToast(InternationalRaiseProductListActivity.this, JsonUtil.getJsonValueByKey(josnStr, "message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            rlvRaiseProductList.onRefreshFinish();
            ToastUtil.showToast(InternationalRaiseProductListActivity.this, "与服务器连接出现异常");
        }
    }

    /**
     * 请求指定地区的养殖业广告展示页面
     */
    private void requestHTTPGetRaiseAdvertise() {
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                "https://farm-api.example/EasyFarmer/showAD",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Only a success status fills the advert. Other statuses and parse
                            // errors leave the advert bar untouched.
                            int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                            if (status == Constant.REQUEST_SUCCESS_CODE) {
                                String dataJosnStr = JsonUtil.getJsonValueByKey(response, "data");
                                String imageUrl = JsonUtil.getJsonValueByKey(dataJosnStr, "imageURL");
                                String webUrl = JsonUtil.getJsonValueByKey(dataJosnStr, "sellerURL");
                                doSmallAdvertise(imageUrl, webUrl);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Advert failures are only logged; the product list does not depend on
                        // this request.
                        Log.e("EasyFarmer", "plant advertise" + volleyError.getMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                // Sends the city saved under sp_city, or an empty string if none is saved,
                // together with advert type 2.
                map.put("address", SPUtil.get(InternationalRaiseProductListActivity.this, "sp_city", "").toString());
                map.put("adType", String.valueOf(2));
                return map;
            }
        };
        RequestQueueSingleton.getInstance(InternationalRaiseProductListActivity.this).addToRequestQueue(stringRequest);
    }

    /**
     * 进行广告填充
     */
    private void doSmallAdvertise(String imageUrl, final String webUrl) {
        // A blank image path means nothing is loaded and no click handler is attached.
        if (!StringUtil.isNull(imageUrl)) {
            ImageLoader.getInstance().displayImage("http://farm-api.example/EasyFarmer/" + imageUrl, ivAdImage, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // The bar becomes visible only after the image has loaded; a failed or
                    // cancelled load leaves it as it was.
                    rlSmallAd.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });

            ivAdImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty stored token sends the user to login instead of opening the advert.
                    if (TextUtils.isEmpty(SPUtil.get(InternationalRaiseProductListActivity.this, "sp_user_token", "").toString())) {
                        ToastUtil.showToast(InternationalRaiseProductListActivity.this, "请先登录");
                        CommonMethod.turnToLoginActivity(InternationalRaiseProductListActivity.this, true);
                    } else {
                        if (!StringUtil.isNull(webUrl)) {
                            Intent intent = new Intent(InternationalRaiseProductListActivity.this, WebActivity.class);
                            // Appends the stored login id as userId, or 0 when none is saved. A
                            // blank seller address makes the tap do nothing.
                            intent.putExtra("webUrl", String.format("%s?userId=%s",
                                    webUrl, SPUtil.get(InternationalRaiseProductListActivity.this, "sp_user_loginId", 0).toString()));
                            startActivity(intent);
                        }
                    }
                }
            });
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_international_publish_product:
                doPublishProductEvent();
                break;
            case R.id.iv_international_search_product:
                Intent intent = new Intent(this, InternationalSearchProductListActivity.class);
                // The search and publish screens both receive plant_or_raise set to raise.
                intent.putExtra("plant_or_raise", "raise");
                startActivity(intent);
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_menu:
                startActivity(new Intent(this, PersonalCenterActivity.class));
                break;
        }

    }

    /**
     * Opens the publish screen with the same raise flag that the search screen gets.
     */
    private void doPublishProductEvent() {
        Intent intent = new Intent(this, InternationalPublishProductActivity.class);
        intent.putExtra("plant_or_raise", "raise");
        startActivity(intent);
    }
}
