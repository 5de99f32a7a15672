/*
 * Builds a themed alert whose body is an HTML string rendered in a WebView, with a title, a
 * confirm area and an optional cancel area. Views are bound in onCreate, which runs when the
 * dialog is first shown, so the text, content, color and listener setters must be called after
 * show(); before that their fields are null. A tap on the top text opens WebActivity with a fixed
 * privacy page address as its webUrl extra.
 */
package com.zalrinex.easyfarmer.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.ui.WebActivity;

public class MyAlertFlashDialog extends Dialog {
	private boolean bothbutton = false;
	public WebView webview;
	public TextView dialogTitle, dialogTop;
	private RelativeLayout mMaxHeightView;
	public RelativeLayout relaSure, relaCancle;
	public TextView btnLeft, btnRight;
	private Context mContext;
	private View view_line;

	public MyAlertFlashDialog(Context context, boolean bothbutton) {
		super(context, R.style.CommonDialogTheme);
		this.bothbutton = bothbutton;
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_commo_alert);
		dialogTitle = (TextView) findViewById(R.id.textView59);
		dialogTop = (TextView) findViewById(R.id.textView60);
		mMaxHeightView = (RelativeLayout) findViewById(R.id.relativeLayout4);
		webview = (WebView) findViewById(R.id.webview);
		relaSure = (RelativeLayout) findViewById(R.id.relaSure);
		relaCancle = (RelativeLayout) findViewById(R.id.relaCancle);
		btnLeft = (TextView) findViewById(R.id.textView61);
		btnRight = (TextView) findViewById(R.id.btnCancel);
		view_line = findViewById(R.id.view_line);

		/**
		 * 
		 * if bothbutton, also show the cancel button and its divider line
		 * 
		 */
		if (bothbutton) {
			relaCancle.setVisibility(View.VISIBLE);
			view_line.setVisibility(View.VISIBLE);
		}
		// The default cancel action dismisses the dialog; setOnNesitiveListener replaces this
		// listener, so a caller's handler must dismiss the dialog itself if that is still wanted.
		relaCancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyAlertFlashDialog.this.dismiss();
			}
		});
		
		dialogTop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, WebActivity.class);
				intent.putExtra("webUrl", "https://app-server.example/EasyFarmer/privacy.jsp");
				mContext.startActivity(intent);
			}
		});

	}

	public void setCancleAble(boolean able) {
		setCancelable(able);
	}

	public void setTitle(String title) {
		dialogTitle.setText(title);
	}

	public void setContent(String content) {
		// The string is rendered as HTML decoded as UTF-8, with no base URL and no history URL.
		webview.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
	}

	public void setOnPositiveListener(View.OnClickListener click) {
		relaSure.setOnClickListener(click);
	}

	public void setOnNesitiveListener(View.OnClickListener click) {
		relaCancle.setOnClickListener(click);
	}

	public void setLeftText(String left) {
		btnLeft.setText(left);
	}

	public void setRightText(String right) {
		btnRight.setText(right);
	}

	/**
	 * Takes a color resource id, not a color value; it is resolved through the context's
	 * resources, as in setRightColor and setTopTitlColor.
	 */
	public void setLeftColor(int colorId) {
		btnLeft.setTextColor(mContext.getResources().getColor(colorId));
	}

	public void setRightColor(int colorId) {
		btnRight.setTextColor(mContext.getResources().getColor(colorId));
	}
	
	public void setTopTitlColor(int color) {
		dialogTitle.setTextColor(mContext.getResources().getColor(color));
	}
}
