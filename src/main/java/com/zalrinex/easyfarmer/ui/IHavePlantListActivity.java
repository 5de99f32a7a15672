/*
 * Shows a paged, pull-to-refresh list of supply products filtered by the stored province, plus an
 * optional small advert. Loading starts in initWidget: getDataFromInternetOrCache requests the
 * current page from the server when online, and replays a cached response for that page when
 * offline. Successful server responses are cached per page, and every response, live or cached,
 * goes through doRequestPlantListData, which fills the shared mProductList, advances start_index
 * and refreshes the adapter. Refresh resets start_index so the next response replaces the list,
 * while load-more reuses the already advanced index. The advert request runs independently, shows
 * its container only once the image has loaded, and its click requires a stored login token.
 */
package com.zalrinex.easyfarmer.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.zalrinex.easyfarmer.adapter.PlantAdapter;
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

/**
 * @className com.zalrinex.easyfarmer.ui.IHavePlantListActivity
 * @type 类功能描述：我有种列表
 */
public class IHavePlantListActivity extends Activity {
	private RefreshListView lvPlantList; // 我有种列表
	private ImageView ivIWantPublish; // 我要发布
	private ImageView ivListBack; // 返回
	private ImageView ivSearchPorduct; // 搜索
	private ImageView ivListMenu; // 菜单
	private List<Product> mProductList;
	/** 当前请求的页码 */
	private int start_index = Constant.START_INDEX;
	/**
	 * The page value before this response advanced start_index; if the two are equal afterwards,
	 * the page is treated as the end of the data.
	 */
	private int lastIndex = 0;
	/**
	 * Allows exactly one advance past a short page after each reset to the first page.
	 */
	private boolean isFirstLack = true; // 是否第一次缺失标记
	
