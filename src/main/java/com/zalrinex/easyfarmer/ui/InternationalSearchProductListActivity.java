/*
 * Shows a paged list of international supply listings, switching between a plant list and a raise
 * list that share one backing list, mProductList. onCreate builds the widgets, then getData picks
 * the type from the launching intent; the type switch resets the filters and loads the first page
 * through getDataFromInternetOrCache. That method posts a search request when online, or reads the
 * cached JSON for the current page when offline. Both paths end in doRequestSearchProductData,
 * which fills the list, advances the page counter start_index, and shows the no-data panel when
 * the first page is empty. The sort bar, name search, country picker, pull-to-refresh and
 * load-more only set filter fields and start_index before calling that same loader.
 */
package com.zalrinex.easyfarmer.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.zalrinex.easyfarmer.adapter.InternationalPlantAdapter;
import com.zalrinex.easyfarmer.adapter.InternationalRaiseAdapter;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.model.InternationalProduct;
import com.zalrinex.easyfarmer.util.CacheUtil;
import com.zalrinex.easyfarmer.util.ConnectionUtil;
import com.zalrinex.easyfarmer.util.JsonUtil;
import com.zalrinex.easyfarmer.util.StringUtil;
import com.zalrinex.easyfarmer.util.ToastUtil;
import com.zalrinex.easyfarmer.widget.AddressCountryDialog;
import com.zalrinex.easyfarmer.widget.LoadingDialog;
import com.zalrinex.easyfarmer.widget.OnRefreshListener;
import com.zalrinex.easyfarmer.widget.RefreshListView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InternationalSearchProductListActivity extends Activity {
	/**
	 * Holds "plant" or "raise" and decides the visible list, the adapter used, the cache key
	 * prefix and the productType parameter; it is set from the intent in getData and by the radio
	 * group.
	 */
	private String plantOrRaise;

	// 关于无数据显示需要的控件
	private LinearLayout llNoDataShow;
	private TextView tvNoDataRefresh;
	private TextView tvNoDataText;
	private TextView tvNoDataFind;

	private ImageView ivWarnPublish;
	private ImageView ivPublishRequest;
	private ImageView ivListBack;
	private ImageView ivListMenu;
	private RadioGroup rgSelectWhat;
	private RadioButton rbSearchRaise;
	private RadioButton rbSearchPlant;
	private LinearLayout llSortByWhat;
	private LinearLayout llSortByTime;
	private LinearLayout llSortByNumber;
	private LinearLayout llSortByRegion;
	private RefreshListView lvPlant;
	private RefreshListView lvRaise;
	/**
	 * Backing list handed to whichever adapter is built; it is cleared when the radio group
	 * switches type and whenever a first page arrives, and later pages are appended to it in
	 * place.
	 */
	private List<InternationalProduct> mProductList;

	// 对应适配器
	private InternationalPlantAdapter pAdapter;
	/**
	 * Both adapters are set to null on a type switch so that the next successful load builds a
	 * fresh one and attaches it to its list; otherwise an existing adapter is only notified.
	 */
	private InternationalRaiseAdapter rAdapter;
	private LoadingDialog loadingDialog;
	// 按照名称搜索相关控件
	private LinearLayout llShowSortByName;
	private EditText etSortByName;
	private Button btnSortByNameOk;
	private Button btnSortByNameCancel;

	// 按照数量排序的标志
	private int isSortByNumber = 0;
	/**
	 * Next page number to request; reset to Constant.START_INDEX for every new query and
	 * incremented only after a non-empty page is shown. isSortByNumber above is sent as
	 * isCountASC: 0 for the time sort, 1 for the number sort.
	 */
	private int start_index = Constant.START_INDEX;

	// 查询所在的国家
	private String queryAddressCountry = "";
	/**
	 * Empty strings mean no filter; both are sent unchanged in every request and are cleared by
	 * the cancel button and by a type switch.
	 */
	private String queryProductName = "";

	// 通过微信来沟通
	private IWXAPI api = WXAPIFactory.createWXAPI(this, null);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_international_search_product_list);
		// initWidget must run before getData, because getData checks radio buttons whose listener,
		// and the views the load path touches, are only set up in initWidget.
		ExitApplication.getInstance().addActivity(this);
		initWidget();
		getData();
	}

	/**
	 * 初始化界面控件
	 */
	private void initWidget() {
		api.registerApp("YOUR_WX_APP_ID");
		llNoDataShow = (LinearLayout) findViewById(R.id.ll_internationalsearchproductlist_nodata_show);
		tvNoDataRefresh = (TextView) findViewById(R.id.tv_internationalsearchproductlist_refresh);
		tvNoDataText = (TextView) findViewById(R.id.tv_internationalsearchproductlist_nodata_text);
		tvNoDataFind = (TextView) findViewById(R.id.tv_internationalsearchproductlist_nodata_find);
		ivWarnPublish = (ImageView) findViewById(R.id.iv_warn_publish_request);

		ivPublishRequest = (ImageView) findViewById(R.id.iv_internationalsearchproductlist_publishrequest);
		ivListBack = (ImageView) findViewById(R.id.iv_internationalsearchproductlist_back);
		ivListMenu = (ImageView) findViewById(R.id.iv_internationalsearchproductlist_menu);
		rgSelectWhat = (RadioGroup) findViewById(R.id.rg_internationalsearchproductlist_select_type);
		rbSearchRaise = (RadioButton) findViewById(R.id.rb_internationalsearchproductlist_searchRaise);
		rbSearchPlant = (RadioButton) findViewById(R.id.rb_internationalsearchproductlist_searchPlant);
		llSortByWhat = (LinearLayout) findViewById(R.id.ll_internationalsearchproductlist_sortbywhat);
		llSortByTime = (LinearLayout) findViewById(R.id.ll_internationalsearchproductlist_sortByTime);
		llSortByNumber = (LinearLayout) findViewById(R.id.ll_internationalsearchproductlist_sortByNumber);
		llSortByRegion = (LinearLayout) findViewById(R.id.ll_internationalsearchproductlist_sortByRegion);
		lvPlant = (RefreshListView) findViewById(R.id.rlv_internationalsearchproductlist_plant);
		lvRaise = (RefreshListView) findViewById(R.id.rlv_internationalsearchproductlist_raise);
		llShowSortByName = (LinearLayout) findViewById(R.id.ll_sort_by_name);
		etSortByName = (EditText) findViewById(R.id.et_sort_by_name);
		btnSortByNameOk = (Button) findViewById(R.id.btn_ok);
		btnSortByNameCancel = (Button) findViewById(R.id.btn_cancel);

		// The OK and cancel buttons and the three sort options share one listener that dispatches
		// on the view id.
		btnSortByNameOk.setOnClickListener(showSortByNameOnClickListener);
		btnSortByNameCancel.setOnClickListener(showSortByNameOnClickListener);

		llSortByTime.setOnClickListener(showSortByNameOnClickListener);
		llSortByNumber.setOnClickListener(showSortByNameOnClickListener);
		llSortByRegion.setOnClickListener(showSortByNameOnClickListener);

		ivPublishRequest.setOnClickListener(plantOrRaiseListOnclickListener);
		ivListBack.setOnClickListener(plantOrRaiseListOnclickListener);
		ivWarnPublish.setOnClickListener(plantOrRaiseListOnclickListener);
		ivListMenu.setOnClickListener(plantOrRaiseListOnclickListener);

		mProductList = new ArrayList<InternationalProduct>();

		loadingDialog = new LoadingDialog(this);
		loadingDialog.setTitle("数据加载中...");

		rgSelectWhat.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				switch (checkedId) {
				case R.id.rb_internationalsearchproductlist_searchRaise:

					plantOrRaise = "raise";

					// The list is cleared before the status method reloads, so the adapter it
					// builds for the new type starts from an empty list.
					mProductList.clear();
					RaiseStatusAndBgColor();
					break;
				case R.id.rb_internationalsearchproductlist_searchPlant:

					plantOrRaise = "plant";

					mProductList.clear();
					PlantStatusAndBgColor();
					break;

				default:
					break;
				}
			}
		});

		// 设置农作物列表的监听器
		lvPlant.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {

				// Pull-to-refresh restarts from the first page, whose reply clears the list;
				// load-more keeps start_index so the next page is appended.
				start_index = Constant.START_INDEX;
				getDataFromInternetOrCache();

			}

			@Override
			public void onLoadMoring() {
				getDataFromInternetOrCache();
			}
		});

		lvPlant.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				pAdapter.changeImageVisable(view, position - 1);
			}
		});

		// 对应的养殖的监听器
		lvRaise.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {

				// Same paging rules as the plant list listener above.
				start_index = Constant.START_INDEX;
				getDataFromInternetOrCache();

			}

			@Override
			public void onLoadMoring() {
				getDataFromInternetOrCache();
			}
		});

		lvRaise.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				rAdapter.changeImageVisable(view, position - 1);
			}
		});

	}

	// 按照地址来排序的
	private void pickAddress() {
		final AddressCountryDialog countryDialog = new AddressCountryDialog(this);
		countryDialog.setPositiveButton(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				countryDialog.dismiss();
				// Once a country is confirmed the list restarts at the first page with that
				// country as filter; the name and sort choices are kept.
				queryAddressCountry = countryDialog.getCurrentCountry();
				loadingDialog.setTitle("正在查找该地区的数据...");
				loadingDialog.show();
				start_index = Constant.START_INDEX;
				getDataFromInternetOrCache();
			}
		});
	}

	// 设置按照名称来排序的数据
	private void doSortByName() {

		// An empty name only shows a toast and leaves the current query and list untouched.
		if (etSortByName.getText().toString().equals("")) {
			ToastUtil.showToast(this, "产品名称不能为空");
		} else {
			queryProductName = etSortByName.getText().toString();
			// The sort bar is shown once a name search is active; cancel hides it again.
			llSortByWhat.setVisibility(View.VISIBLE);
			loadingDialog.setTitle("搜索数据中,请耐心等候...");
			loadingDialog.show();
			start_index = Constant.START_INDEX;
			getDataFromInternetOrCache();
		}
	}

	/**
	 * 设置监听器
	 */
	private View.OnClickListener plantOrRaiseListOnclickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.iv_internationalsearchproductlist_back:
				finish();
				break;
			case R.id.iv_internationalsearchproductlist_menu:
				Intent intent = new Intent(InternationalSearchProductListActivity.this,
						PersonalCenterActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};

	// 关于排序方式的设置
	private View.OnClickListener showSortByNameOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.ll_internationalsearchproductlist_sortByTime:
				// Time order is the 0 value of isCountASC; both sort options restart from the
				// first page and keep the name and country filters.
				isSortByNumber = 0;
				start_index = Constant.START_INDEX;
				loadingDialog.setTitle("加载数据中,请稍候...");
				loadingDialog.show();
				getDataFromInternetOrCache();
				break;
			case R.id.ll_internationalsearchproductlist_sortByRegion:
				pickAddress();
				break;
			case R.id.ll_internationalsearchproductlist_sortByNumber:
				isSortByNumber = 1;
				start_index = Constant.START_INDEX;
				loadingDialog.setTitle("加载数据中,请稍候...");
				loadingDialog.show();
				getDataFromInternetOrCache();
				break;
			case R.id.btn_ok:
				doSortByName();
				// The keyboard is hidden after the OK click whether or not the name was empty.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etSortByName.getWindowToken(), 0);
				break;
			case R.id.btn_cancel:
				// Cancel clears the name and country filters and reloads the first page; the time
				// or number sort choice is kept.
				llSortByWhat.setVisibility(View.GONE);
				etSortByName.setText("");
				queryAddressCountry = "";
				queryProductName = "";
				start_index = Constant.START_INDEX;
				loadingDialog.setTitle("加载数据中,请稍候...");
				loadingDialog.show();
				getDataFromInternetOrCache();
				break;

			default:
				break;
			}
		}
	};

	private View.OnClickListener refreshOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Attached to the no-data panel only after a first-page network error, so tapping the
			// panel retries that first page.
			if (v.getId() == R.id.ll_internationalsearchproductlist_nodata_show) {

				start_index = Constant.START_INDEX;
				loadingDialog.show();
				getDataFromInternetOrCache();
			}
		}
	};

	/**
	 * 获取从上一个界面传过来的数据
	 */
	private void getData() {
		plantOrRaise = getIntent().getStringExtra("plant_or_raise");

		if (plantOrRaise.equals("plant")) {
			// Checking a radio button that is not checked yet fires the checked-change listener,
			// which loads the first page of that type; only an already checked one loads here.
			boolean checked = rbSearchPlant.isChecked();
			rbSearchPlant.setChecked(true);

			if (checked) {
				PlantStatusAndBgColor();
			}

		} else if (plantOrRaise.equals("raise")) {
			boolean checked = rbSearchRaise.isChecked();
			rbSearchRaise.setChecked(true);

			if (checked) {
				RaiseStatusAndBgColor();
			}
		}
	}

	/**
	 * 种植数据列表的情况
	 */
	private void PlantStatusAndBgColor() {

		// Resets every filter, since they belong to the previous query, then shows only the plant
		// list in plant colours and starts the first page with no adapter, so
		// doRequestSearchProductData creates and attaches a new plant adapter.
		isSortByNumber = 0;
		queryAddressCountry = "";
		queryProductName = "";
		etSortByName.setText("");

		llNoDataShow.setVisibility(View.GONE);
		lvRaise.setVisibility(View.GONE);
		lvPlant.setVisibility(View.VISIBLE);
		lvPlant.setBackgroundColor(getResources().getColor(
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

		loadingDialog.setTitle("加载数据中,请稍候...");
		loadingDialog.show();
		start_index = Constant.START_INDEX;
		pAdapter = null;
		getDataFromInternetOrCache();

	}

	/**
	 * 养殖数据列表的情况
	 */
	private void RaiseStatusAndBgColor() {
		// Mirror of PlantStatusAndBgColor for the raise list and its colours.
		isSortByNumber = 0;
		queryAddressCountry = "";
		queryProductName = "";
		etSortByName.setText("");

		llNoDataShow.setVisibility(View.GONE);
		lvPlant.setVisibility(View.GONE);
		lvRaise.setVisibility(View.VISIBLE);
		lvRaise.setBackgroundColor(getResources().getColor(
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

		loadingDialog.setTitle("加载数据中,请稍候...");
		loadingDialog.show();
		start_index = Constant.START_INDEX;
		rAdapter = null;
		getDataFromInternetOrCache();
	}

	/**
	 * 从网络上获取数据或者从缓存中获取数据
	 */
	private void getDataFromInternetOrCache() {
		String cacheKey = "";
		// The cache key is type plus page, e.g. start_index 2 on the plant list gives
		// "plant_InternationalSearchProductList_2"; it must match the key the response handler
		// saves under.
		if (plantOrRaise.equals("plant")) {
			// 定义种植数据的Cache_key
			cacheKey = "plant_InternationalSearchProductList_" + start_index + "";

		} else {
			// 定义养殖的的Cache_key
			cacheKey = "raise_InternationalSearchProductList_" + start_index + "";
		}

		// Online always goes to the network, so the cache is read only when offline; there the
		// dialog and both refresh indicators are closed first because no network callback will
		// close them.
		if (ConnectionUtil.isOnline(this)) {
			requestHTTPSearchProduct();
		} else {
			loadingDialog.dismiss();

			lvPlant.onRefreshFinish();
			lvRaise.onRefreshFinish();

			String content = (String) CacheUtil.readObject(this, cacheKey);

			// A cached page is handled exactly like a fresh reply, including advancing
			// start_index, so load-more offline walks through saved pages until one is missing.
			if (!StringUtil.isNull(content)) {
				doRequestSearchProductData(content);
			} else {
				ToastUtil.showToast(this, "网络连接异常，请稍候再试...");
			}
		}
	}

	/**
	 * 利用HTTP获取搜索结果
	 */
	private void requestHTTPSearchProduct() {
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://farm-api.example/EasyFarmer/getExImSupplyByCondition",
				new Response.Listener<String>() {

					@Override
					public void onResponse(final String jsonString) {

						// Computed from the current fields before doRequestSearchProductData
						// advances start_index, so it names the page that was requested as long as
						// no other load changed the fields meanwhile.
						final String cacheKey;
						if (plantOrRaise.equals("plant")) {
							// 定义种植数据的Cache_key
							cacheKey = "plant_InternationalSearchProductList_"
									+ start_index + "";

						} else {
							// 定义养殖的的Cache_key
							cacheKey = "raise_InternationalSearchProductList_"
									+ start_index + "";
						}
						// Only a good answer is cached, so an error reply never replaces the page
						// kept for offline use.
						if (String.valueOf(Constant.REQUEST_SUCCESS_CODE).equals(JsonUtil.getJsonValueByKey(jsonString, "status"))) {
							CacheUtil.saveObject(
									InternationalSearchProductListActivity.this,
									jsonString, cacheKey);
						}

						doRequestSearchProductData(jsonString);

					}

				}, new Response.ErrorListener() {
					// 错误监听器
					@Override
					public void onErrorResponse(VolleyError error) {

						// On a network failure the dialog and indicators are closed; on the first
						// page the list is replaced by the no-data panel with a refresh hint,
						// while later pages keep the rows already shown and only get the toast.
						loadingDialog.dismiss();
						lvPlant.onRefreshFinish();
						lvRaise.onRefreshFinish();

						if (start_index == Constant.START_INDEX) {
							if (plantOrRaise.equals("plant")) {
								llNoDataShow.setBackgroundColor(getResources()
										.getColor(R.color.plant_list_bgcolor));
							} else {
								llNoDataShow.setBackgroundColor(getResources()
										.getColor(R.color.raise_list_bgcolor));
							}
							tvNoDataText.setText("与服务器连接异常，加载不到数据...");
							ivWarnPublish.setVisibility(View.GONE);
							tvNoDataFind.setVisibility(View.GONE);
							lvPlant.setVisibility(View.GONE);
							lvRaise.setVisibility(View.GONE);
							llNoDataShow.setVisibility(View.VISIBLE);
							tvNoDataRefresh.setVisibility(View.VISIBLE);
							llNoDataShow.setOnClickListener(refreshOnClickListener);
						}

						ToastUtil.showToast(
								InternationalSearchProductListActivity.this,
								"与服务器连接出现异常");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {

				// Volley reads these parameters when it builds the request body, so they reflect
				// the fields at that moment; productType carries one of two fixed words for plant
				// and raise, and productSubordinate is fixed.
				Map<String, String> map = new HashMap<String, String>();
				if (plantOrRaise.equals("plant")) {
					// 产品类型
					map.put("productType", "种");
				} else {
					// 产品类型
					map.put("productType", "养");
				}
				// page and size ask for one page of Constant.PAGE_SIZE rows, numbered by
				// start_index.
				map.put("page", start_index + "");
				map.put("size", Constant.PAGE_SIZE + "");
				map.put("productName", queryProductName + "");
				map.put("productSubordinate", "供给");
				// 国家地区
				map.put("country", queryAddressCountry);
				// 按照数量排序
				map.put("isCountASC", isSortByNumber + "");

				return map;
			}
		};
		RequestQueueSingleton.getInstance(this).addToRequestQueue(stringRequest);
	}

	/**
	 * 进入对获取的返回数据进行操作
	 * 
	 * @param jsonString
	 */
	private void doRequestSearchProductData(final String jsonString) {
		try {
			// The dialog is closed first so it goes away on every path, including parse failures.
			loadingDialog.dismiss();

			// A missing or non-numeric status makes parseInt throw; the catch below logs it, tells
			// the user and closes the refresh indicators, so the list stays unchanged.
			int status = Integer.parseInt(JsonUtil.getJsonValueByKey(
					jsonString, "status"));
			if (status == Constant.REQUEST_SUCCESS_CODE) {

				// Rows sit under data.exImSupplyList in the reply.
				String dataString = JsonUtil.getJsonValueByKey(jsonString, "data");
				String productListJson = JsonUtil.getJsonValueByKey(dataString,
						"exImSupplyList");
				List<InternationalProduct> productList = JsonUtil.parseInternationalProductList(productListJson);

				// A first-page reply replaces the list; later pages append.
				if (start_index == Constant.START_INDEX) {
					mProductList.clear();
				}

				// An empty first page shows the no-data panel with the publish prompt; an empty
				// later page means the end, and start_index stays as it is so another load-more
				// asks for the same page again.
				if (productList.size() == 0) {
					if (start_index == Constant.START_INDEX) {
						if (plantOrRaise.equals("plant")) {
							llNoDataShow.setBackgroundColor(getResources()
									.getColor(R.color.plant_list_bgcolor));
						} else {
							llNoDataShow.setBackgroundColor(getResources()
									.getColor(R.color.raise_list_bgcolor));
						}
						tvNoDataFind.setVisibility(View.VISIBLE);
						tvNoDataText.setText("暂时没有您要的内容");
						tvNoDataFind.setText("您可以发布求购让供应方来找您");
						ivWarnPublish.setVisibility(View.VISIBLE);
						lvPlant.setVisibility(View.GONE);
						lvRaise.setVisibility(View.GONE);
						tvNoDataRefresh.setVisibility(View.GONE);
						llNoDataShow.setVisibility(View.VISIBLE);
					} else {
						ToastUtil.showToast(this, "数据已经全部加载完成");
					}
				} else {
					if (plantOrRaise.equals("plant")) {
						lvPlant.setVisibility(View.VISIBLE);
						lvRaise.setVisibility(View.GONE);
					} else {
						lvPlant.setVisibility(View.GONE);
						lvRaise.setVisibility(View.VISIBLE);
					}
					llNoDataShow.setVisibility(View.GONE);
					// Advanced only for a non-empty page: e.g. after page START_INDEX returns
					// rows, the next load-more asks for START_INDEX + 1.
					start_index++;
					for (InternationalProduct product : productList) {
						mProductList.add(product);
					}

				}

				if (plantOrRaise.equals("plant")) {

					// The adapter is created on the first successful reply after a type switch and
					// bound to mProductList; later replies only notify it because the list is
					// changed in place.
					if (pAdapter == null) {
						pAdapter = new InternationalPlantAdapter(api, this,
								mProductList, 1);
						lvPlant.setAdapter(pAdapter);
					} else {
						pAdapter.notifyDataSetChanged();
					}
					lvPlant.onRefreshFinish();

				} else {

					if (rAdapter == null) {
						rAdapter = new InternationalRaiseAdapter(api, this,
								mProductList, 1);
						lvRaise.setAdapter(rAdapter);
					} else {
						rAdapter.notifyDataSetChanged();
					}
					lvRaise.onRefreshFinish();
				}

			} else {
				// A reply with a non-success status shows the server's message and leaves the list
				// and start_index as they were.
				lvPlant.onRefreshFinish();
				lvRaise.onRefreshFinish();
				ToastUtil.showToast(this, JsonUtil.getJsonValueByKey(
						jsonString, "message"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			lvPlant.onRefreshFinish();
			lvRaise.onRefreshFinish();
			ToastUtil.showToast(InternationalSearchProductListActivity.this, "与服务器连接出现异常");
		}
	}

}
