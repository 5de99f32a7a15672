/*
 * Shows a web page in a WebView, loading the URL passed in the "webUrl" extra. onCreate must build
 * the widgets first, because the Handler made there drives the loading dialog. loadurl shows that
 * dialog with message 0, and the chrome client hides it with message 1 once progress reaches 100.
 * Links with http or https schemes stay inside this WebView, and the back key and toolbar buttons
 * walk its history before leaving. Leaving goes through doWhatFinish, which opens MainActivity
 * first when the screen was launched with a nonzero "first_ad_flag".
 */
package com.zalrinex.easyfarmer.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.widget.LoadingDialog;

/**
 * web显示页面
 */
public class WebActivity extends Activity implements View.OnClickListener {

    private WebView webShow;
    private LoadingDialog loadingDialog;
    private Handler handler;
    private ImageView ivPrevious;
    private ImageView ivNext;
    private ImageView ivRefresh;
    private ImageView ivRemove;
    /**
     * Zero by default; any other value from the intent makes leaving this screen open MainActivity
     * before finishing.
     */
    private int firstAdFlag = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        initWidget();
        initWebView();
        String url = getIntent().getStringExtra("webUrl");
        firstAdFlag = getIntent().getIntExtra("first_ad_flag", 0);
        // Runs last because it needs both handler and webShow, which the two init calls above
        // create.
        loadurl(webShow, url);
    }

    @SuppressLint("HandlerLeak")
    private void initWidget() {
        ivPrevious = ((ImageView) findViewById(R.id.iv_previous));
        ivNext = (ImageView) findViewById(R.id.iv_next);
        ivRefresh = (ImageView) findViewById(R.id.iv_refresh);
        ivRemove = (ImageView) findViewById(R.id.iv_remove);
        ivPrevious.setOnClickListener(this);
        ivNext.setOnClickListener(this);
        ivRefresh.setOnClickListener(this);
        ivRemove.setOnClickListener(this);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setTitle("加载中,请稍候...");
        // Created on the main thread during onCreate, so its messages run there and may touch the
        // dialog: what 0 shows it, what 1 dismisses it, and any other value is ignored.
        handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case 0:
                        loadingDialog.show();
                        break;
                    case 1:
                        loadingDialog.dismiss();
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    @SuppressLint("SetJavaScriptEnabled")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void initWebView() {
        webShow = (WebView) findViewById(R.id.web_show);
        // setNestedScrollingEnabled is a View method added in API 21, which is why this method
        // carries the RequiresApi annotation.
        webShow.setNestedScrollingEnabled(false);
        // Wide viewport with overview mode lays the page out at its declared width and zooms out
        // to fit the screen, while built-in zoom lets the user pinch back in.
        webShow.getSettings().setUseWideViewPort(true);
        webShow.getSettings().setLoadWithOverviewMode(true);
        webShow.getSettings().setBuiltInZoomControls(true);
        webShow.getSettings().setJavaScriptEnabled(true);
        webShow.setHorizontalScrollBarEnabled(false);//水平不显示滚动条
        webShow.setVerticalScrollBarEnabled(false); //垂直不显示滚动条
        webShow.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Web URLs are loaded in this same view; any other scheme returns true, so the
                // WebView does not load it and nothing else is done with the tap.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                    return false;
                }
                return true;
            }
        });

        webShow.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only the final progress value dismisses the dialog; reloads and history moves
                // never show it, so for them this dismiss has nothing to hide.
                if (newProgress == 100) {
                    handler.sendEmptyMessage(1);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
    }

    /**
     * 加载对应的URL网页
     *
     * @param wv    需要加载的webview
     * @param url   需要加载的网址
     */
    private void loadurl(final WebView wv, final String url) {
        handler.sendEmptyMessage(0);
        wv.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the page history, and only when there is none does it leave the
        // screen; the key is consumed in both cases.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webShow.canGoBack()) {
            webShow.goBack();
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            doWhatFinish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_previous:
                // The previous button behaves like the back key, while the remove button below
                // leaves at once whatever the history holds.
                if (webShow.canGoBack()) {
                    webShow.goBack();
                } else {
                    doWhatFinish();
                }
                break;
            case R.id.iv_next:
                webShow.goForward();
                break;
            case R.id.iv_refresh:
                webShow.reload();
                break;
            case R.id.iv_remove:
                doWhatFinish();
                break;
        }
    }

    /**
     * 返回操作。
     */
    private void doWhatFinish() {
        // For example, a launch with first_ad_flag 1 goes to MainActivity, while a launch without
        // the extra just closes and shows whatever was beneath.
        if (firstAdFlag == 0) {
            this.finish();
        } else {
            startActivity(new Intent(this, MainActivity.class));
            this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the whole view tree, WebView included, from the window once the activity is
        // destroyed.
        ViewGroup view = (ViewGroup) getWindow().getDecorView();
        view.removeAllViews();
        super.finish();
    }

}
