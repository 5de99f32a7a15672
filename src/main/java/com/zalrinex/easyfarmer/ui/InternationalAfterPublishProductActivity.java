/*
 * Shows a paged list of supply products of the plant or raise kind held in the application object.
 * Pages come from a server POST, or from per-page cache files when the device is offline. onResume
 * resets paging and both adapters, then starts the first load; the list's pull-to-refresh and
 * load-more callbacks call getDataFromInternetOrCache again. Both the network and cache paths end
 * in doRequestSalerPublishListData, which parses the reply, appends rows to mProductList, advances
 * start_index and builds or refreshes the adapter for the current kind. Header buttons open other
 * screens or toggle the hidden publish panel.
 */
package com.zalrinex.easyfarmer.ui;

import android.annotation.SuppressLint;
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
import com.zalrinex.easyfarmer.adapter.InternationalPlantAdapter;
import com.zalrinex.easyfarmer.adapter.InternationalRaiseAdapter;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.model.InternationalProduct;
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
 * 功能：发布产品之后的列表页面
 */
public class InternationalAfterPublishProductActivity extends Activity {
	private LoadingDialog loadingDialog;
	private MyApplication app;
	private LinearLayout llNoDataShow, llHide;
	private TextView tvNoDataText;
	private ImageView ivIHavePlant, ivIHaveRaise, ivSearchRequest,
			ivListBack, ivListMenu,ivIWantPublish;
	private RefreshListView lvPlantOrRaise;
	private InternationalPlantAdapter pAdapter;
	private InternationalRaiseAdapter rAdapter;
	/**
	 * Copied from the application on every resume; each branch treats "plant" as plant and any
	 * other value as raise.
	 */
	private String plantOrRaise;
	/**
	 * Page number of the next page to fetch. It rises only after a non-empty page is shown, and
	 * goes back to START_INDEX on resume, pull-to-refresh and a tap on the no-data panel.
	 */
	private int start_index = Constant.START_INDEX;// 开始下标
	/**
	 * One backing list shared by whichever adapter is built, so later pages only need a notify
	 * instead of a new adapter.
	 */
	private List<InternationalProduct> mProductList;
	/**
	 * Built when the activity is constructed, registered in initWidget and handed to each adapter
	 * that gets created.
	 */
	private IWXAPI api = WXAPIFactory.createWXAPI(this, null);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_international_after_publish_product);
		ExitApplication.getInstance().addActivity(this);
		app = (MyApplication) getApplication();
		// onResume uses loadingDialog and the list view, so initWidget has to run here; the
		// lifecycle always calls onCreate before onResume.
		initWidget();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// 开始下标
		start_index = Constant.START_INDEX;
		// With both adapters cleared, the next successful reply builds a fresh adapter and sets it
		// on the list, so a change of plantOrRaise since the last visit also switches the row
		// type.
		pAdapter = null;
		rAdapter = null;
		plantOrRaise = app.plantOrRaise;
		loadingDialog.setTitle("数据加载中...");
		loadingDialog.show();
		getDataFromInternetOrCache();

		// Set on every resume, replacing the listeners from the previous visit.
		lvPlantOrRaise.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Going back to the first page makes the reply clear mProductList, so a refresh
				// replaces the rows instead of appending duplicates.
				start_index = Constant.START_INDEX;
				getDataFromInternetOrCache();
			}

			/**
			 * 加载更多
			 */
			@Override
			public void onLoadMoring() {
				// start_index is left as it is, so this asks for the next page. After an empty
				// page it was not advanced, so the same page is requested again.
				getDataFromInternetOrCache();
			}
		});

		lvPlantOrRaise.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (plantOrRaise.equals("plant")) {
					// Subtracts 1 because the refresh list view's first position is taken by its
					// header row, so position 1 maps to product 0. onResume drops the adapters;
					// until the reply makes the new one a tap does nothing.
					if (pAdapter != null) {
						pAdapter.changeImageVisable(view, position-1);
					}
				} else if (rAdapter != null) {
					rAdapter.changeImageVisable(view, position-1);
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initWidget() {
		// 将该app注册到微信
		api.registerApp("YOUR_WX_APP_ID");

		loadingDialog = new LoadingDialog(this);
		llNoDataShow = (LinearLayout) findViewById(R.id.ll_salerpublishlist_nodata_show);
		tvNoDataText = (TextView) findViewById(R.id.tv_salerpublishlist_nodata_text);
		llHide = (LinearLayout) findViewById(R.id.list_ll_hide);
		ivIWantPublish=(ImageView) findViewById(R.id.iv_salerpublishlist_i_want_publish);
		ivIHavePlant = (ImageView) findViewById(R.id.list_i_have_plant);
		ivIHaveRaise = (ImageView) findViewById(R.id.list_i_have_raise);
		ivSearchRequest = (ImageView) findViewById(R.id.iv_salerpublishlist_search_request);
		ivListBack = (ImageView) findViewById(R.id.iv_salerpublishlist_back);
		ivListMenu = (ImageView) findViewById(R.id.iv_salerpublishlist_menu);
		lvPlantOrRaise = (RefreshListView) findViewById(R.id.rlv_salerpublishlist);
		
		// All six buttons share one listener, which dispatches on the view id.
		ivIWantPublish.setOnClickListener(plantOrRaiseListOnclickListener);
		ivIHavePlant.setOnClickListener(plantOrRaiseListOnclickListener);
		ivIHaveRaise.setOnClickListener(plantOrRaiseListOnclickListener);
		ivSearchRequest.setOnClickListener(plantOrRaiseListOnclickListener);
		ivListBack.setOnClickListener(plantOrRaiseListOnclickListener);
		ivListMenu.setOnClickListener(plantOrRaiseListOnclickListener);
		mProductList = new ArrayList<InternationalProduct>();
	}

	private View.OnClickListener plantOrRaiseListOnclickListener = new View.OnClickListener() {

		@SuppressLint("NonConstantResourceId")
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 隐藏的我想发布按钮
			case R.id.list_i_have_plant:
				llHide.setVisibility(View.GONE);
				Intent publishPlantIntent = new Intent(
						InternationalAfterPublishProductActivity.this,
						InternationalPublishProductActivity.class);
				publishPlantIntent.putExtra("plant_or_raise", "plant");
				startActivity(publishPlantIntent);
				break;
			case R.id.list_i_have_raise:
				llHide.setVisibility(View.GONE);
				Intent publishRaiseIntent = new Intent(
						InternationalAfterPublishProductActivity.this,
						InternationalPublishProductActivity.class);
				publishRaiseIntent.putExtra("plant_or_raise", "raise");
				startActivity(publishRaiseIntent);
				break;
			case R.id.iv_salerpublishlist_search_request:
				llHide.setVisibility(View.GONE);
				Intent searchIntent = new Intent(
						InternationalAfterPublishProductActivity.this,
						InternationalIWantBuyActivity.class);
				// The search screen gets the kind currently listed here.
				searchIntent.putExtra("plant_or_raise", plantOrRaise);
				startActivity(searchIntent);
				break;
			case R.id.iv_salerpublishlist_back:
				llHide.setVisibility(View.GONE);
				finish();
				break;
			case R.id.iv_salerpublishlist_menu:
				llHide.setVisibility(View.GONE);
				Intent personalCenterIntent = new Intent(
						InternationalAfterPublishProductActivity.this,
						PersonalCenterActivity.class);
				startActivity(personalCenterIntent);
				break;
			case R.id.iv_salerpublishlist_i_want_publish:
				// The publish button only opens or closes the panel of hidden buttons; it starts
				// nothing itself.
				if(llHide.getVisibility()==View.VISIBLE)
				{
					llHide.setVisibility(View.GONE);
				}
				else
				{
				    llHide.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};

	/**
	 * 重新加载点击事件
	 */
	private View.OnClickListener refreshOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 如果没有数据了，点击刷新
			case R.id.ll_salerpublishlist_nodata_show:
				// Same reset as a pull-to-refresh. The dialog is shown because this panel has no
				// pull indicator of its own.
				start_index = Constant.START_INDEX;
				loadingDialog.show();
				getDataFromInternetOrCache();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 从网络获取数据，如果没有网络就从缓存中读取
	 */
	private void getDataFromInternetOrCache() {
		String fileName = null;
		// The key names one cached page. For example, a plant list at start_index 2 reads
		// plant_InternationalAfterPublishProductListActivity_2.
		if (plantOrRaise.equals("plant")) {
			fileName = "plant_" + "InternationalAfterPublishProductListActivity_"
					+ start_index;
		} else {
			fileName = "raise_" + "InternationalAfterPublishProductListActivity_"
					+ start_index;
		}
		// When online, the network is always used and the cache is never read. Offline, the dialog
		// and refresh indicator are closed at once, because no reply will arrive to close them.
		if (ConnectionUtil.isOnline(this)) {
			requestHTTPGetProductList();
		} else {
			loadingDialog.dismiss();
			lvPlantOrRaise.onRefreshFinish();
			String result = (String) CacheUtil.readObject(this, fileName);
			// A cached reply goes through the same handler as a live one, so it also advances
			// start_index and the next load-more reads the following cached page.
			if (!StringUtil.isNull(result)) {
				doRequestSalerPublishListData(result);
			} else {
				ToastUtil.showToast(this, "网络连接异常，请稍候再试...");
			}
		}
	}

	/**
	 * 获取商品列表数据
	 */
	private void requestHTTPGetProductList() {
		// Volley calls both listeners on the main thread, so they can touch the views directly.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://api.example/EasyFarmer/getExImSupplyByCondition",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// The name is rebuilt from start_index as it stands when the reply
						// arrives, giving the same key the offline branch reads for that page.
						String fileName = null;
						if (plantOrRaise.equals("plant")) {
							fileName = "plant_"
									+ "InternationalAfterPublishProductListActivity_"
									+ start_index;
						} else {
							fileName = "raise_"
									+ "InternationalAfterPublishProductListActivity_"
									+ start_index;
						}
						// Only a good answer is cached, so an error reply never replaces the page
						// kept for offline use.
						if (String.valueOf(Constant.REQUEST_SUCCESS_CODE).equals(JsonUtil.getJsonValueByKey(response, "status"))) {
							CacheUtil.saveObject(
									InternationalAfterPublishProductActivity.this,
									response,fileName);
						}
						doRequestSalerPublishListData(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loadingDialog.dismiss();
						lvPlantOrRaise.onRefreshFinish();
						// A failure on the first page replaces the list with the no-data panel,
						// and a tap on it reloads. On later pages the loaded rows stay and only a
						// toast is shown.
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
							lvPlantOrRaise.setVisibility(View.GONE);
							llNoDataShow.setVisibility(View.VISIBLE);
							llNoDataShow
									.setOnClickListener(refreshOnClickListener);
						}
						Log.e("easyfarmer", "getProducts :" + error.getMessage());
						ToastUtil.showToast(InternationalAfterPublishProductActivity.this,"与服务器连接出现异常");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Volley calls this when it builds the request body, so plantOrRaise and
				// start_index are read at that moment, not when the request was created.
				Map<String, String> params = new HashMap<String, String>();
				
				if (plantOrRaise.equals("plant")) {
					params.put("productType", "种");
				} else {
					params.put("productType", "养");
				}
				// Pages are requested by number, with Constant.PAGE_SIZE rows each.
				params.put("page", String.valueOf(start_index));
				params.put("size", String.valueOf(Constant.PAGE_SIZE));

				// The name and country filters go out empty, and the subordinate and sort values
				// are fixed, so the page is limited only by product type.
				params.put("productName", "");
				params.put("productSubordinate", "供给");
				params.put("country", "");
				params.put("isCountASC", String.valueOf(0));
				return params;
			}
		};
		RequestQueueSingleton.getInstance(this).addToRequestQueue(
				stringRequest);
	}

	/**
	 * 处理商品数据
	 * 
	 * @param result
	 */
	private void doRequestSalerPublishListData(String result) {
		try {
			// Dismissing first closes the dialog on every outcome, including the exception path.
			loadingDialog.dismiss();
			
			System.out.println("发布产品后的数据========================"+result);
			// A missing or non-numeric status makes parseInt throw; the catch below prints the
			// stack trace, closes the refresh indicator and tells the user.
			int status = Integer
					.parseInt(JsonUtil.getJsonValueByKey(result, "status"));
			if (status == Constant.REQUEST_SUCCESS_CODE) {
				String data = JsonUtil
						.getJsonValueByKey(result, "data");
				
				String exImSupplyList = JsonUtil
						.getJsonValueByKey(data, "exImSupplyList");
				List<InternationalProduct> list = JsonUtil.parseInternationalProductList(exImSupplyList);
				// On the first page the old rows are dropped before the new ones are added, so a
				// reload replaces the list rather than extending it.
				if (start_index == Constant.START_INDEX) {
					mProductList.clear();
				}
				// An empty first page shows the no-data panel with a tap-to-reload listener. An
				// empty later page only reports that everything is loaded, keeping the rows
				// already shown.
				if (list.size() == 0) {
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
						tvNoDataText.setText("暂无相关需求数据...");
						lvPlantOrRaise.setVisibility(View.GONE);
						llNoDataShow.setVisibility(View.VISIBLE);
						llNoDataShow
								.setOnClickListener(refreshOnClickListener);
					} else {
						ToastUtil.showToast(
								InternationalAfterPublishProductActivity.this,
								"数据已经全部加载完成");
					}
				} else {
					if (plantOrRaise.equals("plant")) {
						lvPlantOrRaise.setBackgroundColor(getResources()
								.getColor(R.color.plant_list_bgcolor));
					} else {
						lvPlantOrRaise.setBackgroundColor(getResources()
								.getColor(R.color.raise_list_bgcolor));
					}
					llNoDataShow.setVisibility(View.GONE);
					lvPlantOrRaise.setVisibility(View.VISIBLE);
					// The index advances only after real rows arrive. For example, if a page at
					// index 1 returns rows, the index becomes 2; the next load-more asks for page
					// 2 and caches it under the name ending in 2.
					start_index++;
					for (InternationalProduct product : list) {
						mProductList.add(product);
					}
				}
				// The adapter is created only once per resume with the shared list. Later pages,
				// and refreshes while it exists, only notify it of changes.
				if (plantOrRaise.equals("plant")) {
					if (pAdapter == null) {
						pAdapter = new InternationalPlantAdapter(api,
								InternationalAfterPublishProductActivity.this,
								mProductList,1);
						lvPlantOrRaise.setAdapter(pAdapter);
					} else {
						pAdapter.notifyDataSetChanged();
					}
				} else {
					if (rAdapter == null) {
						rAdapter = new InternationalRaiseAdapter(api,
								InternationalAfterPublishProductActivity.this,
								mProductList,1);
						lvPlantOrRaise.setAdapter(rAdapter);
					} else {
						rAdapter.notifyDataSetChanged();
					}
				}
				// The refresh indicator is closed on the success, failure-status and exception
				// paths alike, so the list never stays stuck in its loading state.
				lvPlantOrRaise.onRefreshFinish();
			} else {
				// For a non-success status the server's message is shown, and the rows and
				// start_index stay unchanged.
				lvPlantOrRaise.onRefreshFinish();
				ToastUtil.showToast(
						InternationalAfterPublishProductActivity.this,
						JsonUtil.getJsonValueByKey(
								result, "message"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			lvPlantOrRaise.onRefreshFinish();
			ToastUtil.showToast(InternationalAfterPublishProductActivity.this, "与服务器连接出现异常");
		}
	}
}
