/*
 * Shows each courier's logo in a grid cell and dials its hotline on tap through
 * CommonMethod.callPhone. It reads the caller's list directly, so that list must not be null.
 * Cells are recycled with the ImageView kept as the view tag.
 */
package com.zalrinex.easyfarmer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalrinex.easyfarmer.CommonMethod;
import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.model.LogisticsModel;

import java.util.List;

/**
 * Courier logos over the caller's live list; tapping a logo calls the courier's hotline.
 */
public class LogisticsAdapter extends BaseAdapter {

	private Context mContext;
	private List<LogisticsModel> mLogisticsList;

	public LogisticsAdapter(Context context, List<LogisticsModel> list) {
		mContext = context;
		mLogisticsList = list;
	}

	@Override
	public int getCount() {
		return mLogisticsList.size();
	}

	@Override
	public Object getItem(int position) {
		return mLogisticsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_grid_image, null);
			imageView = (ImageView) convertView.findViewById(R.id.iv_grid_image);
			convertView.setTag(imageView);
		} else {
			imageView = (ImageView) convertView.getTag();
		}
		// Final so the click listener below can capture this row's courier.
		final LogisticsModel logistics = mLogisticsList.get(position);
		imageView.setImageResource(logistics.imageResId);
		// The listener is set on every bind, replacing the one from the row this recycled view
		// showed before, so a tap always dials the courier now displayed.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonMethod.callPhone(mContext, logistics.phoneNumber);
			}
		});
		return convertView;
	}
}
