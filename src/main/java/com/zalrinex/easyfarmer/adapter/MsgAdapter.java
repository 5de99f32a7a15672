/*
 * Shows message threads in a ListView, one recycled row per MessageModel, bound through a
 * ViewHolder. Each bind shows the new-message marker only when status is 1. The time text comes
 * from DateTimeUtil.getTimes, given the current time and the message's comDate.
 */
package com.zalrinex.easyfarmer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.model.MessageModel;
import com.zalrinex.easyfarmer.util.DateTimeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 消息列表页的ListView适配器
 */
@SuppressLint("SimpleDateFormat")
public class MsgAdapter extends BaseAdapter{

	/**
	 * 上下文
	 */
	private Context context;
	
	/**
	 * 消息列表
	 */
	private List<MessageModel> mMsgList;
	
	/**
	 * 构造方法
	 * @param context
	 * @param mMsgList
	 */
	public MsgAdapter(Context context, List<MessageModel> mMsgList){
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
		// A row is inflated only when the ListView has no recycled view, and its holder is stored
		// as the view's tag for reuse.
		if(convertView == null){
			
			convertView = LayoutInflater.from(context).inflate(R.layout.lv_item_msg_list, null);
			holder = new ViewHolder();
			
			holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
			holder.tvAddress = (TextView) convertView.findViewById(R.id.tv_address);
			holder.tvPhoneNumber = (TextView) convertView.findViewById(R.id.tv_phonenumber);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tvMsgContent = (TextView) convertView.findViewById(R.id.tv_msg_content);
			holder.tvNewMsg = (TextView) convertView.findViewById(R.id.tv_have_new_msg);
			convertView.setTag(holder);
		}else{
			
			holder = (ViewHolder) convertView.getTag();
		}
		
		MessageModel md = mMsgList.get(position);
		// Status 1 shows the new-message marker and any other value hides it, which also clears a
		// marker left on a recycled row.
		if(md.status == 1){
			holder.tvNewMsg.setVisibility(View.VISIBLE);
		}else {
			holder.tvNewMsg.setVisibility(View.GONE);
		}
		
		//get current date
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = sdf.format(new Date());	//当前时间
		
		holder.tvTime.setText(DateTimeUtil.getTimes(date, md.comDate));
		holder.tvUserName.setText(md.loginName);
		holder.tvAddress.setText(md.address);
		holder.tvPhoneNumber.setText(md.phoneNum);
		holder.tvMsgContent.setText(md.content);
		
		return convertView;
	}
	
	static class ViewHolder{
		
		TextView tvUserName;	//用户名称
		TextView tvAddress;		//地址
		TextView tvPhoneNumber;	//电话号码
		TextView tvTime;		//消息更新时间
		TextView tvMsgContent;	//消息正文
		TextView tvNewMsg;		//是否有新消息
	}
}
