/*
 * Shows the signed-in user's saved products, requests and wholesalers in three pull-to-refresh
 * lists. A string mode field picks the category. Radio changes, the error panel, refresh gestures
 * and successful deletes reset that category's page counter where needed and call
 * getDataFromInternetOrCache, which checks connectivity and posts a paged Volley request. Response
 * handlers parse the JSON, clear the list for a first page or append otherwise, advance the
 * counter, and create or notify the adapter. Deletion goes through a drop-down popup that posts a
 * delete request and refetches the first page on success.
 */
package com.zalrinex.easyfarmer.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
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
import com.zalrinex.easyfarmer.adapter.MyCollectionProductAdapter;
import com.zalrinex.easyfarmer.adapter.MyCollectionRequestAdapter;
import com.zalrinex.easyfarmer.adapter.MyCollectionWholesalersAdapter;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.model.AgentCollectionListBean;
import com.zalrinex.easyfarmer.model.Collection;
import com.zalrinex.easyfarmer.model.WholesalerCollection;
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
 * 我的收藏界面
 */
public class MyCollectActivity extends CommonBottomAndTopActivity {

	/**
	 * Shared by all three categories. When a first page is empty or its request fails, the
	 * handlers show this panel with a message in tvNoDataText and hide every list. Clicking it
	 * reloads the active category from its first page.
	 */
	private LinearLayout llNoDataShow;//当网络或服务器出问题时显示的winget
	private TextView tvNoDataText;//设置显示无数据的文界面
	private LoadingDialog loadingDialog;//加载数据过程对话框
	
	/**
	 * Anchor view below which both delete popups drop down.
	 */
	private ImageView ivAnchor;
	/**
	 * A new popup is built for every delete prompt, so this field only refers to the most recently
	 * shown one, and both button handlers dismiss that one.
	 */
	private PopupWindow mDeletePopupWindow;//自定义的popup window

	private LinearLayout llBack;//返回键
	private RadioGroup myCollectRg;
	
	/**
	 * Created on the first successful product response and bound to mProductList, so later
	 * responses only need notifyDataSetChanged. It stays null until that first response.
	 */
	private MyCollectionProductAdapter collectProductAdapter;
	private MyCollectionRequestAdapter collectRequestAdapter;
	private RefreshListView lvMyCollectProduct;//产品
	private RefreshListView lvMyCollectRequest;//需求
	private RefreshListView lvMyCollectWholesaler;//批发商
	
	private MyCollectionWholesalersAdapter collectionWholesalersAdapter;
	
	/**
	 * The adapters hold these same list instances, so the handlers clear and append to them in
	 * place and never replace them.
	 */
	private List<Collection> mProductList;//储存产品的集合
	private List<Collection> mRequestList;//储存需求的集合
	private List<AgentCollectionListBean> mWholesalerList;//储存批发商的集合
	
	/**
	 * Active category: "1" products, "2" requests, "3" wholesalers. It starts at "3", so the first
	 * load in initWidget fetches wholesalers. Request parameters and response handlers read it
	 * when they run, so switching tabs changes which counter and list later callbacks touch.
	 */
	private String collectProductOrRequestOrWholesaler = "3";//用于标识收藏产品或需求或者批发商
	/**
	 * Next page to request for each category. A non-empty response increments it. A value equal to
	 * START_INDEX is how handlers tell a first page from a load-more. Example: from START_INDEX,
	 * two non-empty replies leave it at START_INDEX + 2, and an empty third reply then shows a
	 * toast that all data is loaded instead of the empty panel.
	 */
	private int pStart_index = Constant.START_INDEX;//产品分页开始位置
	private int rStart_index = Constant.START_INDEX;//需求分页开始的位置
	private int wStart_index = Constant.START_INDEX;//批发商分页开始位置
	
