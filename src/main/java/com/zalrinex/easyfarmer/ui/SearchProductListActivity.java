/*
 * Shows a paged, filterable list of supply products of one of two kinds, "plant" or "raise", each
 * kind in its own RefreshListView with its own adapter. The kind comes from the launching intent
 * and then from the radio group, and each switch resets the filters and reloads from page
 * START_INDEX. Every load goes through getDataFromInternetOrCache. Online, it POSTs the current
 * filters and page with Volley; offline, it reads the cached response for that kind and page. Both
 * paths end in doRequestSearchProductData, which fills the shared product list, advances
 * start_index and creates or notifies the adapter. The filter, sort and page fields are shared
 * state that the request reads only when it is sent, so callers set them before starting a load.
 */
package com.zalrinex.easyfarmer.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.zalrinex.easyfarmer.adapter.PlantAdapter;
import com.zalrinex.easyfarmer.adapter.RaiseAdapter;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.model.Product;
import com.zalrinex.easyfarmer.util.CacheUtil;
import com.zalrinex.easyfarmer.util.ConnectionUtil;
import com.zalrinex.easyfarmer.util.JsonUtil;
import com.zalrinex.easyfarmer.util.StringUtil;
import com.zalrinex.easyfarmer.util.ToastUtil;
import com.zalrinex.easyfarmer.widget.ProvinceAndCityPickerDialog;
import com.zalrinex.easyfarmer.widget.LoadingDialog;
import com.zalrinex.easyfarmer.widget.OnRefreshListener;
import com.zalrinex.easyfarmer.widget.RefreshListView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen-level state lives in fields, and every handler below changes some fields and then calls
 * getDataFromInternetOrCache.
 */
public class SearchProductListActivity extends Activity {
	
	private ImageView ivListBack;
	private LinearLayout llSortByWhat;
	private LinearLayout llSortByRegion;
	private LinearLayout llSortByTime;
	private LinearLayout llSortByNumber;
	
	private RadioGroup rgSelectWhat;
	private RadioButton rbSearchRaise;
	private RadioButton rbSearchPlant;
	private RefreshListView lvPlant;
	private RefreshListView lvRaise;
	/**
	 * One list object is handed to whichever adapter gets created, so the plant and raise adapters
	 * both hold this same list; it is cleared whenever the kind changes.
	 */
	private List<Product> mProductList;
	private PlantAdapter pAdapter;
	private RaiseAdapter rAdapter;
	private LoadingDialog loadingDialog;
	
	private LinearLayout llShowSortByName;
	private EditText etSortByName;
	private Button btnSortByNameOk;
	private Button btnSortByNameCancel;
	
	/**
	 * Sent as the isCountASC parameter; the sort-by-number bar sets it to 1, and the sort-by-time
	 * bar and every kind switch set it to 0.
	 */
	private int isSortByNumber = 0;
		
	private ImageView ivListMenu;
	private ImageView ivPublishRequest;
	private LinearLayout llNoDataShow;
	private TextView tvNoDataFind;
	private TextView tvNoDataRefresh;
	private TextView tvNoDataText;
	private ImageView ivWarnPublish;
	/**
	 * Expected to be "plant" or "raise"; cache keys, request type, background colour and adapter
	 * choice treat any value other than "plant" as raise.
	 */
	private String plantOrRaise;
	
	/**
	 * Next page to request. It is reset to START_INDEX for any fresh load and incremented only
	 * after a successful non-empty page. For example, after the START_INDEX page returns items it
	 * becomes START_INDEX + 1, which the next pull-up asks for.
	 */
	private int start_index = Constant.START_INDEX;
	/**
	 * Region and name filters are sent as empty strings when unset; kind switches and the cancel
	 * button set them back to empty.
	 */
	private String queryAddressProvinces = "";
	private String queryAddressCitys = "";
	private String queryProductName = "";
	
