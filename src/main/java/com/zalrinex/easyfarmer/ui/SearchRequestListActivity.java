/*
 * Shows a paged, pull-to-refresh list of requirement records of one kind, plant or raise, chosen
 * first by the "plant_or_raise" intent extra and then by a radio group. Every load goes through
 * getDataFromInternetOrCache. When online it posts a query to the server; when offline it reads a
 * cached page keyed by kind and page number. Either way the JSON reaches
 * doRequestSalerSearchListData, which fills the shared mProductList and creates or notifies the
 * adapter of the visible list. The fields start_index, queryName and isSortByNumber make up the
 * query: each fresh query resets start_index to Constant.START_INDEX, and each page with rows
 * moves it on by one. Name search and the sort-by-time and sort-by-sales rows change these fields
 * and reload from the first page.
 */
package com.zalrinex.easyfarmer.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalrinex.easyfarmer.Constant;
import com.zalrinex.easyfarmer.ExitApplication;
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

public class SearchRequestListActivity extends Activity
{

    private ImageView ivListMenu;                    // 菜单选项imageview
    private ImageView ivListBack;                    // 返回按钮
    private ImageView ivIWantPublish;                // "我要发布"按钮
    private ImageView ivWarnPublish;                 // "告诉情况，去发布"按钮
    private RefreshListView lvPlantRequest;          // 种植需求列表
    private RefreshListView lvRaiseRequest;          // 养殖需求列表
    private RadioGroup rgSelectWhat;                 // 种植/养殖需求单选按钮
    private RadioButton rbSearchRaise;               // 养殖
    private RadioButton rbSearchPlant;               // 种植
    private PlantAdapter prAdapter;                  // 种植需求的适配器
    private RaiseAdapter rrAdapter;                  // 养殖需求的适配器
    private LinearLayout llNoDataShow;               // 没有数据显示
    private LinearLayout llSortByTime;               // 按时间排序
    private LinearLayout llSortByNumber;             // 按销售量排序
    private TextView tvNoDataRefresh;                // 暂时没有数据，刷新按钮
    private TextView tvNoDataText;                   // 暂时没有数据
    /**
     * Extra hint line of the empty-state panel: shown with a publish hint when a first page comes
     * back empty, hidden on a connection error.
     */
    private TextView tvNoDataFind;
    private LinearLayout llShowSortByName;           // 根据商品名查找布局
    private LinearLayout llSortByWhat;               // 排序条件布局：时间，销量
    private EditText etSortByName;                   // 根据商品名查找编辑
    private Button btnSortByNameOk;                  // 根据商品名查找确定按钮
    private Button btnSortByNameCancel;              // 根据商品名查找取消按钮

    /**
     * Sent to the server as isCountASC. Each kind switch resets it to 0, so sorting by sales lasts
     * only within one kind.
     */
    private int isSortByNumber = 0;                  // 是否按销量排序，0为不排序，1为排序
    /**
     * Holds "plant" or "raise" from the intent extra or the radio group. The cache key, the
     * request type, which list is shown and which adapter is used all follow it. Code calls equals
     * on it, so it must be set before any load.
     */
    private String plantOrRaise;                   // 是种植需求还是养殖需求
    /**
     * Page number of the next request, sent as page and used in the cache key. While it equals
     * Constant.START_INDEX, the next successful response replaces the list instead of appending to
     * it.
     */
    private int start_index = Constant.START_INDEX; // 起始下标
    /**
     * One list backs whichever adapter is current. Both kinds share it, which is why switching
     * kind clears it.
     */
    private List<Product> mProductList;              // 商品列表数据
    /**
     * An empty string means no name filter. It is sent as productName on every request.
     */
    private String queryName = "";                   // 根据商品名查询
    /**
     * Shown before a fresh load and dismissed on a response, on an error, or on the offline path.
     */
    private LoadingDialog loadingDialog;
    // 微信API
    private IWXAPI api = WXAPIFactory.createWXAPI(this, null);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before initWidget looks up views. initWidget must run before
        // getData, because getData's setChecked relies on the radio group listener that initWidget
        // installs.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_saler_search_request_list);

