/*
 * Binds a list of InternationalProduct entries to list rows, keeping at most one row expanded to
 * show its image grids, quantity and contact details. The expanded row's index lives in
 * mLastPosition, which getView reads and changeImageVisable toggles, so the host list must call
 * changeImageVisable on row clicks for expansion to change. Each row wires dial, SMS, collect,
 * leave-message and share icons. Collect and leave-message first check the stored user token, then
 * post Volley requests whose responses either show a toast, log the user out on a token error, or
 * open ChatActivity.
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
import com.zalrinex.easyfarmer.model.InternationalProduct;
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

/**
 * The backing list is held by reference, so callers that mutate it must call notifyDataSetChanged
 * themselves.
 */
public class InternationalRaiseAdapter extends BaseAdapter {

	private Context mContext;
	private List<InternationalProduct> mSpeciesList;
	/**
	 * 1 means the items are supply listings and any other value means demand; it only picks the
	 * productSubordinate value sent when collecting.
	 */
	private int isProduct=1;
	/**
	 * Index of the expanded row, or -1 when none is expanded; it starts at 0, so the first row
	 * renders expanded until changeImageVisable is called.
	 */
	private int mLastPosition;
	/**
	 * Passed through to WechatShareUtil when the share icon is tapped.
	 */
	private IWXAPI mApi;
	