	private LoadingDialog loadingDialog;
	/**
	 * Created when the field is initialised, registered in initWidget and handed to the adapter.
	 */
	private IWXAPI api =  WXAPIFactory.createWXAPI(this, null);
	/** ListView适配器 */
	private PlantAdapter pAdapter;
	/** 没有数据时显示 */
	private LinearLayout llNoDataShow;
	/**
	 * Its text tells a server error apart from an empty region.
	 */
	private TextView tvNoDataText;
	// 广告展示
	private RelativeLayout rlSmallAd;
	private ImageView ivAdImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ihave_plant_list);
		ExitApplication.getInstance().addActivity(this);
		initWidget();
		requestHTTPGetPlantAdvertise();
	}

	/**
	 * <p>
	 * <br>
	 * * 方法描述：初始化控件
	 */
	private void initWidget() {
		api.registerApp("YOUR_WECHAT_APP_ID");
		loadingDialog = new LoadingDialog(this);
		llNoDataShow = (LinearLayout) findViewById(R.id.ll_ihaveplantlist_nodata_show); // 请检查网络设置展示
		tvNoDataText = (TextView) findViewById(R.id.tv_ihaveplantlist_nodata_text); // 没有数据文字显示

		ivIWantPublish = (ImageView) findViewById(R.id.iv_ihaveplantlist_publish); // 我有发布
		ivListBack = (ImageView) findViewById(R.id.iv_ihaveplantlist_back); // 返回
		ivSearchPorduct = (ImageView) findViewById(R.id.iv_ihaveplantlist_find_product); // 查找
		ivListMenu = (ImageView) findViewById(R.id.iv_ihaveplantlist_menu); // 侧滑菜单
		lvPlantList = (RefreshListView) findViewById(R.id.rlv_ihaveplantlist);
		ivIWantPublish.setOnClickListener(plantOrRaiseListOnclickListener);
		ivListBack.setOnClickListener(plantOrRaiseListOnclickListener);
		ivListMenu.setOnClickListener(plantOrRaiseListOnclickListener);
		ivSearchPorduct.setOnClickListener(plantOrRaiseListOnclickListener);
		rlSmallAd = (RelativeLayout) findViewById(R.id.rl_small_ad);
		ivAdImage = (ImageView) findViewById(R.id.iv_ad_image);
		// Must exist before the first load, because the response handler clears and appends to
		// this list and the adapter is built on it.
		mProductList = new ArrayList<Product>();

		loadingDialog.setTitle("加载数据中...");
		// The dialog is dismissed by whichever path finishes the load: the error handler, the
		// offline branch or doRequestPlantListData.
		loadingDialog.show();
		getDataFromInternetOrCache();

		lvPlantList.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Resetting to the first page makes the next response clear the list and re-arm
				// isFirstLack.
				start_index = Constant.START_INDEX;
				getDataFromInternetOrCache();
			}

			@Override
			public void onLoadMoring() {
				// start_index already points past the last page that was appended, so this
				// requests the following page.
				getDataFromInternetOrCache();
			}

		});
		lvPlantList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped position is shifted down by one before it reaches the adapter:
				// tapping position 1 toggles item 0. Any tap also hides the advert.
				pAdapter.changeImageVisable(view, position - 1);
				rlSmallAd.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * <p>
	 * <br>
	 * * 方法描述：从网络或者缓存中获取数据
	 */
	private void getDataFromInternetOrCache() {
		// Each page has its own cache entry; page 2, for example, uses the key ending in "_2".
		final String cacheKey = "plant_IHavePlantListActivity_" + start_index;
		// While online the cache is never read; it is only a fallback when there is no connection.
		if (ConnectionUtil.isOnline(this)) {
			requestHTTPPlantProductList();
		} else {
			loadingDialog.dismiss();
			// No request is pending on this path, so the loading indicators are closed
			// immediately.
			lvPlantList.onRefreshFinish();
			String cacheJson = (String) CacheUtil.readObject(this, cacheKey);// 读取缓存的JSON
			// With nothing cached for this page, only a toast is shown and the list keeps its
			// current contents.
			if (!StringUtil.isNull(cacheJson)) {
				doRequestPlantListData(cacheJson);
			} else {
				ToastUtil.showToast(this, "网络连接异常，请稍候再试...");
			}
		}
	};

	/**
	 * <p>
	 * <br>
	 * * 方法描述：Volley消息请求服务器数据
	 */
	private void requestHTTPPlantProductList() {
		StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://server.example/EasyFarmer/supplyShowList",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						System.out.println("我有种response=" + response);
						// Read before doRequestPlantListData advances start_index, so the key
						// names the page that was requested.
						String cacheKey = "plant_IHavePlantListActivity_" + start_index;
						// Only successful responses are cached, so an offline replay never
						// reproduces a server error.
						if (String.valueOf(Constant.REQUEST_SUCCESS_CODE).equals(JsonUtil.getJsonValueByKey(response, "status"))) { //只缓存成功的数据
							CacheUtil.saveObject(IHavePlantListActivity.this, response, cacheKey);
						}
						doRequestPlantListData(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// 取消提示框，并且显示网络异常提示
						loadingDialog.dismiss();// 取消显示
						lvPlantList.onRefreshFinish();
						// A failure on the first page replaces the list with the no-data panel,
						// and tapping the panel retries. A failure on a later page keeps the rows
						// already shown.
						if (start_index == Constant.START_INDEX) {
							tvNoDataText.setText("与服务器连接异常，加载不到数据...");
							lvPlantList.setVisibility(View.GONE);
							llNoDataShow.setVisibility(View.VISIBLE);
							llNoDataShow.setOnClickListener(refreshOnClickListener);
						}
						ToastUtil.showToast(IHavePlantListActivity.this, "与服务器连接出现异常");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				// The province comes from preferences and is an empty string when none is stored.
				map.put("provinces", SPUtil.get(IHavePlantListActivity.this, "sp_province", "").toString());
				map.put("productType", "种");
				map.put("productSubordinate", "供给");
				map.put("page", String.valueOf(start_index));
				map.put("size", String.valueOf(Constant.PAGE_SIZE));
				return map;
			}
		};
		RequestQueueSingleton.getInstance(IHavePlantListActivity.this).addToRequestQueue(stringRequest);
	}

	/**
	 * <p>
	 * <br>
	 * * 方法描述：处理我有种列表的response
	 *
	 * @param response
	 */
	@SuppressWarnings("deprecation")
	private void doRequestPlantListData(String response) {
		try {
			String message = "";
			int status = 0;
			loadingDialog.dismiss();// 取消显示
			// A missing or non-numeric status makes parseInt throw, which lands in the catch below
			// and shows the generic error toast.
			status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
			if (status == Constant.REQUEST_SUCCESS_CODE) {
				String dataJson = JsonUtil.getJsonValueByKey(response, "data");
				String supplyListJson = JsonUtil.getJsonValueByKey(dataJson, "supplyList");
				List<Product> pageList = new ArrayList<Product>();
				pageList = JsonUtil.parseProductList(supplyListJson);

				// 判断如果为第一次加载数据，那么清空mProductList集合数据
				if (start_index == Constant.START_INDEX) {
					mProductList.clear();
					isFirstLack = true;
				}
				// 解析成功后，先判断是否有数据，然后进行数据的add操作
				if (pageList.size() == 0) {
					if (start_index == Constant.START_INDEX) {
						tvNoDataText.setText("该地区暂无数据...");
						lvPlantList.setVisibility(View.GONE);
						llNoDataShow.setVisibility(View.VISIBLE);
						llNoDataShow.setOnClickListener(refreshOnClickListener);
					} else {
						ToastUtil.showToast(IHavePlantListActivity.this, "数据已经全部加载完成");
					}
				} else {
					// pageList数量不为0，可能为非第一次获取数据,也可能是第一次获取数据但是有数据
					lvPlantList.setVisibility(View.VISIBLE);
					llNoDataShow.setVisibility(View.GONE);
					lastIndex = start_index;
					// Trace from page s: a full page moves the index to s+1 and is appended. A
					// short page with isFirstLack set moves it to s+2, clears the flag and is
					// appended. The next load-more asks for s+2; if that page is short too, the
					// index stays at s+2, equals lastIndex, and its rows are not added.
					if (pageList.size() == Constant.PAGE_SIZE) {
						start_index++;
					} else {
						if (isFirstLack) {
							start_index++;
							isFirstLack = false;
						}
					}
					// When the index did not move, the rows of this page are dropped and the
					// end-of-data toast is shown instead.
					if (lastIndex != start_index) {
						// 如果lastIndex不等于start_index，即说明不需要终止加载数据
						for (Product product : pageList) {
							mProductList.add(product);
						}
					} else {
						ToastUtil.showToast(IHavePlantListActivity.this, "数据已经全部加载完成");
					}
				}

				// The adapter is built once around mProductList; later responses change that same
				// list and only notify the adapter.
				if (pAdapter == null) {
					pAdapter = new PlantAdapter(api,IHavePlantListActivity.this, mProductList,1,"10");
					lvPlantList.setAdapter(pAdapter);
				} else {
					pAdapter.notifyDataSetChanged();
				}
				lvPlantList.onRefreshFinish();
			} else { // 如果请求不成功就显示服务器传过来的message
				lvPlantList.onRefreshFinish();
				// On a non-success status the server's own message is shown, and the list and
				// panel are left as they were.
				message = JsonUtil.getJsonValueByKey(response, "message");
				ToastUtil.showToast(IHavePlantListActivity.this, message);
			}
		} catch (Exception e) {
			// Any parsing failure, including a null or malformed response, ends the refresh
			// animation and shows the generic error toast.
			e.printStackTrace();
			lvPlantList.onRefreshFinish();
			ToastUtil.showToast(IHavePlantListActivity.this, "与服务器连接出现异常");
		}
	}

	/**
	 * <p>
	 * <br>
	 * * 方法描述：请求服务器获取广告
	 */
	private void requestHTTPGetPlantAdvertise() {
		StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://server.example/EasyFarmer/showAD",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							System.out.println("我有种请求广告===" + response);
							// The city is only logged here; it is sent as the address parameter of
							// the request.
							String nowCity = SPUtil.get(IHavePlantListActivity.this, "sp_city", "").toString();
							System.out.println("city====" + nowCity);
							// A non-success status leaves the advert hidden without any message.
							if (Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status")) == Constant.REQUEST_SUCCESS_CODE) {
								String dataJson = JsonUtil.getJsonValueByKey(response, "data");
								String imageURL = JsonUtil.getJsonValueByKey(dataJson, "imageURL");
								String sellerURL = JsonUtil.getJsonValueByKey(dataJson, "sellerURL");

								doSmallAdvertise(imageURL, sellerURL);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("EasyFarmer", "plant advertise" + error.getMessage());
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("address", SPUtil.get(IHavePlantListActivity.this, "sp_city", "").toString());
				map.put("adType", String.valueOf(1));
				return map;
			}
		};
		RequestQueueSingleton.getInstance(this).addToRequestQueue(stringRequest);
	}

	/**
	 * <p>
	 * <br>
	 * * 方法描述：处理小广告展示+点击操作
	 *
	 * @param imageURL “图片的URL”
	 * @param sellerURL “点击广告的URL”
	 */
	private void doSmallAdvertise(final String imageURL, final String sellerURL) {
		// Without an image path no listener is set and the advert container keeps its current
		// visibility.
		if (!StringUtil.isNull(imageURL)) {
			// The server returns a relative image path, which is prefixed with the server base
			// before loading.
			ImageLoader.getInstance().displayImage("http://server.example/EasyFarmer/" + imageURL, ivAdImage,new ImageLoadingListener(){

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					// The container appears only after the image has finished loading, so a failed
					// or cancelled load leaves it hidden.
					rlSmallAd.setVisibility(View.VISIBLE);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
				}

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
			});
			ivAdImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a stored token, a tap sends the user to log in instead of opening
					// the advert.
					if (TextUtils.isEmpty(SPUtil.get(IHavePlantListActivity.this, "sp_user_token", "").toString())) {
						ToastUtil.showToast(IHavePlantListActivity.this, "请先登录");
						CommonMethod.turnToLoginActivity(IHavePlantListActivity.this, true);// 跳转到登录页面去
					} else {
						if (!StringUtil.isNull(sellerURL)) {
							Intent webIntent = new Intent(IHavePlantListActivity.this, WebActivity.class);
							// The stored login id, defaulting to 0, is appended as a query
							// parameter, so an id of 42 produces "<sellerURL>?userId=42".
							webIntent.putExtra("webUrl", String.format("%s?userId=%s", sellerURL, SPUtil.get(IHavePlantListActivity.this, "sp_user_loginId", 0).toString()));
							startActivity(webIntent);
						}
					}
				}
			});
		}
	}

	/**
	 * 点击监听
	 */
	private OnClickListener plantOrRaiseListOnclickListener = new OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.iv_ihaveplantlist_back: // 返回
				finish();
				break;
			case R.id.iv_ihaveplantlist_find_product: // 搜索
				Intent searchIntent = new Intent(IHavePlantListActivity.this, SearchProductListActivity.class);
				// Tells the search screen which product category to search.
				searchIntent.putExtra("plant_or_raise", "plant");
				startActivity(searchIntent);
				break;
			case R.id.iv_ihaveplantlist_menu: // 侧滑菜单
				Intent menuIntent = new Intent(IHavePlantListActivity.this, PersonalCenterActivity.class);
				startActivity(menuIntent);
				break;
			case R.id.iv_ihaveplantlist_publish: // 我有发布
				Intent intent = new Intent(IHavePlantListActivity.this, IHavePlantActivity.class);
				startActivity(intent);
				break;
			}
		}
	};
	/**
	 * 刷新列表的监听事件
	 */
	private OnClickListener refreshOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.ll_ihaveplantlist_nodata_show:
				// A retry starts again from the first page, so the response replaces the list and
				// can hide the no-data panel.
				start_index = Constant.START_INDEX; // 重新加载需要从第1页开始加载
				loadingDialog.show(); // 加载效果又开始显示
				getDataFromInternetOrCache();
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// The analytics calls in onResume and onPause are paired so each visit is recorded as a
		// session.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
