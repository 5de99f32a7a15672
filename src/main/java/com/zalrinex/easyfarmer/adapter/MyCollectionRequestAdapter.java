/*
 * Binds a list of saved purchase requests to list rows, using one of two row layouts chosen by
 * each entry's collectType. One row at a time, tracked by mLastPosition, is drawn expanded with a
 * hint area and an image grid; changeImageVisable moves or clears that row and then redraws the
 * list. The row buttons delete the entry through the hosting MyCollectActivity, dial, open an SMS
 * draft, or share through the WeChat API created in the constructor. The leave-message button
 * first asks the server, through a Volley POST, whether a chat may open, and starts ChatActivity
 * only if it may.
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
import com.zalrinex.easyfarmer.model.Collection;
import com.zalrinex.easyfarmer.ui.ChatActivity;
import com.zalrinex.easyfarmer.ui.MyCollectActivity;
import com.zalrinex.easyfarmer.util.DisplayUtil;
import com.zalrinex.easyfarmer.util.JsonUtil;
import com.zalrinex.easyfarmer.util.SPUtil;
import com.zalrinex.easyfarmer.util.StringUtil;
import com.zalrinex.easyfarmer.util.ToastUtil;
import com.zalrinex.easyfarmer.util.WechatShareUtil;
import com.zalrinex.easyfarmer.widget.NoScrollGridView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 采购，国际采购适配器
 * 
 */
public class MyCollectionRequestAdapter extends BaseAdapter {
	private Context mContext;
	private List<Collection> speciesRequestList;
	/**
	 * Position of the single expanded row; -1 matches no position, so every row is drawn
	 * collapsed.
	 */
	private int mLastPosition;//采用int型保存最后的一个item的position
	private IWXAPI mApi;

	/**
	 * The context is cast to MyCollectActivity by the delete button, so it must be one. The list
	 * reference is kept as given, so callers change that list and then call notifyDataSetChanged.
	 */
	public MyCollectionRequestAdapter(Context context,
			List<Collection> speciesRequestList) {
		this.mContext = context;
		this.speciesRequestList = speciesRequestList;
		// Starting at 0 means the first row is already expanded when the list first appears.
		mLastPosition = 0;
		// Creates the WeChat API handle once per adapter and registers the app id, so the share
		// button can use it on every row.
		mApi = WXAPIFactory.createWXAPI(mContext, null);
		mApi.registerApp("YOUR_WECHAT_APP_ID");
	}

	@Override
	public int getCount() {
		return speciesRequestList.size();
	}

