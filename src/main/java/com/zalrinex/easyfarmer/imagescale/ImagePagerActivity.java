/*
 * Full-screen pager over a list of server-relative image paths, started with the list and the
 * tapped index as extras. The intent's list backs both the pager adapter and the "n/total"
 * indicator, which is refreshed on every page change. Tapping an image closes the screen.
 */
package com.zalrinex.easyfarmer.imagescale;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalrinex.easyfarmer.Constant;
import com.zalrinex.easyfarmer.R;

import java.util.ArrayList;

/**
 * 查看大图：左右滑动，从点击的那张开始
 */
public class ImagePagerActivity extends Activity {
    /**
     * These are the same key strings WholesalersDetailAdapter uses when it starts this screen.
     */
    public static final String EXTRA_IMAGE_URLS = "image_urls";
    public static final String EXTRA_IMAGE_INDEX = "image_index";

    private ArrayList<String> urls;
    private TextView tvIndicator;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);

        // An ArrayList passed with putExtra travels as a Serializable, hence this read and the
        // unchecked cast. A missing extra becomes an empty list, so the count and indicator stay
        // defined.
        urls = (ArrayList<String>) getIntent().getSerializableExtra(EXTRA_IMAGE_URLS);
        if (urls == null) {
            urls = new ArrayList<String>();
        }
        int index = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);

        tvIndicator = (TextView) findViewById(R.id.tv_image_indicator);
        ViewPager vpImage = (ViewPager) findViewById(R.id.vp_image_pager);
        vpImage.setAdapter(new ImagePagerAdapter());
        vpImage.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndicator(position);
            }
        });
        // ViewPager clamps an out-of-range index into the page range, so the indicator reads the
        // current item back instead of trusting index: for index 5 with 3 images it shows 3/3.
        vpImage.setCurrentItem(index);
        showIndicator(vpImage.getCurrentItem());
    }

    private void showIndicator(int position) {
        tvIndicator.setText((position + 1) + "/" + urls.size());
    }

    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its ImageView itself, as returned by instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(ImagePagerActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // 点击图片关闭
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // 服务器返回的是相对路径
            ImageLoader.getInstance().displayImage(Constant.IMAGE_SERVER_URL + urls.get(position), imageView);
            // Pages are built fresh and removed in destroyItem, so only the pages ViewPager keeps
            // alive hold images.
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
