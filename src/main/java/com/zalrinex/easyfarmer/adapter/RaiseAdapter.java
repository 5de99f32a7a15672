/*
 * Binds a list of Product records to list rows, keeping at most one row, the index in
 * mLastPosition, expanded with phone, full address, harvest date, remark, an image grid and action
 * buttons, while the other rows collapse to a province and city summary. changeImageVisable moves
 * or clears that index and calls notifyDataSetChanged, so getView rebinds every visible row. The
 * row buttons dial, open an SMS composer, share, or send a POST through the shared Volley queue.
 * The collect and leave-message buttons first require a stored token. Both POST handlers read
 * "status" from the JSON reply: success shows a toast or opens the chat screen, a token error logs
 * out, and any other code shows the server's "message".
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
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalrinex.easyfarmer.CommonMethod;
import com.zalrinex.easyfarmer.Constant;
import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.imagescale.ImagePagerActivity;
import com.zalrinex.easyfarmer.imagescale.NoScrollGridAdapter;
import com.zalrinex.easyfarmer.model.Product;
import com.zalrinex.easyfarmer.ui.ChatActivity;
import com.zalrinex.easyfarmer.util.DisplayUtil;
import com.zalrinex.easyfarmer.util.JsonUtil;
import com.zalrinex.easyfarmer.util.SPUtil;
import com.zalrinex.easyfarmer.util.StringUtil;
import com.zalrinex.easyfarmer.util.ToastUtil;
import com.zalrinex.easyfarmer.util.WechatShareUtil;
import com.zalrinex.easyfarmer.widget.NoScrollGridView;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RaiseAdapter extends BaseAdapter{
	
	/**
	 * Held as given, with no copy, so getCount and getItem read the caller's list; the caller must
	 * call notifyDataSetChanged after changing it.
	 */
	private List<Product> mSpeciesList;
	private Context mContext;
	/**
	 * Index of the single expanded row; it starts at 0, so the first row is expanded on the first
	 * bind, and -1 means no row is expanded because positions are never negative.
	 */
	private int mLastPosition;
	/**
	 * 1 selects the grower labels and the "供给" collection value; any other value selects the
	 * requester labels and "需求".
	 */
	private int isProduct = 1;
	/**
	 * Passed unchanged as the last argument of callPhoneWithRequestHTTP when the dial button is
	 * tapped.
	 */
	private String type;
	
	private IWXAPI mApi;
	
	public RaiseAdapter(IWXAPI api, Context context, List<Product> list, int isProduct, String msgType){
		mContext = context;
		mSpeciesList = list;
		this.isProduct = isProduct;
		this.type = msgType;
		mLastPosition = 0;
		this.mApi = api;
		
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
		// The row id is just the position, not an id taken from the Product.
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Lookups run only when a new row is inflated; a recycled row reuses the holder stored in
		// its tag. Because of that, each branch below sets visibility, background and padding on
		// both paths, or a recycled row would keep the previous row's look.
		if (convertView == null) {
			convertView= LayoutInflater.from(mContext).inflate(R.layout.lv_item_raise, null);
			holder = new ViewHolder();
			//BasicInfoViews
			holder.tvSpeciesNameAndNumber = (TextView) convertView.findViewById(R.id.list_tv_speciesNameAndNumber);
			holder.tvProviceAndCity = (TextView) convertView.findViewById(R.id.list_tv_ProviceAndCity);
			holder.tvYourName = (TextView) convertView.findViewById(R.id.list_tv_yourName);
			holder.tvYourNameMark = (TextView) convertView.findViewById(R.id.list_tv_yourName_mark);
			holder.llGainTime = (LinearLayout) convertView.findViewById(R.id.list_ll_gainTime);
			holder.llRemark = (LinearLayout) convertView.findViewById(R.id.list_ll_remark);
			holder.llYourName = (LinearLayout) convertView.findViewById(R.id.list_ll_yourName);
			//HintViews
			holder.tvYourPhone = (TextView) convertView.findViewById(R.id.list_tv_telphone );
			holder.ivDialPhone = (ImageView) convertView.findViewById(R.id.list_iv_dial);
			holder.tvAddress = (TextView) convertView.findViewById(R.id.list_tv_CountyAndTown);
			holder.tvRegionMark = (TextView) convertView.findViewById(R.id.list_tv_region_mark);
			holder.tvGainTime = (TextView) convertView.findViewById(R.id.list_tv_gainTimeTwo);
			holder.gvImage = (NoScrollGridView) convertView.findViewById(R.id.list_gv_image);
			holder.tvRemark= (TextView) convertView.findViewById(R.id.list_tv_remark);
			holder.ivMsg = (ImageView) convertView.findViewById(R.id.list_iv_msg);
			holder.ivCollect =  (ImageView) convertView.findViewById(R.id.list_iv_collect);
			holder.ivLeaveMsg = (ImageView) convertView.findViewById(R.id.list_iv_leave_msg);
			holder.ivShare = (ImageView) convertView.findViewById(R.id.list_iv_share);
			holder.llHint = convertView.findViewById(R.id.list_ll_hint);
			holder.llItem = convertView.findViewById(R.id.list_ll_item);
			
			convertView.setTag(holder);
		}else{
            holder =  (ViewHolder) convertView.getTag();
        }
		
		final Product product = mSpeciesList.get(position);
		
		// Example: after a tap on row 3, mLastPosition is 3, so row 3 gets the hint block, 4dp
		// vertical padding and a hidden summary line, while every other row gets 16dp padding and
		// the summary.
		if(mLastPosition == position)
		{
			holder.llHint.setVisibility(View.VISIBLE);
			holder.llItem.setBackgroundColor(mContext.getResources().getColor(R.color.plant_item_bgcolor));
			holder.llItem.setPadding(DisplayUtil.dip2Px(mContext, 24), DisplayUtil.dip2Px(mContext, 4), 0, DisplayUtil.dip2Px(mContext, 4));
			holder.tvProviceAndCity.setVisibility(View.GONE);
			//绑定图片数据
			final ArrayList<String> imageUrls =  (ArrayList<String>) product.imgList;
			holder.gvImage.setAdapter(new NoScrollGridAdapter(mContext, imageUrls ));
			holder.gvImage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView,
						int index, long id) {
					imageBrower(index, imageUrls);
				}
			});
			
		}else{
			holder.llHint.setVisibility(View.GONE);
			// Only collapsed rows use topMark: "1" picks the plant list colour, and any other
			// value picks the raise list colour.
			if(product.topMark.equals("1"))
			{
				holder.llItem.setBackgroundColor(mContext.getResources().getColor(R.color.plant_list_bgcolor));
			}else{
				holder.llItem.setBackgroundColor(mContext.getResources().getColor(R.color.raise_list_bgcolor));
			}
			holder.llItem.setPadding(DisplayUtil.dip2Px(mContext, 24), DisplayUtil.dip2Px(mContext, 16), 0, DisplayUtil.dip2Px(mContext, 16));
			holder.tvProviceAndCity.setVisibility(View.VISIBLE);
		}

		//将数据显示到控件上
		holder.tvSpeciesNameAndNumber.setText(product.productName + " " + product.count);
		holder.tvYourName.setText(product.userName);
		// Province, after splitSpecialProvince, and city are joined with no separator.
		holder.tvProviceAndCity.setText(StringUtil.splitSpecialProvince(product.provinces) + product.citys);
		// An empty province shows the "区域不限" text instead of the joined province, city, county and
		// town.
		if(StringUtil.isNull(product.provinces))
		{
			holder.tvAddress.setText("区域不限");
		}else{
			holder.tvAddress.setText(product.provinces + product.citys + product.countys + product.towns);
		}
		
		holder.tvYourPhone.setText(product.phoneNumber);
		holder.tvGainTime.setText(product.mutureDate);
		
		// A remark that trims to "无" hides the remark row; otherwise the trimmed text is shown.
		if(!product.mark.trim().equals("无"))
		{
			holder.llRemark.setVisibility(View.VISIBLE);
			holder.tvRemark.setText(product.mark.trim());
		}else{
			holder.llRemark.setVisibility(View.GONE);
		}
		
		// Only the label texts change between the two modes; the bound data fields are the same.
		if(isProduct == 1)
		{
			holder.tvYourNameMark.setText("养  殖  人：");
			holder.tvRegionMark.setText("养殖地点：");
		}else{
			holder.tvYourNameMark.setText("需  求  人：");
			holder.tvRegionMark.setText("需求地点：");
		}
		
		//监听拨打电话按钮
		holder.ivDialPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonMethod.callPhoneWithRequestHTTP(mContext, String.valueOf(product.loginId), product.phoneNumber.trim(), type);
			}
		});
		//监听发短信按钮
	    holder.ivMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				   // Opens the SMS composer addressed to the trimmed phone number with an empty
				   // body; the user still has to send the message.
				   Uri uri = Uri.parse("smsto:" + product.phoneNumber.trim());
				   Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				   intent.putExtra("sms_body", "");
				   mContext.startActivity(intent);
			}
		});
	    //监听收藏按钮
	    holder.ivCollect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String token = SPUtil.get(mContext, "sp_user_token", "").toString();
				// An empty stored token is treated as logged out and opens the login screen
				// instead of sending the request.
				if(token.equals(""))
				{
					CommonMethod.turnToLoginActivity(mContext, true);
				}else{
					requestHTTPAddCollection(product.loginId, product.productId);
				}
			}
		});
	    //监听留言按钮
	    holder.ivLeaveMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String token = SPUtil.get(mContext, "sp_user_token", "").toString();
				if(token.equals(""))
				{
					CommonMethod.turnToLoginActivity(mContext, true);
				}else{
					// The receiver's name, phone and address are written to preferences before the
					// check request runs, so they stay stored even if the check fails.
					SPUtil.put(mContext, "sp_received_username", product.userName);
					SPUtil.put(mContext, "sp_received_phonenumber", product.phoneNumber);
					SPUtil.put(mContext, "sp_received_address", product.address);
					requestHTTPCheckMsgUser(product.loginId);
				}
			}
		});
	    
	    //监听分享按钮
	    holder.ivShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WechatShareUtil.WXShareImage(mApi, mContext);
			}
		});
		
	    
		return convertView;
	}
	
	/**
	 * 切换详细信息显示状态，item切换
	 * @param v
	 * @param position
	 */
	public void changeImageVisable(View v, int position){
		if(position != mLastPosition){
			mLastPosition = position;
		}else{
			mLastPosition = -1;    //若为同一个item，则正常显示
		}
		notifyDataSetChanged();  //这行代码用于更新adapter
	}
	
	/**
	 * 大图浏览
	 * @param position
	 * @param urls
	 */
    protected void imageBrower(int position, ArrayList<String> urls) {
        Intent intent = new Intent(mContext, ImagePagerActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", position);
        mContext.startActivity(intent);
    }
    
    /**
     * 联网请求收藏电话订单货订单
     */
    private void requestHTTPAddCollection(final int cloginId, final int pid) {
    	StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://easyfarmer.example/EasyFarmer/addCollection",
    			new Response.Listener<String>(){
			@Override
			public void onResponse(String response) {
				try {
					// A missing or non-numeric status makes parseInt throw; the catch below shows
					// the connection-error toast, the same one used for network failures.
					int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
					if(status == Constant.REQUEST_SUCCESS_CODE){
						ToastUtil.showToast(mContext, "收藏成功");
					}else if(status == Constant.REQUEST_ERROR_TOKEN_CODE){
						// A token error clears the session through doLogout instead of showing the
						// server's message.
						CommonMethod.doLogout(mContext);
					}else{
						String message = JsonUtil.getJsonValueByKey(response, "message");
						ToastUtil.showToast(mContext, message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.showToast(mContext, "与服务器连接出现异常");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtil.showToast(mContext, "与服务器连接出现异常");
			}
		}){
			
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// userId falls back to 0 and token to an empty string when they are not stored;
				// collectLoginId is the poster's login id and productId the collected item.
				Map<String,String> map=new HashMap<String,String>();
				//取数据
				map.put("userId", SPUtil.get(mContext, "sp_user_loginId", 0).toString());
				map.put("token", SPUtil.get(mContext, "sp_user_token", "").toString());
				map.put("collectLoginId", String.valueOf(cloginId));
				
				if(isProduct == 1){
					map.put("productSubordinate", "供给");
				}else{
					map.put("productSubordinate", "需求");
				}
				map.put("productId", String.valueOf(pid));
				return map;
			}
		};
		RequestQueueSingleton.getInstance(mContext).addToRequestQueue(stringRequest);
    }
    
    /**
     * 联网检查留言对象，成功后打开聊天界面
     */
    private void requestHTTPCheckMsgUser(final int msgUserId){
    	StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://easyfarmer.example/EasyFarmer/checkMsg",
    			new Response.Listener<String>(){
			@Override
			public void onResponse(String response) {
				try {
					int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
					if(status == Constant.REQUEST_SUCCESS_CODE){
	                        	Intent intent = new Intent(mContext, ChatActivity.class);
	                        	intent.putExtra("userId", msgUserId+"");
	        					mContext.startActivity(intent);
					}else if(status == Constant.REQUEST_ERROR_TOKEN_CODE){
						CommonMethod.doLogout(mContext);
					}else{
						String message = JsonUtil.getJsonValueByKey(response, "message");
						ToastUtil.showToast(mContext, message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtil.showToast(mContext, "与服务器连接出现异常");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtil.showToast(mContext, "与服务器连接出现异常");
			}
		}){
			
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String,String> map=new HashMap<String,String>();
				//取数据
				map.put("userId", SPUtil.get(mContext, "sp_user_loginId", 0).toString());
				map.put("msgUserId", String.valueOf(msgUserId));
				map.put("token", SPUtil.get(mContext, "sp_user_token", "").toString());
				return map;
			}
		};
		RequestQueueSingleton.getInstance(mContext).addToRequestQueue(stringRequest);
    }
	
	
	/**
	 * Caches one row's views; llHint and llItem are kept as plain View because the code only sets
	 * their visibility, background and padding.
	 */
	class ViewHolder {
		public TextView tvSpeciesNameAndNumber;
		public TextView tvProviceAndCity;
		public TextView tvYourName;
		public TextView tvYourNameMark;
		
		public TextView tvAddress;
		public TextView tvRegionMark;
		public TextView tvGainTime;
		public TextView tvYourPhone;
		public ImageView ivDialPhone;
		
		public LinearLayout llGainTime;
		public LinearLayout llRemark;
		public LinearLayout llYourName;
		
		public TextView tvRemark;
		public NoScrollGridView gvImage;
		public ImageView ivMsg;
		public ImageView ivCollect;
		public ImageView ivLeaveMsg;
		public ImageView ivShare;
		
		public View llHint;
		public View llItem;
	}

}
