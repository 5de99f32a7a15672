/*
 * Shows the signed-in user's own published entries in three swappable lists: supplies,
 * requirements and wholesaler entries. Each list supports pull-to-refresh, paging, delete and top
 * placement. The string field publishProductOrRequestOrWholesaler holds the current mode. The
 * radio group sets it, getDataFromInternetOrCache routes on it to one of two list endpoints, and
 * the parsers use it to pick which backing list, page counter and adapter to update. Each mode
 * keeps its own page counter, which is reset to Constant.START_INDEX for a fresh load. Every
 * request is a Volley POST carrying userId and token from SPUtil, and a token-error status logs
 * the user out.
 */
package com.zalrinex.easyfarmer.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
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
import com.zalrinex.easyfarmer.adapter.MyPublishProductAdapter;
import com.zalrinex.easyfarmer.adapter.MyPublishRequestAdapter;
import com.zalrinex.easyfarmer.adapter.MyPublishWholesalersAdapter;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.model.AgentPublishListBean;
import com.zalrinex.easyfarmer.model.MyPublishListBean;
import com.zalrinex.easyfarmer.model.Requirement;
import com.zalrinex.easyfarmer.model.Supply;
import com.zalrinex.easyfarmer.util.ConnectionUtil;
import com.zalrinex.easyfarmer.util.JsonUtil;
import com.zalrinex.easyfarmer.util.SPUtil;
import com.zalrinex.easyfarmer.util.ToastUtil;
import com.zalrinex.easyfarmer.widget.LoadingDialog;
import com.zalrinex.easyfarmer.widget.OnRefreshListener;
import com.zalrinex.easyfarmer.widget.RefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Setup runs in the initalWidgets override from CommonBottomAndTopActivity. onResume then reloads
 * the list for the current mode each time the screen returns to the foreground.
 */
public class MyPublishActivity extends CommonBottomAndTopActivity {

    /**
     * One popup reference is shared by dropDownDelete and dropDownDeleteWholesaler. Each call
     * builds a new window and overwrites this field, and the button handlers dismiss whichever
     * window is stored here at click time.
     */
    private PopupWindow mDeletePopupWindow;

    /**
     * Shown before user-triggered loads. It is dismissed by the offline path, by the list error
     * listeners and by the first step of both parsers.
     */
    private LoadingDialog loadingDialog;
    //单选按钮组
    private RadioGroup myPublishRg;

    /**
     * Anchor view under which both delete popups drop down.
     */
    private ImageView ivAnchor;
    //刷新列表
    private RefreshListView lvMyPublishProduct, lvMyPublishRequest, lvMyPublishWholesaler;
    //列表数据
    private List<Supply> mProductList;

    /**
     * Backing list for requirement mode. The request adapter is built on this same instance, so
     * parsing clears and appends in place rather than replacing the list.
     */
    private List<Requirement> mRequestList;

    /**
     * Backing list for wholesaler mode, filled from the agentPublishList of the parsed
     * MyPublishListBean.
     */
    private List<AgentPublishListBean> mAgentPublishList;
    //列表适配器
    private MyPublishProductAdapter publishProductAdapter;

    /**
     * Created lazily on the first successful requirement response and null until then.
     */
    private MyPublishRequestAdapter publishRequestAdapter;

    /**
     * Created lazily on the first successful wholesaler response. It is assigned only by
     * doRequestMyPublishAgentListData.
     */
    private MyPublishWholesalersAdapter publishWholesalerAdapter;

    //是显示产品还是请求还是批发商  1是产品，2是请求, 3是批发商
    private String publishProductOrRequestOrWholesaler = "3";
    //初始化页数序号
    private int pStart_index = Constant.START_INDEX;
    /**
     * Requirement page counter. Any mode other than 1 sends it as the page parameter, and it
     * advances by one after each non-empty requirement page.
     */
    private int rStart_index = Constant.START_INDEX;
    /**
     * Wholesaler page counter, sent as page to the agent endpoint. Code here resets it to the
     * start index but never increments it, so agent requests ask for that page each time.
     */
    private int wStart_index = Constant.START_INDEX;

    /**
     * Panel shown in place of the lists when a first page is empty or fails to load. Tapping it
     * reloads through refreshOnClickListener.
     */
    private LinearLayout llNoDataShow;

    /**
     * Text inside the no-data panel. It is set to say either that nothing is published or that the
     * server could not be reached.
     */
    private TextView tvNoDataText;

    /**
     * Title-bar back area; a click finishes this activity.
     */
    private LinearLayout llBack;

    /**
     * Assigned in registerBroadcast and unregistered in onDestroy.
     */
    private BroadcastReceiver mBroadcastReceiver;  //头像广播

    @Override
    protected void initalWidgets() {
        // The layout must be inflated before initWidget looks views up by id; otherwise every
        // findViewById below returns null.
        setContentView(R.layout.activity_my_publish);
        ExitApplication.getInstance().addActivity(this);
        initWidget();
        // Listening for the broadcast starts here, and onDestroy undoes it.
        registerBroadcast();
    }

