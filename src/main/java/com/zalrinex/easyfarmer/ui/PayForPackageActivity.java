/*
 * Lets the user pick a membership package and a payment channel, fetches a signed order from the
 * server, hands it to the Alipay or WeChat SDK, and then refreshes the stored account totals. The
 * choice lives in three fields, payMoney, countMonth and payType. The radio group listeners write
 * them, and the Volley parameter builders read them when each request is sent. The Alipay result
 * comes back through mHandler from a worker thread. Any broadcast with
 * Broadcast_PayForPackage_Action also triggers a refresh. Both routes end in requestUserInfo,
 * which saves the new count and role and closes the screen on success.
 */
package com.zalrinex.easyfarmer.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alipay.sdk.app.PayTask;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalrinex.easyfarmer.Constant;
import com.zalrinex.easyfarmer.ExitApplication;
import com.zalrinex.easyfarmer.MyApplication;
import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.model.AlipayModel;
import com.zalrinex.easyfarmer.model.WechatPayModel;
import com.zalrinex.easyfarmer.util.AlipayUtil;
import com.zalrinex.easyfarmer.util.CommonUtils;
import com.zalrinex.easyfarmer.util.JsonUtil;
import com.zalrinex.easyfarmer.util.PayResult;
import com.zalrinex.easyfarmer.util.SPUtil;
import com.zalrinex.easyfarmer.util.ToastUtil;
import com.zalrinex.easyfarmer.widget.LoadingDialog;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PayForPackageActivity extends CommonBottomAndTopActivity {

	/**
	 * The inner receiver listens for this action, so another component can trigger a refresh
	 * without holding a reference to this activity.
	 */
	public static final String Broadcast_PayForPackage_Action = "com.zalrinex.easyfarmer.PayForPackageActivity";

	// View
	private ImageView ivBack; // 返回
	private RadioGroup rgPaymonth, rgPayType; // 会员类型，支付方式
	private LinearLayout llPayOk, llPayOneMonth, llPayThreeMonth, llPaySixMonth,
			llAliPay, llWechatPay; // 确定支付，一个月，三个月，六个月，支付宝，微信
	private RadioButton rbPayOneMonth, rbPayThreeMonth, rbPaySixMonth, rbAliPay,
			rbWechatPay; // 一个月，三个月，六个月，支付宝，微信
	// 加载框
	private LoadingDialog loadingDialog;
	// model
	private int countMonth = 12;
	/**
	 * These defaults equal the first case of the month listener, so paying without touching the
	 * group sends 10 and 12.
	 */
	private int payMoney = 10;
	/**
	 * The pay button does nothing for any value other than 1 or 2.
	 */
	private int payType = 1; // 1为支付宝，2为微信

	/**
	 * Created once in initWidget and refilled field by field in genPayReq for every WeChat order,
	 * so it keeps the last order's values between payments.
	 */
	PayReq req;
	/**
	 * Created in the constructor because the field is final. initWidget registers it with a fixed
	 * id, and genPayReq registers it again with the order's appid before each send.
	 */
	final IWXAPI msgApi;
	MyApplication app;
	/**
	 * Kept as a field so onDestroy can unregister the same instance.
	 */
	private CustomBroadcastReceiver mBroadcastReceiver;

	public PayForPackageActivity() {
		msgApi = WXAPIFactory.createWXAPI(this, null);
	}

	@Override
	protected void initalWidgets() {
		// Registers the screen with ExitApplication and registers the receiver; onDestroy undoes
		// the receiver registration.
		setContentView(R.layout.activity_pay_for_package);
		ExitApplication.getInstance().addActivity(this);
		initWidget();
		registerPayForPackageActivityBroadcast();
	}

	private void registerPayForPackageActivityBroadcast() {
		mBroadcastReceiver = new CustomBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Broadcast_PayForPackage_Action);
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	private void initWidget() {
		app = (MyApplication) getApplication();
		req = new PayReq();
		msgApi.registerApp("YOUR_WECHAT_APP_ID");

		loadingDialog = new LoadingDialog(PayForPackageActivity.this);
		// The pay button shows this dialog, and both the response and the error listener of each
		// order request dismiss it.
		loadingDialog.setTitle("正在获取支付订单...");

		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivBack.setOnClickListener(backOnClickListener);

		rgPaymonth = (RadioGroup) findViewById(R.id.rg_payvip_paymonth);
		rgPayType = (RadioGroup) findViewById(R.id.rg_payvip_paytype);
		llPayOk = (LinearLayout) findViewById(R.id.ll_payvip_ok);

		llPayOneMonth = (LinearLayout) findViewById(R.id.ll_payvip_one);
		llPayThreeMonth = (LinearLayout) findViewById(R.id.ll_payvip_three);
		llPaySixMonth = (LinearLayout) findViewById(R.id.ll_payvip_six);

		llAliPay = (LinearLayout) findViewById(R.id.ll_payvip_payalipay);

		rbPayOneMonth = (RadioButton) findViewById(R.id.rb_paymonth_payone);
		rbPayThreeMonth = (RadioButton) findViewById(R.id.rb_paymonth_paythree);
		rbPaySixMonth = (RadioButton) findViewById(R.id.rb_paymonth_paysix);
		rbAliPay = (RadioButton) findViewById(R.id.rb_paytype_payalipay);
		rbWechatPay = (RadioButton) findViewById(R.id.rb_paytype_paywechat);

		llWechatPay = (LinearLayout) findViewById(R.id.ll_payvip_paywechat); 

		// Tapping a whole row only checks its radio button, and the group listener then updates
		// the fields, so row taps and radio taps take the same path.
		llPayOneMonth.setOnClickListener(payVipOnClickListener);
		llPayThreeMonth.setOnClickListener(payVipOnClickListener);
		llPaySixMonth.setOnClickListener(payVipOnClickListener);
		llAliPay.setOnClickListener(payVipOnClickListener);
		llWechatPay.setOnClickListener(payVipOnClickListener);

		rgPaymonth
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Each option sets price and countMonth as a pair, which is sent as it
						// stands. For example, the three option sends totalFee 25 and countMonth
						// 32.
						switch (checkedId) {
						case R.id.rb_paymonth_payone:
							payMoney = 10;
							countMonth = 12;
							break;
						case R.id.rb_paymonth_paythree:
							payMoney = 25;
							countMonth = 32;
							break;
						case R.id.rb_paymonth_paysix:
							payMoney = 50;
							countMonth = 65;
							break;

						default:
							break;
						}
					}
				});

		rgPayType
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.rb_paytype_payalipay:
							payType = 1;
							break;
						case R.id.rb_paytype_paywechat:
							payType = 2;
							break;

						default:
							break;
						}
					}
				});

		llPayOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 防止快速点击
				if (CommonUtils.isFastDoubleClick()) {
					return;
				}
				switch (payType) {
				case 1: // 支付宝
					loadingDialog.show();
					requestAliPayOrderInfoFromServer();
					break;
				case 2: // 微信
					// Resets this shared application field before a new WeChat order is requested.
					app.wechatPayActivity = 0;
					loadingDialog.show();
					requestOrderNumberFromServer();
					break;

				default:
					break;
				}
			}
		});

	}

	/**
	 * 向服务器端请求获取支付宝订单信息
	 */
	private void requestAliPayOrderInfoFromServer() {
		// Request a string response from the provided URL.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://server.example/EasyFarmer/alipayPayRequest",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						loadingDialog.dismiss();
						// parseInt throws if status is not an integer string. The dialog is
						// dismissed first, so it still closes.
						int status = Integer.parseInt(JsonUtil
								.getJsonValueByKey(response, "status"));
						// Any other status ends here with only the dialog closed.
						if (status == Constant.REQUEST_SUCCESS_CODE) {
							String jsonData = JsonUtil.getJsonValueByKey(
									response, "data");
							AlipayModel alipayModel = JsonUtil.toObject(
									jsonData, AlipayModel.class);
							alipay(alipayModel);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loadingDialog.dismiss();
						Log.e("EasyFarmer",
								"alipay pay request error:" + error.getMessage());
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				// Volley calls getParams when it builds the body, so the fields are read at send
				// time. phoneNum is the empty string when none is stored, and productType is
				// always 0.
				params.put(
						"phoneNum",
						SPUtil.get(PayForPackageActivity.this,
								"sp_user_phonenumber", "").toString());
				params.put("totalFee", String.valueOf(payMoney));
				params.put("countMonth", String.valueOf(countMonth));
				params.put("productType", String.valueOf(0));
				return params;
			}
		};
		// Add the request to the RequestQueue.
		RequestQueueSingleton.getInstance(PayForPackageActivity.this)
				.addToRequestQueue(stringRequest);
	}

	/**
	 * 调用支付宝支付接口
	 * 
	 * @param alipayModel
	 */
	private void alipay(AlipayModel alipayModel) {
		// The payment string is orderInfo, then &sign="…" with the URL-encoded signature, then &
		// and the sign type. For example, a signature containing a + becomes %2B inside the
		// quotes.
		String orderInfo = AlipayUtil.getAlipayOrderInfo(alipayModel);
		String sign = alipayModel.sign;
		try {
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If encoding fails, sign keeps its raw value from the model.
			e.printStackTrace();
		}
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
				+ AlipayUtil.getSignType();
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				// PayTask.pay blocks until the payment UI returns, which is why this runs on its
				// own thread. The result is posted to mHandler rather than touching views here.
				PayTask alipay = new PayTask(PayForPackageActivity.this);
				// 调用支付接口
				String result = alipay.pay(payInfo);
				Message message = new Message();
				// what 1 is the only case mHandler handles.
				message.what = 1;
				message.obj = result;
				mHandler.sendMessage(message);
			}
		};

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * Created during field initialisation, so it is bound to the looper of the thread that
	 * constructs the activity, and the toasts run there.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				PayResult payResult = new PayResult((String) msg.obj);
				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				String resultInfo = payResult.getResult();
				System.out.println("支付返回的结果:" + resultInfo);
				String resultStatus = payResult.getResultStatus();
				// Status 9000 shows a success toast and refreshes the account. Status 8000 shows
				// the pending toast with no refresh, and any other value shows the failure toast.
				if (TextUtils.equals(resultStatus, "9000")) {
					ToastUtil.showToast(PayForPackageActivity.this, "支付成功");
					requestUserInfo();
				} else if (TextUtils.equals(resultStatus, "8000")) {
					ToastUtil.showToast(PayForPackageActivity.this, "支付结果确认中");
				} else {
					ToastUtil.showToast(PayForPackageActivity.this, "支付失败");
				}
				break;
			}
			}
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});

	private View.OnClickListener payVipOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_payvip_one:
				rbPayOneMonth.setChecked(true);
				break;
			case R.id.ll_payvip_three:
				rbPayThreeMonth.setChecked(true);
				break;
			case R.id.ll_payvip_six:
				rbPaySixMonth.setChecked(true);
				break;
			case R.id.ll_payvip_payalipay:
				rbAliPay.setChecked(true);
				break;
			case R.id.ll_payvip_paywechat:
				rbWechatPay.setChecked(true);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Reloads roleId and totalCount for the stored phone number. Unlike the order requests, it
	 * shows no dialog.
	 */
	private void requestUserInfo() {
		// Request a string response from the provided URL.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://server.example/EasyFarmer/getTotalCount",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						int status = Integer.parseInt(JsonUtil
								.getJsonValueByKey(response, "status"));
						if (status == Constant.REQUEST_SUCCESS_CODE) {
							String jsonData = JsonUtil.getJsonValueByKey(
									response, "data");
							String roleId = JsonUtil.getJsonValueByKey(
									jsonData, "roleId");
							String totalCountStr = JsonUtil.getJsonValueByKey(
									jsonData, "totalCount");
							// parseInt throws if totalCount is not an integer string, and then
							// nothing is saved and the screen stays open.
							int totalCount = Integer.parseInt(totalCountStr);
							// For data {"roleId":"2","totalCount":"30"}, this stores the int 30
							// under sp_user_totalcount and the string "2" under sp_user_role.
							SPUtil.put(PayForPackageActivity.this,
									"sp_user_totalcount", totalCount);
							SPUtil.put(PayForPackageActivity.this,
									"sp_user_role", roleId);
							// The screen closes only after a successful refresh. On a network
							// error it stays open, and the error is only logged.
							finish();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("EasyFarmer",
								"get totalCount error:" + error.getMessage());
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put(
						"phoneNum",
						SPUtil.get(PayForPackageActivity.this,
								"sp_user_phonenumber", "").toString());
				return params;
			}
		};
		// Add the request to the RequestQueue.
		RequestQueueSingleton.getInstance(PayForPackageActivity.this)
				.addToRequestQueue(stringRequest);
	}

	/**
	 * 向服务器端请求获取微信支付订单信息
	 */
	private void requestOrderNumberFromServer() {
		// Request a string response from the provided URL.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://server.example/EasyFarmer/payRequest",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						loadingDialog.dismiss();
						int status = Integer.parseInt(JsonUtil
								.getJsonValueByKey(response, "status"));
						if (status == Constant.REQUEST_SUCCESS_CODE) {
							String jsonData = JsonUtil.getJsonValueByKey(
									response, "data");
							WechatPayModel wechatPayModel = JsonUtil
									.parseWechatPayInfo(jsonData);
							genPayReq(wechatPayModel);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loadingDialog.dismiss();
						Log.e("EasyFarmer",
								"Wechat pay request error:" + error.getMessage());
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put(
						"phoneNum",
						SPUtil.get(PayForPackageActivity.this,
								"sp_user_phonenumber", "").toString());
				// This endpoint takes the fee under total_fee, while the Alipay request uses
				// totalFee. The other parameters match.
				params.put("total_fee", String.valueOf(payMoney));
				params.put("countMonth", String.valueOf(countMonth));
				params.put("productType", String.valueOf(0));
				return params;
			}
		};
		// Add the request to the RequestQueue.
		RequestQueueSingleton.getInstance(PayForPackageActivity.this)
				.addToRequestQueue(stringRequest);
	}

	/**
	 * 调用微信支付接口
	 * 
	 * @param wechatPayModel
	 */
	private void genPayReq(WechatPayModel wechatPayModel) {
		// Every field, including sign below, comes from the server reply. Nothing is computed
		// locally, so the request is sent exactly as the server built it.
		req.appId = wechatPayModel.appid;
		req.partnerId = wechatPayModel.partnerid;
		req.prepayId = wechatPayModel.prepayid;
		req.packageValue = wechatPayModel.packageValue;
		req.nonceStr = wechatPayModel.noncestr;
		req.timeStamp = wechatPayModel.timestamp;

		// Lists the same fields in alphabetical key order. The list goes only to the log after
		// sending.
		List<NameValuePair> signParams = new LinkedList<NameValuePair>();
		signParams.add(new BasicNameValuePair("appid", req.appId));
		signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
		signParams.add(new BasicNameValuePair("package", req.packageValue));
		signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
		signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
		signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));

		req.sign = wechatPayModel.sign;

		// Registering again with the order's appid makes the send use the id the server signed
		// for, not the one from initWidget.
		msgApi.registerApp(wechatPayModel.appid);
		msgApi.sendReq(req);
		Log.e("orion", signParams.toString());
	}

	private View.OnClickListener backOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			// Only iv_back uses this listener, so the default branch is not reached from this
			// screen.
			case R.id.iv_back:
				finish();
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is set only in initalWidgets, so the null check covers a destroy before
		// that ran.
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
	}

	// {{ 定义广播接收器
	class CustomBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores the intent's contents; receiving the action alone triggers the refresh, and
			// on success the screen closes.
			requestUserInfo();
		}
	}
	// }}
}
