/*
 * Lists the messages of one conversation and styles each row by whether the current user sent it.
 * getView compares the phone number saved in preferences with the message's phoneNum. A match
 * shows a fixed self label in the edit color; any other message shows the sender's loginName in
 * gray.
 */
package com.zalrinex.easyfarmer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.model.MessageDetailModel;
import com.zalrinex.easyfarmer.util.SPUtil;

import java.util.List;

public class MsgDetailAdapter extends BaseAdapter{
	
	/**
	 * 上下文
	 */
	private Context context;
	
	/**
	 * 消息列表
	 */
	private List<MessageDetailModel> mMsgList;
	
	/**
	 * 构造方法
	 * @param context
	 * @param mMsgList
	 */
	public MsgDetailAdapter(Context context, List<MessageDetailModel> mMsgList){
	
		this.context = context;
		this.mMsgList = mMsgList;
	}
	
	@Override
	public int getCount() {
		return mMsgList.size();
	}

	@Override
	public Object getItem(int position) {
		return mMsgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when no recycled view is offered, and its holder is kept as the
		// view's tag.
		if(convertView == null){
			
			convertView = LayoutInflater.from(context).inflate(R.layout.lv_item_msg, null);
			holder = new ViewHolder();
			
			holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
			holder.tvAddress = (TextView) convertView.findViewById(R.id.tv_address);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tvMsgContent = (TextView) convertView.findViewById(R.id.tv_msg_content);
			convertView.setTag(holder);
		}else{
			
			holder = (ViewHolder) convertView.getTag();
		}
		
		MessageDetailModel md = mMsgList.get(position);
		
		// If no phone number is stored, the empty default matches only messages whose phoneNum is
		// also empty. Both branches set all four colors, because recycled rows keep the colors of
		// the previous row.
		if(SPUtil.get(context, "sp_user_phonenumber", "").toString().equals(md.phoneNum)){
			
			//by self
			holder.tvUserName.setTextColor(context.getResources().getColor(R.color.i_plant_edit_color));
			holder.tvAddress.setTextColor(context.getResources().getColor(R.color.i_plant_edit_color));
			holder.tvMsgContent.setTextColor(context.getResources().getColor(R.color.i_plant_edit_color));
			holder.tvTime.setTextColor(context.getResources().getColor(R.color.i_plant_edit_color));
			// Own messages show the fixed label 我 in place of the login name.
			holder.tvUserName.setText("我");
			
		}else{
			
			//by others
			holder.tvUserName.setTextColor(context.getResources().getColor(R.color.text_gray));
			holder.tvAddress.setTextColor(context.getResources().getColor(R.color.text_gray));
			holder.tvMsgContent.setTextColor(context.getResources().getColor(R.color.text_gray));
			holder.tvTime.setTextColor(context.getResources().getColor(R.color.text_gray));
			holder.tvUserName.setText(md.loginName);
		}
		
		// Phone and address are joined inside parentheses; for example, phoneNum P and address A
		// give "(P A)". comDate is shown unchanged.
		holder.tvAddress.setText("(" + md.phoneNum + " " + md.address + ")");
		holder.tvMsgContent.setText(md.content);
		holder.tvTime.setText(md.comDate);
		
		return convertView;
	}
	
	static class ViewHolder{
		
		TextView tvUserName;	//用户名称
		TextView tvAddress;		//地址
		TextView tvTime;		//消息更新时间
		TextView tvMsgContent;	//消息正文
	}
	
}