    /**
     * 初始化控件
     */
    private void initWidget() {

        // One dialog is created here and reused for every load, and its title stays the loading
        // message.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setTitle("数据加载中...");

        // The lists are created before any adapter, so adapters built later share these same
        // instances.
        mRequestList = new ArrayList<>();
        mProductList = new ArrayList<>();
        mAgentPublishList = new ArrayList<>();

        llNoDataShow = (LinearLayout) findViewById(R.id.ll_mypublishfragment_nodata_show);
        // The whole no-data panel acts as a retry button.
        llNoDataShow.setOnClickListener(refreshOnClickListener);
        tvNoDataText = (TextView) findViewById(R.id.tv_mypublishfragment_nodata_text);

        ivAnchor = (ImageView) findViewById(R.id.iv_top_anchor);
        llBack = (LinearLayout) findViewById(R.id.ll_my_publish);
        myPublishRg = (RadioGroup) this.findViewById(R.id.my_publish_rg);
        lvMyPublishProduct = (RefreshListView) findViewById(R.id.rlv_mypublishfragment_product);
        lvMyPublishRequest = (RefreshListView) findViewById(R.id.rlv_mypublishfragment_request);

        lvMyPublishWholesaler = (RefreshListView) findViewById(R.id.rlv_mypublishfragment_wholesalers);

        //标题返回按钮跳转
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyPublishActivity.this.finish();
            }
        });

        // Switching tabs stores the new mode, resets only that mode's page counter and fetches its
        // first page. List visibility is changed by the response handlers, not here, so the
        // previous list stays on screen until a reply arrives.
        myPublishRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.my_publish_rb_product:
                        publishProductOrRequestOrWholesaler = "1";
                        loadingDialog.show();
                        pStart_index = Constant.START_INDEX;
                        getDataFromInternetOrCache();
                        break;
                    case R.id.my_publish_rb_request:
                        publishProductOrRequestOrWholesaler = "2";
                        rStart_index = Constant.START_INDEX;
                        loadingDialog.show();
                        getDataFromInternetOrCache();
                        break;
                    case R.id.my_publish_rb_wholesaler:
                        publishProductOrRequestOrWholesaler = "3";
                        wStart_index = Constant.START_INDEX;
                        loadingDialog.show();
                        getDataFromInternetOrCache();
                        break;
                }
            }
        });
        // Pull-down restarts product paging at the first page. Load-more fetches the page held in
        // pStart_index, which the parser has already advanced past the last page received.
        lvMyPublishProduct.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh() {
                pStart_index = Constant.START_INDEX;
                getDataFromInternetOrCache();
            }

            @Override
            public void onLoadMoring() {
                getDataFromInternetOrCache();
            }

        });
        // Same paging scheme for the requirement list, using rStart_index.
        lvMyPublishRequest.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh() {
                rStart_index = Constant.START_INDEX;
                getDataFromInternetOrCache();
            }

            @Override
            public void onLoadMoring() {
                getDataFromInternetOrCache();
            }
        });

        // Refresh restarts wholesaler paging at the first page.
        lvMyPublishWholesaler.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh() {
                wStart_index = Constant.START_INDEX;
                getDataFromInternetOrCache();
            }

            @Override
            public void onLoadMoring() {
                // Load-more on the wholesaler list sends no request; it only ends the list's
                // loading state, so this list shows only what refresh loaded.
                lvMyPublishWholesaler.onRefreshFinish();
            }
        });
    }


    /**
     * 页面恢复显示时调用
     */
    @Override
    public void onResume() {
        super.onResume();
        // Mode 1 reloads products from the first page. Any other mode resets rStart_index and
        // fetches; in mode 3 that fetch goes to the agent endpoint, which pages by wStart_index.
        // Example: returning to the screen in mode 2 reloads requirements from the first page.
        if (publishProductOrRequestOrWholesaler.equals("1")) {
            pStart_index = Constant.START_INDEX;
            loadingDialog.show();
            getDataFromInternetOrCache();
        } else {
            rStart_index = Constant.START_INDEX;
            loadingDialog.show();
            getDataFromInternetOrCache();
        }
    }

    /**
     * 删除按钮下拉菜单
     */
    public void dropDownDelete(final int delId, final boolean isExImProduct) {
        // Builds a fresh popup from popup_window_delete on each call. delId is the server id of
        // the entry, and isExImProduct chooses between the two delete endpoints.
        View view = getLayoutInflater().inflate(
                R.layout.popup_window_delete, null);
        mDeletePopupWindow = new PopupWindow(view,LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // A background drawable is set so that the outside-touch setting below can dismiss the
        // popup.
        mDeletePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Focusable lets the popup receive the back key and touches while it is shown.
        mDeletePopupWindow.setFocusable(true);
        mDeletePopupWindow.setOutsideTouchable(true);
        // Drops down directly under ivAnchor with no offset.
        mDeletePopupWindow.showAsDropDown(ivAnchor,0,0);

        Button btnDelete = (Button) view.findViewById(R.id.my_publish_btn_delete);
        btnDelete.setText("删除本条发布");
        Button btnCancel = (Button) view.findViewById(R.id.my_publish_btn_cancel);

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only modes 1 and 2 send a delete; in mode 3 this click just closes the popup.
                // The delete method decides whether delId is sent as a supply or a requirement id
                // from the mode read when Volley builds the request body.
                if (publishProductOrRequestOrWholesaler.equals("1")) {
                    if (!isExImProduct) {
                        requestHTTPDeleteMyPublish(delId);
                    } else {
                        requestHTTPDeleteMyExImPublish(delId);
                    }
                    // Notifies before the server replies, so the row stays in place until a
                    // successful delete triggers the reload inside the response handler.
                    publishProductAdapter.notifyDataSetChanged();
                } else if (publishProductOrRequestOrWholesaler.equals("2")) {
                    if (!isExImProduct) {
                        requestHTTPDeleteMyPublish(delId);
                    } else {
                        requestHTTPDeleteMyExImPublish(delId);
                    }
                    publishRequestAdapter.notifyDataSetChanged();
                }
                // The popup is dismissed whether or not a request was sent.
                mDeletePopupWindow.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDeletePopupWindow.dismiss();
            }
        });
    }
    /**
     * 置顶指定的发布
     */
    public void setToTop( int pid){
        // Top placement always starts with the eligibility check in isToTop, which decides between
        // topping directly and opening the pay screen.
        isToTop(pid);
    }

    /**
     *
     * 前往置顶支付界面
     * @param productId
     */
    private void turnToTopPay(int productId) {
        // Opens PayForToTopActivity with the entry id under the extra key productId.
        Intent toTopPayIntent = new Intent(this, PayForToTopActivity.class);
        toTopPayIntent.putExtra("productId",productId);
        this.startActivity(toTopPayIntent);
    }

    /**
     * 判断是否可以置顶
     */
    private void isToTop(final int pid) {

        // Asks checkPlaceTop whether the entry may be topped. The request runs asynchronously, and
        // the decision is made in the response listener.
        StringRequest checkTopRequest = new StringRequest(Request.Method.POST,
                "https://api.example/EasyFarmer/checkPlaceTop", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // parseInt throws on a missing or non-numeric status. The catch below absorbs
                    // it, and nothing is shown to the user.
                    int status = Integer.parseInt(JsonUtil.getJsonValueByKey(
                            response, "status"));
                    if (status == Constant.REQUEST_SUCCESS_CODE) {
                        // 有剩余置顶次数则直接置顶，否则前往支付
                        int user_topcount=Integer.parseInt((SPUtil.get(MyPublishActivity.this,"sp_user_totalcount", 0)).toString());
                        if(user_topcount>0){
                            requestHTTPSetToTop(pid);
                        }else{
                            turnToTopPay(pid);
                        }

                    } else if (status == 10015) {
                        // For status 10015 the server's message is toasted. Any other non-success
                        // status is ignored here without feedback.
                        String message = JsonUtil.getJsonValueByKey(response,
                                "message");
                        ToastUtil.showToast(MyPublishActivity.this, message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure only shows a toast; nothing is retried.
                ToastUtil.showToast(MyPublishActivity.this, "与服务器连接出现异常");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Body fields are read from SPUtil when Volley builds the request. userId defaults
                // to 0 and token to an empty string when nothing is stored.
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId",
                        SPUtil.get(MyPublishActivity.this,
                                "sp_user_loginId", 0).toString());
                params.put("productId", String.valueOf(pid));
                params.put("token",
                        SPUtil.get(MyPublishActivity.this, "sp_user_token", "")
                                .toString());
                return params;
            }
        };
        // 将请求添加到请求队列，执行请求
        RequestQueueSingleton
                .getInstance(MyPublishActivity.this).addToRequestQueue(checkTopRequest);

    }

    /**
     *
     * 向服务器发出置顶请求
     *
     * @param pid 需要置顶的产品的ID
     */
    private void requestHTTPSetToTop(final int pid) {
        // Sends the actual top request for pid. Its response can still redirect to payment or log
        // the user out.
        StringRequest setToTopRequest = new StringRequest(
                Request.Method.POST, "https://api.example/EasyFarmer/topPublish",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            int status = Integer.parseInt(JsonUtil
                                    .getJsonValueByKey(response,
                                            "status"));
                            if (status == Constant.REQUEST_SUCCESS_CODE) {
                                // On success the local remaining count drops by one only if it is
                                // positive. Example: a stored 2 becomes 1, and a stored 0 stays 0,
                                // so the count never goes negative.
                                int user_topcount=Integer.parseInt((SPUtil.get(MyPublishActivity.this,"sp_user_totalcount", 0)).toString());
                                if(user_topcount>0){
                                    // The prefix decrement makes the stored value the reduced
                                    // count rather than the old one.
                                    SPUtil.put(MyPublishActivity.this, "sp_user_totalcount", --user_topcount);
                                }
                                ToastUtil.showToast(MyPublishActivity.this, "置顶成功");

                            } else if (status == 10026) {
                                // Status 10026 sends the user to the pay screen for the same
                                // entry.
                                turnToTopPay(pid);

                            } else if (status == Constant.REQUEST_ERROR_TOKEN_CODE) {
                                // A rejected token logs the user out through CommonMethod.
                                CommonMethod.doLogout(MyPublishActivity.this);
                            } else {
                                // Any other status shows the server's message field as a toast.
                                String message = JsonUtil.getJsonValueByKey(response,
                                        "message");
                                ToastUtil.showToast(MyPublishActivity.this,
                                        message);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtil.showToast(MyPublishActivity.this, "与服务器连接出现异常");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Same body as the eligibility check: userId, productId and token.
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId",
                        SPUtil.get(MyPublishActivity.this,
                                "sp_user_loginId", 0).toString());
                params.put("productId", String.valueOf(pid));
                params.put("token",
                        SPUtil.get(MyPublishActivity.this, "sp_user_token", "")
                                .toString());
                return params;
            }
        };

        RequestQueueSingleton.getInstance(MyPublishActivity.this)
                .addToRequestQueue(setToTopRequest);
    }


    /**
     * 联网时从服务器获取列表数据
     */
    private void getDataFromInternetOrCache() {
        // No cache is read. When offline, the dialog closes and every list's refresh state is
        // ended so a pull gesture does not stay stuck, then a toast is shown.
        boolean isNetWorkOnLine = ConnectionUtil.isOnline(this);
        if (isNetWorkOnLine) {
            // Mode 3 goes to the agent endpoint. Modes 1 and 2 share exImMyPublish and differ only
            // in the request parameters.
            if (publishProductOrRequestOrWholesaler.equals("3")) {
                requestHTTPMyPublishAgent();
            } else {
                requestHTTPMyPublish();
            }
        } else {
            // All three lists are finished because the caller may have been any of them.
            loadingDialog.dismiss();
            lvMyPublishProduct.onRefreshFinish();
            lvMyPublishRequest.onRefreshFinish();
            lvMyPublishWholesaler.onRefreshFinish();
            ToastUtil.showToast(this, "网络连接异常，请稍候再试...");
        }
    }

    /**
     * 向服务器请求数据
     */
    private void requestHTTPMyPublish() {
        final String mode = publishProductOrRequestOrWholesaler; //发出请求时的标识，切换后迟到的响应不再处理
        StringRequest myPublishRequest = new StringRequest(
                Request.Method.POST,
                "https://api.example/EasyFarmer/exImMyPublish", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // A dropped reply does not dismiss the dialog or end refresh states; the request
                // sent for the new tab handles those.
                if (mode.equals(publishProductOrRequestOrWholesaler)) {
                    doRequestMyPublishListData(response);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error path closes the dialog and ends the product and requirement refresh
                // states before deciding whether to show the panel.
                loadingDialog.dismiss();
                Log.e("easyfarmer", "myPublish error:" + error.getMessage());
                lvMyPublishProduct.onRefreshFinish();
                lvMyPublishRequest.onRefreshFinish();
                // The no-data panel replaces the lists only when the failed load was a first page
                // of the current mode. Example: in mode 2 with rStart_index already past the
                // start, a failed load-more only shows a toast and the list stays.
                if (publishProductOrRequestOrWholesaler.equals("1") ? pStart_index == Constant.START_INDEX : rStart_index == Constant.START_INDEX) {
                    tvNoDataText.setText("与服务器连接异常,加载不到我的发布数据");
                    llNoDataShow.setVisibility(View.VISIBLE);
                    lvMyPublishRequest.setVisibility(View.GONE);
                    lvMyPublishProduct.setVisibility(View.GONE);
                    lvMyPublishWholesaler.setVisibility(View.GONE);
                }

                ToastUtil.showToast(MyPublishActivity.this, "与服务器连接出现异常");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Unlike the response listener, these parameters read the live mode field when the
                // body is built, not the captured mode.
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId",
                        SPUtil.get(MyPublishActivity.this,
                                "sp_user_loginId", 0).toString());
                params.put("token",
                        SPUtil.get(MyPublishActivity.this, "sp_user_token",
                                "").toString());

                // Mode 1 asks for supplies at pStart_index, and every other mode asks for
                // requirements at rStart_index. Only productSubordinate and page differ between
                // the two.
                if (publishProductOrRequestOrWholesaler.equals("1")) {
                    params.put("productSubordinate", "供给");
                    params.put("page",
                            String.valueOf(pStart_index));
                } else {
                    params.put("productSubordinate", "需求");
                    params.put("page",
                            String.valueOf(rStart_index));
                }
                // Page size comes from Constant.PAGE_SIZE for both modes.
                params.put("size", String.valueOf(Constant.PAGE_SIZE));

                return params;
            }
        };
        RequestQueueSingleton.getInstance(MyPublishActivity.this)
                .addToRequestQueue(myPublishRequest);

    }

    /**
     * 解析互联网返回的json数据
     *
     * @param response
     */
    private void doRequestMyPublishListData(String response) {
        try {
            // The dialog is dismissed first, so it closes even when parsing below throws.
            loadingDialog.dismiss();
            // A missing or non-numeric status throws here, and the catch swallows it before the
            // onRefreshFinish calls below run.
            int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response,
                    "status"));

            if (status == Constant.REQUEST_SUCCESS_CODE) {
                System.out.println("我的发布response" + response);
                String data = JsonUtil
                        .getJsonValueByKey(response, "data");
                // Entries sit under data.publishList for both modes, and the current mode decides
                // which JsonUtil parser reads them.
                String publishList = JsonUtil
                        .getJsonValueByKey(data, "publishList");

                if (publishProductOrRequestOrWholesaler.equals("1")) {
                    List<Supply> supplyList = new ArrayList<Supply>();
                    supplyList = JsonUtil.parseSupplyList(publishList);
                    // A first page replaces the list, and later pages append to it.
                    if (pStart_index == Constant.START_INDEX) {
                        mProductList.clear();
                    }
                    // An empty first page shows the no-data panel. An empty later page means
                    // paging has run past the end, so only a toast is shown and the counter stays.
                    if (supplyList.size() == 0) {
                        if (pStart_index == Constant.START_INDEX) {
                            tvNoDataText.setText("尚未发布任何产品");
                            llNoDataShow.setVisibility(View.VISIBLE);
                            lvMyPublishProduct.setVisibility(View.GONE);
                            lvMyPublishRequest.setVisibility(View.GONE);
                            lvMyPublishWholesaler.setVisibility(View.GONE);
                        } else {
                            ToastUtil.showToast(MyPublishActivity.this, "数据已经全部加载完成");
                        }
                    } else {
                        // The counter advances only on a non-empty page. Example: from START_INDEX
                        // S, a returned page moves it to S+1, so the next load-more requests page
                        // S+1.
                        pStart_index++;
                        lvMyPublishProduct.setVisibility(View.VISIBLE);
                        lvMyPublishRequest.setVisibility(View.GONE);
                        lvMyPublishWholesaler.setVisibility(View.GONE);
                        llNoDataShow.setVisibility(View.GONE);
                        for (Supply supply : supplyList) {
                            mProductList.add(supply);
                        }
                    }

                    // The adapter is made once on the shared list; later responses only notify it.
                    if (publishProductAdapter == null) {
                        publishProductAdapter = new MyPublishProductAdapter(
                                MyPublishActivity.this, mProductList);
                        lvMyPublishProduct.setAdapter(publishProductAdapter);
                    } else {
                        publishProductAdapter.notifyDataSetChanged();
                    }
                } else if (publishProductOrRequestOrWholesaler.equals("2")) {
                    List<Requirement> requirementList = new ArrayList<Requirement>();
                    requirementList = JsonUtil.parseRequirementList(publishList);
                    // The requirement branch mirrors the supply branch, using rStart_index,
                    // mRequestList and the request list view.
                    if (rStart_index == Constant.START_INDEX) {
                        mRequestList.clear();
                    }
                    if (requirementList.size() == 0) {
                        if (rStart_index == Constant.START_INDEX) {
                            tvNoDataText.setText("尚未发布任何需求");
                            llNoDataShow.setVisibility(View.VISIBLE);
                            lvMyPublishProduct.setVisibility(View.GONE);
                            lvMyPublishRequest.setVisibility(View.GONE);
                            lvMyPublishWholesaler.setVisibility(View.GONE);
                        } else {
                            ToastUtil.showToast(MyPublishActivity.this, "数据已经全部加载完成");
                        }
                    } else {
                        rStart_index++;
                        lvMyPublishProduct.setVisibility(View.GONE);
                        lvMyPublishRequest.setVisibility(View.VISIBLE);
                        lvMyPublishWholesaler.setVisibility(View.GONE);
                        llNoDataShow.setVisibility(View.GONE);
                        for (Requirement requirement : requirementList) {
                            mRequestList.add(requirement);
                        }
                    }

                    if (publishRequestAdapter == null) {
                        publishRequestAdapter = new MyPublishRequestAdapter(
                                MyPublishActivity.this, mRequestList);
                        lvMyPublishRequest.setAdapter(publishRequestAdapter);
                    } else {
                        publishRequestAdapter.notifyDataSetChanged();
                    }
                }

                // Refresh states are ended only on success. The token and other-status branches do
                // not call onRefreshFinish.
                lvMyPublishProduct.onRefreshFinish();
                lvMyPublishRequest.onRefreshFinish();
                lvMyPublishWholesaler.onRefreshFinish();
            } else if (status == Constant.REQUEST_ERROR_TOKEN_CODE) {
                // A rejected token logs the user out.
                CommonMethod.doLogout(MyPublishActivity.this);
            } else {
                String message = JsonUtil.getJsonValueByKey(response,
                        "message");
                ToastUtil.showToast(MyPublishActivity.this, message);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除我的发布
     */
    private void requestHTTPDeleteMyPublish(final int delId) {

        StringRequest deleteRequest = new StringRequest(Request.Method.POST,
                "https://api.example/EasyFarmer/delPublish",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            int status = Integer.parseInt(JsonUtil
                                    .getJsonValueByKey(response,
                                            "status"));

                            // On success the current mode's counter is reset and the first page is
                            // fetched again, so the deleted row disappears. Mode 3 resets no
                            // counter here.
                            if (status == Constant.REQUEST_SUCCESS_CODE) {
                                if (publishProductOrRequestOrWholesaler
                                        .equals("1")) {
                                    pStart_index = Constant.START_INDEX;
                                } else if (publishProductOrRequestOrWholesaler
                                        .equals("2")) {
                                    rStart_index = Constant.START_INDEX;
                                }
                                getDataFromInternetOrCache();
                                ToastUtil.showToast(MyPublishActivity.this, "删除成功");

                            } else if (status == Constant.REQUEST_ERROR_TOKEN_CODE) {
                                CommonMethod.doLogout(MyPublishActivity.this);
                            } else {
                                String message = JsonUtil.getJsonValueByKey(
                                        response, "message");
                                ToastUtil.showToast(MyPublishActivity.this,
                                        message);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.showToast(MyPublishActivity.this, "与服务器连接出现异常");

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId",
                        SPUtil.get(MyPublishActivity.this,
                                "sp_user_loginId", 0).toString());
                params.put("token",
                        SPUtil.get(MyPublishActivity.this, "sp_user_token",
                                "").toString());

                // Only one id carries delId, and the other is sent as 0. Mode 1 sends delId as
                // supplyId, and any other mode sends it as requirementId.
                if (publishProductOrRequestOrWholesaler.equals("1")) {
                    params.put("supplyId", String.valueOf(delId));
                    params.put("requirementId", String.valueOf(0));
                } else {
                    params.put("supplyId", String.valueOf(0));
                    params.put("requirementId", String.valueOf(delId));
                }
                return params;
            }
        };

        RequestQueueSingleton.getInstance(MyPublishActivity.this)
                .addToRequestQueue(deleteRequest);
    }

    /**
     * Same flow as requestHTTPDeleteMyPublish, but against delExImPublish with ids sent as
     * exImSupplyId and exImRequirementId. dropDownDelete picks this method when isExImProduct is
     * true.
     */
    private void requestHTTPDeleteMyExImPublish(final int delId) {

        StringRequest deleteRequest = new StringRequest(Request.Method.POST,
                "https://api.example/EasyFarmer/delExImPublish",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            int status = Integer.parseInt(JsonUtil
                                    .getJsonValueByKey(response,
                                            "status"));

                            if (status == Constant.REQUEST_SUCCESS_CODE) {
                                if (publishProductOrRequestOrWholesaler
                                        .equals("1")) {
                                    pStart_index = Constant.START_INDEX;
                                } else if (publishProductOrRequestOrWholesaler
                                        .equals("2")) {
                                    rStart_index = Constant.START_INDEX;
                                }
                                getDataFromInternetOrCache();
                                ToastUtil.showToast(MyPublishActivity.this, "删除成功");

                            } else if (status == Constant.REQUEST_ERROR_TOKEN_CODE) {
                                CommonMethod.doLogout(MyPublishActivity.this);
                            } else {
                                String message = JsonUtil.getJsonValueByKey(
                                        response, "message");
                                ToastUtil.showToast(MyPublishActivity.this,
                                        message);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.showToast(MyPublishActivity.this, "与服务器连接出现异常");

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId",
                        SPUtil.get(MyPublishActivity.this,
                                "sp_user_loginId", 0).toString());
                params.put("token",
                        SPUtil.get(MyPublishActivity.this, "sp_user_token",
                                "").toString());

                // The mode-to-field rule matches the plain delete: mode 1 fills the supply id, and
                // any other mode fills the requirement id.
                if (publishProductOrRequestOrWholesaler.equals("1")) {
                    params.put("exImSupplyId", String.valueOf(delId));
                    params.put("exImRequirementId", String.valueOf(0));
                } else {
                    params.put("exImSupplyId", String.valueOf(0));
                    params.put("exImRequirementId", String.valueOf(delId));
                }
                return params;
            }
        };

        RequestQueueSingleton.getInstance(MyPublishActivity.this)
                .addToRequestQueue(deleteRequest);
    }
    /**
     * 刷新点击事件监听
     */
    private View.OnClickListener refreshOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The listener is set only on the no-data panel, but the id check keeps any other view
            // from triggering a reload.
            if (v.getId() == R.id.ll_mypublishfragment_nodata_show) {
                // Mode 1 resets pStart_index, and any other mode resets rStart_index before
                // fetching. In mode 3 that fetch goes to the agent endpoint.
                if (publishProductOrRequestOrWholesaler.equals("1")) {
                    pStart_index = Constant.START_INDEX;
                    loadingDialog.show();
                    getDataFromInternetOrCache();
                } else {
                    rStart_index = Constant.START_INDEX;
                    loadingDialog.show();
                    getDataFromInternetOrCache();
                }

            }

        }
    };

    /**
     * 向服务器请求批发商发布列表数据
     */
    private void requestHTTPMyPublishAgent() {
        // No mode is captured here. A reply is kept whenever the mode is 3 at the time it arrives.
        StringRequest myPublishRequest = new StringRequest(
                Request.Method.POST,
                "https://api.example/EasyFarmer/myPublishAgent", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (publishProductOrRequestOrWholesaler.equals("3")) { //切换后迟到的响应不再处理
                    doRequestMyPublishAgentListData(response);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only the wholesaler list's refresh state is ended on failure.
                loadingDialog.dismiss();
                Log.e("easyfarmer", "myPublish error:" + error.getMessage());
                lvMyPublishWholesaler.onRefreshFinish();
                // This check tests the product and requirement counters, so the panel appears
                // whenever either of them is at the start index.
                if (pStart_index == Constant.START_INDEX || rStart_index == Constant.START_INDEX) {
                    tvNoDataText.setText("与服务器连接异常,加载不到我的发布数据");
                    llNoDataShow.setVisibility(View.VISIBLE);
                    lvMyPublishRequest.setVisibility(View.GONE);
                    lvMyPublishProduct.setVisibility(View.GONE);
                    lvMyPublishWholesaler.setVisibility(View.GONE);
                }

                ToastUtil.showToast(MyPublishActivity.this, "与服务器连接出现异常");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId",
                        SPUtil.get(MyPublishActivity.this,
                                "sp_user_loginId", 0).toString());
                params.put("token",
                        SPUtil.get(MyPublishActivity.this, "sp_user_token",
                                "").toString());

                    // page is wStart_index, and no productSubordinate field is sent to this
                    // endpoint.
                    params.put("page",
                            String.valueOf(wStart_index));

                params.put("size", String.valueOf(Constant.PAGE_SIZE));

                return params;
            }
        };
        RequestQueueSingleton.getInstance(MyPublishActivity.this)
                .addToRequestQueue(myPublishRequest);

    }


    /**
     * 解析互联网返回的json数据
     *
     * @param response
     */
    private void doRequestMyPublishAgentListData(String response) {
        try {
            // The dialog closes before parsing, even if an exception follows.
            loadingDialog.dismiss();
            int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response,
                    "status"));

            if (status == Constant.REQUEST_SUCCESS_CODE) {
                System.out.println("我的发布批发商response" + response);
                String data = JsonUtil
                        .getJsonValueByKey(response, "data");
                // Gson maps the data object into MyPublishListBean. A null bean or null list would
                // throw below and land in the catch.
                MyPublishListBean myPublishListBean = new Gson().fromJson(data,MyPublishListBean.class);
                List<AgentPublishListBean> agentPublishListBeen = myPublishListBean.getAgentPublishList();
                // A first page replaces the wholesaler list.
                if (wStart_index == Constant.START_INDEX) {
                    mAgentPublishList.clear();
                }
                // An empty first page shows the no-data panel with the same text used for
                // products. An empty later page shows only a toast.
                if (agentPublishListBeen.size() == 0) {
                    if (wStart_index == Constant.START_INDEX) {
                        tvNoDataText.setText("尚未发布任何产品");
                        llNoDataShow.setVisibility(View.VISIBLE);
                        lvMyPublishProduct.setVisibility(View.GONE);
                        lvMyPublishRequest.setVisibility(View.GONE);
                        lvMyPublishWholesaler.setVisibility(View.GONE);
                    } else {
                        ToastUtil.showToast(MyPublishActivity.this, "数据已经全部加载完成");
                    }
                } else {
                    // A non-empty page shows the wholesaler list and appends to it; wStart_index
                    // is left unchanged.
                    lvMyPublishProduct.setVisibility(View.GONE);
                    lvMyPublishRequest.setVisibility(View.GONE);
                    lvMyPublishWholesaler.setVisibility(View.VISIBLE);
                    llNoDataShow.setVisibility(View.GONE);
                    for (AgentPublishListBean agentPublishListBean : agentPublishListBeen) {
                        mAgentPublishList.add(agentPublishListBean);
                    }
                }
                // The adapter is built once on mAgentPublishList; later responses only notify it.
                if (publishWholesalerAdapter == null) {
                    publishWholesalerAdapter = new MyPublishWholesalersAdapter(
                            MyPublishActivity.this, mAgentPublishList);
                    lvMyPublishWholesaler.setAdapter(publishWholesalerAdapter);
                } else {
                    publishWholesalerAdapter.notifyDataSetChanged();
                }
                // Only the wholesaler list's refresh state is ended on success.
                lvMyPublishWholesaler.onRefreshFinish();
            } else if (status == Constant.REQUEST_ERROR_TOKEN_CODE) {
                CommonMethod.doLogout(MyPublishActivity.this);
            } else {
                String message = JsonUtil.getJsonValueByKey(response,
                        "message");
                ToastUtil.showToast(MyPublishActivity.this, message);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 删除我的批发商发布
     */
    private void requestHTTPDeleteMyAgentPublish(final String agentProductId) {

        StringRequest deleteRequest = new StringRequest(Request.Method.POST,
                "https://api.example/EasyFarmer/delAgentProductInfo",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            int status = Integer.parseInt(JsonUtil
                                    .getJsonValueByKey(response,
                                            "status"));

                            // Success restarts wholesaler paging and reloads, so the removed entry
                            // leaves the list.
                            if (status == Constant.REQUEST_SUCCESS_CODE) {
                                wStart_index = Constant.START_INDEX;
                                getDataFromInternetOrCache();
                                ToastUtil.showToast(MyPublishActivity.this, "删除成功");

                            } else if (status == Constant.REQUEST_ERROR_TOKEN_CODE) {
                                CommonMethod.doLogout(MyPublishActivity.this);
                            } else {
                                String message = JsonUtil.getJsonValueByKey(
                                        response, "message");
                                ToastUtil.showToast(MyPublishActivity.this,
                                        message);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.showToast(MyPublishActivity.this, "与服务器连接出现异常");

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId",
                        SPUtil.get(MyPublishActivity.this,
                                "sp_user_loginId", 0).toString());
                params.put("token",
                        SPUtil.get(MyPublishActivity.this, "sp_user_token",
                                "").toString());

                    // agentProductId is sent exactly as given and is the only item-specific field.
                    params.put("agentProductId", agentProductId);


                return params;
            }
        };

        RequestQueueSingleton.getInstance(MyPublishActivity.this)
                .addToRequestQueue(deleteRequest);
    }

    /**
     * 删除按钮下拉菜单
     */
    public void dropDownDeleteWholesaler(final String agentProductId) {
        // Same popup setup as dropDownDelete, but delete always targets the agent endpoint
        // whatever the current mode is.
        View view = getLayoutInflater().inflate(
                R.layout.popup_window_delete, null);
        mDeletePopupWindow = new PopupWindow(view,LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mDeletePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDeletePopupWindow.setFocusable(true);
        mDeletePopupWindow.setOutsideTouchable(true);
        mDeletePopupWindow.showAsDropDown(ivAnchor,0,0);

        Button btnDelete = (Button) view.findViewById(R.id.my_publish_btn_delete);
        btnDelete.setText("删除本条发布");
        Button btnCancel = (Button) view.findViewById(R.id.my_publish_btn_cancel);

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestHTTPDeleteMyAgentPublish(agentProductId);
                // Notifies immediately, before the server replies. The list itself changes only
                // through the reload after a successful delete.
                publishWholesalerAdapter.notifyDataSetChanged();
                mDeletePopupWindow.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDeletePopupWindow.dismiss();
            }
        });
    }

    /**
     * 进入批发商详情
     * @param agentPublishListBean 详情信息
     */
    public void toWholesalersDetailActivity(AgentPublishListBean agentPublishListBean) {
        // The bean is passed as an extra under agentPublishListBean, which requires the model to
        // be Serializable or Parcelable.
        Intent wholesalersDetailIntent = new Intent(this,MyWholesalersPublishDetailActivity.class);
        wholesalersDetailIntent.putExtra("agentPublishListBean",agentPublishListBean);
        startActivity(wholesalersDetailIntent);
    }

    /**
     * 注册广播
     */
    private void registerBroadcast() {
        // Only the one action is added to the filter. The receiver stays registered until
        // onDestroy.
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalrinex.easyfarmer.change.avator");
        registerReceiver(mBroadcastReceiver,
                intentFilter);
    }

    private class MyBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any matching broadcast resets pStart_index and fetches for the current mode. Modes 2
            // and 3 keep their own counters, so in mode 2 with rStart_index advanced, the fetch
            // requests that later page and appends to the list.
            pStart_index=Constant.START_INDEX;
            MyPublishActivity.this.getDataFromInternetOrCache();
        }
    }
    @Override
    protected void onDestroy() {

        super.onDestroy();
        // The null check covers the case where registerBroadcast never ran. Unregistering keeps
        // the receiver from outliving the activity.
        if(mBroadcastReceiver!=null ){
            unregisterReceiver(mBroadcastReceiver);
        }

    }
}
