/*
 * Shows a paged, pull-to-refresh list of international purchase requests in one of two modes,
 * "plant" or "raise", picked from the launching intent and switchable with a radio group. Every
 * load goes through getDataFromInternetOrCache. When online it posts a condition query with
 * Volley; when offline it reads a cached page keyed by mode and page index.
 * doRequestSalerSearchListData then parses the JSON, fills the shared mProductList and binds or
 * refreshes that mode's adapter. The fields plantOrRaise, start_index, queryName and
 * isSortByNumber form the query state that all handlers share; they change it and then load, while
 * a separate request fetches a small advertisement.
 */
package com.zalrinex.easyfarmer.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalrinex.easyfarmer.CommonMethod;
import com.zalrinex.easyfarmer.Constant;
import com.zalrinex.easyfarmer.ExitApplication;
import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.adapter.InternationalPlantRequestAdapter;
import com.zalrinex.easyfarmer.adapter.InternationalRaiseRequestAdapter;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.model.InternationalRequest;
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

public class InternationalIWantBuyActivity extends Activity {

	private ImageView ivIWantPublish;// 我要发布按钮
	private ImageView ivListBack;// 返回按钮
	private ImageView ivListMenu;// 个人中心按钮
	private RefreshListView lvRaiseRequest;// 求养
	private RefreshListView lvPlantRequest;// 求种
	private RadioButton rbSearchRaise;
	private RadioButton rbSearchPlant;
	private RadioGroup rgSelectWhat;
	private LinearLayout llNoDataShow;
	private TextView tvNoDataText;
	private TextView tvNoDataRefresh;
	private TextView tvNoDataFind;// 表示可以去发表产品
	private ImageView ivWarnPublish;// 提示去发表产品
	private LoadingDialog loadingDialog;
	private ImageView ivSearchRequest; // 搜索图标
	private LinearLayout llSearchTop;
	private LinearLayout llShowSortByName, llSortByWhat, llSortByTime,
			llSortByNumber;
	private EditText etSortByName;
	private Button btnSortByNameOk, btnSortByNameCancel;
	private RelativeLayout rlSmallAd;
	private ImageView ivAdImage;

