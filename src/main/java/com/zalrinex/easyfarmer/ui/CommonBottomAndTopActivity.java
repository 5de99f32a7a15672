/*
 * Base screen that wires a shared top bar (back, menu, login/quit) and bottom bar (two category
 * shortcuts) for subclasses. onCreate runs the subclass hook initalWidgets first, then looks up
 * the bar views by id; any view missing from the subclass layout is simply left unwired. The quit
 * button's icon and listener follow the login state: isLogin reads the stored token and switches
 * between a logout icon that opens the exit dialog and a login icon that opens the login screen.
 * isLogin runs on every resume and whenever the login-state broadcast arrives, and the receiver
 * for it is registered in onResume and unregistered in onPause. Confirming the exit dialog sends
 * that broadcast, clears the stored user fields and opens the main and login screens.
 */
package com.zalrinex.easyfarmer.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.easemob.chat.EMChatManager;
import com.zalrinex.easyfarmer.CommonMethod;
import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.util.SPUtil;
import com.zalrinex.easyfarmer.util.StringUtil;
import com.zalrinex.easyfarmer.widget.ExitDialog;

/**
 * @type 类功能描述：带顶部和底部导航的公共界面
 */
public abstract class CommonBottomAndTopActivity extends FragmentActivity {
	/** Activity */
	protected Activity mActThis = null;
	private ImageView ivAgriculturalProduct;// 农产品
	private ImageView ivWholesalers; // 批发商
	private ImageView ivCollectionBack;
	/**
	 * Opens the personal center screen from the top bar.
	 */
	private ImageView collectionMenu; // 侧滑菜单
	/**
	 * Acts as logout or login depending on isLogin; its listener is replaced each time isLogin
	 * runs.
	 */
	private ImageView ivCollectionQuit; // 退出
	/**
	 * A new instance is created on every resume and unregistered on pause, so the receiver only
	 * listens while this screen is in the foreground.
	 */
	private CustomBroadcastReceiver mBroadCast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActThis = this;
		// The subclass hook must run before initBottomWidget, because the bar views are found with
		// findViewById and only exist once the subclass layout is in place.
		initalWidgets();
		initBottomWidget();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The login state may have changed while this screen was paused, for example by logging
		// out from another screen.
		isLogin();
		IntentFilter filter = new IntentFilter("com.zalrinex.easyfarmer.islogin.action");
		mBroadCast = new CustomBroadcastReceiver();
		registerReceiver(mBroadCast, filter);
	}

	/**
	 * <p>
	 * <br>
	 * * 方法描述：自定义广播接收者
	 */
	class CustomBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Re-reads the stored token rather than relying on the intent, so the icon reflects
			// whatever the preferences hold when the broadcast is delivered.
			isLogin();
		}

	}

	/**
	 * <p>
	 * <br>
	 * * 方法描述：初始化底部控件
	 */
	protected void initBottomWidget() {
		// 个人中心
		ivCollectionBack = (ImageView) findViewById(R.id.collection_back);
		collectionMenu = (ImageView) findViewById(R.id.collection_menu);
		ivCollectionQuit = (ImageView) findViewById(R.id.collection_quit);

		// Each bar view is optional per subclass layout, so these null checks let a screen omit
		// any of them.
		if (ivCollectionBack != null) {
			ivCollectionBack.setOnClickListener(personalTopOnClickListener);
		}
		if (collectionMenu != null) {
			collectionMenu.setOnClickListener(personalTopOnClickListener);
		}
		if (ivCollectionQuit != null) {
			// This default listener is overwritten by isLogin in onResume, which picks the login
			// or logout behaviour.
			ivCollectionQuit.setOnClickListener(personalTopOnClickListener);
		}
		// 农产品--批发商
		ivAgriculturalProduct = (ImageView) findViewById(R.id.iv_agricultural_product);
		ivWholesalers = (ImageView) findViewById(R.id.iv_wholesalers);
		if (ivAgriculturalProduct != null) {
			ivAgriculturalProduct.setOnClickListener(personalBottomOnClickListener);
		}
		if (ivWholesalers != null) {
			ivWholesalers.setOnClickListener(personalBottomOnClickListener);
		}
	}

	/**
	 * <p>
	 * <br>
	 * * 方法描述：初始化控件
	 */
	protected abstract void initalWidgets();

	/**
	 * 底部Onclick事件
	 */
	private OnClickListener personalBottomOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			int id = view.getId();
			switch (id) {
			case R.id.iv_agricultural_product:
				Intent intent = new Intent(CommonBottomAndTopActivity.this, AgriculturalProductsActivity.class);
				startActivity(intent);
				break;
			case R.id.iv_wholesalers:
				Intent wholesalersIntent = new Intent(CommonBottomAndTopActivity.this, WholesalersActivity.class);
				startActivity(wholesalersIntent);
				break;
			}
		}
	};
	/**
	 * 登录监听
	 */
	private OnClickListener loginOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			CommonMethod.turnToLoginActivity(CommonBottomAndTopActivity.this, true);// 跳转到登录页面去
		}
	};
	
	/**
	 * 顶部Onclick事件
	 */
	private OnClickListener personalTopOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			int id = view.getId();
			switch (id) {
			case R.id.collection_back:
				// The current screen is finished first; when it is already the personal center,
				// nothing else happens, otherwise the personal center is opened in its place.
				finish();// 销毁这个界面
				if (CommonBottomAndTopActivity.this instanceof PersonalCenterActivity) {// 判断当前Activity是否需要跳转到个人中心
					return;
				} else {
					Intent intent = new Intent(CommonBottomAndTopActivity.this, PersonalCenterActivity.class);
					startActivity(intent);// 跳转到个人中心
				}
				break;
			case R.id.collection_quit: // 退出
				showExitDialog();
				break;
			case R.id.collection_menu:
				// The menu does nothing on the personal center itself, so that screen does not
				// open another copy of itself.
				if (CommonBottomAndTopActivity.this instanceof PersonalCenterActivity) {// 判断当前Activity是否需要跳转到个人中心
					return;
				} else {
					Intent intent = new Intent(CommonBottomAndTopActivity.this, PersonalCenterActivity.class);
					startActivity(intent);// 跳转到个人中心
				}
				break;
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Only unregisters when onResume has created a receiver.
		if (mBroadCast != null) {
			unregisterReceiver(mBroadCast);
		}
	}

	/**
	 * <p>
	 * <br>
	 * * 方法描述：退出操作
	 */
	@SuppressWarnings("deprecation")
	private void showExitDialog() {
		final ExitDialog exit = new ExitDialog(CommonBottomAndTopActivity.this);
		exit.setButtonOK(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 退出登录，通知登录状态变化
				Intent intent = new Intent();
				// Other resumed screens with this receiver re-run isLogin; delivery happens after
				// this click handler returns on the main thread, so the preferences below are
				// already cleared by then.
				intent.setAction("com.zalrinex.easyfarmer.islogin.action");
				sendBroadcast(intent);

				EMChatManager.getInstance().logout();// 下线这个账号
				Intent intentLogout = new Intent(CommonBottomAndTopActivity.this, MainActivity.class);
				startActivity(intentLogout);
				// Clearing the token is what makes isLogin choose the login icon; the login id is
				// reset to 0 rather than an empty string.
				SPUtil.put(CommonBottomAndTopActivity.this, "sp_user_username", "");
				SPUtil.put(CommonBottomAndTopActivity.this, "sp_user_phonenumber", "");
				SPUtil.put(CommonBottomAndTopActivity.this, "sp_user_password", "");
				SPUtil.put(CommonBottomAndTopActivity.this, "sp_user_token", "");
				SPUtil.put(CommonBottomAndTopActivity.this, "sp_user_loginId", 0);
				SPUtil.put(CommonBottomAndTopActivity.this, "sp_user_role", "");
				exit.dismiss();
				// Refreshes this screen's quit button at once instead of waiting for the
				// broadcast.
				isLogin();
				CommonMethod.turnToLoginActivity(CommonBottomAndTopActivity.this, true);
			}
		});
		exit.setButtonCancel(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exit.dismiss();
			}
		});
	}

	/**
	 * <p>
	 * <br>
	 * * 方法描述：判断是否已经登录
	 */
	private void isLogin() {
		// 判断是否为空,分情况处理
		if (ivCollectionQuit == null) {
			return;
		}
		// Any non-empty token counts as logged in; a missing key defaults to the empty string and
		// counts as logged out.
		if (!StringUtil.isNull(SPUtil.get(CommonBottomAndTopActivity.this, "sp_user_token", "").toString())) {
			ivCollectionQuit.setImageResource(R.drawable.selector_collection_loginout);
			ivCollectionQuit.setOnClickListener(personalTopOnClickListener);
		} else {
			ivCollectionQuit.setImageResource(R.drawable.selector_collection_login);
			ivCollectionQuit.setOnClickListener(loginOnClickListener);
		}
	}
}
