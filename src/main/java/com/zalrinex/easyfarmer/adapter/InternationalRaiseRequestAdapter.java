/*
 * Binds a list of international demand requests to ListView rows and wires each row's action
 * buttons. getView fills a recycled row through its ViewHolder. It expands only the row whose
 * index equals mLastPosition, giving it a tinted background, the hint area and the image grid, and
 * collapses every other row; changeImageVisable moves or clears that index and redraws. The
 * collect and leave-message buttons first check the stored user token and send users without one
 * to login. Otherwise they post a Volley request whose response status picks a toast, a logout or
 * the chat screen, while the remaining buttons dial, open an SMS composer or share through WeChat.
 */
package com.zalrinex.easyfarmer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalrinex.easyfarmer.CommonMethod;
import com.zalrinex.easyfarmer.Constant;
import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.imagescale.ImagePagerActivity;
import com.zalrinex.easyfarmer.imagescale.NoScrollGridAdapter;
import com.zalrinex.easyfarmer.model.InternationalRequest;
import com.zalrinex.easyfarmer.ui.ChatActivity;
import com.zalrinex.easyfarmer.util.DisplayUtil;
import com.zalrinex.easyfarmer.util.JsonUtil;
import com.zalrinex.easyfarmer.util.SPUtil;
import com.zalrinex.easyfarmer.util.ToastUtil;
import com.zalrinex.easyfarmer.util.WechatShareUtil;
import com.zalrinex.easyfarmer.widget.NoScrollGridView;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 需求列表适配器
 */
public class InternationalRaiseRequestAdapter extends BaseAdapter{

	/**
	 * 上下文
	 */
	private Context mContext;
	
	/**
	 * 需求信息列表
	 */
	private List<InternationalRequest> mSpeciesList;
	
	/**
	 * 根据isProduct判断 listView是供给列表还是需求列表，1为供给，
	 */
	private int isProduct = 1;
	
	/**
	 * 微信API
	 */
	private IWXAPI	mApi;
	
	/**
	 * 记录最新被点击的listView的position
	 */
	private int mLastPosition;
	
	/**
	 * Keeps a reference to the caller's list, not a copy, so later changes to that list show after
	 * notifyDataSetChanged.
	 */
	public InternationalRaiseRequestAdapter(IWXAPI api, Context context, List<InternationalRequest> list, int isProduct){
		mContext = context;
		mSpeciesList = list;
		this.isProduct = isProduct;
		// Starting at 0 means the first row is expanded the first time the list is drawn.
		mLastPosition = 0;
		mApi = api;
	}
	
	@Override
	public int getCount() {
		return mSpeciesList.size();
	}

