/*
 * Shows a paged, pull-to-refresh list of agent listings of one type, taken from the launching
 * intent, with a search panel, a publish entry and a small advertisement image. Each load goes
 * through getDataFromInternetOrCache, which either posts a page request or, when offline, replays
 * the cached response for the current page. Both routes end in doRequestAgentInfoByCondition,
 * which parses the rows, appends them to mAgentInfoList and advances start_index. Refresh, search
 * and retry reset start_index to Constant.START_INDEX before loading, while load-more reuses
 * whatever page the last parse left. The advertisement is requested once at creation, separately
 * from the list.
 */
package com.zalrinex.easyfarmer.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.zalrinex.easyfarmer.adapter.WholesalersAdapter;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.model.AgentInfoListBean;
import com.zalrinex.easyfarmer.model.AgentInfoModel;
import com.zalrinex.easyfarmer.util.CacheUtil;
import com.zalrinex.easyfarmer.util.ConnectionUtil;
import com.zalrinex.easyfarmer.util.JsonUtil;
import com.zalrinex.easyfarmer.util.SPUtil;
import com.zalrinex.easyfarmer.util.StringUtil;
import com.zalrinex.easyfarmer.util.ToastUtil;
import com.zalrinex.easyfarmer.widget.LoadingDialog;
import com.zalrinex.easyfarmer.widget.OnRefreshListener;
import com.zalrinex.easyfarmer.widget.RefreshListView;
import com.zalrinex.easyfarmer.widget.ScrollListener;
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

public class WholesalersListActivity extends Activity {

	/**
	 * Listing type from the launching intent; sent as the list filter and the advertisement type,
	 * and forwarded to the publish and detail screens.
	 */
	private String type;
	private RefreshListView lvWholesalersList;
	/**
	 * Page number of the next request; reset to Constant.START_INDEX for a fresh list and advanced
	 * only inside doRequestAgentInfoByCondition.
	 */
	private int start_index = Constant.START_INDEX;
	/**
	 * Page number of the latest non-empty response, compared after parsing to tell whether
	 * start_index moved.
	 */
	private int lastIndex = 0;
	private LinearLayout llNoDataShow;
	private TextView tvNoDataText;
	private ImageView ivWholesrPublish;
	private LinearLayout ll_back, ll_menu, ll_find;
	private WholesalersAdapter wholesalersAdapter;
	/**
	 * Backing list handed to the adapter, so rows appended here appear after notifyDataSetChanged.
	 */
	private List<AgentInfoModel> mAgentInfoList;
	/**
	 * True until one short page has been accepted since the last first-page load; it lets exactly
	 * one short page through.
	 */
	private boolean isFirstLack = true;
	private ImageView ivAdImage;
	/**
	 * Handed to the adapter when it is created; registered in initWidget before the first list
	 * load.
	 */
	private IWXAPI api = WXAPIFactory.createWXAPI(this, null);
	private int scrollY;
	