	// 通过WXAPIFactory工厂，获取IWXAPI的实例
	private IWXAPI api = WXAPIFactory.createWXAPI(this, null);
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buyer_search_product);	
		//非常重要：将此Activity添加到Activity管理器中,方便随时结束
		ExitApplication.getInstance().addActivity(this);
		
		// initWidget must run first: getData checks a radio button whose listener, and the views
		// that the status methods touch, are only wired up there.
		initWidget();
		getData();
	}
	
	//初始化组件
	@SuppressLint("ResourceAsColor")
	private void initWidget() {
	
		// 将该app注册到微信
		api.registerApp("YOUR_WECHAT_APP_ID");
		
		llNoDataShow = (LinearLayout) findViewById(R.id.ll_buyersearchproductlist_nodata_show);
		tvNoDataRefresh = (TextView) findViewById(R.id.tv_buyersearchproductlist_refresh);
		tvNoDataText = (TextView) findViewById(R.id.tv_buyersearchproductlist_nodata_text);
		tvNoDataFind = (TextView) findViewById(R.id.tv_buyersearchproductlist_nodata_find);
		ivWarnPublish = (ImageView) findViewById(R.id.iv_warn_publish_request);
		
		ivPublishRequest = (ImageView) findViewById(R.id.iv_buysearchproductlist_publishrequest);
		ivListBack = (ImageView) findViewById(R.id.iv_buysearchproductlist_back);
		ivListMenu = (ImageView) findViewById(R.id.iv_buysearchproductlist_menu);
		rgSelectWhat = (RadioGroup) findViewById(R.id.rg_buyersearchproductlist_select_type);
		rbSearchRaise = (RadioButton) findViewById(R.id.rb_buyersearchproductlist_searchRaise);
		rbSearchPlant = (RadioButton) findViewById(R.id.rb_buyersearchproductlist_searchPlant);
		llSortByWhat = (LinearLayout) findViewById(R.id.ll_buyersearchproductlist_sortbywhat);
		llSortByTime = (LinearLayout) findViewById(R.id.ll_buyersearchproductlist_sortByTime);
		llSortByNumber = (LinearLayout) findViewById(R.id.ll_buyersearchproductlist_sortByNumber);
		llSortByRegion = (LinearLayout) findViewById(R.id.ll_buyersearchproductlist_sortByRegion);
		lvPlant = (RefreshListView) findViewById(R.id.rlv_buyersearchproductlist_plant);
		lvRaise = (RefreshListView) findViewById(R.id.rlv_buyersearchproductlist_raise);
		llShowSortByName = (LinearLayout) findViewById(R.id.ll_sort_by_name);
		etSortByName = (EditText) findViewById(R.id.et_sort_by_name);
		btnSortByNameOk = (Button) findViewById(R.id.btn_ok);
		btnSortByNameCancel = (Button) findViewById(R.id.btn_cancel);
		
		// One listener serves the name-search buttons and the three sort bars and dispatches on
		// the view id; navigation images use the second listener.
		btnSortByNameOk.setOnClickListener(showSortByNameOnClickListener);
		btnSortByNameCancel.setOnClickListener(showSortByNameOnClickListener);
		llSortByTime.setOnClickListener(showSortByNameOnClickListener);
		llSortByNumber.setOnClickListener(showSortByNameOnClickListener);
		llSortByRegion.setOnClickListener(showSortByNameOnClickListener);
		ivPublishRequest.setOnClickListener(plantOrRaiseListOnclickListener);
		ivListBack.setOnClickListener(plantOrRaiseListOnclickListener);
		ivWarnPublish.setOnClickListener(plantOrRaiseListOnclickListener);
		ivListMenu.setOnClickListener(plantOrRaiseListOnclickListener);
		
		// Created once here and never replaced, so the reference held by each adapter stays valid.
		mProductList = new ArrayList<Product>();
		
		// Shared by every load; the response, error and offline paths each dismiss it.
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setTitle("数据加载中...");
		
		rgSelectWhat.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
							
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.rb_buyersearchproductlist_searchPlant:
					plantOrRaise = "plant";
					// The list is shared by both adapters, so it is cleared before the other type
					// loads, and the adapter of the list about to show is told so.
					mProductList.clear();
					if(pAdapter != null)	pAdapter.notifyDataSetChanged();
					PlantStatusAndBgColor();
					break;
				case R.id.rb_buyersearchproductlist_searchRaise:
					plantOrRaise = "raise";
					mProductList.clear();
					if(rAdapter != null)	rAdapter.notifyDataSetChanged();
					RaiseStatusAndBgColor();
					break;
				default:
					break;
				}
			}
		});
			
			
		//种植数据-下拉刷新与上拉加载
		lvPlant.setOnRefreshListener(new OnRefreshListener() {
					
			@Override
			public void onRefresh() {
				// Pull-down restarts at the first page, and doRequestSearchProductData clears the
				// list when start_index equals START_INDEX. Pull-up keeps start_index, so the next
				// page is appended.
				start_index = Constant.START_INDEX;
				getDataFromInternetOrCache();			
			}
			@Override
			public void onLoadMoring() {			
				getDataFromInternetOrCache();
			}
		});
		
		// Clicks pass the row position minus one to the adapter, e.g. row 3 reaches
		// changeImageVisable as 2.
		lvPlant.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				pAdapter.changeImageVisable(view,position-1);	
			}
		});
		
		//养殖数据-下拉刷新与上拉加载
		lvRaise.setOnRefreshListener(new OnRefreshListener() {
			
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
		
		lvRaise.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
				rAdapter.changeImageVisable(view,position-1);				
			}
		});
	}

	//按地区搜索
	private void pickAddress() {
		final ProvinceAndCityPickerDialog addressDialog = new ProvinceAndCityPickerDialog(SearchProductListActivity.this);
		addressDialog.setPositiveButton(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				addressDialog.dismiss();
			 	// Province and city are stored before the reload starts, so the request built from
			 	// these fields carries them; the name filter and sort flag are left as they are,
			 	// so the filters combine.
			 	queryAddressProvinces = addressDialog.getCurrentProvince();
			 	queryAddressCitys = addressDialog.getCurrentCity();
			 	
				loadingDialog.setTitle("正在查找该地区的数据...");
			 	loadingDialog.show();
				start_index = Constant.START_INDEX;
				getDataFromInternetOrCache();		
			}
		});
	}

	//按产品名称搜索
	private void doSortByName() {
		// An empty name only shows a toast, and no request is made.
		if(etSortByName.getText().toString().equals("")){
			ToastUtil.showToast(SearchProductListActivity.this, "产品名称不能为空");
		}else{
			queryProductName = etSortByName.getText().toString();
			// The sort bar appears only after a name search; cancel and kind switches hide it
			// again.
			llSortByWhat.setVisibility(View.VISIBLE);
			
			loadingDialog.setTitle("搜索数据中,请耐心等候...");
			loadingDialog.show();
			start_index = Constant.START_INDEX;
			getDataFromInternetOrCache();
		}
	}
	
	//获取启动时传递来的数据
	private void getData() {
		// Both branches end in exactly one initial load, either through the radio listener or
		// through the direct call.
		plantOrRaise = getIntent().getStringExtra("plant_or_raise");
		if(plantOrRaise.equals("plant")){
			// Checking a radio button that is not checked yet fires onCheckedChanged, which calls
			// the status method and so makes the initial load; only an already checked one loads here.
			boolean checked = rbSearchPlant.isChecked();
			rbSearchPlant.setChecked(true);
			if(checked) PlantStatusAndBgColor();
		}else if(plantOrRaise.equals("raise")){
			boolean checked = rbSearchRaise.isChecked();
			rbSearchRaise.setChecked(true);
			if(checked) RaiseStatusAndBgColor();
		}
	}
	
	/**
	 * Resets all filters and the sort flag, shows only the plant list and paints the plant colour
	 * on every panel, then loads the first page. The raise method mirrors this.
	 */
	private void PlantStatusAndBgColor() {
		isSortByNumber = 0;
		queryAddressProvinces = "";
		queryAddressCitys = "";
		queryProductName = "";
		etSortByName.setText("");
		llNoDataShow.setVisibility(View.GONE);
		lvRaise.setVisibility(View.GONE);
		lvPlant.setVisibility(View.VISIBLE);
		lvPlant.setBackgroundColor(this.getResources().getColor(R.color.plant_list_bgcolor));
		llNoDataShow.setBackgroundColor(this.getResources().getColor(R.color.plant_list_bgcolor));
		rgSelectWhat.setBackgroundColor(this.getResources().getColor(R.color.plant_list_bgcolor));
		llShowSortByName.setBackgroundColor(this.getResources().getColor(R.color.plant_list_bgcolor));

		llSortByWhat.setBackgroundColor(this.getResources().getColor(R.color.plant_list_bgcolor));
		llSortByWhat.setVisibility(View.GONE);

		loadingDialog.setTitle("加载数据中,请稍候...");
		loadingDialog.show();
		start_index = Constant.START_INDEX;	
		// Dropping the adapter makes the next successful response build a new PlantAdapter and
		// call setAdapter, rather than notifying an adapter bound before the switch.
		pAdapter = null;											
		getDataFromInternetOrCache();
	}
	
	private void RaiseStatusAndBgColor() {
		isSortByNumber = 0;
		queryAddressProvinces = "";
		queryAddressCitys = "";
		queryProductName = "";
		etSortByName.setText("");
		llNoDataShow.setVisibility(View.GONE);	
		lvPlant.setVisibility(View.GONE);
		lvRaise.setVisibility(View.VISIBLE);
		lvRaise.setBackgroundColor(this.getResources().getColor(R.color.raise_list_bgcolor));
		llNoDataShow.setBackgroundColor(this.getResources().getColor(R.color.raise_list_bgcolor));
		rgSelectWhat.setBackgroundColor(this.getResources().getColor(R.color.raise_list_bgcolor));
		llShowSortByName.setBackgroundColor(this.getResources().getColor(R.color.raise_list_bgcolor));

		llSortByWhat.setBackgroundColor(this.getResources().getColor(R.color.raise_list_bgcolor));
		llSortByWhat.setVisibility(View.GONE);

		loadingDialog.setTitle("加载数据中,请稍候...");
		loadingDialog.show();
		start_index = Constant.START_INDEX;
		rAdapter = null;
		getDataFromInternetOrCache();
	}
	
	/**
	 * 先判断网络,如果有则请求HTTP,如果没有,则先从缓存加载,如果有,则使用,如果没有,则提示网络异常
	 */
	private void getDataFromInternetOrCache() {
		//保存数据到缓存中的key
		String filekey = "";
		// The key combines kind and page, e.g. "plant_BuyerSearchProductList_" followed by
		// START_INDEX for the first plant page. onResponse saves under the same format, so offline
		// reads find what online loads stored.
		if(plantOrRaise.equals("plant")){
			filekey = "plant_" + "BuyerSearchProductList_" + start_index;
		}else{
			filekey = "raise_" + "BuyerSearchProductList_" + start_index;
		}
		
		//如果有网络,则请求HTTP获取数据
		if(ConnectionUtil.isOnline(SearchProductListActivity.this)){
			requestHTTPSearchProduct();
		}else{
			//没有网络,先从缓存加载,若缓存未查询到数据,再提示网络异常
			loadingDialog.dismiss();
			lvPlant.onRefreshFinish();
			lvRaise.onRefreshFinish();
			
			String cacheJsonData = (String) CacheUtil.readObject(SearchProductListActivity.this, filekey);
	
			// A cache hit is parsed exactly like a live response, which also advances start_index,
			// so pulling up offline reads the next cached page.
			if(!StringUtil.isNull(cacheJsonData)){			
				doRequestSearchProductData(cacheJsonData);
			}else{
				ToastUtil.showToast(SearchProductListActivity.this, "网络连接异常，请稍候再试...");
			}
		}
	}
	
	private void requestHTTPSearchProduct() {

		// Success goes to onResponse, network or server failure goes to onErrorResponse, and
		// getParams supplies the form body.
		StringRequest searchProduct = new StringRequest(Request.Method.POST, "https://easyfarmer.example/EasyFarmer/getSupplyByCondition",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String searchProductData) {
					
						System.out.println("找产品response=" + searchProductData);
						//保存数据到缓存中
						String filekey = "";
						// The key is computed from start_index at response time;
						// doRequestSearchProductData increments it only afterwards, so the key
						// names the page just received.
						if(plantOrRaise.equals("plant")){
							filekey = "plant_" + "BuyerSearchProductList_" + start_index;
					    }else{
							filekey = "raise_" + "BuyerSearchProductList_" + start_index;
					    }
						// Only responses whose status equals REQUEST_SUCCESS_CODE are cached, so
						// the offline path never replays an error response.
						if (String.valueOf(Constant.REQUEST_SUCCESS_CODE).equals(JsonUtil.getJsonValueByKey(searchProductData, "status"))) { //只缓存成功的数据
							CacheUtil.saveObject(SearchProductListActivity.this, searchProductData, filekey);
						}
						
						//解析数据
						doRequestSearchProductData(searchProductData);	
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						loadingDialog.dismiss();
						lvPlant.onRefreshFinish();
						lvRaise.onRefreshFinish();
						// Only a failed first page replaces the list with the no-data panel and a
						// refresh prompt. On later pages the loaded items stay and only the toast
						// appears.
						if(start_index == Constant.START_INDEX){
							if(plantOrRaise.equals("plant")){
								llNoDataShow.setBackgroundColor(getResources().getColor(R.color.plant_list_bgcolor));
							}else{						
								llNoDataShow.setBackgroundColor(getResources().getColor(R.color.raise_list_bgcolor));
							}
								tvNoDataText.setText("与服务器连接异常，加载不到数据...");
								ivWarnPublish.setVisibility(View.GONE);
								tvNoDataFind.setVisibility(View.GONE);
								lvPlant.setVisibility(View.GONE);
								lvRaise.setVisibility(View.GONE);
								llNoDataShow.setVisibility(View.VISIBLE);
								tvNoDataRefresh.setVisibility(View.VISIBLE);
								// The panel becomes clickable only here, and a click reloads from
								// the first page through refreshOnClickListener.
								llNoDataShow.setOnClickListener(refreshOnClickListener);
						}
						ToastUtil.showToast(SearchProductListActivity.this, "与服务器连接出现异常");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {		
				Map<String, String> params = new HashMap<String, String>();
				if(plantOrRaise.equals("plant")){
					params.put("type", "种");
				}else{
					params.put("type", "养");
				}
				params.put("page", String.valueOf(start_index));
				params.put("size", String.valueOf(Constant.PAGE_SIZE));
				params.put("productName",queryProductName);
				params.put("productSubordinate", "供给");
				params.put("provinces",queryAddressProvinces);
				params.put("citys", queryAddressCitys);
				params.put("isCountASC", String.valueOf(isSortByNumber));
				return params;
			}
		};
		//使用自定义的单例Volley实例进行网络请求
		RequestQueueSingleton.getInstance(SearchProductListActivity.this).addToRequestQueue(searchProduct);
	}
	
	/**
	 * 解析搜索产品的数据
	 */
	private void doRequestSearchProductData(String searchProductData) {
		try{
			loadingDialog.dismiss();
			String statu = JsonUtil.getJsonValueByKey(searchProductData, "status");
			// parseInt throws on a missing or non-numeric status. The catch below tells the user,
			// leaving the loading dialog dismissed, the list unchanged and its refresh finished.
			if(Constant.REQUEST_SUCCESS_CODE == Integer.parseInt(statu)){
				// The product array sits under "data", then "supplyList", and is parsed into
				// Product objects.
				String supplysList = JsonUtil.getJsonValueByKey(JsonUtil.getJsonValueByKey(searchProductData, "data"), "supplyList");
				List<Product> moreSupplysList = new ArrayList<Product>();
				moreSupplysList = JsonUtil.parseProductList(supplysList);
				
				// Clearing on the first page makes a refresh or a new filter replace the list
				// instead of appending to it.
				if(start_index == Constant.START_INDEX)	mProductList.clear();
				// An empty first page shows the no-data panel with the publish prompt, whose image
				// opens PublishRequestActivity. An empty later page means paging is done: a toast
				// appears and start_index stays put.
				if(moreSupplysList.size() == 0){
					if(start_index == Constant.START_INDEX){
						if(plantOrRaise.equals("plant")){
							llNoDataShow.setBackgroundColor(getResources().getColor(R.color.plant_list_bgcolor));
						}else{						
							llNoDataShow.setBackgroundColor(getResources().getColor(R.color.raise_list_bgcolor));
						}
						tvNoDataFind.setVisibility(View.VISIBLE);
						tvNoDataText.setText("暂时没有您要的内容");
						tvNoDataFind.setText("您可以发布求购让供应方来找您");
						ivWarnPublish.setVisibility(View.VISIBLE);
						lvPlant.setVisibility(View.GONE);
						lvRaise.setVisibility(View.GONE);
						tvNoDataRefresh.setVisibility(View.GONE);
						llNoDataShow.setVisibility(View.VISIBLE);
					}else{
						ToastUtil.showToast(SearchProductListActivity.this, "数据已经全部加载完成");
					}
				}else{
					if(plantOrRaise.equals("plant")){
						lvPlant.setVisibility(View.VISIBLE);
						lvRaise.setVisibility(View.GONE);
					}else{
						lvPlant.setVisibility(View.GONE);
						lvRaise.setVisibility(View.VISIBLE);
					}
					llNoDataShow.setVisibility(View.GONE);
					// Incremented only here, so a failed or empty page is requested again on the
					// next pull-up.
					start_index++;
					for(Product p:moreSupplysList){
						mProductList.add(p);
					}
				}
				// The adapter for the current kind is created lazily on the first successful
				// response with the shared list; later responses only notify it. Each branch also
				// ends the refresh state of its own list.
				if(plantOrRaise.equals("plant")){
					if(pAdapter == null){
						pAdapter = new PlantAdapter(api,SearchProductListActivity.this, mProductList,1,"10");
						lvPlant.setAdapter(pAdapter);
					}else{
						pAdapter.notifyDataSetChanged();
					}
					lvPlant.onRefreshFinish();
				}else{
					if(rAdapter == null){
						rAdapter = new RaiseAdapter(api, SearchProductListActivity.this, mProductList,1,"11");
						lvRaise.setAdapter(rAdapter);
					}else{
						rAdapter.notifyDataSetChanged();
					}
					lvRaise.onRefreshFinish();
				}		
			}else{
				lvPlant.onRefreshFinish();
				lvRaise.onRefreshFinish();
				ToastUtil.showToast(SearchProductListActivity.this,JsonUtil.getJsonValueByKey(searchProductData, "message"));
			}
		}catch(Exception e){
			// Any parse or view failure ends both refresh states and shows the connection toast;
			// the dialog was already dismissed at the top of the try.
			e.printStackTrace();
			lvPlant.onRefreshFinish();
			lvRaise.onRefreshFinish();
			ToastUtil.showToast(SearchProductListActivity.this, "与服务器连接出现异常");
		}
	}
	
	/**
	 * Handles back, publish and menu. Both publish images pass the current kind on to
	 * PublishRequestActivity.
	 */
	private View.OnClickListener plantOrRaiseListOnclickListener = new View.OnClickListener() {
	
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.iv_buysearchproductlist_back:
				SearchProductListActivity.this.finish();
				break;
			case R.id.iv_warn_publish_request:
			case R.id.iv_buysearchproductlist_publishrequest:			
				Intent intent = new Intent(SearchProductListActivity.this, PublishRequestActivity.class);
				intent.putExtra("plant_or_raise", plantOrRaise);
				startActivity(intent);
				break;
			case R.id.iv_buysearchproductlist_menu:
				Intent menuIntent = new Intent(SearchProductListActivity.this,PersonalCenterActivity.class);
				startActivity(menuIntent);
				break;
			}
		}
	};
	
	private View.OnClickListener showSortByNameOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_ok:
				// The keyboard is hidden whether or not the search ran, including when the name
				// was empty.
				doSortByName();
				//强制隐藏键盘
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etSortByName.getWindowToken(), 0);
				break;
			// Cancel clears the name and region filters but keeps isSortByNumber, then reloads
			// from the first page.
			case R.id.btn_cancel:
				llSortByWhat.setVisibility(View.GONE);
				etSortByName.setText("");
				
				queryAddressProvinces = "";
				queryAddressCitys = "";
				queryProductName = "";
				start_index = Constant.START_INDEX;
				loadingDialog.setTitle("加载数据中,请稍候...");
				loadingDialog.show();
				getDataFromInternetOrCache();
				break;
			case R.id.ll_buyersearchproductlist_sortByRegion:
				pickAddress();
				break;
			case R.id.ll_buyersearchproductlist_sortByTime:
				// Both sort bars keep the name and region filters and change only the sort flag
				// before reloading from the first page.
				isSortByNumber = 0;
				start_index = Constant.START_INDEX;
				loadingDialog.setTitle("加载数据中,请稍候...");
				loadingDialog.show();
				getDataFromInternetOrCache();
				break;
			case R.id.ll_buyersearchproductlist_sortByNumber:
				isSortByNumber = 1;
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
	/**
	 * 重新刷新数据
	 */
	private View.OnClickListener refreshOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.ll_buyersearchproductlist_nodata_show:
				start_index = Constant.START_INDEX;
				loadingDialog.show();
				getDataFromInternetOrCache();
				break;
			}
		}
	};
}