	// 进入时的模式：plant 或 raise
	private String plantOrRaise;
	/**
	 * One list instance is handed to whichever adapter gets built, so clearing or appending here
	 * changes the rows that list shows. Each mode switch clears it before the first load.
	 */
	private List<InternationalRequest> mProductList;
	private InternationalPlantRequestAdapter prAdapter;
	private InternationalRaiseRequestAdapter rrAdapter;
	/**
	 * Holds 0 or 1 and is sent as isCountASC. Mode switches and the sort-by-time row set 0; the
	 * sort-by-number row sets 1.
	 */
	private int isSortByNumber = 0;
	/**
	 * Page index sent as "page" and used in the cache key. Every fresh load resets it to
	 * Constant.START_INDEX, and only a successful non-empty page advances it. So after the first
	 * page loads with rows it is START_INDEX + 1, and the next load-more asks for that page.
	 */
	private int start_index = Constant.START_INDEX;
	/**
	 * Sent as productName on every query. It stays the empty string until a search is confirmed,
	 * and cancel or a mode switch clears it again.
	 */
	private String queryName = "";
	/**
	 * Created during field initialization with this activity as context, then registered in
	 * initWidget and passed to both adapters.
	 */
	private IWXAPI api = WXAPIFactory.createWXAPI(this, null);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_international_iwant_buy);
		ExitApplication.getInstance().addActivity(this);

		// Must run before getData, because getData checks the radio buttons and, through their
		// listener, uses the lists, dialog and mProductList created here.
		initWidget();
		getData();
		requestHTTPGetAdvertise();
	}

	/**
	 * Looks up the views, wires every click, refresh and checked-change listener, and creates the
	 * loading dialog and product list. Nothing may load before this runs.
	 */
	private void initWidget() {

		// 将应用的appid注册到微信
		api.registerApp("YOUR_WECHAT_APP_ID");
		// ad
		rlSmallAd = (RelativeLayout) findViewById(R.id.rl_small_ad);
		ivAdImage = (ImageView) findViewById(R.id.iv_ad_image);

		llSearchTop = (LinearLayout) findViewById(R.id.ll_search_top);
		ivSearchRequest = (ImageView) findViewById(R.id.iv_search_request);

		ivIWantPublish = (ImageView) findViewById(R.id.iv_salersearchrequestlist_i_want_publish);// 我要发布按钮
		ivListBack = (ImageView) findViewById(R.id.iv_salersearchrequestlist_back);// 返回按钮
		ivListMenu = (ImageView) findViewById(R.id.iv_salersearchrequestlist_menu);// 个人中心按钮
		rgSelectWhat = (RadioGroup) findViewById(R.id.rg_salersearchrequestlist_select_type);
		rbSearchRaise = (RadioButton) findViewById(R.id.rb_salersearchrequestlist_searchRaise);
		rbSearchPlant = (RadioButton) findViewById(R.id.rb_salersearchrequestlist_searchPlant);
		lvPlantRequest = (RefreshListView) findViewById(R.id.rlv_salersearchrequestlist_plant);
		lvRaiseRequest = (RefreshListView) findViewById(R.id.rlv_salersearchrequestlist_raise);

		// 设置按钮的点击事件
		ivIWantPublish.setOnClickListener(plantOrRaiseListOnclickListener);
		ivListBack.setOnClickListener(plantOrRaiseListOnclickListener);
		ivListMenu.setOnClickListener(plantOrRaiseListOnclickListener);
		ivSearchRequest.setOnClickListener(plantOrRaiseListOnclickListener);
		llNoDataShow = (LinearLayout) findViewById(R.id.ll_salersearchrequestlist_nodata_show);
		tvNoDataRefresh = (TextView) findViewById(R.id.tv_salersearchrequestlist_nodata_refresh);
		tvNoDataText = (TextView) findViewById(R.id.tv_salersearchrequestlist_nodata_text);
		tvNoDataFind = (TextView) findViewById(R.id.tv_salersearchrequestlist_nodata_find);
		ivWarnPublish = (ImageView) findViewById(R.id.iv_warn_publish_product);
		ivWarnPublish.setOnClickListener(plantOrRaiseListOnclickListener);

		llShowSortByName = (LinearLayout) findViewById(R.id.ll_sort_by_name);
		etSortByName = (EditText) findViewById(R.id.et_sort_by_name);
		btnSortByNameOk = (Button) findViewById(R.id.btn_ok);
		btnSortByNameCancel = (Button) findViewById(R.id.btn_cancel);
		btnSortByNameOk.setOnClickListener(showSortByNameOnClickListener);
		btnSortByNameCancel.setOnClickListener(showSortByNameOnClickListener);

		llSortByWhat = (LinearLayout) findViewById(R.id.ll_salersearchrequestlist_sortbywhat);
		llSortByTime = (LinearLayout) findViewById(R.id.ll_salersearchrequestlist_sortByTime);
		llSortByNumber = (LinearLayout) findViewById(R.id.ll_salersearchrequestlist_sortByNumber);
		llSortByTime.setOnClickListener(showSortByNameOnClickListener);
		llSortByNumber.setOnClickListener(showSortByNameOnClickListener);
		// Created before any adapter exists, because both adapters are built later around this
		// same instance.
		mProductList = new ArrayList<InternationalRequest>();

		loadingDialog = new LoadingDialog(this);
		loadingDialog.setTitle("数据加载中...");

		// Sets plantOrRaise before loading, because the cache key, request parameters and parser
		// all read it. The list is cleared first so the new mode does not show the old mode's
		// rows.
		rgSelectWhat
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.rb_salersearchrequestlist_searchPlant:
							plantOrRaise = "plant";
							mProductList.clear();
							selectedSearchPlantRequest();
							break;
						case R.id.rb_salersearchrequestlist_searchRaise:
							plantOrRaise = "raise";
							mProductList.clear();
							selectedSearchRaiseRequest();
							break;
						}

					}
				});
		// A refresh resets to the first page. A load-more keeps start_index, which the last
		// successful non-empty page already advanced.
		lvPlantRequest.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				start_index = Constant.START_INDEX;
				getDataFromInternetOrCache();
			}

			@Override
			public void onLoadMoring() {
				// 加载更多
				getDataFromInternetOrCache();
			}
		});
		lvPlantRequest.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int postion, long id) {
				// 列表含头部视图，位置需减一
				prAdapter.changeImageVisable(view, postion - 1);
				// Only the plant list hides the small ad on item click; the raise list's handler
				// leaves it as is.
				rlSmallAd.setVisibility(View.GONE);
			}
		});
		lvRaiseRequest.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				start_index = Constant.START_INDEX;
				getDataFromInternetOrCache();
			}

			@Override
			public void onLoadMoring() {
				// 加载更多
				getDataFromInternetOrCache();
			}
		});
		lvRaiseRequest.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int postion, long id) {
				// 列表含头部视图，位置需减一
				rrAdapter.changeImageVisable(view, postion - 1);

			}
		});
	}

	/**
	 * Handles the header buttons and the publish hint. Both publish targets receive the current
	 * mode as plant_or_raise.
	 */
	private View.OnClickListener plantOrRaiseListOnclickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_salersearchrequestlist_i_want_publish:
				Intent intent = new Intent(InternationalIWantBuyActivity.this,
						InternationalPublishRequestActivity.class);
				intent.putExtra("plant_or_raise", plantOrRaise);
				startActivity(intent);
				break;
			case R.id.iv_salersearchrequestlist_back:
				finish();
				break;
			case R.id.iv_salersearchrequestlist_menu:
				Intent menuIntent = new Intent(InternationalIWantBuyActivity.this,
						PersonalCenterActivity.class);
				startActivity(menuIntent);
				break;
			// Swaps the search icon for the search bar and hides the ad to make room.
			case R.id.iv_search_request:
				ivSearchRequest.setVisibility(View.GONE);
				llSearchTop.setVisibility(View.VISIBLE);
				rlSmallAd.setVisibility(View.GONE);
				break;
			case R.id.iv_warn_publish_product:
				intent = new Intent(InternationalIWantBuyActivity.this,
						InternationalPublishProductActivity.class);
				intent.putExtra("plant_or_raise", plantOrRaise);
				startActivity(intent);
				break;
			}

		}
	};

	/**
	 * Handles the search confirm and cancel buttons and the two sort rows. Each branch resets
	 * start_index before loading, so results restart from the first page.
	 */
	private View.OnClickListener showSortByNameOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_ok:
				doSortByName();

				// The keyboard is hidden after the search request is sent, whether or not the
				// keyword passed validation.
				InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
				manager.hideSoftInputFromWindow(etSortByName.getWindowToken(),
						0);
				break;
			// Cancel drops the keyword, hides the sort bar and reloads the first page unfiltered.
			// isSortByNumber is kept as it was.
			case R.id.btn_cancel:
				etSortByName.setText("");
				queryName = "";
				llSortByWhat.setVisibility(View.GONE);
				start_index = Constant.START_INDEX;
				loadingDialog.setTitle("数据加载中,请稍候...");
				loadingDialog.show();
				getDataFromInternetOrCache();
				break;
			// The sort rows keep queryName, so they reorder the current search results rather than
			// clearing them.
			case R.id.ll_salersearchrequestlist_sortByTime:
				isSortByNumber = 0;
				start_index = Constant.START_INDEX;
				loadingDialog.setTitle("加载数据中,请稍候...");
				loadingDialog.show();
				getDataFromInternetOrCache();
				break;
			case R.id.ll_salersearchrequestlist_sortByNumber:
				// sort by number
				isSortByNumber = 1;
				start_index = Constant.START_INDEX;
				loadingDialog.setTitle("加载数据中,请稍候...");
				loadingDialog.show();
				getDataFromInternetOrCache();
				break;
			}

		}
	};

	// 按关键字搜索产品
	private void doSortByName() {
		// Only an exact empty string is rejected; a keyword of spaces passes and is sent as is.
		if (etSortByName.getText().toString().equals("")) {
			ToastUtil.showToast(this, "产品名称不能为空");
			return;
		}
		queryName = etSortByName.getText().toString();
		// The sort bar is shown only while a keyword search is active.
		llSortByWhat.setVisibility(View.VISIBLE);
		loadingDialog.setTitle("正在搜索相关数据,请稍候...");
		loadingDialog.show();
		start_index = Constant.START_INDEX;
		getDataFromInternetOrCache();
	}

	/**
	 * Reads the mode from the launching intent and selects the matching radio button. Any value
	 * other than "plant" or "raise" selects nothing and loads nothing.
	 */
	private void getData() {
		plantOrRaise = getIntent().getStringExtra("plant_or_raise");
		// 选中尚未选中的单选按钮会触发监听器，由监听器加载对应的第一页数据；已选中时才在这里加载
		if (plantOrRaise.equals("plant")) {
			boolean checked = rbSearchPlant.isChecked();
			rbSearchPlant.setChecked(true);
			if (checked) {
				selectedSearchPlantRequest();
			}
		} else if (plantOrRaise.equals("raise")) {
			boolean checked = rbSearchRaise.isChecked();
			rbSearchRaise.setChecked(true);
			if (checked) {
				selectedSearchRaiseRequest();
			}
		}
	}

	// 选择求养模式
	private void selectedSearchRaiseRequest() {

		etSortByName.setText("");
		queryName = "";
		isSortByNumber = 0;
		llNoDataShow.setVisibility(View.GONE);
		lvPlantRequest.setVisibility(View.GONE);
		lvRaiseRequest.setVisibility(View.VISIBLE);
		lvRaiseRequest.setBackgroundColor(getResources().getColor(
				R.color.raise_list_bgcolor));
		llNoDataShow.setBackgroundColor(getResources().getColor(
				R.color.raise_list_bgcolor));
		rgSelectWhat.setBackgroundColor(getResources().getColor(
				R.color.raise_list_bgcolor));
		llShowSortByName.setBackgroundColor(getResources().getColor(
				R.color.raise_list_bgcolor));
		llSortByWhat.setBackgroundColor(getResources().getColor(
				R.color.raise_list_bgcolor));
		llSortByWhat.setVisibility(View.GONE);

		start_index = Constant.START_INDEX;
		loadingDialog.setTitle("数据加载中,请稍候...");
		loadingDialog.show();
		// Dropping the adapter makes the parser build a new one and call setAdapter on the first
		// successful response.
		rrAdapter = null;
		getDataFromInternetOrCache();
	}

	// 选择求种模式
	private void selectedSearchPlantRequest() {
		etSortByName.setText("");
		queryName = "";
		isSortByNumber = 0;
		llNoDataShow.setVisibility(View.GONE);
		lvPlantRequest.setVisibility(View.VISIBLE);
		lvRaiseRequest.setVisibility(View.GONE);
		lvPlantRequest.setBackgroundColor(getResources().getColor(
				R.color.plant_list_bgcolor));
		llNoDataShow.setBackgroundColor(getResources().getColor(
				R.color.plant_list_bgcolor));
		rgSelectWhat.setBackgroundColor(getResources().getColor(
				R.color.plant_list_bgcolor));
		llShowSortByName.setBackgroundColor(getResources().getColor(
				R.color.plant_list_bgcolor));
		llSortByWhat.setBackgroundColor(getResources().getColor(
				R.color.plant_list_bgcolor));
		llSortByWhat.setVisibility(View.GONE);
		start_index = Constant.START_INDEX;
		loadingDialog.setTitle("数据加载中,请稍候...");
		loadingDialog.show();
		// Dropping the adapter makes the parser build a new one and call setAdapter on the first
		// successful response.
		prAdapter = null;
		getDataFromInternetOrCache();
	}

	/**
	 * The cache key joins a mode prefix with the page index; for example plant mode at page 3
	 * gives "plant_InternationalIWantBuy_3". Every mode other than "plant" uses the raise prefix.
	 */
	private void getDataFromInternetOrCache() {

		String cacheKey = plantOrRaise.equals("plant") ? "plant_InternationalIWantBuy_" + start_index
				: "raise_InternationalIWantBuy_" + start_index;
		if (ConnectionUtil.isOnline(this)) {
			requestHTTPQueryProductByCondition();
		} else {
			// Offline, the spinner and both refresh indicators stop right away. Only a cached
			// success response is passed to the parser, which then advances start_index as if it
			// came from the network.
			loadingDialog.dismiss();
			lvPlantRequest.onRefreshFinish();
			lvRaiseRequest.onRefreshFinish();
			String json = (String) CacheUtil.readObject(this, cacheKey);
			if (!StringUtil.isNull(json)) {
				doRequestSalerSearchListData(json);
			} else {
				ToastUtil.showToast(this, "网络连接异常，请稍候再试...");
			}
		}
	}

	// 按条件查询产品
	private void requestHTTPQueryProductByCondition() {

		StringRequest queryProductByCondition = new StringRequest(Method.POST,
				"https://farm-api.example/EasyFarmer/exImGetRequireByCondition",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// The key is built when the response arrives, before the parser advances
						// start_index, so it matches the page that was requested.
						String cacheKey = plantOrRaise.equals("plant") ? "plant_InternationalIWantBuy_" + start_index
								: "raise_InternationalIWantBuy_" + start_index;
						// 只缓存成功的数据
						if (String.valueOf(Constant.REQUEST_SUCCESS_CODE).equals(JsonUtil.getJsonValueByKey(response, "status"))) {
							CacheUtil.saveObject(InternationalIWantBuyActivity.this, response, cacheKey);
						}
						doRequestSalerSearchListData(response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						loadingDialog.dismiss();
						lvPlantRequest.onRefreshFinish();
						lvRaiseRequest.onRefreshFinish();

						// The full error panel replaces the lists only on a first-page failure. A
						// failed load-more keeps the rows already shown and just shows a toast.
						if (start_index == Constant.START_INDEX) {
							if (plantOrRaise.equals("plant")) {
								llNoDataShow
										.setBackgroundColor(getResources()
												.getColor(
														R.color.plant_list_bgcolor));
							} else {
								llNoDataShow
										.setBackgroundColor(getResources()
												.getColor(
														R.color.raise_list_bgcolor));
							}

							tvNoDataText.setText("与服务器连接异常，加载不到数据...");
							tvNoDataFind.setVisibility(View.GONE);
							lvPlantRequest.setVisibility(View.GONE);
							lvRaiseRequest.setVisibility(View.GONE);
							llNoDataShow.setVisibility(View.VISIBLE);
							tvNoDataRefresh.setVisibility(View.VISIBLE);
							// This listener is attached only here, so tapping the panel reloads
							// the first page only after a connection failure.
							llNoDataShow
									.setOnClickListener(refreshOnClickListener);
						}
						Log.e("easyfarmer",
								"getRequireByCondition error :"
										+ error.getMessage());
						ToastUtil.showToast(
								InternationalIWantBuyActivity.this, "与服务器连接出现异常");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {

				Map<String, String> map = new HashMap<String, String>();
				if (plantOrRaise.equals("plant")) {
					map.put("productType", "种");

				} else if (plantOrRaise.equals("raise")) {
					map.put("productType", "养");
				}
				map.put("page", String.valueOf(start_index));
				map.put("size", String.valueOf(Constant.PAGE_SIZE));
				map.put("productSubordinate", "需求");
				map.put("productName", queryName);
				map.put("isCountASC", String.valueOf(isSortByNumber));
				return map;
			}
		};
		RequestQueueSingleton.getInstance(InternationalIWantBuyActivity.this)
				.addToRequestQueue(queryProductByCondition);
	}

	/**
	 * Shared by the network and cache paths. A missing or non-numeric status makes parseInt throw,
	 * which lands in the catch and shows a generic error toast.
	 */
	private void doRequestSalerSearchListData(String response) {
		try {

			loadingDialog.dismiss();
			int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response,
					"status"));
			if (status == Constant.REQUEST_SUCCESS_CODE) {
				System.out.println("列表数据" + response);
				String dataStr = JsonUtil.getJsonValueByKey(response, "data");
				String exImRequirementList = JsonUtil.getJsonValueByKey(
						dataStr, "exImRequirementList");
				List<InternationalRequest> productList = JsonUtil
						.parseInternationalRequestList(exImRequirementList);
				// On a first-page load the old rows are cleared and the adapter notified, so stale
				// rows disappear even if the new page is empty.
				if (start_index == Constant.START_INDEX) {
					mProductList.clear();
					if (plantOrRaise.equals("plant")) {
						if (prAdapter != null) {
							prAdapter.notifyDataSetChanged();
						}
					} else {
						if (rrAdapter != null) {
							rrAdapter.notifyDataSetChanged();
						}
					}
				}

				// An empty first page shows the no-data panel with the publish hint. An empty
				// later page means the end was reached: a toast is shown and start_index is not
				// advanced.
				if (productList.size() == 0) {
					if (start_index == Constant.START_INDEX) {
						if (plantOrRaise.equals("plant")) {
							llNoDataShow
									.setBackgroundColor(getResources()
											.getColor(
													R.color.plant_list_bgcolor));
						} else {
							llNoDataShow
									.setBackgroundColor(getResources()
											.getColor(
													R.color.raise_list_bgcolor));
						}
						tvNoDataText.setText("暂时没有您要的内容");
						tvNoDataFind.setVisibility(View.VISIBLE);
						tvNoDataFind.setText("您可以发布产品让需求方来找您");
						ivWarnPublish.setVisibility(View.VISIBLE);
						tvNoDataRefresh.setVisibility(View.GONE);
						llNoDataShow.setVisibility(View.VISIBLE);
						lvPlantRequest.setVisibility(View.GONE);
						lvRaiseRequest.setVisibility(View.GONE);
					} else {
						ToastUtil.showToast(
								InternationalIWantBuyActivity.this, "数据已经全部加载完成");
					}

				} else {
					if (plantOrRaise.equals("plant")) {
						lvPlantRequest.setVisibility(View.VISIBLE);
						lvRaiseRequest.setVisibility(View.GONE);
					} else {
						lvPlantRequest.setVisibility(View.GONE);
						lvRaiseRequest.setVisibility(View.VISIBLE);
					}
					llNoDataShow.setVisibility(View.GONE);
					// Advanced only for a non-empty page, so repeated load-mores at the end keep
					// asking for the same page.
					start_index++;
					for (InternationalRequest request : productList) {
						mProductList.add(request);
					}
				}
				// The adapter is built once per mode around mProductList, and after that is only
				// notified. The refresh indicator of the active list is stopped in both cases.
				if (plantOrRaise.equals("plant")) {
					if (prAdapter == null) {
						prAdapter = new InternationalPlantRequestAdapter(api,
								InternationalIWantBuyActivity.this,
								mProductList, 2);
						lvPlantRequest.setAdapter(prAdapter);

					} else {
						prAdapter.notifyDataSetChanged();
					}
					lvPlantRequest.onRefreshFinish();
				} else {
					if (rrAdapter == null) {
						rrAdapter = new InternationalRaiseRequestAdapter(api, InternationalIWantBuyActivity.this,
								mProductList, 2);
						lvRaiseRequest.setAdapter(rrAdapter);
					} else {
						rrAdapter.notifyDataSetChanged();
					}
					lvRaiseRequest.onRefreshFinish();
				}
			} else {
				lvPlantRequest.onRefreshFinish();
				lvRaiseRequest.onRefreshFinish();
				String message = JsonUtil
						.getJsonValueByKey(response, "message");
				ToastUtil.showToast(this, message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			lvPlantRequest.onRefreshFinish();
			lvRaiseRequest.onRefreshFinish();
			ToastUtil.showToast(InternationalIWantBuyActivity.this, "与服务器连接出现异常");
		}
	}

	// 数据请求失败的时候，提示的点击事件
	private View.OnClickListener refreshOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_salersearchrequestlist_nodata_show:
				start_index = Constant.START_INDEX;
				loadingDialog.show();
				getDataFromInternetOrCache();
				break;
			}
		}
	};

	// ad
	private void requestHTTPGetAdvertise() {
		StringRequest stringRequest = new StringRequest(Method.POST,
				"https://farm-api.example/EasyFarmer/showAD", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							System.out.println("我有种请求广告===" + response);
							// This city value is only printed; the request parameters read the
							// preference again in getParams.
							String city = SPUtil
									.get(InternationalIWantBuyActivity.this,
											"sp_city", "").toString();
							System.out.println("city====" + city);

							int status = Integer.parseInt(JsonUtil
									.getJsonValueByKey(response, "status"));
							if (status == Constant.REQUEST_SUCCESS_CODE) {
								String dataStr = JsonUtil.getJsonValueByKey(
										response, "data");
								String imageURL = JsonUtil.getJsonValueByKey(
										dataStr, "imageURL");
								String sellerURL = JsonUtil.getJsonValueByKey(
										dataStr, "sellerURL");
								doSmallAdvertise(imageURL, sellerURL);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("EasyFarmer",
								"plant advertise" + error.getMessage());

					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("address", SPUtil.get(
						InternationalIWantBuyActivity.this, "sp_city", "")
						.toString());
				map.put("adType", String.valueOf(1));
				return map;
			}
		};

		RequestQueueSingleton.getInstance(this).addToRequestQueue(stringRequest);
	}

	// ad
	private void doSmallAdvertise(String imageURL, final String sellerURL) {
		if (!StringUtil.isNull(imageURL)) {

			ImageLoader.getInstance().displayImage("http://farm-api.example/EasyFarmer/" + imageURL, ivAdImage,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							// The ad panel becomes visible only here, after the image has loaded.
							// A failed or cancelled load leaves the panel as it was.
							rlSmallAd.setVisibility(View.VISIBLE);

						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {

						}
					});
			ivAdImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Without a stored user token the user is sent to login. With one, the seller
					// page opens only if sellerURL is set.
					if (TextUtils.isEmpty(SPUtil
							.get(InternationalIWantBuyActivity.this,
									"sp_user_token", "").toString())) {
						ToastUtil.showToast(
								InternationalIWantBuyActivity.this, "请先登录");
						CommonMethod
								.turnToLoginActivity(
										InternationalIWantBuyActivity.this,
										true);
					} else {
						if (!StringUtil.isNull(sellerURL)) {
							Intent intent = new Intent(
									InternationalIWantBuyActivity.this,
									WebActivity.class);
							// Appends the stored login id as a query string, with 0 when none is
							// stored. For example, sellerURL "s" and id 42 give "s?userId=42".
							intent.putExtra(
									"webUrl",
									String.format(
											"%s?userId=%s",
											sellerURL,
											SPUtil.get(
													InternationalIWantBuyActivity.this,
													"sp_user_loginId", 0)
													.toString()));
							startActivity(intent);
						}
					}

				}
			});
		}
	}
}
