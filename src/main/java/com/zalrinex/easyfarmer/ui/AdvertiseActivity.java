/*
 * Shows a start-up advertising image, then moves on to MainActivity. initWidge reads a stored
 * picture path. With no path, or when the image fails to load, it jumps at once. A loaded image
 * drops in with a bounce, becomes tappable to open a stored web page, and schedules the jump after
 * 3500 ms; a cancelled load schedules it after 500 ms. Both delayed jumps go through handler and
 * runnableRef, so the logo tap, the web page and onDestroy each remove it, and toMainActivity
 * ignores calls once the screen is finishing.
 */
package com.zalrinex.easyfarmer.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.util.SPUtil;
import com.zalrinex.easyfarmer.util.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Description:封面进入广告界面，可点击此界面跳转
 */


public class AdvertiseActivity extends Activity implements View.OnClickListener {
    /**
     * Delayed jumps to the main screen are posted here; runnableRef is removed when this screen
     * leaves early and when it is destroyed.
     */
    private Handler handler = new Handler();
    /**
     * Both delayed posts use this one runnable, so a single removeCallbacks cancels whichever is
     * pending.
     */
    private Runnable runnableRef = new Runnable() {
        public void run() {
            toMainActivity();
        }
    };

    private ImageView ivImage;
    private LinearLayout llBottomLogo;   //点击此区域直接跳转


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertise);
        initWidge();
    }

    private void initWidge() {
        ivImage = (ImageView) findViewById(R.id.iv_advertise);
        llBottomLogo = (LinearLayout) findViewById(R.id.ll_logo_bottom);
        llBottomLogo.setOnClickListener(this);

        // The stored value is cast to String, with an empty default; when StringUtil.isNull
        // rejects it, no request is made and the screen leaves at once.
        String imagePath = (String) SPUtil.get(this, "sp_pic_url", "");
        if (!StringUtil.isNull(imagePath)) {
            String imageUrl = "http://server.example/EasyFarmer/" + imagePath;
            ImageLoader.getInstance().displayImage(imageUrl, ivImage, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    toMainActivity();
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    setAnimationForImage();
                    // The image becomes clickable only after it has loaded, so a tap can open the
                    // web page only over a shown image.
                    ivImage.setOnClickListener(openWebListener);
                    //让此处停顿一段时间再跳转
                    handler.postDelayed(runnableRef, 3500);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    // A cancelled load still leaves, but after a short 500 ms pause instead of the
                    // 3500 ms display time.
                    handler.postDelayed(runnableRef, 500);
                }
            });
        } else {
            toMainActivity();
        }
    }

    /**
     * 为图片加上落下式动画
     */
    private void setAnimationForImage() {
        // Offsets are absolute pixels: the image starts 1000 px above its place and falls to 0 on
        // the Y axis, with no X movement, so it settles with about 2000 ms of the 3500 ms display
        // left.
        Animation animation = new TranslateAnimation(0.0F, 0.0F, -1000.0F, 0.0F);
        animation.setDuration(1500);
        Interpolator interpolator = AnimationUtils.loadInterpolator(this, android.R.anim.bounce_interpolator);
        animation.setInterpolator(interpolator);
        ivImage.startAnimation(animation);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_logo_bottom:
                handler.removeCallbacks(runnableRef);
                toMainActivity();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a jump still pending when the screen is destroyed some other way, such as a back
        // press, so it cannot run afterwards.
        handler.removeCallbacks(runnableRef);
    }

    /**
     * 跳转到主要界面
     */
    private void toMainActivity() {
        // A jump that comes after this screen has already left (back pressed, or the logo tapped
        // before the image loaded) is dropped, so MainActivity is not started again.
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent(AdvertiseActivity.this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        AdvertiseActivity.this.finish();
    }

    /**
     * 用于处理web界面
     */
    private View.OnClickListener openWebListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The URL is read at tap time; when it is empty the tap does nothing and the timed
            // jump to MainActivity still runs.
            String webUrl = SPUtil.get(AdvertiseActivity.this, "sp_web_url", "").toString();
            if (!StringUtil.isNull(webUrl)) {
                handler.removeCallbacks(runnableRef);
                Intent intent = new Intent(AdvertiseActivity.this, WebActivity.class);
                intent.putExtra("webUrl", webUrl);
                // Opens WebActivity instead of MainActivity, passing the URL and first_ad_flag 1;
                // this screen then finishes without starting MainActivity.
                intent.putExtra("first_ad_flag", 1);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                AdvertiseActivity.this.finish();
            }
        }
    };
}