	@Override
	protected void initalWidgets() {
		// The content view must be set before initWidget, which looks up every widget by id.
		setContentView(R.layout.activity_my_collect);
		ExitApplication.getInstance().addActivity(this);
		initWidget();//初始化界面组件
	}
	
	/**
	 * One listener serves the two shortcut icons and the error panel, branching on the clicked
	 * view's id.
	 */
	private OnClickListener refreshOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.iv_agricultural_product://跳转到产品界面
				intent = new Intent(MyCollectActivity.this,
						AgriculturalProductsActivity.class);
				startActivity(intent);
				break;
			case R.id.iv_wholesalers://跳转到批发商界面
				intent = new Intent(MyCollectActivity.this,
						WholesalersActivity.class);
				startActivity(intent);
				break;
			// Only the active category's page is reset, so its reply replaces the list instead of
			// appending to it. The dialog stays up until a response, error or offline path
			// dismisses it.
			case R.id.ll_mycollectfragment_nodata_show://当请求网络或服务器异常时的错误显示widget，点击事件的监听,刷新网络数据
				if (collectProductOrRequestOrWholesaler.equals("1")) {// 标识正在收藏产品
					pStart_index = Constant.START_INDEX;// 设置分页开始位置为1
					loadingDialog.show();// 启动加载对话框
					getDataFromInternetOrCache();// 请求网络数据
				} else if (collectProductOrRequestOrWholesaler.equals("2")) {// 标识正在收藏需求
					rStart_index = Constant.START_INDEX;// 设置分页开始位置为1
					loadingDialog.show();// 启动加载对话框
					getDataFromInternetOrCache();// 请求网络数据
				} else if (collectProductOrRequestOrWholesaler.equals("3")) {// 标识正在收藏批发商
					wStart_index = Constant.START_INDEX;// 设置分页开始位置为1
					loadingDialog.show();// 启动加载对话框
					getDataFromInternetOrCache();// 请求网络数据
				}
				break;
			default:
				break;
			}
		}
	};

	
	/**
	 * 初始化界面组件
	 */
	private void initWidget() {
		// The lists exist before any request is sent, because response handlers clear and append
		// to them and adapters bind to them.
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setTitle("数据加载中...");
		mProductList = new ArrayList<Collection>();
		mRequestList = new ArrayList<Collection>();
		mWholesalerList = new ArrayList<AgentCollectionListBean>();
		
		llNoDataShow = (LinearLayout) findViewById(R.id.ll_mycollectfragment_nodata_show);// 初始化当联网错误时，提示信息界面
		llNoDataShow.setOnClickListener(refreshOnClickListener);// 设置监听事件

		findViewById(R.id.iv_agricultural_product).setOnClickListener(
				refreshOnClickListener);// 跳转到产品界面的监听事件
		findViewById(R.id.iv_wholesalers).setOnClickListener(
				refreshOnClickListener);// 跳转到批发商界面的监听事件
		tvNoDataText = (TextView) findViewById(R.id.tv_mycollectfragment_nodata_text);// 设置显示无数据的文界面
		
		ivAnchor = (ImageView) findViewById(R.id.iv_collect_anchor);//自定义的popup window锚点
		llBack = (LinearLayout) findViewById(R.id.ll_my_collection);
		myCollectRg = (RadioGroup) findViewById(R.id.my_collect_rg);

		lvMyCollectProduct = (RefreshListView) findViewById(R.id.rlv_mycollectfragment_product);
		lvMyCollectRequest = (RefreshListView) findViewById(R.id.rlv_mycollectfragment_request);
		lvMyCollectWholesaler = (RefreshListView) findViewById(R.id.rlv_mycollectfragment_wholesaler);

		llBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The mode is set first because getDataFromInternetOrCache and the request parameters read
		// it. Resetting that tab's page makes the reply clear the old rows instead of appending.
		myCollectRg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.my_collect_rb_product:
					collectProductOrRequestOrWholesaler = "1";
					loadingDialog.show();
					pStart_index = Constant.START_INDEX;
					getDataFromInternetOrCache();
					break;
				case R.id.my_collect_rb_request:
					collectProductOrRequestOrWholesaler = "2";
					loadingDialog.show();
					rStart_index = Constant.START_INDEX;
					getDataFromInternetOrCache();
					break;
				case R.id.my_collect_rb_wholesalers:
					collectProductOrRequestOrWholesaler = "3";
					loadingDialog.show();
					wStart_index = Constant.START_INDEX;
					getDataFromInternetOrCache();
					break;

				default:
					break;
				}
			}
		});

		//加载收藏的界面数据
		loadingDialog.show();
		// This first load runs with the default mode "3", so it requests wholesalers.
		getDataFromInternetOrCache();//请求网络数据
		
		// Pull-down resets the page so the reply replaces the list. Load-more leaves the counter
		// where the last non-empty reply moved it, so the next page is fetched. Neither gesture
		// shows the loading dialog.
		lvMyCollectProduct.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {//下拉刷新
				pStart_index = Constant.START_INDEX;
				getDataFromInternetOrCache();
			}
			
			@Override
			public void onLoadMoring() {	//上拉加载更多
				getDataFromInternetOrCache();
				
			}
		});
		
		lvMyCollectProduct.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				collectProductAdapter.changeImageVisable(view, position-1);//安装正常思路应该是view, position，但由于listview同用了头布局，会出现偏移量，所以position-1
			}
		});
		
		lvMyCollectRequest.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {//下拉刷新
				rStart_index = Constant.START_INDEX;
				getDataFromInternetOrCache();
			}

			@Override
			public void onLoadMoring() {//上拉加载更多
				getDataFromInternetOrCache();
			}
		});
		
		lvMyCollectRequest.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				collectRequestAdapter.changeImageVisable(view, position-1);
			}
		});
		
		// Same refresh and load-more rules as the other two lists, driving wStart_index.
		lvMyCollectWholesaler.setOnRefreshListener(new OnRefreshListener() {
			
					@Override
					public void onRefresh() {//下拉刷新
						wStart_index = Constant.START_INDEX;
						getDataFromInternetOrCache();
					}
					
					@Override
					public void onLoadMoring() {	//上拉加载更多
						getDataFromInternetOrCache();
						
					}
				});
	}
	
	/**
	 * 在下拉删除PopupWindow设置
	 * @param collectId 要删除的收藏id
	 */
	public void dropDownDelete(final int collectId) {// PopupWindow显示在锚点下方
		// A popup is inflated on each call. Making it focusable and outside-touchable with a
		// background drawable set lets a touch outside it close it.
		View view = getLayoutInflater().inflate(R.layout.popup_window_delete,
				null);
		mDeletePopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		mDeletePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mDeletePopupWindow.setFocusable(true);
		mDeletePopupWindow.setOutsideTouchable(true);// 外部可触摸
		mDeletePopupWindow.showAsDropDown(ivAnchor, 0, 0);// 设置下拉view的锚点,及偏移x和y

		Button btnDelete = (Button) view
				.findViewById(R.id.my_publish_btn_delete);
		btnDelete.setText("删除本条收藏");
		Button btnCancel = (Button) view.findViewById(R.id.my_publish_btn_cancel);
		
		btnDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				
				// The delete request is asynchronous, so notifyDataSetChanged here runs before the
				// server replies. The rows change only when the success handler refetches. In mode
				// "3" neither branch runs and the button only closes the popup. Wholesaler deletes
				// go through dropDownDeleteWholesaler.
				if (collectProductOrRequestOrWholesaler.equals("1")) {// 标识正在收藏产品
					requestHTTPDeleteCollection(collectId);
					collectProductAdapter.notifyDataSetChanged();
				} else if (collectProductOrRequestOrWholesaler.equals("2")) {// 标识正在收藏需求
					requestHTTPDeleteCollection(collectId);
					collectRequestAdapter.notifyDataSetChanged();
				}
				
				mDeletePopupWindow.dismiss();
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
					mDeletePopupWindow.dismiss();
			}
		});
	}
	
	/**
	 * 在下拉删除PopupWindow设置
	 * @param collectLoginId 要删除收藏的批发商id
	 */
	public void dropDownDeleteWholesaler(final String collectLoginId) {// PopupWindow显示在锚点下方
		// Same popup set-up as dropDownDelete, but the delete button always calls the wholesaler
		// endpoint with a login-id string, whatever the current mode.
		View view = getLayoutInflater().inflate(R.layout.popup_window_delete,
				null);
		mDeletePopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		mDeletePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mDeletePopupWindow.setFocusable(true);
		mDeletePopupWindow.setOutsideTouchable(true);// 外部可触摸
		mDeletePopupWindow.showAsDropDown(ivAnchor, 0, 0);// 设置下拉view的锚点,及偏移x和y

		Button btnDelete = (Button) view
				.findViewById(R.id.my_publish_btn_delete);
		btnDelete.setText("删除本条收藏");
		Button btnCancel = (Button) view.findViewById(R.id.my_publish_btn_cancel);
		
		btnDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// As with products, this notify runs before the reply. The success handler resets
				// wStart_index and refetches.
				requestHTTPDeleteWholesalerCollection(collectLoginId);
				collectionWholesalersAdapter.notifyDataSetChanged();
				mDeletePopupWindow.dismiss();
			}
		});
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
					mDeletePopupWindow.dismiss();
			}
		});
	}

	/**
	 * 从网络加载数据，无网络时提示
	 */
	private void getDataFromInternetOrCache() {
		// Mode "3" uses the wholesaler endpoint, and any other mode uses the shared
		// product/request endpoint. When offline, no request is sent, so this branch closes the
		// loading dialog and ends the refresh state of all three lists, whichever one is active.
		if (ConnectionUtil.isOnline(this)) {
			if ("3".equals(collectProductOrRequestOrWholesaler)) {
				requestHTTPMyCollectionWholesaler();
			} else {
				requestHTTPMyCollection();// http请求加载个人收藏产品或需求信息
			}
		} else {
			loadingDialog.dismiss();
			lvMyCollectProduct.onRefreshFinish();// 结束刷新
			lvMyCollectRequest.onRefreshFinish();
			lvMyCollectWholesaler.onRefreshFinish();
			ToastUtil.showToast(this, "网络连接异常，请稍候再试...");
		}
	}
	
	/**
	 * httpPost请求获取我的收藏产品或需求
	 */
	private void requestHTTPMyCollection() {
		final String mode = collectProductOrRequestOrWholesaler;// 发出请求时的标识，切换后迟到的响应不再处理
		StringRequest request = new StringRequest(Request.Method.POST,
				"https://api.farmer-service.example/EasyFarmer/exImCollectionShowList",
				new Response.Listener<String>() {
					
					@Override
					public void onResponse(String response) {
						// Compares the snapshot with the current mode. Example: a product request
						// sent in mode "1" whose reply arrives after the user switched to "2" is
						// dropped.
						if (mode.equals(collectProductOrRequestOrWholesaler)) {
							doRequestMyCollectionListData(response);//请求服务器成功后处理相应
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// This error path does not compare modes, and it ends refreshing only on
						// the product and request lists. The panel appears only for a first-page
						// failure. Mode "1" tests pStart_index and every other mode tests
						// rStart_index. A failed load-more keeps the loaded rows and only shows a
						// toast.
						loadingDialog.dismiss();
						lvMyCollectProduct.onRefreshFinish();// 结束刷新
						lvMyCollectRequest.onRefreshFinish();
						if (collectProductOrRequestOrWholesaler.equals("1") ? pStart_index == Constant.START_INDEX : rStart_index == Constant.START_INDEX) {
							tvNoDataText.setText("与服务器连接异常,加载不到我的收藏数据");
							llNoDataShow.setVisibility(View.VISIBLE);
							lvMyCollectRequest.setVisibility(View.GONE);
							lvMyCollectProduct.setVisibility(View.GONE);
							lvMyCollectWholesaler.setVisibility(View.GONE);
						}
						ToastUtil.showToast(MyCollectActivity.this, "与服务器连接出现异常");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> paramsMap = new HashMap<String, String>();//存储请请求参数的map对象
				// Credentials come from preferences through SPUtil, with 0 and an empty string as
				// the defaults. Volley calls getParams when it builds the body, so mode and page
				// are read at that moment, not when the request object was created.
				paramsMap.put("userId", SPUtil.get(MyCollectActivity.this, "sp_user_loginId", 0).toString());
				paramsMap.put("token", SPUtil.get(MyCollectActivity.this, "sp_user_token", "").toString());
				// Any mode other than "1" is sent as a request query using the request page
				// counter.
				if (collectProductOrRequestOrWholesaler.equals("1")) {
					paramsMap.put("productSubordinate", "供给");// 标识请求我的收藏供给
					paramsMap.put("page", String.valueOf(pStart_index));// 查询开始位置
				}else {
					paramsMap.put("productSubordinate", "需求");// 标识请求我的收藏需求
					paramsMap.put("page", String.valueOf(rStart_index));// 查询开始位置
				}
				paramsMap.put("size", String.valueOf(Constant.PAGE_SIZE));// 每次查询的结果数
				return paramsMap;
			}
		};
		// 添加到请求队列 
		RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
	}
	
	/**
	 * 请求我的收藏产品或需求网络数据处理
	 * @param response
	 */
	private void doRequestMyCollectionListData(String response) {
		try {
			// The dialog is dismissed before parsing, so it closes even if parsing throws. The
			// catch only prints the stack trace, leaving the lists and refresh state unchanged.
			loadingDialog.dismiss();//关闭进度条对话框
			// Integer.parseInt throws on a missing or non-numeric status, which ends in the catch
			// below.
			int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
			if (status == Constant.REQUEST_SUCCESS_CODE) {
				System.out.println("collection "+response);
				String data = JsonUtil.getJsonValueByKey(response, "data");
				String collectionList = JsonUtil.getJsonValueByKey(data, "collectionList");
				if (collectProductOrRequestOrWholesaler.equals("1")) {// 标识正在收藏产品
					List<Collection> jsonProductList = new ArrayList<Collection>();
					jsonProductList = JsonUtil.parseCollectList(collectionList);
					// Clearing happens before the emptiness check. An empty first page therefore
					// leaves the list empty and shows the panel with a no-saved-products message.
					if (pStart_index == Constant.START_INDEX) {
						mProductList.clear();
					}
					if (jsonProductList.size() == 0) {
						if (pStart_index == Constant.START_INDEX) {
							tvNoDataText.setText("尚未收藏任何产品");
							llNoDataShow.setVisibility(View.VISIBLE);
							lvMyCollectProduct.setVisibility(View.GONE);
							lvMyCollectRequest.setVisibility(View.GONE);
							lvMyCollectWholesaler.setVisibility(View.GONE);
						}else {
							ToastUtil.showToast(MyCollectActivity.this, "数据已经全部加载完成");
						}
					}else {
							// The counter advances only on a non-empty page. After an empty reply,
							// the next load-more asks for the same page again.
							pStart_index++;
							lvMyCollectProduct.setVisibility(View.VISIBLE);
							lvMyCollectRequest.setVisibility(View.GONE);
							lvMyCollectWholesaler.setVisibility(View.GONE);
							llNoDataShow.setVisibility(View.GONE);
							for(Collection collection : jsonProductList) {
								mProductList.add(collection);
							}
					}
						
					// The first successful reply creates the adapter. Because it keeps
					// mProductList, later replies only notify it.
					if (collectProductAdapter == null) {
						collectProductAdapter = new MyCollectionProductAdapter(this,
								mProductList);
						lvMyCollectProduct.setAdapter(collectProductAdapter);
					} else {
						collectProductAdapter.notifyDataSetChanged();
					}
				} else if (collectProductOrRequestOrWholesaler.equals("2")) {// 标识正在收藏需求
					List<Collection> jsonRequestList = new ArrayList<Collection>();
					jsonRequestList = JsonUtil.parseCollectList(collectionList);// 将返回的data对象转换为商品对象集合
					if (rStart_index == Constant.START_INDEX) {
						mRequestList.clear();// 如果为第一次加载则清除储存商品的集合
					}

					if (jsonRequestList.size() == 0) {// 返回数据集合为空
						if (rStart_index == Constant.START_INDEX) {
							tvNoDataText.setText("尚未收藏任何需求");
							llNoDataShow.setVisibility(View.VISIBLE);
							lvMyCollectProduct.setVisibility(View.GONE);
							lvMyCollectRequest.setVisibility(View.GONE);
							lvMyCollectWholesaler.setVisibility(View.GONE);
						}else {
							ToastUtil.showToast(MyCollectActivity.this, "数据已经全部加载完成");
						}
					}else {
							rStart_index++;
							lvMyCollectProduct.setVisibility(View.GONE);
							lvMyCollectRequest.setVisibility(View.VISIBLE);
							lvMyCollectWholesaler.setVisibility(View.GONE);
							llNoDataShow.setVisibility(View.GONE);
							
							for(Collection collection : jsonRequestList) {
								mRequestList.add(collection);
							}
					}

					if (collectRequestAdapter == null) {// 弱第一次加载
						collectRequestAdapter = new MyCollectionRequestAdapter(this,
								mRequestList);// 实例化一个MyCollectionRequestAdapter对象并绑定数据项
						lvMyCollectRequest.setAdapter(collectRequestAdapter);// 设置链表适配器
					} else {// 不是第一次加载数据
						collectRequestAdapter.notifyDataSetChanged();// 通知listview按刷新后的数据重新显示
					}
				}
				// Refreshing ends only on the success path. The token-error and message branches
				// leave the lists' refresh state untouched.
				lvMyCollectProduct.onRefreshFinish();// 结束刷新，重置头布局文件
				lvMyCollectRequest.onRefreshFinish();// 结束刷新，重置头布局文件
			}else if(status == Constant.REQUEST_ERROR_TOKEN_CODE){//状态码10004用户信息异常
				CommonMethod.doLogout(this);//注销退出登陆操作，跳转到登陆主界面
			}else{
				String message = JsonUtil.getJsonValueByKey(response, "message");//获取失败提示消息
				ToastUtil.showToast(MyCollectActivity.this, message);//提示用户失败信息
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 删除我的收藏的产品或需求
	 */
	private void requestHTTPDeleteCollection(final int collectId){
		StringRequest request = new StringRequest(Request.Method.POST,
				"https://api.farmer-service.example/EasyFarmer/delCollection",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
							if (status == Constant.REQUEST_SUCCESS_CODE) {
								// A successful delete resets the active category's page and
								// reloads it, so the reply replaces the whole list. For example,
								// with rows from three pages loaded, the refetch leaves only the
								// first page.
								if (collectProductOrRequestOrWholesaler.equals("1")) {// 标识正在收藏产品
									pStart_index = Constant.START_INDEX;
								} else if (collectProductOrRequestOrWholesaler.equals("2")) {// 标识正在收藏需求
									rStart_index = Constant.START_INDEX;
								}
								getDataFromInternetOrCache();
								ToastUtil.showToast(MyCollectActivity.this, "删除成功");//提示用户删除成功
								
								
							}else if(status == Constant.REQUEST_ERROR_TOKEN_CODE){//状态码10004用户信息异常
								CommonMethod.doLogout(MyCollectActivity.this);//注销退出登陆操作，跳转到登陆主界面
							}else{
								String message = JsonUtil.getJsonValueByKey(response, "message");//获取失败提示消息
								ToastUtil.showToast(MyCollectActivity.this, message);//提示用户失败信息
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.showToast(MyCollectActivity.this, "与服务器连接出现异常");//提示用户网络异常
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("userId", SPUtil.get(MyCollectActivity.this, "sp_user_loginId", 0).toString());
				// The numeric id is sent as a decimal string, alongside the user id and token.
				paramsMap.put("collectionId", String.valueOf(collectId));
				paramsMap.put("token", SPUtil.get(MyCollectActivity.this, "sp_user_token", "").toString());
				return paramsMap;
			}
		};
		// 添加到请求队列 
		RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
	}
	
	/**
	 * Opens the wholesaler detail screen, passing both strings through unchanged as the "userId"
	 * and "type" extras.
	 */
	public void toWholesalersDetailActivity(String userId, String type) {
		Intent intent = new Intent(this,WholesalersDetailActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("type", type);
		startActivity(intent);
	}
	
	/**
	 * httpPost请求获取我的收藏批发商
	 */
	private void requestHTTPMyCollectionWholesaler() {
		StringRequest request = new StringRequest(Request.Method.POST,
				"https://api.farmer-service.example/EasyFarmer/agentCollectionShowList",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// No snapshot is needed here, because only mode "3" uses this endpoint.
						// The reply is handled only while that tab is active.
						if ("3".equals(collectProductOrRequestOrWholesaler)) {// 切换后迟到的响应不再处理
							doRequestMyCollectionWholesalerListData(response);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						loadingDialog.dismiss();
						lvMyCollectWholesaler.onRefreshFinish();// 结束刷新
						// The panel is shown only when the first wholesaler page fails. A failed
						// load-more keeps the rows and only shows a toast.
						if (wStart_index == Constant.START_INDEX) {
							tvNoDataText.setText("与服务器连接异常,加载不到我的收藏数据");
							llNoDataShow.setVisibility(View.VISIBLE);
							lvMyCollectRequest.setVisibility(View.GONE);
							lvMyCollectProduct.setVisibility(View.GONE);
							lvMyCollectWholesaler.setVisibility(View.GONE);
						}
						ToastUtil.showToast(MyCollectActivity.this, "与服务器连接出现异常");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("userId", SPUtil.get(MyCollectActivity.this, "sp_user_loginId", 0).toString());
				paramsMap.put("token", SPUtil.get(MyCollectActivity.this, "sp_user_token", "").toString());
				// Read when Volley builds the body, so it reflects any reset made before dispatch.
				paramsMap.put("page", String.valueOf(wStart_index));// 查询开始位置
				paramsMap.put("size", String.valueOf(Constant.PAGE_SIZE));// 每次查询的结果数
				return paramsMap;
			}
		};
		// 添加到请求队列 
		RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
	}
	
	/**
	 * 请求我的收藏批发商网络数据处理
	 * @param response
	 */
	private void doRequestMyCollectionWholesalerListData(String response) {
		try {
			loadingDialog.dismiss();// 关闭进度条对话框
			int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
			if (status == Constant.REQUEST_SUCCESS_CODE) {
				System.out.println("collection "+response);
				String data = JsonUtil.getJsonValueByKey(response, "data");
				// The list comes from Gson mapping the data object onto WholesalerCollection.
				// Products and requests instead go through JsonUtil.parseCollectList.
				WholesalerCollection wCollections = new Gson().fromJson(data, WholesalerCollection.class);
				List<AgentCollectionListBean> jsonWholesalerList = wCollections
						.getAgentCollectionList();
				
				// Same rules as products and requests. A first page clears the list, an empty
				// first page shows the panel, an empty later page shows a toast, and a non-empty
				// page advances wStart_index.
				if (wStart_index == Constant.START_INDEX) {
					mWholesalerList.clear();// 如果为第一次加载则清除储存桑品的集合
				}

				if (jsonWholesalerList.size() == 0) {
					if (wStart_index == Constant.START_INDEX) {
						tvNoDataText.setText("尚未收藏任何需求");
						llNoDataShow.setVisibility(View.VISIBLE);
						lvMyCollectProduct.setVisibility(View.GONE);
						lvMyCollectRequest.setVisibility(View.GONE);
						lvMyCollectWholesaler.setVisibility(View.GONE);
					}else {
						ToastUtil.showToast(MyCollectActivity.this, "数据已经全部加载完成");
					}
				}else {				
						wStart_index++;// 下一页的页码
						
						lvMyCollectProduct.setVisibility(View.GONE);
						lvMyCollectRequest.setVisibility(View.GONE);
						lvMyCollectWholesaler.setVisibility(View.VISIBLE);
						llNoDataShow.setVisibility(View.GONE);
						
						for(AgentCollectionListBean agentCollection : jsonWholesalerList) {
							mWholesalerList.add(agentCollection);
						}
				}
						
				// The adapter is created once and keeps mWholesalerList, so later replies only
				// notify it.
				if (collectionWholesalersAdapter == null) {// 弱第一次加载
					collectionWholesalersAdapter = new MyCollectionWholesalersAdapter(
							this, mWholesalerList);// 实例化一个MyCollectionWholesalersAdapter对象并绑定数据项
					lvMyCollectWholesaler.setAdapter(collectionWholesalersAdapter);// 设置链表适配器
				} else {// 不是第一次加载数据
					collectionWholesalersAdapter.notifyDataSetChanged();// 通知listview按刷新后的数据重新显示
				}

				// Only the wholesaler list's refresh is ended here.
				lvMyCollectWholesaler.onRefreshFinish();// 结束刷新
			} else if (status == Constant.REQUEST_ERROR_TOKEN_CODE) {// 状态码10004用户信息异常
				CommonMethod.doLogout(this);// 注销退出登陆操作，跳转到登陆主界面
			} else {
				String message = JsonUtil.getJsonValueByKey(response, "message");// 获取失败提示消息
				ToastUtil.showToast(MyCollectActivity.this, message);// 提示用户失败信息
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 删除我的收藏的批发商
	 */
	private void requestHTTPDeleteWholesalerCollection(final String collectLoginId){
		StringRequest request = new StringRequest(Request.Method.POST,
				"https://api.farmer-service.example/EasyFarmer/delAgentCollection",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
							if (status == Constant.REQUEST_SUCCESS_CODE) {
								// The reset always targets wStart_index, but
								// getDataFromInternetOrCache follows the current mode. If the user
								// switched tabs before this reply, that other tab is what gets
								// reloaded.
								wStart_index = Constant.START_INDEX;
								getDataFromInternetOrCache();
								ToastUtil.showToast(MyCollectActivity.this, "删除成功");// 提示用户删除成功
							} else if (status == Constant.REQUEST_ERROR_TOKEN_CODE) {// 状态码10004用户信息异常
								CommonMethod.doLogout(MyCollectActivity.this);// 注销退出登陆操作，跳转到登陆主界面
							} else {
								String message = JsonUtil.getJsonValueByKey(response, "message");// 获取失败提示消息
								ToastUtil.showToast(MyCollectActivity.this, message);// 提示用户失败信息
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.showToast(MyCollectActivity.this, "与服务器连接出现异常");// 提示用户网络异常
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("userId", SPUtil.get(MyCollectActivity.this, "sp_user_loginId", 0).toString());
				// The login id is sent exactly as passed from dropDownDeleteWholesaler.
				paramsMap.put("collectLoginId", collectLoginId);
				paramsMap.put("token", SPUtil.get(MyCollectActivity.this, "sp_user_token", "").toString());
				return paramsMap;
			}
		};
		// 添加到请求队列 
		RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
	}
}
