/*
 * Shows a paged list of plant supply products from a remote endpoint, with pull-down refresh,
 * pull-up loading of further pages and a small advertising banner. Each load goes through
 * getDataFromInternetOrCache, which either posts a page request or, when offline, replays the
 * cached response for the same page. Successful responses are cached under a per-page key and then
 * parsed by doRequestPlantListData. That method moves the shared start_index, lastIndex and
 * isFirstLack page state and appends to the single list the adapter shows. The banner request runs
 * separately and only reveals the banner once its image has loaded.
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
import com.zalrinex.easyfarmer.adapter.InternationalPlantAdapter;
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
 * @ClassName InternationalPlantProductListActivity
 * @Description  国际信息平台 --种植产品信息列表
 */
public class InternationalPlantProductListActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Handle passed into the list adapter; it is registered with an app id in initWidgets before
	 * the adapter is built.
	 */
	private IWXAPI api = WXAPIFactory.createWXAPI(this, null);
	private RefreshListView rlvPlantProductList;
	private ImageView ivBack;
	private ImageView ivMenu;           //个人中心菜单
	private ImageView ivInternationalPublishProduct;  //国际信息平台 --发布产品信息
	private ImageView ivSearchProduct;  //国际信息平台 --搜索产品
	private List<InternationalProduct> mProductList;
	private InternationalPlantAdapter pAdapter;
	/**
	 * Page number sent with the next list request; it also forms the cache key, so the request and
	 * its cached copy always name the same page.
	 */
	private int start_index = Constant.START_INDEX;
	/**
	 * Page number held before the last successful response advanced it; if it still equals
	 * start_index afterwards, nothing was appended.
	 */
	private int lastIndex= 0;
	/**
	 * Allows a single advance of start_index for a short page; it is re-armed whenever the first
	 * page is loaded again.
	 */
	private boolean isFirstLack = true;
	
	private ImageView ivAdImage;              //小广告
	private RelativeLayout rlSmallAd;
	private LinearLayout llNoDataShow;
	private TextView tvNoDataText;
	private LoadingDialog loadingDialog;//提示对话框
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_international_plant_product_list);
		ExitApplication.getInstance().addActivity(this);
		initWidgets();
		
		// The banner request is independent of the list load and may finish in either order.
		requestHTTPGetPlantAdvertise();
		
	}
	
	
	private void initWidgets(){
		api.registerApp("YOUR_WECHAT_APP_ID");
		
		loadingDialog = new LoadingDialog(InternationalPlantProductListActivity.this);
		//新加无数据显示
		llNoDataShow = (LinearLayout) findViewById(R.id.ll_international_plantproduct_nodata_show);
		tvNoDataText = (TextView) findViewById(R.id.tv_international_plantproduct_nodata_text);
		
		// 小广告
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
		
		//初始化listview用于下拉刷新上拉加载
		rlvPlantProductList = (RefreshListView) findViewById(R.id.rlv_international_plant_list);
		mProductList = new ArrayList<InternationalProduct>();
		
		loadingDialog.setTitle("加载数据中...");  //设置显示标题
		loadingDialog.show();                   //显示等待对话框
		// The loading dialog shown just before this is dismissed by whichever path ends the
		// request: cache, parse, or error.
		getDataFromInternetOrCache(); //加载第一页数据
		// 实现下拉刷新和上拉加载接口监听
		rlvPlantProductList.setOnRefreshListener(new OnRefreshListener() {
			//触发下拉刷新事件
			@Override
			public void onRefresh() {
				// A refresh restarts from the first page, which makes doRequestPlantListData clear
				// the old rows and re-arm isFirstLack.
				start_index = Constant.START_INDEX;
				getDataFromInternetOrCache();
			}

			//触发上拉加载数据事件
			@Override
			public void onLoadMoring() {
				// Load-more keeps start_index as last advanced, so it asks for the next page, or
				// for the same page again if the previous one could not advance.
				getDataFromInternetOrCache();
			}

		});
		
		//RefreshListview的item点击事件
		rlvPlantProductList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Tapping any row hides the banner. The adapter receives the position minus one.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 小广告
				pAdapter.changeImageVisable(view, position -1);
				rlSmallAd.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Retry handler attached to the empty or error panel; it restarts from the first page the same
	 * way a pull-down refresh does.
	 */
	private View.OnClickListener refreshOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.ll_international_plantproduct_nodata_show){
				start_index = Constant.START_INDEX;
				loadingDialog.show();
				getDataFromInternetOrCache();
			}
			
		}
	};	
	
	//判断有没有网络，没有网络就从缓存中取数据，有网络就从服网器中取数据
	private void getDataFromInternetOrCache(){
		String cacheKey = "plant_InternationalPlantProductList_" + start_index;   //每个界面每页数据都缓存
		//判断是否有网络
		if(ConnectionUtil.isOnline(this)){
			// Online loads never read the cache; the cache is only written from successful
			// responses.
			requestHTTPPlantProductList();
		}else{  //无网络从缓存中取数据
			// Offline, the dialog and refresh indicator are closed at once because no request will
			// finish them.
			loadingDialog.dismiss();
			rlvPlantProductList.onRefreshFinish();
			// A cached page is parsed exactly like a live response, so paging state advances the
			// same way.
			String cacheContent = (String) CacheUtil.readObject(this, cacheKey);
			if(!StringUtil.isNull(cacheContent)){
				doRequestPlantListData(cacheContent);
			}else{
				ToastUtil.showToast(this, "网络连接异常，请稍候再试...");
			}	
		}
	}
	
	
	/** 
	 * @Title:requestHTTPPlantProductList
	 * @Description: 请求种植产品列表
	 */
	private void requestHTTPPlantProductList(){
		StringRequest plantRequest = new StringRequest(
				Request.Method.POST,
				"https://server.example/EasyFarmer/exImSupplyShowList",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// start_index is read when the response arrives; it has not been advanced
						// yet, so the key names the page that was requested.
						String cacheKey = "plant_InternationalPlantProductList_" + start_index;   //每个界面每页数据都缓存
						// Only a status equal to the success code is cached, so failed responses
						// never overwrite a good cached page.
						if (String.valueOf(Constant.REQUEST_SUCCESS_CODE).equals(JsonUtil.getJsonValueByKey(response, "status"))) {   //只缓存成功的数据
							CacheUtil.saveObject(InternationalPlantProductListActivity.this, response, cacheKey);//缓存最新数据
						}
						
						doRequestPlantListData(response);
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On failure start_index is left unchanged, so the next attempt asks for
						// the same page.
						loadingDialog.dismiss();
						rlvPlantProductList.onRefreshFinish();
						// Only a failed first page swaps the list for the retry panel; a failed
						// later page keeps the rows already shown.
						if(start_index == Constant.START_INDEX)  { //第一次加载失败服务器连接异常
							tvNoDataText.setText("与服务器连接异常，加载不到数据...");
							rlvPlantProductList.setVisibility(View.GONE);
							llNoDataShow.setVisibility(View.VISIBLE);
							llNoDataShow.setOnClickListener(refreshOnClickListener);
						}
						ToastUtil.showToast(InternationalPlantProductListActivity.this, "与服务器连接出现异常");//数据请求错误
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("productType", "种");  
				map.put("productSubordinate", "供给");
				// The page number and the fixed page size together decide which slice of results
				// the server returns.
				map.put("page", String.valueOf(start_index));
				map.put("size", String.valueOf(Constant.PAGE_SIZE));
				return map;
			}
		};
		RequestQueueSingleton.getInstance(this).addToRequestQueue(plantRequest);
	}
	
	

	/** 
	 * @Title:doRequestPlantListData
	 * @Description: 加载获取到的数据，并根据返回结果进行相关处理
	 */
	private void doRequestPlantListData(String response){
		try {
			// The dialog is dismissed first so it closes even when parsing throws below.
			loadingDialog.dismiss();
			// 获取状态验证结果
			int status = Integer.parseInt(JsonUtil.getJsonValueByKey(
					response, "status"));
			// A missing or non-numeric status makes parseInt throw, which lands in the catch block
			// with a generic error toast.
			if (status == Constant.REQUEST_SUCCESS_CODE) {
				// 根据key值获取数据data
				/*获取指定字段数据 */
				String dataString = JsonUtil.getJsonValueByKey(response, "data");
				String exImSupplyList = JsonUtil.getJsonValueByKey(dataString, "exImSupplyList");
				List<InternationalProduct> products = JsonUtil.parseInternationalProductList(exImSupplyList);

				// First-page data replaces the list rather than extending it, so a refresh does
				// not duplicate rows.
				if(start_index == Constant.START_INDEX){
					mProductList.clear();
					isFirstLack = true;
				}
				// An empty first page shows the no-data panel; an empty later page only reports
				// that everything is loaded.
				if(products.size() == 0){
					if(start_index == Constant.START_INDEX){
						tvNoDataText.setText("暂无任何产品数据...");
						rlvPlantProductList.setVisibility(View.GONE);
						llNoDataShow.setVisibility(View.VISIBLE);
						llNoDataShow.setOnClickListener(refreshOnClickListener);
					}else{
						ToastUtil.showToast(this, "数据已经全部加载完成");
					}
				}else{
					rlvPlantProductList.setVisibility(View.VISIBLE);
					llNoDataShow.setVisibility(View.GONE);
					lastIndex = start_index;   //页面更新前上次最后的一页
					// Paging example: a full page 1 advances to 2 and its rows are appended. A
					// short page 2 then advances once to 3 and clears isFirstLack. Another short
					// answer for page 3 leaves start_index at 3, equal to lastIndex, so those rows
					// are dropped and "all loaded" is shown.
					if(products.size() == Constant.PAGE_SIZE){  
						start_index++;          //一页满了时进行记载页自增1
					}else{
						if(isFirstLack){
							start_index++;
							isFirstLack = false;
						}
					}
					if(lastIndex != start_index){
						for(InternationalProduct product:products){
							mProductList.add(product);
						}
					}else{
						ToastUtil.showToast(this, "数据已经全部加载完成");
					}	
				}
				
				// 如果原来没有适配器则新建
				if (pAdapter == null) {
					// The adapter is built once over mProductList; later responses change that
					// same list and only notify the adapter.
					pAdapter = new InternationalPlantAdapter(api, this, mProductList, 1);
					rlvPlantProductList.setAdapter(pAdapter);

				} else { // 否则刷新适配器
					pAdapter.notifyDataSetChanged();
				}
				
				// The refresh indicator is finished on every path, including errors, so the list
				// never stays in its loading state.
				rlvPlantProductList.onRefreshFinish(); // 刷新完成
			} else { // 其他失败返回值
				rlvPlantProductList.onRefreshFinish();
				ToastUtil.showToast(this, JsonUtil.getJsonValueByKey(response, "message"));
			}

		} catch (Exception e) {
			e.printStackTrace();
			rlvPlantProductList.onRefreshFinish();
			ToastUtil.showToast(InternationalPlantProductListActivity.this, "与服务器连接出现异常");
		}
	}
	
	
	
	/** 
	 * @Title: requestHTTPGetPlantAdvertise
	 * @Description: 请求小广告
	 */
	private void requestHTTPGetPlantAdvertise(){
		StringRequest adRequest = new StringRequest(
				Request.Method.POST,
				"https://server.example/EasyFarmer/showAD",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try{
							System.out.println("我有种请求广告==="+ response);
							// The same stored city value is also sent as the address parameter of
							// this request.
							String userCity = SPUtil.get(InternationalPlantProductListActivity.this, "sp_city", "").toString();
							System.out.println("city===="+userCity);
							//根据JSON数据中的结果字段状态确定返回数据的可用性
							//根据key值获取返回结果值
							int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
							// On any other status, or on a parse failure, the banner stays hidden
							// and nothing is shown to the user.
							if(status == Constant.REQUEST_SUCCESS_CODE){
								String dataString = JsonUtil.getJsonValueByKey(response, "data");
								String imageURL = JsonUtil.getJsonValueByKey(dataString, "imageURL");
								String sellerURL = JsonUtil.getJsonValueByKey(dataString, "sellerURL");
								doSmallAdvertise(imageURL, sellerURL);
							}	
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				},  new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("EasyFarmer", "plant advertise"
								+ error.getMessage());
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				// An empty string is sent when no city has been stored.
				map.put("address", SPUtil.get(InternationalPlantProductListActivity.this, "sp_city", "").toString());
				map.put("adType", String.valueOf(1));
				return map;
			}
		};
		RequestQueueSingleton.getInstance(this).addToRequestQueue(adRequest);
	}
	
	
	private void doSmallAdvertise(String imageURL, final String sellerURL){
		// An empty image path means no image load and no click handler, so the banner stays
		// hidden.
		if(!StringUtil.isNull(imageURL)){
			// The server returns a relative image path, which is joined onto a fixed base address
			// here.
			imageURL = "http://server.example/EasyFarmer/" + imageURL;
		
			ImageLoader.getInstance().displayImage(imageURL, ivAdImage, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					
				}
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) { //显示图片之后显示隐藏的小广告栏
					// The banner becomes visible only after a successful image load; a failed or
					// cancelled load leaves it hidden.
					rlSmallAd.setVisibility(View.VISIBLE);
				}
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}
			});
			 
			//广告点击事件
			ivAdImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty stored token counts as logged out; the user is sent to login
					// instead of the seller page.
					if(TextUtils.isEmpty(SPUtil.get(InternationalPlantProductListActivity.this, "sp_user_token", "").toString())){
						ToastUtil.showToast(InternationalPlantProductListActivity.this, "请先登录");
						CommonMethod.turnToLoginActivity(InternationalPlantProductListActivity.this, true);
					}else{
						if(!StringUtil.isNull(sellerURL)){
							
							Intent intent = new Intent(InternationalPlantProductListActivity.this, WebActivity.class);
							// With no stored login id, the default 0 is used, giving the string
							// "0".
							String userId = SPUtil.get(InternationalPlantProductListActivity.this, "sp_user_loginId", 0).toString();
							String dataWebUrl = String.format("%s?userId=%s", sellerURL, userId);
							intent.putExtra("webUrl", dataWebUrl);
							startActivity(intent);
						}
					}
				}
			});
			
		}	
	}




	@Override
	public void onClick(View v) {
		  switch(v.getId()){
		  case R.id.iv_menu:   //个人中心菜单
			  Intent intent = new Intent(this, PersonalCenterActivity.class);
			  startActivity(intent);
			  break;
		  case R.id.iv_international_publish_product:  //国际信息平台 --发布产品信息
			  Intent publishIntent = new Intent(this, InternationalPublishProductActivity.class);
			  // The publish and search screens both receive "plant" so they work on plant products
			  // rather than raised ones.
			  publishIntent.putExtra("plant_or_raise", "plant");
			  startActivity(publishIntent);
			  break;
		  case R.id.iv_international_search_product:  //国际信息平台 --搜索产品信息
			  Intent searchIntent = new Intent(this, InternationalSearchProductListActivity.class);
			  searchIntent.putExtra("plant_or_raise", "plant");
			  startActivity(searchIntent);
			  break;
		  case R.id.iv_back:
			  finish();
			  break;
		  }
		
	}
}