	@Override
	public Object getItem(int position) {
		return mSpeciesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so ids follow the row's place in the list rather
		// than the request itself.
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		
		//for reuse the view
		if(convertView == null){
			
			// Inflating and looking up child views happen only when the ListView has no recycled
			// row to offer; the holder is kept as the view's tag so later binds skip findViewById.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.lv_item_international_raise_request, null);
			holder = new ViewHolder();
			
			//findViewById
			holder.tvRequestName = (TextView)convertView.findViewById(R.id.list_tv_requestName);
			holder.tvRequestNumber = (TextView)convertView.findViewById(R.id.list_tv_requestNumber);
			holder.tvRequestUsername = (TextView)convertView.findViewById(R.id.list_tv_requestUsername);
			holder.tvRequestTelephone = (TextView)convertView.findViewById(R.id.list_tv_requestTelephone);
			holder.tvRequestDate = (TextView)convertView.findViewById(R.id.list_tv_requestDate);
			holder.tvRequestAddress = (TextView)convertView.findViewById(R.id.list_tv_requestAddress);
			holder.tvRequestRemark = (TextView)convertView.findViewById(R.id.list_tv_requestRemark);
			holder.llGainTime = (LinearLayout)convertView.findViewById(R.id.list_ll_gainTime);
			holder.llRemark = (LinearLayout)convertView.findViewById(R.id.list_ll_remark);
			holder.llYourName = (LinearLayout)convertView.findViewById(R.id.list_ll_yourName);
			holder.ivDialPhone = (ImageView)convertView.findViewById(R.id.list_iv_dial);
			holder.gvImage = (NoScrollGridView)convertView.findViewById(R.id.list_gv_image);
			holder.ivMsg = (ImageView)convertView.findViewById(R.id.list_iv_msg);
			holder.ivCollect = (ImageView)convertView.findViewById(R.id.list_iv_collect);
			holder.ivLeaveMsg = (ImageView)convertView.findViewById(R.id.list_iv_leave_msg);
			holder.ivShare = (ImageView)convertView.findViewById(R.id.list_iv_share);
			holder.llHint = convertView.findViewById(R.id.list_ll_hint);
			holder.llItem = convertView.findViewById(R.id.list_ll_item);
			
			//save holder
			convertView.setTag(holder);
		}else{
			
			//get holder
			holder = (ViewHolder) convertView.getTag();
		}
		
		//set datas
		final InternationalRequest request = mSpeciesList.get(position);
		// Every branch sets visibility, background and padding, because a recycled row still
		// carries whatever the previous item left on it.
		if(mLastPosition == position){
			
			holder.llHint.setVisibility(View.VISIBLE);
			holder.llItem.setBackgroundColor(mContext.getResources().getColor(R.color.plant_item_bgcolor));
			// Expanded rows get 4dp top and bottom padding against 16dp on all sides for collapsed
			// rows, converted to pixels for the screen density.
			holder.llItem.setPadding(DisplayUtil.dip2Px(mContext, 16), DisplayUtil.dip2Px(mContext, 4),
					DisplayUtil.dip2Px(mContext, 16), DisplayUtil.dip2Px(mContext, 4));
			
			//点击gridView（九宫格），显示大图
			final ArrayList<String> imageUrls = (ArrayList<String>) request.pImageList;
			// The image grid gets its adapter and click listener only while the row is expanded.
			holder.gvImage.setAdapter(new NoScrollGridAdapter(mContext, imageUrls));
			holder.gvImage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					// Here position is the tapped grid cell, not the list row, so the viewer opens
					// on that image.
					imageBrower(position, imageUrls);
				}
			});
		}else{
			//没有被点击，ViewHoler中的TextView已经复用，显示的还是原来的文字，所以要设置Visable
			holder.llHint.setVisibility(View.GONE);
			holder.llItem.setBackgroundColor(mContext.getResources().getColor(R.color.raise_list_bgcolor));
			holder.llItem.setPadding(DisplayUtil.dip2Px(mContext, 16), DisplayUtil.dip2Px(mContext, 16),
					DisplayUtil.dip2Px(mContext, 16), DisplayUtil.dip2Px(mContext, 16));
		}
		holder.tvRequestName.setText("需求" + request.productName);
		holder.tvRequestNumber.setText(request.count);
		holder.tvRequestUsername.setText(request.userName);
		holder.tvRequestTelephone.setText(request.phoneNumber);
		holder.tvRequestDate.setText(request.mutureDate);
		holder.tvRequestAddress.setText(request.country);
		// A remark equal to the placeholder 无 hides the remark row, and any other value shows it;
		// both branches set visibility for recycled rows.
		if(request.remark.equals("无")){
				holder.llRemark.setVisibility(View.GONE);
		}else{
			holder.llRemark.setVisibility(View.VISIBLE);
			holder.tvRequestRemark.setText(request.remark);
		}
		
		//拨打电话
		holder.ivDialPhone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Passes the poster's loginId as a string, the trimmed phone number and the fixed
				// code "15" to the shared call helper.
				CommonMethod.callPhoneWithRequestHTTP(mContext, request.loginId + "", request.phoneNumber
						.trim(), "15");
			}
		});
		
		//发送短信
		holder.ivMsg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Opens the system SMS composer addressed to the trimmed number, with an empty
				// message body.
				Uri uri = Uri.parse("smsto:" + request.phoneNumber.trim());
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				intent.putExtra("sms_body", "");
				mContext.startActivity(intent);
			}
		});
		
		// Collecting needs a login: an empty stored token counts as logged out and sends the user
		// to the login screen instead of posting.
		holder.ivCollect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//调用网络接口，将信息添加到收藏
				if(SPUtil.get(mContext, "sp_user_token", "").toString().equals("")){
					
					CommonMethod.turnToLoginActivity(mContext, true);
				}else{
					requestHTTPAddCollection(request.loginId, request.exImProductId);
				}
			}
		});
		
		holder.ivLeaveMsg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//未登录则跳转登录，否则发起留言
				if(SPUtil.get(mContext, "sp_user_token", "").toString().equals("")){
					
					CommonMethod.turnToLoginActivity(mContext, true);
				}else {
					
					//将被点击的用户信息保存
					SPUtil.put(mContext, "sp_received_username", request.userName);
					SPUtil.put(mContext, "sp_received_phonenumber", request.phoneNumber);
					SPUtil.put(mContext, "sp_received_address", request.address);
					// The other user's name, phone and address are written to preferences before
					// the check request goes out, so they are already stored if the chat screen
					// opens.
					requestHTTPCheckMsgUser(request.loginId);
				}
			}
		});
		
		holder.ivShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					
				// Sharing uses none of the row's data; only the WeChat API and the context are
				// passed.
				WechatShareUtil.WXShareImage(mApi, mContext);
			}
		});
		
		return convertView;
	}
	
	/**
	 * Toggles the expanded row and redraws the list. Tapping row 5 while row 3 is expanded sets 5;
	 * tapping row 3 again sets -1, which matches no position, so every row collapses.
	 */
	public void changeImageVisable(View view, int postion){
		
		if(postion != mLastPosition){
			
			mLastPosition = postion;
		}else{
			
			mLastPosition =  - 1; 
		}
		notifyDataSetChanged();
                                      
	}
	
	class ViewHolder{
		
		TextView tvRequestName;	//物种名称
		TextView tvRequestNumber;	//物种数量
		TextView tvRequestUsername;	//用户名
		TextView tvRequestTelephone;	//联系方式
		TextView tvRequestDate;		//需要日期
		TextView tvRequestAddress;	//需求地域
		TextView tvRequestRemark;
		LinearLayout llGainTime;
		LinearLayout llYourName;
		LinearLayout llRemark;
		
		ImageView ivDialPhone;	//点击打电话
		
		NoScrollGridView gvImage;	//gridView显示图片
		
		ImageView ivMsg;		//联系信息
		ImageView ivCollect;	//收藏
		ImageView ivLeaveMsg;	//留言
		ImageView ivShare;		//分享
		
		View llHint;		//隐藏视图，用于显示控制
		View llItem;		//listItem最外部的线性布局
	}
	
	/**
	 * 点击图片
	 * @param index
	 * @param urls
	 */
	protected void imageBrower(int index, ArrayList<String> urls) {
		
		// Starts the image pager with the full URL list and the index to open at; for example,
		// index 2 of five URLs opens the third image.
		Intent intent = new Intent(mContext, ImagePagerActivity.class);
		// image urls
		intent.putExtra("image_urls", urls);
		// image index
		intent.putExtra("image_index", index);
		mContext.startActivity(intent);
	}
	
	/**
	 * 请求收藏的网络访问
	 * @param pid
	 */
	private void requestHTTPAddCollection(int cloginId, int pid){
		
		StringRequest myStringRequest = new StringRequest(
				Method.POST, 
				"https://server.example/EasyFarmer/addCollectionExIm", 
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						
						try{
							// The status field decides the outcome: success shows a toast, the
							// token-error code logs the user out, and any other code shows the
							// server's message. A status that is not a number throws, which is
							// caught and only printed.
							int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
							
							if(status == Constant.REQUEST_SUCCESS_CODE){
								
								ToastUtil.showToast(mContext, "收藏成功");
							}else if(status == Constant.REQUEST_ERROR_TOKEN_CODE){
								
								CommonMethod.doLogout(mContext);
							}else{
								
								String message = JsonUtil.getJsonValueByKey(response, "message");
								ToastUtil.showToast(mContext, message);
							}
						}catch(Exception e){
							
							e.printStackTrace();
						}
					}
				}, 
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						
						// Connection or server failures show a fixed error toast.
						ToastUtil.showToast(mContext, "与服务器连接出现异常");
					}
				}){

					//请求参数
					@Override
					protected Map<String, String> getParams() throws AuthFailureError {
						
						Map<String ,String> map = new HashMap<String, String>();
						// Sends the current user's stored loginId (default 0) and token along with
						// the collected poster's id and the product id.
						map.put("userId", SPUtil.get(mContext, "sp_user_loginId", 0).toString());
						map.put("token", SPUtil.get(mContext, "sp_user_token", "").toString());
						map.put("collectLoginId", String.valueOf(cloginId));
						// An isProduct of 1 sends the supply label; any other value sends the
						// demand label.
						if(isProduct == 1){
							
							map.put("productSubordinate", "供给");
						}else {
							map.put("productSubordinate", "需求");
						}
						map.put("exImProductId", String.valueOf(pid));
						return map;
					}
					
		};
		// The request is only queued here; its result arrives later through the listeners above.
		RequestQueueSingleton.getInstance(mContext).addToRequestQueue(myStringRequest);
	}
	
	/**
	 * 发起查看留言请求
	 */
	private void requestHTTPCheckMsgUser(final int msgUserId){
		
		StringRequest myStringRequest = new StringRequest(
				Method.POST, 
				"https://server.example/EasyFarmer/checkMsg", 
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						
						try{
							// Same status handling as the collection request, except that success
							// opens ChatActivity with the other user's id as a string extra.
							int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
							
							if(status == Constant.REQUEST_SUCCESS_CODE){
								
								Intent intent = new Intent(mContext, ChatActivity.class);
								intent.putExtra("userId", msgUserId + "");
								mContext.startActivity(intent);
							}else if(status == Constant.REQUEST_ERROR_TOKEN_CODE){
									
								CommonMethod.doLogout(mContext);
							}else {
									
								String message = JsonUtil.getJsonValueByKey(response, "message");
								ToastUtil.showToast(mContext, message);
							}
						}catch(Exception e){
							
							e.printStackTrace();
						}
					}
				}, 
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						
						ToastUtil.showToast(mContext, "与服务器连接出现异常");
					}
				}){

					//请求参数
					@Override
					protected Map<String, String> getParams() throws AuthFailureError {
						
						Map<String, String> map = new HashMap<String, String>();
						map.put("userId", SPUtil.get(mContext, "sp_user_loginId", 0).toString());
						map.put("msgUserId", msgUserId + "");
						map.put("token", SPUtil.get(mContext, "sp_user_token", "").toString());
						
						return map;
					}
					
		};
		RequestQueueSingleton.getInstance(mContext).addToRequestQueue(myStringRequest);
	}
}