	private EditText et_sort_by_name;
	private LinearLayout llSearch;
	private LinearLayout ll_search_content;
	private LoadingDialog loadingDialog;
	/**
	 * Set once a row opens the detail screen; onResume then keeps the advertisement hidden.
	 */
	private boolean isClickItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wholesalers_list);
		ExitApplication.getInstance().addActivity(this);
		// Read before initWidget, because its first load already puts type into the request
		// parameters.
		type = getIntent().getStringExtra("type");
		initWidget();
		requestHTTPGetAgentAdvertise();
	}
	
	private void initWidget(){
		api.registerApp("YOUR_WECHAT_APP_ID");
		loadingDialog = new LoadingDialog(this);
		et_sort_by_name = (EditText) findViewById(R.id.et_sort_by_name);
		llNoDataShow = (LinearLayout) findViewById(R.id.ll_ihaveplantlist_nodata_show);
		tvNoDataText = (TextView) findViewById(R.id.tv_ihaveplantlist_nodata_text);
		ivWholesrPublish = (ImageView) findViewById(R.id.iv_wholesr_list_publish);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		ll_menu = (LinearLayout) findViewById(R.id.ll_menu);
		ll_find = (LinearLayout) findViewById(R.id.ll_find);
		lvWholesalersList = (RefreshListView) findViewById(R.id.rlv_ihaveplantlist);
		ivWholesrPublish.setOnClickListener(wholesalersListOnclickListener);
		ll_back.setOnClickListener(wholesalersListOnclickListener);
		ll_menu.setOnClickListener(wholesalersListOnclickListener);
		ll_find.setOnClickListener(wholesalersListOnclickListener);
		ivAdImage = (ImageView) findViewById(R.id.iv_ad_image);
		llSearch = (LinearLayout) findViewById(R.id.ll_search);
		ll_search_content = (LinearLayout) findViewById(R.id.ll_search_content);
		mAgentInfoList = new ArrayList<AgentInfoModel>();
		loadingDialog.setTitle("加载数据中...");
		// Dismissed by whichever path ends the load: the offline branch, the error listener or the
		// parse.
		loadingDialog.show();
		getDataFromInternetOrCache();
		
		lvWholesalersList.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				start_index = Constant.START_INDEX;
				getDataFromInternetOrCache();
			}
			
			@Override
			public void onLoadMoring() {
				// Load-more keeps start_index, which the last parse already moved to the next
				// page; once the list is exhausted the same page is requested again.
				getDataFromInternetOrCache();
			}
		});
		
		lvWholesalersList.setScrollListener(new ScrollListener() {
			
			@Override
			public void scrollUp() {
				// Hiding on upward scroll is not undone here; the image becomes visible again only
				// when a new advertisement image finishes loading.
				ivAdImage.setVisibility(View.GONE);
			}
		});
		
		llSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the area outside ll_search_content closes the panel.
				llSearch.setVisibility(View.GONE);
			}
		});
		
		// Consumes clicks so taps inside the search panel do not close it
		ll_search_content.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new search term restarts from the first page, so the parse clears the old
				// results instead of appending to them.
				start_index = Constant.START_INDEX;
				getDataFromInternetOrCache();
				llSearch.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
			}
		});
	}
	
	private void getDataFromInternetOrCache(){
		// The key is per page, so offline replay returns the response last saved for the page
		// being requested.
		String cache_name = "wholesalers_WholesalersListActivity_" + start_index;
		if(ConnectionUtil.isOnline(this)){
			requestHTTPAgentInfoByCondition();
		}else{
			// No request will finish offline, so the dialog and the refresh indicator are ended
			// here before the cached text is parsed as if it came from the server.
			loadingDialog.dismiss();
			lvWholesalersList.onRefreshFinish();
			String cache_string = (String) CacheUtil.readObject(this, cache_name);
			if(!StringUtil.isNull(cache_string)){
				doRequestAgentInfoByCondition(cache_string);
			}else{
				ToastUtil.showToast(this, "网络连接异常，请稍候再试...");
			}
		}
	}
	
	private View.OnClickListener wholesalersListOnclickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_back:
				finish();
				break;
			case R.id.ll_find:
				if(llSearch.getVisibility() == View.VISIBLE){
					llSearch.setVisibility(View.GONE);
				}else{
					llSearch.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.ll_menu:
				Intent intent = new Intent(WholesalersListActivity.this,PersonalCenterActivity.class);
				startActivity(intent);
				break;
			case R.id.iv_wholesr_list_publish:
				// An empty stored token means no login; publishing then goes to the login screen
				// instead.
				if(TextUtils.isEmpty(SPUtil.get(WholesalersListActivity.this, "sp_user_token", "").toString())){
					ToastUtil.showToast(WholesalersListActivity.this, "登录后才能发布");
					CommonMethod.turnToLoginActivity(WholesalersListActivity.this,true);
				}else{
					Intent publishIntent = new Intent(WholesalersListActivity.this,WholesalersPublishActivity.class);
					publishIntent.putExtra("type", type);
					startActivity(publishIntent);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 根据条件获取厂家信息
	 */
	private void requestHTTPAgentInfoByCondition(){
		StringRequest mStringRequest = new StringRequest(Request.Method.POST,"https://farm-api.example/EasyFarmer/getAgentInfoByCondition",new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				System.out.println("批发商response="+response);
				// Built from start_index when the response arrives, which still equals the
				// requested page because the parse that advances it runs after saving.
				String cache_name = "wholesalers_WholesalersListActivity_" + start_index;
				if ("200".equals(JsonUtil.getJsonValueByKey(response, "status"))) { //只缓存成功的数据
					CacheUtil.saveObject(WholesalersListActivity.this, response, cache_name);
				}
				doRequestAgentInfoByCondition(response);
			}
		},new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				loadingDialog.dismiss();
				lvWholesalersList.onRefreshFinish();
				// Only a failed first page replaces the list with the tap-to-retry panel; a failed
				// later page keeps the rows already shown.
				if(start_index == Constant.START_INDEX){
					tvNoDataText.setText("与服务器连接异常，加载不到数据...");
					lvWholesalersList.setVisibility(View.GONE);
					llNoDataShow.setVisibility(View.VISIBLE);
					llNoDataShow.setOnClickListener(refreshOnClickListener);
				}
				ToastUtil.showToast(WholesalersListActivity.this, "与服务器连接出现异常");
			}
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("type", type);
				// Current search text is sent on every page request, including load-more.
				map.put("productName", et_sort_by_name.getText().toString());
				map.put("page", String.valueOf(start_index));
				map.put("size", String.valueOf(Constant.PAGE_SIZE));
				return map;
			}
		};
		RequestQueueSingleton.getInstance(this).addToRequestQueue(mStringRequest);
	}
	
	
	private void doRequestAgentInfoByCondition(String response){
		try {
			// Dismissed first so every outcome, including an exception in parsing, closes the
			// dialog.
			loadingDialog.dismiss();
			// A non-numeric or missing status throws and falls into the catch below.
			int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
			if(status == Constant.REQUEST_SUCCESS_CODE){
				String data_string = JsonUtil.getJsonValueByKey(response, "data");
				Gson gson = new Gson();
				AgentInfoListBean agentInfoBean = gson.fromJson(data_string, AgentInfoListBean.class);
				List<AgentInfoModel> agentInfoList = agentInfoBean.getAgentInfoList();
				if(start_index == Constant.START_INDEX){
					// A first-page response replaces the list and re-arms the one short-page
					// allowance.
					mAgentInfoList.clear();
					isFirstLack = true;
				}
				if(agentInfoList.size() == 0){
					if(start_index == Constant.START_INDEX){
						tvNoDataText.setText("该地区暂无数据...");
						lvWholesalersList.setVisibility(View.GONE);
						llNoDataShow.setVisibility(View.VISIBLE);
						llNoDataShow.setOnClickListener(refreshOnClickListener);
					}else{
						ToastUtil.showToast(WholesalersListActivity.this, "数据已经全部加载完成");
					}
				}else{
					lvWholesalersList.setVisibility(View.VISIBLE);
					llNoDataShow.setVisibility(View.GONE);
					// With a page size of 10: page 1 returns 10 rows, so start_index becomes 2 and
					// they are appended; page 2 returns 4, isFirstLack is still true, so
					// start_index becomes 3, isFirstLack turns false and the 4 rows are appended;
					// a later short page leaves start_index equal to lastIndex, so its rows are
					// dropped and the all-loaded toast is shown.
					lastIndex = start_index;
					if(agentInfoList.size() == Constant.PAGE_SIZE){	//加载满页，则进行下次加载。
						start_index++;
					}else if(isFirstLack){	//第一次加载不满页，则进行下次加载，第二次加载不满页，则不进行下次加载。
						start_index++;
						isFirstLack = false;
					}
					// Rows are appended only when the page index moved, which keeps a repeated
					// short page from being added twice.
					if(lastIndex != start_index){
						for (AgentInfoModel agentInfo : agentInfoList) {
							mAgentInfoList.add(agentInfo);
						}
					}else{
						ToastUtil.showToast(WholesalersListActivity.this, "数据已经全部加载完成");
					}
				}
				// The adapter is created on the first successful parse and keeps the same list, so
				// later parses only need to notify it.
				if(wholesalersAdapter == null){
					wholesalersAdapter = new WholesalersAdapter(api,this,mAgentInfoList,1);
					lvWholesalersList.setAdapter(wholesalersAdapter);
					wholesalersAdapter.setItemClickListener(new WholesalersAdapter.ItemClickListener() {
						
						@Override
						public void onItemClick(AgentInfoModel agentInfo) {
							Intent intent = new Intent(WholesalersListActivity.this,WholesalersDetailActivity.class);
							intent.putExtra("userId", agentInfo.getUserId());
							intent.putExtra("type", type);
							startActivity(intent);
							// Recorded so that returning from the detail screen keeps the
							// advertisement hidden.
							isClickItem = true;
						}
					});
				}else{
					wholesalersAdapter.notifyDataSetChanged();
				}
				lvWholesalersList.onRefreshFinish();
			}else{
				lvWholesalersList.onRefreshFinish();
				// A non-success status shows the server's message field and leaves the current
				// rows untouched.
				ToastUtil.showToast(this, JsonUtil.getJsonValueByKey(response, "message"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			lvWholesalersList.onRefreshFinish();
			ToastUtil.showToast(this, "与服务器连接出现异常");
		}
	}
	
	private View.OnClickListener refreshOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Retry restarts from the first page and shows the dialog again, since the failed load
			// already dismissed it.
			case R.id.ll_ihaveplantlist_nodata_show:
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
	 * 请求批发商的广告
	 */
	private void requestHTTPGetAgentAdvertise(){
		StringRequest mStringRequest = new StringRequest(Request.Method.POST,"https://farm-api.example/EasyFarmer/agentShowAD",new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					System.out.println("批发商请求广告==="+response);
					String city = SPUtil.get(WholesalersListActivity.this, "sp_city", "").toString();
					System.out.println("city===="+city);
					int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
					// Any failure here, including a non-numeric status, is swallowed by the catch;
					// the list is unaffected.
					if(status == Constant.REQUEST_SUCCESS_CODE){
						String data_string = JsonUtil.getJsonValueByKey(response, "data");
						String smallAdvertiseUrl = JsonUtil.getJsonValueByKey(data_string, "imageURL");
						String smallUrl = JsonUtil.getJsonValueByKey(data_string, "sellerURL");
						// Only a non-empty image path shows an advertisement; sellerURL may still
						// be empty and is checked on click.
						if(!TextUtils.isEmpty(smallAdvertiseUrl)){
							doSmallAdvertise(smallAdvertiseUrl,smallUrl);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		},new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Failure is only logged; the advertisement image simply stays hidden.
				Log.e("EasyFarmer", "plant advertise" + error.getMessage());
			}
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				// City stored in preferences selects the regional advertisement; empty when none
				// is stored.
				String city = SPUtil.get(WholesalersListActivity.this, "sp_city", "").toString();
				map.put("address", city);
				map.put("adType", type);
				return map;
			}
		};
		RequestQueueSingleton.getInstance(this).addToRequestQueue(mStringRequest);
	}
	
	
	private void doSmallAdvertise(String smallAdvertiseUrl,final String smallUrl){
		if(!StringUtil.isNull(smallAdvertiseUrl)){
			// The returned image path is relative and is joined to the server base before loading.
			ImageLoader.getInstance().displayImage("http://farm-api.example/EasyFarmer/"+smallAdvertiseUrl, ivAdImage, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// The view becomes visible only after a successful load, so a failed or
					// cancelled load shows nothing.
					ivAdImage.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
			ivAdImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opening the advertiser page requires a stored login token; without one the
					// user is sent to login.
					if(TextUtils.isEmpty(SPUtil.get(WholesalersListActivity.this, "sp_user_token", "").toString())){
						ToastUtil.showToast(WholesalersListActivity.this, "请先登录");
						CommonMethod.turnToLoginActivity(WholesalersListActivity.this,true);
					}else{
						if(!StringUtil.isNull(smallUrl)){
							Intent intent = new Intent(WholesalersListActivity.this,WebActivity.class);
							// The stored login id is appended as a userId query parameter, with 0
							// used when none is stored.
							intent.putExtra("webUrl", String.format("%s?userId=%s", smallUrl,SPUtil.get(WholesalersListActivity.this, "sp_user_loginId", 0).toString()));
							startActivity(intent);
						}
					}
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking; each onResume call here is paired with the onPause call
		// below.
		MobclickAgent.onResume(this);
		// Keeps the advertisement hidden after returning from a listing's detail screen.
		if(isClickItem){
			ivAdImage.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