	public InternationalRaiseAdapter(IWXAPI api,Context mContext, List<InternationalProduct> mSpeciesList,int isProduct) {
		super();
		this.mContext = mContext;
		this.mSpeciesList = mSpeciesList;
		this.isProduct =isProduct;
		mLastPosition = 0;
		this.mApi =api;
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
		// Ids are list positions, so they are not stable across list changes.
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Recycled rows reuse the ViewHolder stored in the tag, so every branch below must reset
		// each view it touches or a recycled row would keep the previous item's state.
		if (convertView==null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.lv_item_international_raise, null);
			holder = new ViewHolder();
			holder.tvProductName =(TextView) convertView.findViewById(R.id.tv_productName);
			holder.tvProductNumber =(TextView) convertView.findViewById(R.id.tv_productNumber);
			holder.tvCompany =(TextView) convertView.findViewById(R.id.tv_company);
			holder.gvCompanyImage =(NoScrollGridView) convertView.findViewById(R.id.gv_company_img);
			holder.tvRemark =(TextView) convertView.findViewById(R.id.tv_remark);
			holder.gvCertImage =(NoScrollGridView) convertView.findViewById(R.id.gv_cert_img);
			holder.tvCompanyName =(TextView) convertView.findViewById(R.id.tv_companyName);
			holder.tvLeadTime =(TextView) convertView.findViewById(R.id.tv_leadTime);
			holder.tvProductAddress =(TextView) convertView.findViewById(R.id.tv_productAddress);
			holder.tvYourName =(TextView) convertView.findViewById(R.id.tv_yourName);
			holder.tvYourPhone =(TextView) convertView.findViewById(R.id.tv_telephone);
			holder.ivDialPhone=(ImageView) convertView.findViewById(R.id.list_iv_dial);
			holder.ivMsg=(ImageView) convertView.findViewById(R.id.list_iv_msg);
			holder.ivCollect=(ImageView) convertView.findViewById(R.id.list_iv_collect);
			holder.ivLeaveMsg=(ImageView) convertView.findViewById(R.id.list_iv_leave_msg);
			holder.ivShare=(ImageView) convertView.findViewById(R.id.list_iv_share);
			holder.llRemark =(LinearLayout) convertView.findViewById(R.id.ll_remark);
			holder.llHint = convertView.findViewById(R.id.ll_hint);
			holder.llItem=convertView.findViewById(R.id.ll_item);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Final so the click listeners created below capture this row's item rather than whichever
		// item the view is bound to later.
		final InternationalProduct species=mSpeciesList.get(position);
		//选中的条目展开显示详情
		if (mLastPosition == position) {
			holder.llHint.setVisibility(View.VISIBLE);
			holder.llItem.setBackgroundColor(mContext.getResources().getColor(R.color.plant_item_bgcolor));
			// Expanded rows use 4dp vertical padding against 16dp for collapsed rows, and swap the
			// company label for the quantity label.
			holder.llItem.setPadding(DisplayUtil.dip2Px(mContext, 16), DisplayUtil.dip2Px(mContext, 4), DisplayUtil.dip2Px(mContext, 16),  DisplayUtil.dip2Px(mContext, 4));
			holder.tvCompany.setVisibility(View.GONE);
			holder.tvProductNumber.setVisibility(View.VISIBLE);
			
			// The image list is cast to ArrayList because the intent extra in imageBrower needs a
			// Serializable list, so pImageList must hold an ArrayList at runtime or this throws
			// ClassCastException.
			final ArrayList<String> imageUrls=(ArrayList<String>) species.pImageList;
			holder.gvCompanyImage.setAdapter(new NoScrollGridAdapter(mContext, imageUrls));
			holder.gvCompanyImage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// Here position is the tapped cell within the image grid, shadowing the row
					// position, so the pager opens at that image.
					imageBrower(position, imageUrls);
				}
			});
			// Same handling as the product images, but for the certificate grid and the cImageList
			// field.
			final ArrayList<String> certUrls=(ArrayList<String>) species.cImageList;
			holder.gvCertImage.setAdapter(new NoScrollGridAdapter(mContext, certUrls));
			holder.gvCertImage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					imageBrower(position, certUrls);
				}
			});
		}else {
			// The collapsed branch restores background, padding and label visibility, which is
			// required because a recycled view may have been expanded.
			holder.llItem.setBackgroundColor(mContext.getResources().getColor(R.color.raise_list_bgcolor));
			holder.llHint.setVisibility(View.GONE);
			holder.llItem.setPadding(DisplayUtil.dip2Px(mContext, 16), DisplayUtil.dip2Px(mContext, 16), DisplayUtil.dip2Px(mContext, 16),  DisplayUtil.dip2Px(mContext, 16));
			holder.tvCompany.setVisibility(View.VISIBLE);
			holder.tvProductNumber.setVisibility(View.GONE);
		}
		// The remark section is hidden when StringUtil.isNull reports the remark or it equals the
		// literal placeholder; the text is still set below either way.
		if(StringUtil.isNull(species.remark)||species.remark.equals("无")){
			holder.llRemark.setVisibility(View.GONE);
		}else {
			holder.llRemark.setVisibility(View.VISIBLE);
		}
		holder.tvRemark.setText(species.remark);
		holder.tvCompany.setText(species.companyName);
		holder.tvCompanyName.setText(species.companyName);
		holder.tvLeadTime.setText(species.mutureDate);
		holder.tvProductAddress.setText(species.country);
		holder.tvProductName.setText(species.productName);
		holder.tvProductNumber.setText(species.count);
		holder.tvYourName.setText(species.userName);
		holder.tvYourPhone.setText(species.phoneNumber);
		holder.ivDialPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the poster's loginId, the trimmed phone number and a fixed "14" to the
				// shared call helper.
				CommonMethod.callPhoneWithRequestHTTP(mContext,String.valueOf(species.loginId), species.phoneNumber.trim(), "14");
			}
		});
		holder.ivMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//短信
				Uri smsToUri = Uri.parse("smsto:"+ species.phoneNumber.trim());
				// ACTION_SENDTO with an smsto URI opens an SMS app addressed to the poster, with
				// an empty body.
				Intent intent = new Intent(android.content.Intent.ACTION_SENDTO,smsToUri);
				intent.putExtra("sms_body", "");
				mContext.startActivity(intent);
			}
		});
		holder.ivCollect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty stored token is treated as logged out and sends the user to login
				// instead of calling the server.
				if (SPUtil.get(mContext, "sp_user_token", "").toString().equals("")) {
					CommonMethod.turnToLoginActivity(mContext,true);
				}else {
					requestHTTPAddCollection(species.loginId,species.exImProductId);
				}
			}
		});
		holder.ivLeaveMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SPUtil.get(mContext, "sp_user_token", "").toString().equals("")) {
					CommonMethod.turnToLoginActivity(mContext,true);
				}else {
					// The poster's name, phone and address are saved to preferences before the
					// check request, so they are already stored when ChatActivity opens on
					// success.
					SPUtil.put(mContext, "sp_received_username", species.userName);
					SPUtil.put(mContext, "sp_received_phonenumber", species.phoneNumber);
					SPUtil.put(mContext, "sp_received_address", species.address);
					requestHTTPCheckMsgUser(species.loginId);
				}
			}
		});
		holder.ivShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares through WeChat using the injected API; no item data is passed.
				WechatShareUtil.WXShareImage(mApi,mContext);
			}
		});
		
		
		return convertView;
	}

	/**
	 * Tapping the expanded row collapses it (mLastPosition becomes -1); tapping any other row
	 * expands that one and collapses the previous, e.g. rows 2 then 2 gives 2 then -1, and 2 then
	 * 5 gives 5.
	 */
	public void changeImageVisable(View view,int position) {
		if (position != mLastPosition) {
			mLastPosition = position;
		} else {
			mLastPosition = -1;
		}
		// Triggers getView for visible rows so the new expansion state is drawn.
		notifyDataSetChanged();
	}
	
	/**
	 * 图片浏览框
	 */
	protected void imageBrower(int position, ArrayList<String> urls) {
		// ImagePagerActivity receives the URL list and the start index under the keys image_urls
		// and image_index.
		Intent intent = new Intent(mContext, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		mContext.startActivity(intent);
	}

	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	class ViewHolder { 
		TextView tvProductNumber,tvCompany,tvProductName,tvRemark,tvCompanyName,tvLeadTime,tvProductAddress,tvYourName,tvYourPhone;
		NoScrollGridView gvCompanyImage,gvCertImage;
		ImageView ivDialPhone,ivMsg,ivCollect,ivLeaveMsg,ivShare;
		LinearLayout llRemark;
		View llHint,llItem;
	}
	
	/**
	 * 添加收藏
	 */
	private void requestHTTPAddCollection(final int cloginId, final int pid) {
		String url = "https://api.example/EasyFarmer/addCollectionExIm";
		// Posts a collect request for the poster and product; the response handler expects a JSON
		// body with a numeric status field.
		StringRequest request = new StringRequest(Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					// A missing or non-numeric status makes parseInt throw, and the catch below
					// only logs it, so the user sees no feedback in that case.
					int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
					if (status == Constant.REQUEST_SUCCESS_CODE) {
						ToastUtil.showToast(mContext, "收藏成功");
					} else if (status == Constant.REQUEST_ERROR_TOKEN_CODE) {
						// A token-error status logs the user out rather than showing the server
						// message.
						CommonMethod.doLogout(mContext);
					} else {
						String message = JsonUtil.getJsonValueByKey(response, "message");
						ToastUtil.showToast(mContext, message);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network or HTTP failures show one fixed connection-error toast regardless of the
				// cause.
				ToastUtil.showToast(mContext, "与服务器连接出现异常");
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				// The current user's id and token come from preferences at send time, not when the
				// listener was created.
				map.put("userId", SPUtil.get(mContext, "sp_user_loginId", 0).toString());
				map.put("token", SPUtil.get(mContext, "sp_user_token", "").toString());
				map.put("collectLoginId", String.valueOf(cloginId));
				// The subordinate value is one of two literals chosen by isProduct, where 1 means
				// supply.
				if (isProduct==1) {
					map.put("productSubordinate","供给");
				}else {
					map.put("productSubordinate","需求");
				}
				map.put("exImProductId",String.valueOf(pid));
				return map;
			}
		};
		// Requests go through the shared queue; responses arrive on the main thread, so the toasts
		// and activity starts above can run directly.
		RequestQueueSingleton.getInstance(mContext).addToRequestQueue(request);
	}

	/**
	 * 跳转到聊天界面前检查
	 * 
	 * @param msgUserId
	 */
	private void requestHTTPCheckMsgUser(final int msgUserId) {
		String url = "https://api.example/EasyFarmer/checkMsg";
		// The server must approve the message target before the chat opens; only a success status
		// leads to ChatActivity.
		StringRequest request = new StringRequest(Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
					if (status == Constant.REQUEST_SUCCESS_CODE) {
						Intent intent = new Intent(mContext, ChatActivity.class);
						// The target id is passed as a string extra, built by concatenating the
						// int with an empty string.
						intent.putExtra("userId", msgUserId+"");
						mContext.startActivity(intent);
					} else if (status == Constant.REQUEST_ERROR_TOKEN_CODE) {
						CommonMethod.doLogout(mContext);
					} else {
						String message = JsonUtil.getJsonValueByKey(response, "message");
						ToastUtil.showToast(mContext, message);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtil.showToast(mContext, "与服务器连接出现异常");
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				// Sends the current user, the target user and the token; same preference keys as
				// the collect request.
				map.put("userId", SPUtil.get(mContext, "sp_user_loginId", 0).toString());
				map.put("msgUserId", String.valueOf(msgUserId));
				map.put("token", SPUtil.get(mContext, "sp_user_token", "").toString());
				return map;
			}
		};
		// The check runs asynchronously, so the chat opens only after a response, and a failed
		// check leaves the saved preference values in place.
		RequestQueueSingleton.getInstance(mContext).addToRequestQueue(request);
	}

}
