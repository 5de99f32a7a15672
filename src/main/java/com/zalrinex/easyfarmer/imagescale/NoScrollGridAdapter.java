/*
 * Shows grid thumbnails for server-relative picture paths, loading each through the shared
 * ImageLoader with Constant.IMAGE_SERVER_URL prefixed and this adapter's options. The caller's
 * list is read directly, and a null list counts as empty. Cells reuse their inflated view, with
 * the ImageView kept as its tag.
 */
package com.zalrinex.easyfarmer.imagescale;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalrinex.easyfarmer.Constant;
import com.zalrinex.easyfarmer.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

/**
 * Read-only thumbnails of a list row's pictures (paths on the server). Clicks are handled by the
 * caller.
 */
public class NoScrollGridAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<String> imageUrls;
	private DisplayImageOptions options;

	public NoScrollGridAdapter(Context context, ArrayList<String> imageUrls) {
		this.mContext = context;
		this.imageUrls = imageUrls;
		// Images are scaled to fit the view exactly and decoded as RGB_565, half the memory per
		// pixel of ARGB_8888. A loading picture shows until each image is ready, and images are
		// cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnLoading(R.drawable.pic_loading)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
	}

	@Override
	public int getCount() {
		return imageUrls == null ? 0 : imageUrls.size();
	}

	@Override
	public Object getItem(int position) {
		return imageUrls.get(position);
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
		// Unlike GridImageAdapter, there is no local-file case here, so every path must be
		// relative to the image server.
		ImageLoader.getInstance().displayImage(Constant.IMAGE_SERVER_URL + imageUrls.get(position),
				imageView, options);
		return convertView;
	}
}
