/*
 * Binds a list of picture paths to grid cells, reading the caller's list directly, so changes to
 * that list show after notifyDataSetChanged. Each cell reuses its inflated view, with the
 * ImageView kept as the view's tag. The path decides the source: the built-in camera icon, a local
 * file, or a server image through the given ImageLoader and options.
 */
package com.zalrinex.easyfarmer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalrinex.easyfarmer.Constant;
import com.zalrinex.easyfarmer.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Picture grid of a publish screen over the caller's live list: "camera_default" is the add-picture
 * cell, a path containing "storage" is a local file, anything else a path on the server. Clicks
 * are handled by the caller.
 */
public class GridImageAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<String> dataList;
	private ImageLoader loader;
	private DisplayImageOptions options;

	public GridImageAdapter(Context context, ArrayList<String> dataList, ImageLoader loader,
			DisplayImageOptions options) {
		this.mContext = context;
		this.dataList = dataList;
		this.loader = loader;
		this.options = options;
	}

	@Override
	public int getCount() {
		// A null list shows as an empty grid.
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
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
			// The tag caches the ImageView, so recycled cells skip findViewById.
			convertView.setTag(imageView);
		} else {
			imageView = (ImageView) convertView.getTag();
		}
		String path = dataList.get(position);
		// The placeholder test comes first, so a placeholder path that also contains "storage"
		// still shows the camera icon.
		if (path.contains("camera_default")) {
			imageView.setImageResource(android.R.drawable.ic_menu_camera);
		} else if (path.contains("storage")) {
			loader.displayImage("file://" + path, imageView, options);
		} else {
			loader.displayImage(Constant.IMAGE_SERVER_URL + path, imageView, options);
		}
		return convertView;
	}
}
