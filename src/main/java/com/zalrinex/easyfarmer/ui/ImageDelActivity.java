/*
 * Shows one picture full screen and lets the caller remove it. A path containing "storage" is
 * treated as a local file and decoded; any other path is loaded from the server by relative path.
 * Both buttons close the screen. Delete first returns a RESULT_OK intent carrying the picture's
 * position and, for server pictures, a file name taken from the path.
 */
package com.zalrinex.easyfarmer.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.util.ImageUtils;
import com.zalrinex.easyfarmer.util.StringUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/** 查看大图(可删除)
 * @Project：EasyFarmer
 * @ClassName：ImageDelActivity
 */
public class ImageDelActivity extends Activity {
	private  String path;
	private ImageView image_show;
	private int position;
    private DisplayImageOptions options; // DisplayImageOptions是用于设置图片显示的类
    private ImageLoader loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.item_img_del);
		Intent intent = getIntent();
		// position is -1 if the caller leaves it out. path must be supplied, because contains is
		// called on it straight away.
		position = intent.getIntExtra("position", -1);
		path = intent.getStringExtra("path");
		System.out.println("查看大图的图片路径为:"+path);
		
		loader = ImageLoader.getInstance();
		// 初始化图片显示的属性
		options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnLoading(R.drawable.pic_loading).cacheInMemory(true)
				.cacheOnDisc(true).build();
		
		
		image_show = (ImageView) findViewById(R.id.image_show);
		// 本地图片直接解码显示，否则从服务器加载
		if (path.contains("storage")) {
            Bitmap bitmap = ImageUtils.getSmallBitmap(path);
            image_show.setImageBitmap(bitmap);
		} else {
			loader.displayImage("http://server.example/EasyFarmer/"+ path, image_show,
					options);
		}

		findViewById(R.id.group_photo_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ImageDelActivity.this.finish();
			}
		});
		findViewById(R.id.group_photo_del).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				delete();
			}
		});
	}

	/**
	 * 删除图片
	 * 
	 */
	public void delete() {
		Intent intent = new Intent();
		intent.putExtra("position", position);
		// Local files report an empty delFileName, so only server pictures carry a name back to
		// the caller.
		if (!path.contains("storage")) {
			intent.putExtra("delFileName", StringUtil.splitImageName(path));
		}else {
			intent.putExtra("delFileName", "");
		}
		setResult(RESULT_OK, intent);
		finish();
	}
	
}