        ExitApplication.getInstance().addActivity(this);

        initWidget();
        getData();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Forwarded to the analytics agent; onPause makes the matching call.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 初始化组件
     */
    private void initWidget()
    {
        // Registers the WeChat API object that both adapters later receive.
        api.registerApp("YOUR_WX_APP_ID");
        ivIWantPublish = (ImageView) findViewById(R.id.iv_salersearchrequestlist_i_want_publish);
        ivListBack = (ImageView) findViewById(R.id.iv_salersearchrequestlist_back);
        ivListMenu = (ImageView) findViewById(R.id.iv_salersearchrequestlist_menu);
        rgSelectWhat = (RadioGroup) findViewById(R.id.rg_salersearchrequestlist_select_type);
        rbSearchRaise = (RadioButton) findViewById(R.id.rb_salersearchrequestlist_searchRaise);
        rbSearchPlant = (RadioButton) findViewById(R.id.rb_salersearchrequestlist_searchPlant);
        lvPlantRequest = (RefreshListView) findViewById(R.id.rlv_salersearchrequestlist_plant);
        lvRaiseRequest = (RefreshListView) findViewById(R.id.rlv_salersearchrequestlist_raise);
        // Back, menu, publish and the empty-state publish image share one listener that branches
        // on view id.
        ivIWantPublish.setOnClickListener(plantOrRaiseListOnclickListener);
        ivListBack.setOnClickListener(plantOrRaiseListOnclickListener);
        ivListMenu.setOnClickListener(plantOrRaiseListOnclickListener);
        llNoDataShow = (LinearLayout) findViewById(R.id.ll_salersearchrequestlist_nodata_show);
        tvNoDataRefresh = (TextView) findViewById(R.id.tv_salersearchrequestlist_nodata_refresh);
        tvNoDataText = (TextView) findViewById(R.id.tv_salersearchrequestlist_nodata_text);
        tvNoDataFind = (TextView) findViewById(R.id.tv_salersearchrequestlist_nodata_find);
        ivWarnPublish = (ImageView) findViewById(R.id.iv_warn_publish_product);
        ivWarnPublish.setOnClickListener(plantOrRaiseListOnclickListener); // 告诉情况，去发布
        llShowSortByName = (LinearLayout) findViewById(R.id.ll_sort_by_name);
        etSortByName = (EditText) findViewById(R.id.et_sort_by_name);
        btnSortByNameOk = (Button) findViewById(R.id.btn_ok);
        btnSortByNameCancel = (Button) findViewById(R.id.btn_cancel);
        // The two search buttons and the two sort rows share showSortByNameOnClickListener, which
        // also branches on view id.
        btnSortByNameOk.setOnClickListener(showSortByNameOnClickListener);
        btnSortByNameCancel.setOnClickListener(showSortByNameOnClickListener);
        llSortByWhat = (LinearLayout) findViewById(R.id.ll_salersearchrequestlist_sortbywhat);
        llSortByTime = (LinearLayout) findViewById(R.id.ll_salersearchrequestlist_sortByTime);
        llSortByNumber = (LinearLayout) findViewById(R.id.ll_salersearchrequestlist_sortByNumber);
        llSortByTime.setOnClickListener(showSortByNameOnClickListener);
        llSortByNumber.setOnClickListener(showSortByNameOnClickListener);

        // Created once and never replaced. Every adapter built later wraps this same list, which
        // loads clear and fill in place.
        mProductList = new ArrayList<Product>();
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setTitle("数据加载中...");

        // Fires whenever the checked button changes, including the programmatic setChecked in
        // getData. It therefore drives the first load as well as user switches.
        rgSelectWhat.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                switch (checkedId)
                {
                case R.id.rb_salersearchrequestlist_searchRaise:
                    plantOrRaise = "raise";
                    // The list is cleared before reloading, so rows from the other type never mix
                    // with the new results. The adapter of the list about to show is told so.
                    mProductList.clear();
                    if (rrAdapter != null)
                    {
                        rrAdapter.notifyDataSetChanged();
                    }
                    selectedSearchRaiseRequest(); // 养殖需求
                    break;
                case R.id.rb_salersearchrequestlist_searchPlant:
                    plantOrRaise = "plant";
                    mProductList.clear();
                    if (prAdapter != null)
                    {
                        prAdapter.notifyDataSetChanged();
                    }
                    selectedSearchPlantRequest(); // 种植需求
                    break;
                }

            }
        });

        lvPlantRequest.setOnRefreshListener(new OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Pull-to-refresh goes back to the first page, so the response replaces the rows.
                // Load-more keeps start_index, which the last page with rows already advanced, so
                // it fetches the following page.
                start_index = Constant.START_INDEX;
                getDataFromInternetOrCache();
            }

            @Override
            public void onLoadMoring()
            {
                getDataFromInternetOrCache();
            }
        });

        lvPlantRequest.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Subtracting one turns the list position into an adapter row, so position 1
                // toggles row 0. The adapter exists by then, because rows appear only after a
                // success has set it.
                prAdapter.changeImageVisable(view, position - 1);
            }
        });

        lvRaiseRequest.setOnRefreshListener(new OnRefreshListener()
        {

            @Override
            public void onRefresh()
            {
                // Same paging rules as the plant list: refresh restarts at the first page,
                // load-more continues from start_index.
                start_index = Constant.START_INDEX;
                getDataFromInternetOrCache();
            }

            @Override
            public void onLoadMoring()
            {
                getDataFromInternetOrCache();
            }
        });

        lvRaiseRequest.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Same one-row offset as the plant list.
                rrAdapter.changeImageVisable(view, position - 1);
            }
        });
    }

    /**
     * 控件点击事件
     */
    private View.OnClickListener plantOrRaiseListOnclickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
            case R.id.iv_salersearchrequestlist_menu:
                // 跳转到个人中心
                Intent intentMenu = new Intent(SearchRequestListActivity.this, PersonalCenterActivity.class);
                startActivity(intentMenu);
                break;
            case R.id.iv_salersearchrequestlist_i_want_publish:
                Intent iWantPublishIntent = new Intent(SearchRequestListActivity.this, PublishRequestActivity.class);
                // Passes the current kind on so the publish screen opens for the same kind as this
                // list.
                iWantPublishIntent.putExtra("plant_or_raise", plantOrRaise);
                startActivity(iWantPublishIntent);
                break;
            case R.id.iv_salersearchrequestlist_back:
                finish();
                break;
            case R.id.iv_warn_publish_product:
                // plantOrRaise comes from the starting intent or the radio group. Any value
                // other than "plant" opens the raise screen.
                if (plantOrRaise.equals("plant"))
                {
                    Intent intent = new Intent(SearchRequestListActivity.this, IHavePlantActivity.class);
                    startActivity(intent);
                }
                else
                {
                    Intent intent = new Intent(SearchRequestListActivity.this, IHaveRaiseActivity.class);
                    startActivity(intent);
                }
                break;
            }
        }
    };

    /**
     * 按商品名称查找
     */
    private View.OnClickListener showSortByNameOnClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            // Besides name search, this listener handles the two sort rows. Every branch that
            // reloads first resets start_index, so the result replaces the list rather than
            // extending it.
            switch (v.getId())
            {
            case R.id.btn_ok:
                // The keyboard is hidden after doSortByName even when that method rejects an empty
                // name.
                doSortByName();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etSortByName.getWindowToken(), 0);
                break;
            case R.id.btn_cancel:
                // Cancel drops the name filter and hides the sort rows but leaves isSortByNumber
                // as it was, so the reload keeps the last chosen order.
                etSortByName.setText("");
                queryName = "";
                llSortByWhat.setVisibility(View.GONE);
                start_index = Constant.START_INDEX;
                loadingDialog.setTitle("数据加载中,请稍候...");
                loadingDialog.show();
                getDataFromInternetOrCache();
                break;
            case R.id.ll_salersearchrequestlist_sortByTime:
                // Only the order flag changes and queryName stays. The sort rows are made visible
                // only by doSortByName, so these branches re-sort the current name search.
                isSortByNumber = 0;
                start_index = Constant.START_INDEX;
                loadingDialog.setTitle("加载数据中,请稍候...");
                loadingDialog.show();
                getDataFromInternetOrCache();
                break;
            case R.id.ll_salersearchrequestlist_sortByNumber:
                isSortByNumber = 1;
                start_index = Constant.START_INDEX;
                loadingDialog.setTitle("加载数据中,请稍候...");
                loadingDialog.show();
                getDataFromInternetOrCache();
                break;
            }
        }
    };

    //按照商品名查询
    private void doSortByName()
    {
        // An empty field shows a toast and leaves the filter and the list as they were. Text made
        // only of spaces passes this check and is sent unchanged.
        if (etSortByName.getText().toString().equals(""))
        {
            ToastUtil.showToast(this, "产品名称不能为空");
            return;
        }
        queryName = etSortByName.getText().toString();
        // Showing the sort rows lets the user reorder the filtered results by time or by sales.
        llSortByWhat.setVisibility(View.VISIBLE);
        loadingDialog.setTitle("正在搜索相关数据,请稍候...");
        loadingDialog.show();
        start_index = Constant.START_INDEX;
        getDataFromInternetOrCache();
    }

    /**
     * 获取种植产品或养殖产品列表数据
     */
    private void getData()
    {
        // The extra must be present, since equals is called on it. A value other than "plant" or
        // "raise" checks no button and loads nothing.
        plantOrRaise = getIntent().getStringExtra("plant_or_raise");
        if (plantOrRaise.equals("plant"))
        {
            // setChecked on a button not checked yet fires the radio group listener, which runs the
            // matching select method and so makes the initial load; only an already checked one
            // loads here.
            boolean checked = rbSearchPlant.isChecked();
            rbSearchPlant.setChecked(true);
            if (checked)
            {
                selectedSearchPlantRequest();
            }
        }
        else if (plantOrRaise.equals("raise"))
        {
            boolean checked = rbSearchRaise.isChecked();
            rbSearchRaise.setChecked(true);
            if (checked)
            {
                selectedSearchRaiseRequest();
            }
        }
    }

    /**
     * 需求搜索农户需求，养殖
     */
    private void selectedSearchRaiseRequest()
    {
        // Starts a fresh raise listing. It clears the name filter and the sort flag, shows only
        // the raise list, paints the shared panels in the raise colour, and loads from the first
        // page.
        etSortByName.setText("");
        queryName = "";
        isSortByNumber = 0;
        llNoDataShow.setVisibility(View.GONE);
        lvPlantRequest.setVisibility(View.GONE);
        lvRaiseRequest.setVisibility(View.VISIBLE);
        lvRaiseRequest.setBackgroundColor(getResources().getColor(R.color.raise_list_bgcolor));
        llNoDataShow.setBackgroundColor(getResources().getColor(R.color.raise_list_bgcolor));
        rgSelectWhat.setBackgroundColor(getResources().getColor(R.color.raise_list_bgcolor));
        llShowSortByName.setBackgroundColor(getResources().getColor(R.color.raise_list_bgcolor));
        llSortByWhat.setBackgroundColor(getResources().getColor(R.color.raise_list_bgcolor));
        llSortByWhat.setVisibility(View.GONE);
        start_index = Constant.START_INDEX;
        loadingDialog.setTitle("数据加载中,请稍候...");
        loadingDialog.show();
        // Clearing the adapter makes the next successful response build a new RaiseAdapter and
        // attach it, instead of notifying one bound to the earlier listing.
        rrAdapter = null;
        getDataFromInternetOrCache();
    }

    /**
     * 需求搜索农户需求，种植
     */
    private void selectedSearchPlantRequest()
    {
        // Mirror of selectedSearchRaiseRequest for the plant kind, with the plant colour and the
        // plant list.
        etSortByName.setText("");
        queryName = "";
        isSortByNumber = 0;
        llNoDataShow.setVisibility(View.GONE);
        lvPlantRequest.setVisibility(View.VISIBLE);
        lvRaiseRequest.setVisibility(View.GONE);

        lvPlantRequest.setBackgroundColor(getResources().getColor(R.color.plant_list_bgcolor));
        llNoDataShow.setBackgroundColor(getResources().getColor(R.color.plant_list_bgcolor));
        rgSelectWhat.setBackgroundColor(getResources().getColor(R.color.plant_list_bgcolor));
        llShowSortByName.setBackgroundColor(getResources().getColor(R.color.plant_list_bgcolor));
        llSortByWhat.setBackgroundColor(getResources().getColor(R.color.plant_list_bgcolor));
        llSortByWhat.setVisibility(View.GONE);
        start_index = Constant.START_INDEX;
        loadingDialog.setTitle("数据加载中,请稍候...");
        loadingDialog.show();
        // Cleared for the same reason as rrAdapter in the raise method: the next success attaches
        // a fresh PlantAdapter.
        prAdapter = null;
        getDataFromInternetOrCache();
    }

    /**
     * 通过网络或已经存在的缓存数据获取要加载的数据列表
     */
    private void getDataFromInternetOrCache()
    {
        // 数据在缓存中的存放的形式为 plant_SalerSearchRequestList_start_index  或 raise_SalerSearchRequestList_start_index

        // 得到缓存数据存放的键值
        String cache_key = plantOrRaise.equals("plant") ? "plant_SalerSearchRequestList_" + start_index
                : "raise_SalerSearchRequestList_" + start_index;
        // 判断网络是否可以连接
        if (ConnectionUtil.isOnline(SearchRequestListActivity.this))
        {
            // 网络可以连接，请求网络
            requestHTTPQueryProductByCondition();
        }
        else
        {
            // 网络不能连接，读取缓存数据
            loadingDialog.dismiss();
            // Both lists are told to stop refreshing, whichever one started the refresh.
            lvPlantRequest.onRefreshFinish();
            lvRaiseRequest.onRefreshFinish();
            // The key holds only kind and page, for example raise_SalerSearchRequestList_3 for
            // kind "raise" with start_index 3. The page read is whatever was last saved under that
            // key, whatever name filter or order it was fetched with.
            String cacheJsonData = (String) CacheUtil.readObject(SearchRequestListActivity.this, cache_key);

            if (!StringUtil.isNull(cacheJsonData))
            {
                // Cached JSON goes through the same parser as a live response, so a cached page
                // with rows also advances start_index.
                doRequestSalerSearchListData(cacheJsonData);
            }
            else
            {
                // With no cached page the rows already shown stay as they are.
                ToastUtil.showToast(SearchRequestListActivity.this, "网络连接异常，请稍候再试...");
            }
        }
    }

    /**
     * 搜索种植->访问服务器数据
     */
    private void requestHTTPQueryProductByCondition()
    {
        // POST request whose form body comes from getParams below. Volley calls getParams when it
        // builds the body, so the fields are read at send time.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://server.example/EasyFarmer/getRequireByCondition", new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                // Computed before doRequestSalerSearchListData advances start_index, so the
                // response is saved under the page it was requested for.
                String cache_key = plantOrRaise.equals("plant") ? "plant_SalerSearchRequestList_" + start_index
                        : "raise_SalerSearchRequestList_" + start_index;
                if (String.valueOf(Constant.REQUEST_SUCCESS_CODE).equals(JsonUtil.getJsonValueByKey(response, "status"))) { //只缓存成功的数据
                    CacheUtil.saveObject(SearchRequestListActivity.this, response, cache_key);
                }
                // Responses whose status is not success are still passed on, so their server
                // message is shown.
                doRequestSalerSearchListData(response);
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {

                // On the first page, the list area is replaced by a connection-error panel that
                // reloads when tapped. A failed load-more keeps the rows already shown and only
                // shows a toast.
                loadingDialog.dismiss();
                lvPlantRequest.onRefreshFinish();
                lvRaiseRequest.onRefreshFinish();

                if (start_index == Constant.START_INDEX)
                {
                    if (plantOrRaise.equals("plant"))
                    {
                        llNoDataShow.setBackgroundColor(getResources().getColor(R.color.plant_list_bgcolor));
                    }
                    else
                    {
                        llNoDataShow.setBackgroundColor(getResources().getColor(R.color.raise_list_bgcolor));
                    }
                    tvNoDataText.setText("与服务器连接异常，加载不到数据...");
                    tvNoDataFind.setVisibility(View.GONE);
                    lvPlantRequest.setVisibility(View.GONE);
                    lvRaiseRequest.setVisibility(View.GONE);
                    llNoDataShow.setVisibility(View.VISIBLE);
                    tvNoDataRefresh.setVisibility(View.VISIBLE);
                    // Tapping the panel goes to refreshOnClickListener, which reloads from the
                    // first page.
                    llNoDataShow.setOnClickListener(refreshOnClickListener);
                }

                Log.e("easyfarmer", "getRequireByCondition error :" + error.getMessage());
                ToastUtil.showToast(SearchRequestListActivity.this, "与服务器连接出现异常");
            }
        })
        {
            //在这里设置需要post的参数
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<String, String>();
                if (plantOrRaise.equals("plant"))
                {
                    // The server tells the two kinds apart by these type values. Any other
                    // plantOrRaise value sends no type.
                    params.put("type", "种");
                }
                else if (plantOrRaise.equals("raise"))
                {
                    params.put("type", "养");
                }
                // page is start_index and size is Constant.PAGE_SIZE, so each response holds at
                // most one page of rows.
                params.put("page", String.valueOf(start_index));
                params.put("size", String.valueOf(Constant.PAGE_SIZE));
                params.put("productSubordinate", "需求");
                // queryName is always sent, and is empty when no name search is active.
                params.put("productName", queryName);
                params.put("isCountASC", String.valueOf(isSortByNumber));
                return params;
            }
        };
        // Queued on the shared request queue. This method returns at once, and the listeners above
        // run when the reply or the error arrives.
        RequestQueueSingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    private View.OnClickListener refreshOnClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
            // Attached only to the no-data panel after a connection error. It reloads the first
            // page with the current kind, name and order.
            case R.id.ll_salersearchrequestlist_nodata_show:
                start_index = Constant.START_INDEX;
                loadingDialog.show();
                getDataFromInternetOrCache();
                break;
            }
        }
    };

    /**
     * 处理HTTP返回的列表数据
     */
    private void doRequestSalerSearchListData(String result)
    {
        try
        {
            // Applies one list response, from the network or from the cache. A first-page response
            // replaces mProductList, a later page appends to it, and start_index moves on only
            // when rows arrive.
            loadingDialog.dismiss();
            String status = JsonUtil.getJsonValueByKey(result, "status");
            // A non-numeric status throws NumberFormatException. The catch below finishes the
            // refresh and tells the user, and the loading dialog has already been dismissed.
            if (Integer.parseInt(status) == Constant.REQUEST_SUCCESS_CODE)
            {
                System.out.println("列表数据"+result);
                // Rows are read from data.requirementList in the response JSON.
                String data = JsonUtil.getJsonValueByKey(result, "data");
                String requirementList = JsonUtil.getJsonValueByKey(data, "requirementList");
                List<Product> productList = new ArrayList<Product>();
                productList = JsonUtil.parseProductList(requirementList);
                if (start_index == Constant.START_INDEX) // 刷新，清除原有数据
                {
                    mProductList.clear();
                }
                // An empty page on the first load replaces both lists with the empty-state panel
                // and its publish prompt. On a later page it only reports that everything is
                // loaded, and start_index stays unchanged, so another load-more asks for the same
                // page again.
                if (productList.size() == 0)
                {
                    if (start_index == Constant.START_INDEX) // 第一次加载，没有数据
                    {
                        if (plantOrRaise.equals("plant"))
                        {
                            llNoDataShow.setBackgroundColor(getResources().getColor(R.color.plant_list_bgcolor));
                        }
                        else
                        {
                            llNoDataShow.setBackgroundColor(getResources().getColor(R.color.raise_list_bgcolor));
                        }
                        tvNoDataText.setText("暂时没有您要的内容");
                        tvNoDataFind.setVisibility(View.VISIBLE);
                        tvNoDataFind.setText("您可以发布产品让需求方来找您");
                        ivWarnPublish.setVisibility(View.VISIBLE);
                        tvNoDataRefresh.setVisibility(View.GONE);
                        llNoDataShow.setVisibility(View.VISIBLE);//没有搜索到相关内容
                        lvPlantRequest.setVisibility(View.GONE);
                        lvRaiseRequest.setVisibility(View.GONE);
                    }
                    else
                    {
                        ToastUtil.showToast(SearchRequestListActivity.this, "数据已经全部加载完成");
                    }
                }
                else
                {
                    if (plantOrRaise.equals("plant"))
                    {
                        lvPlantRequest.setVisibility(View.VISIBLE);
                        lvRaiseRequest.setVisibility(View.GONE);
                    }
                    else
                    {
                        lvPlantRequest.setVisibility(View.GONE);
                        lvRaiseRequest.setVisibility(View.VISIBLE);
                    }
                    llNoDataShow.setVisibility(View.GONE);
                    // For example, if start_index is START_INDEX and the first page brings rows,
                    // it becomes START_INDEX+1. The next load-more requests that page, and a
                    // successful reply is cached under it.
                    start_index += 1;
                    for (Product item : productList)
                    {
                        mProductList.add(item);
                    }
                }
                // The adapter for the current kind is created on the first success after a kind
                // switch, because the select methods clear it. Otherwise it is only notified,
                // since it already wraps mProductList.
                if (plantOrRaise.equals("plant")) // 种植需求
                {
                    if (prAdapter == null) // 首次加载，创建适配器
                    {
                        prAdapter = new PlantAdapter(api, SearchRequestListActivity.this, mProductList, 2, "12");
                        lvPlantRequest.setAdapter(prAdapter);
                    }
                    else // 获取到了数据，刷新数据
                    {
                        prAdapter.notifyDataSetChanged();
                    }
                    // Ends the pull or load-more state only after the adapter holds the new rows.
                    lvPlantRequest.onRefreshFinish();
                }
                else // 养殖需求
                {
                    if (rrAdapter == null) // 首次加载，创建适配器
                    {
                        rrAdapter = new RaiseAdapter(api, SearchRequestListActivity.this, mProductList, 2, "12");
                        lvRaiseRequest.setAdapter(rrAdapter);
                    }
                    else // 获取到了数据，刷新数据
                    {
                        rrAdapter.notifyDataSetChanged();
                    }
                    lvRaiseRequest.onRefreshFinish();
                }
            }
            else
            {
                // A status other than success leaves the rows as they were and shows the server's
                // message field.
                lvPlantRequest.onRefreshFinish();
                lvRaiseRequest.onRefreshFinish();
                ToastUtil.showToast(SearchRequestListActivity.this, JsonUtil.getJsonValueByKey(result, "message"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any parse failure ends up here. The dialog was already dismissed at the top of the
            // try, so only the refresh state and a toast remain to handle.
            lvPlantRequest.onRefreshFinish();
            lvRaiseRequest.onRefreshFinish();
            ToastUtil.showToast(SearchRequestListActivity.this, "与服务器连接出现异常");
        }
    }
}