	@Override
	public Object getItem(int position) {
		return speciesRequestList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// collectType 0 selects the domestic layout; every other value, not only 1, selects the
		// international one.
		if (speciesRequestList.get(position).collectType == 0) {
			//采购
			return 0;
		} else {
			//国际采购
			return 1;
		}
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two values getItemViewType returns, so the ListView only recycles a view
		// into a row of the same type.
		return 2;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		ViewHolder viewHolder = null;

		// A recycled view always comes from a row of the same type, so its tag already holds the
		// matching holder; only new views are inflated and looked up.
		if (convertView == null) {
			switch (type) {
			case 0:
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.lv_item_my_collection_request, null);

				viewHolder = new ViewHolder();
				viewHolder.ivDelete = (ImageView) convertView.findViewById(R.id.my_collect_delete);
				viewHolder.tvYourName = (TextView) convertView.findViewById(R.id.list_tv_yourName);
				viewHolder.tvRequestName = (TextView) convertView.findViewById(R.id.list_tv_requestName);
				viewHolder.tvNumber = (TextView) convertView.findViewById(R.id.list_tv_number);
				viewHolder.tvRegion = (TextView) convertView.findViewById(R.id.list_tv_region);
				viewHolder.tvGainTime = (TextView) convertView.findViewById(R.id.list_tv_gainTime);
				viewHolder.tvRemark = (TextView) convertView.findViewById(R.id.list_tv_remark);
				viewHolder.tvRegionHead = (TextView) convertView.findViewById(R.id.list_tv_region_head);
				viewHolder.gvImage = (NoScrollGridView) convertView.findViewById(R.id.list_gv_image);
				viewHolder.llAddress = (LinearLayout) convertView.findViewById(R.id.ll_address);
				viewHolder.llRemark = (LinearLayout) convertView.findViewById(R.id.ll_remark);
				viewHolder.llYourName = (LinearLayout) convertView.findViewById(R.id.ll_yourName);
				viewHolder.tvYourPhone = (TextView) convertView.findViewById(R.id.list_tv_telphone);
				viewHolder.ivDialPhone = (ImageView) convertView.findViewById(R.id.list_iv_dial);
				viewHolder.ivMsg = (ImageView) convertView.findViewById(R.id.list_iv_msg);
				viewHolder.ivShare = (ImageView) convertView.findViewById(R.id.list_iv_share);
				viewHolder.ivLeaveMsg = (ImageView) convertView.findViewById(R.id.list_iv_leave_msg);
				viewHolder.llHint = convertView.findViewById(R.id.list_ll_hint);
				viewHolder.llItem = convertView.findViewById(R.id.list_ll_item);
				convertView.setTag(viewHolder);
				break;
			case 1:
				// Same lookups as the domestic case, done against the international layout, so
				// both layouts need every id looked up here.
				convertView = LayoutInflater
						.from(mContext)
						.inflate(
								R.layout.lv_item_my_collection_international_request,
								null);

				viewHolder = new ViewHolder();
				viewHolder.ivDelete = (ImageView) convertView.findViewById(R.id.my_collect_delete);
				viewHolder.tvYourName = (TextView) convertView.findViewById(R.id.list_tv_yourName);
				viewHolder.tvRequestName = (TextView) convertView.findViewById(R.id.list_tv_requestName);
				viewHolder.tvNumber = (TextView) convertView.findViewById(R.id.list_tv_number);
				viewHolder.tvRegion = (TextView) convertView.findViewById(R.id.list_tv_region);
				viewHolder.tvGainTime = (TextView) convertView.findViewById(R.id.list_tv_gainTime);
				viewHolder.tvRemark = (TextView) convertView.findViewById(R.id.list_tv_remark);
					viewHolder.tvRegionHead = (TextView) convertView.findViewById(R.id.list_tv_region_head);
				viewHolder.gvImage = (NoScrollGridView) convertView.findViewById(R.id.list_gv_image);
				viewHolder.llAddress = (LinearLayout) convertView.findViewById(R.id.ll_address);
				viewHolder.llRemark = (LinearLayout) convertView.findViewById(R.id.ll_remark);
				viewHolder.llYourName = (LinearLayout) convertView.findViewById(R.id.ll_yourName);
				viewHolder.tvYourPhone = (TextView) convertView.findViewById(R.id.list_tv_telphone);
				viewHolder.ivDialPhone = (ImageView) convertView.findViewById(R.id.list_iv_dial);
				viewHolder.ivMsg = (ImageView) convertView.findViewById(R.id.list_iv_msg);
				viewHolder.ivShare = (ImageView) convertView.findViewById(R.id.list_iv_share);
				viewHolder.ivLeaveMsg = (ImageView) convertView.findViewById(R.id.list_iv_leave_msg);
				viewHolder.llHint = convertView.findViewById(R.id.list_ll_hint);
				viewHolder.llItem = convertView.findViewById(R.id.list_ll_item);
				convertView.setTag(viewHolder);
				break;
			}
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// 赋值操作
		final Collection spRequest = speciesRequestList.get(position);
		// Expanded row: shows the hint, hides delete, trims the bottom padding to 4dp and binds
		// the image grid. The else branch undoes each of these, because a recycled view may come
		// from the expanded row.
		if (mLastPosition == position) {
			viewHolder.llHint.setVisibility(View.VISIBLE);
			viewHolder.ivDelete.setVisibility(View.GONE);
			viewHolder.llItem.setPadding(DisplayUtil.dip2Px(mContext, 24), DisplayUtil.dip2Px(mContext, 16), 0, DisplayUtil.dip2Px(mContext, 4));
			viewHolder.llItem.setBackgroundColor(mContext.getResources().getColor(R.color.plant_item_bgcolor));
			// Cast to ArrayList because the intent extra in imageBrower takes a Serializable list,
			// and the List interface is not Serializable.
			final ArrayList<String> imageUrls = (ArrayList<String>) spRequest.imageList;
			viewHolder.gvImage.setAdapter(new NoScrollGridAdapter(mContext, imageUrls));
			viewHolder.gvImage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					imageBrower(position, imageUrls);
				}
			});
		} else {
			viewHolder.llHint.setVisibility(View.GONE);
			viewHolder.ivDelete.setVisibility(View.VISIBLE);
			viewHolder.llItem.setPadding(DisplayUtil.dip2Px(mContext, 24), DisplayUtil.dip2Px(mContext, 16), 0, DisplayUtil.dip2Px(mContext, 16));
			viewHolder.llItem.setBackgroundColor(mContext.getResources().getColor(R.color.my_collection_item_bg));
		}
		viewHolder.tvRequestName.setText("需求" + spRequest.productName);
		// Concatenating with an empty string turns the int into text; passing the int itself to
		// setText would be read as a resource id.
		viewHolder.tvNumber.setText("" + spRequest.count);
		viewHolder.tvGainTime.setText(spRequest.mutureDate);
		viewHolder.tvYourName.setText(spRequest.userName);
		viewHolder.tvYourPhone.setText(spRequest.phoneNumber);
		// The remark block shows only when the trimmed mark differs from the placeholder 无.
		if (!spRequest.mark.trim().equals("无")) {
			viewHolder.llRemark.setVisibility(View.VISIBLE);
			viewHolder.tvRemark.setText(spRequest.mark);
		} else {
			viewHolder.llRemark.setVisibility(View.GONE);
		}
		switch (type) {
		case 0:
			// Domestic rows show 区域不限 when no province is set, otherwise province, city, county
			// and town joined with no separator. International rows show only the country.
			if (StringUtil.isNull(spRequest.provinces)) {
				viewHolder.tvRegion.setText("区域不限");
			} else {
				viewHolder.tvRegion.setText(spRequest.provinces + spRequest.citys +
						spRequest.countys + spRequest.towns);
			}
			break;
		case 1:
			viewHolder.tvRegion.setText(spRequest.country);
			break;
		default:
			break;
		}
		
		// Deletion is handed to the activity by collectId; this adapter does not remove the entry
		// from its own list.
		viewHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((MyCollectActivity)mContext).dropDownDelete(spRequest.collectId);
			}
		});
		
		viewHolder.ivDialPhone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The last argument is 12 for domestic entries and 15 for international ones. A
				// collectType other than 0 or 1 makes the button do nothing.
				if(spRequest.collectType == 0){
					CommonMethod.callPhoneWithRequestHTTP(mContext, String.valueOf(spRequest.loginId),
							spRequest.phoneNumber.trim(), "12");
				} else if(spRequest.collectType == 1){
					CommonMethod.callPhoneWithRequestHTTP(mContext, String.valueOf(spRequest.loginId),
							spRequest.phoneNumber.trim(), "15");
				}
			}
		});
		
		viewHolder.ivMsg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An smsto URI with ACTION_SENDTO opens a messaging app with the number filled in
				// and an empty body.
				Uri uri = Uri.parse("smsto:" + spRequest.phoneNumber.trim());
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				intent.putExtra("sms_body", "");
				mContext.startActivity(intent);
			}
		});
		
		viewHolder.ivLeaveMsg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty stored token means the user is not logged in, so they are sent to log
				// in and the server is not contacted.
				if (SPUtil.get(mContext, "sp_user_token", "").toString().equals("")) {
					CommonMethod.turnToLoginActivity(mContext, true);
				} else {
					// The recipient's name, phone and address are saved to preferences before the
					// request is sent. They stay written even if the server later refuses the
					// chat.
					SPUtil.put(mContext, "sp_received_username", spRequest.userName);
					SPUtil.put(mContext, "sp_received_phonenumber", spRequest.phoneNumber);
					SPUtil.put(mContext, "sp_received_address", spRequest.address);
					requestHTTPCheckMsgUser(spRequest.loginId);
				}
			}
		});
		
		viewHolder.ivShare.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WechatShareUtil.WXShareImage(mApi,mContext);
			}
		});
		return convertView;
	}
	
	/**
	 * 图片，放大浏览
	 * @param position
	 * @param urls
	 */
	protected void imageBrower(int position, ArrayList<String> urls) {
		// Passes the whole URL list and the tapped index, so the pager opens at that image and can
		// page through the rest.
		Intent intent = new Intent(mContext, ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		mContext.startActivity(intent);
	}	

	/**
	 * 改变默认提示页面的状态
	 * @param view
	 * @param position
	 */
	public void changeImageVisable(View view, int position) {
		// Tapping the expanded row collapses it by setting -1; tapping any other row moves the
		// expansion there. For example, with row 0 expanded, tapping 0 gives -1, and then tapping
		// 3 gives 3.
		if(position != mLastPosition) {
			mLastPosition = position;
		} else {
			mLastPosition = -1;
		}
		// Redraws the visible rows so the old expanded row collapses and the new one expands.
		notifyDataSetChanged();
	}
	
	/**
	 * 向服务器获取需要私聊的用户信息
	 */
	private void requestHTTPCheckMsgUser(final int msgUserId){
		// Volley delivers both listeners on the main thread, which lets them start activities and
		// show toasts directly.
		StringRequest request = new StringRequest(Request.Method.POST, "https://easyfarmer.example/EasyFarmer/checkMsg",
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							// status is parsed from the JSON text. A missing or non-numeric value
							// throws, and the exception is only printed, so the tap gives the user
							// no feedback.
							int status = Integer.parseInt(JsonUtil
									.getJsonValueByKey(response, "status"));
							if (status == Constant.REQUEST_SUCCESS_CODE) {
								// 跳转到聊天界面
								Intent intent = new Intent(mContext, ChatActivity.class);
								// The id is sent as a String extra, so the receiving screen must
								// read it with getStringExtra.
								intent.putExtra("userId", "" + msgUserId);
								mContext.startActivity(intent);
							} else if (status == Constant.REQUEST_ERROR_TOKEN_CODE) {
								// A token the server rejects logs the user out instead of opening
								// the chat.
								CommonMethod.doLogout(mContext);
							} else {
								String message = JsonUtil
										.getJsonValueByKey(response, "message");
								ToastUtil.showToast(mContext, message);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Any network or HTTP failure shows one fixed connection-error toast.
						ToastUtil.showToast(mContext,
								"与服务器连接出现异常");
					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Volley calls getParams when the request is sent, so the login id and token are
				// read from preferences at that moment. A missing login id is sent as 0.
				Map<String, String> map = new HashMap<String, String>();
				map.put("userId", SPUtil.get(mContext,
						"sp_user_loginId", 0).toString());
				map.put("msgUserId", String.valueOf(msgUserId));
				map.put("token", SPUtil.get(mContext,
						"sp_user_token", "").toString());
				return map;
			}
		};
		RequestQueueSingleton.getInstance(mContext).addToRequestQueue(request);
	}
	
	/**
	 * Caches a row's child views and is stored as the row's tag, so findViewById runs only when a
	 * row is first inflated. Both layouts fill the same fields.
	 */
	class ViewHolder {

		ImageView ivDelete;
		TextView tvYourName;
		LinearLayout llYourName;
		TextView tvRequestName;
		TextView tvNumber;
		TextView tvRegion;
		TextView tvRegionHead;
		TextView tvGainTime;
		NoScrollGridView gvImage;
		LinearLayout llAddress;
		LinearLayout llRemark;
		TextView tvRemark;
		
		TextView tvYourPhone;
		ImageView ivDialPhone;
		ImageView ivMsg;
		ImageView ivShare;
		ImageView ivLeaveMsg;
		
		View llHint;
		View llItem;
	}

}
