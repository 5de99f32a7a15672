/*
 * Binds AgentInfoModel records to list rows showing an avatar, name, identity, province and city,
 * main product and a top marker. A row tap is passed to an optional ItemClickListener that the
 * caller sets. Rows are recycled through a ViewHolder kept in the view's tag, and every bind
 * rewrites each field.
 */
package com.zalrinex.easyfarmer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.model.AgentInfoModel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.util.List;

public class WholesalersAdapter extends BaseAdapter {

	private Context mContext;
	private List<AgentInfoModel> mAgentInfoList;
	private int mLastPosition;
	private int isProduct = 1;
	private IWXAPI mApi;

	/**
	 * Optional and read at click time, so it can be set or replaced after rows are bound; while it
	 * is null, taps do nothing.
	 */
	private ItemClickListener itemClickListener;
	public void setItemClickListener(ItemClickListener itemClickListener){
		this.itemClickListener = itemClickListener;
	}

	public interface ItemClickListener{
		public void onItemClick(AgentInfoModel agentInfoModel);
	}

	public WholesalersAdapter(IWXAPI api, Context context, List<AgentInfoModel> list, int isProduct){
		mContext = context;
		mAgentInfoList = list;
		this.isProduct = isProduct;
		mLastPosition = 0;
		this.mApi = api;
	}

	@Override
	public int getCount() {
		return mAgentInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mAgentInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are inflated and looked up only for a new row; a recycled row takes its holder
		// from the tag.
		if (convertView == null) {
			convertView= LayoutInflater.from(mContext).inflate(R.layout.lv_item_wholesalers, null);
			holder = new ViewHolder();
			//BasicInfoViews
			holder.rl_all = (RelativeLayout) convertView.findViewById(R.id.rl_all);

			holder.iv_wholesalers = (ImageView) convertView.findViewById(R.id.iv_wholesalers);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_wholesaler_type = (TextView) convertView.findViewById(R.id.tv_wholesaler_type);
			holder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);

			holder.tv_detail = (TextView) convertView.findViewById(R.id.tv_detail);
			holder.ll_to_top = (LinearLayout) convertView.findViewById(R.id.ll_to_top);
			convertView.setTag(holder);
		}else{
			holder =  (ViewHolder) convertView.getTag();
		}

		final AgentInfoModel agentInfoModel = mAgentInfoList.get(position);
		// Binding happens only for a non-null model.
		if(agentInfoModel!=null){

			// Resets the avatar to the placeholder first, so a recycled row does not show the
			// previous agent's image before the loader fills this one.
			holder.iv_wholesalers.setImageResource(R.drawable.ico_default_avator);
			if(!TextUtils.isEmpty(agentInfoModel.getImageUrl())){

				// The model's image path is relative and is appended to the server base address.
				ImageLoader.getInstance().displayImage("http://easyfarmer.example/EasyFarmer/"+ agentInfoModel.getImageUrl(), holder.iv_wholesalers);

			}else{
				holder.iv_wholesalers.setImageResource(R.drawable.ico_default_avator);

			}

			// Every text field is set to an empty string when its value is empty, so recycled rows
			// never keep old text.
			if(!TextUtils.isEmpty(agentInfoModel.getLoginName())){
				holder.tv_name.setText(agentInfoModel.getLoginName());
			}else{
				holder.tv_name.setText("");
			}
			if(!TextUtils.isEmpty(agentInfoModel.getIdentity())){
				holder.tv_wholesaler_type.setText(agentInfoModel.getIdentity());
			}else{
				holder.tv_wholesaler_type.setText("");
			}
			if(!TextUtils.isEmpty(agentInfoModel.getProvince())){
				// Only the province is checked; the city is appended with no separator.
				holder.tv_address.setText(agentInfoModel.getProvince() + agentInfoModel.getCity());
			}else{
				holder.tv_address.setText("");
			}
			if(!TextUtils.isEmpty(agentInfoModel.getProductName())){
				holder.tv_detail.setText("主营：" + agentInfoModel.getProductName());
			}else{
				holder.tv_detail.setText("");
			}
			// INVISIBLE rather than GONE keeps the marker's space, so rows line up whether or not
			// they are flagged "1".
			if(agentInfoModel.getTopFlag().equals("1")){
				holder.ll_to_top.setVisibility(View.VISIBLE);
			}else{
				holder.ll_to_top.setVisibility(View.INVISIBLE);
			}

			// Set again on each bind so the listener captures this row's model rather than the one
			// the recycled view showed before.
			holder.rl_all.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(itemClickListener!=null){
						itemClickListener.onItemClick(agentInfoModel);
					}
				}
			});

		}


		return convertView;
	}



	class ViewHolder {
		public ImageView iv_wholesalers;
		public RelativeLayout rl_all;

		public TextView tv_name;
		public TextView tv_wholesaler_type;
		public TextView tv_address;
		public TextView tv_detail;
		public LinearLayout ll_to_top;


	}

}
