/*
 * Lets a user pay for pinning an item to the top, by Alipay or WeChat Pay, and then asks the
 * server to pin it. Tapping confirm requests an order from the server for the chosen payType. On
 * the Alipay path, the SDK runs on a worker thread and its result comes back through mHandler;
 * success calls requestUserInfo, which refreshes the stored count and role and then calls
 * requestHTTPSetToTop. On the WeChat path, genPayReq hands the request to the WeChat app, and a
 * broadcast with this class's action later starts the same requestUserInfo chain. mProductId,
 * payType and SPUtil-stored user values are shared across these steps.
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
import com.zalrinex.easyfarmer.CommonMethod;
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

public class PayForToTopActivity extends CommonBottomAndTopActivity {

	/**
	 * Action the receiver filters on; any broadcast carrying it makes this activity refresh user
	 * info and request the pin.
	 */
	public  static final String Broadcast_PayForToTop_Action = "com.zalrinex.easyfarmer.PayForToTopActivity";

	private ImageView ivBack;							//返回键
	private LinearLayout llPayOk;						//确认购买置顶

	private RadioGroup rgPayType;						//充值方式
	private RadioButton rbAlipay;						//支付宝
	private RadioButton rbWechatpay;					//微信支付
	private LinearLayout llAlipay;
	private LinearLayout llWechatpay;

	private LoadingDialog loadingDialog;	 	// 加载等待进度

	/**
	 * Sent as the fee in both order requests; no code in this class changes it from 1.
	 */
	private int payMoney = 1;
	/**
	 * Starts at 1 so Alipay is the default; the radio group listener rewrites it.
	 */
	private int payType = 1;								// 付费方式 1:表示支付宝   2:表示微信充值
	/**
	 * Product sent to the pin endpoint; taken from the launching intent's "productId" extra.
	 */
	private int mProductId;

	MyApplication app;
	PayReq req;
	/**
	 * Built at field initialisation with the activity as context, before initWidget runs.
	 */
	final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
	
	private PayForToTopActivity.CustomBroadcastReceiver mBroadcastReceiver;

	/**
	 * 为具体的类添加其特定的widget布局view,以及其它初始化操作(如：添加自定义的监听事件)
	 */
	@Override
	protected void initalWidgets() {
		// The layout must be set before initWidget looks up views, or findViewById returns null.
		setContentView(R.layout.activity_pay_for_to_top);

		ExitApplication.getInstance().addActivity(this);
		initWidget();
	}

	/** 初始化 */
	private void initWidget() {
		// Registered here and unregistered in onDestroy, so the receiver lives only as long as the
		// activity.
		registerPayForToTopActivityBroadcast();

		app = (MyApplication)this.getApplication();
		req = new PayReq();
		// genPayReq registers again with the appid the server returns, just before sending.
		msgApi.registerApp("YOUR_WECHAT_APP_ID");
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setTitle("正在获取支付订单...");

		ivBack = (ImageView)findViewById(R.id.iv_back);
		ivBack.setOnClickListener(backAndPayTypeOnClickListener);
		llPayOk = (LinearLayout)findViewById(R.id.ll_payvip_ok);
		rgPayType = (RadioGroup)findViewById(R.id.rg_payvip_paytype);
		rbAlipay = (RadioButton)findViewById(R.id.rb_paytype_payalipay);
		rbWechatpay = (RadioButton)findViewById(R.id.rb_paytype_payWechat);
		llAlipay = (LinearLayout)findViewById(R.id.ll_payalipay);
		llWechatpay = (LinearLayout)findViewById(R.id.ll_payWechatpay);
		llAlipay.setOnClickListener(backAndPayTypeOnClickListener);
		llWechatpay.setOnClickListener(backAndPayTypeOnClickListener);

		// A missing extra yields 0, and that 0 is what requestHTTPSetToTop later sends.
		mProductId = getIntent().getIntExtra("productId", 0);
		
		// Maps the checked radio id to payType; any other id leaves payType unchanged.
		rgPayType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {  
	         public void onCheckedChanged(RadioGroup group, int checkedId) {  
                 switch (checkedId) {
                 	case R.id.rb_paytype_payalipay:
                 		payType = 1;
                 		break;
                 	case R.id.rb_paytype_payWechat:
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
				// Ignores rapid repeat taps so one press does not request two orders.
				if (CommonUtils.isFastDoubleClick()){
					return;
				}
				switch (payType) {
					case 1:
						loadingDialog.show();
						requestAliPayOrderInfoFromServer();
						break;
					case 2:
						// Set only on the WeChat path, before the order request.
						app.wechatPayActivity = 1;
						loadingDialog.show();
						requestOrderNumberFromServer();
						break;
					default:
						break;

				}
			}
		});
	}

	/** 动态注册广播  */
	private void registerPayForToTopActivityBroadcast() {
		// 注册广播信息
		mBroadcastReceiver = new PayForToTopActivity.CustomBroadcastReceiver();
		IntentFilter filter = new IntentFilter();

		filter.addAction(Broadcast_PayForToTop_Action);
		registerReceiver(mBroadcastReceiver, filter);
	}

	/** 发起HTTP设置置顶  */
	private void requestHTTPSetToTop(final int productId) {
		// Posts userId, productId and token; only a success status closes the screen.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://pay.example/EasyFarmer/topPublish",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							int status;
							// A missing or non-numeric status makes parseInt throw, and the catch
							// below only prints it, so the user sees nothing.
							status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
							if (status == Constant.REQUEST_SUCCESS_CODE) {
								// A stored count of 3 becomes 2; a stored 0 stays 0, so the count
								// never goes negative.
								int oldCount = Integer.parseInt(SPUtil.get(PayForToTopActivity.this, "sp_user_totalcount", 0).toString());
								if (oldCount > 0) {
									SPUtil.put(PayForToTopActivity.this, "sp_user_totalcount", oldCount-1);
								}
								ToastUtil.showToast(PayForToTopActivity.this, "置顶成功");
								finish();
							} else if (status == Constant.REQUEST_ERROR_TOKEN_CODE) {  // 用户身份过期，重新登录
								// An expired-token status logs the user out instead of showing the
								// server message.
								CommonMethod.doLogout(PayForToTopActivity.this);
							} else {
								String message = JsonUtil.getJsonValueByKey(response, "message");
								ToastUtil.showToast(PayForToTopActivity.this, message);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.showToast(PayForToTopActivity.this, "与服务器连接出现异常");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("userId", SPUtil.get(PayForToTopActivity.this, "sp_user_loginId", 0).toString());
				map.put("productId", String.valueOf(productId));
				map.put("token", SPUtil.get(PayForToTopActivity.this, "sp_user_token", "").toString());
				return map;
			}
		};
		RequestQueueSingleton.getInstance(PayForToTopActivity.this).addToRequestQueue(stringRequest);

	}

	/** 向服务器提出支付宝支付请求 */
	private void requestAliPayOrderInfoFromServer() {
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://pay.example/EasyFarmer/alipayPayRequest",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Dismissed before parsing, so the dialog closes whatever the response
						// holds; a non-success status then does nothing more.
						loadingDialog.dismiss();
						int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
						if(status == Constant.REQUEST_SUCCESS_CODE) {
							// 获取服务端返回的数据
							String orderInfo = JsonUtil.getJsonValueByKey(response, "data");
							// 解析json
							AlipayModel alipayInfo = JsonUtil.toObject(orderInfo, AlipayModel.class);
							alipay(alipayInfo);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loadingDialog.dismiss();
						Log.e("EasyFarmer", "alipay pay request error:" + error.getMessage());
					}
				}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String,String> map = new HashMap<String,String>();
				map.put("phoneNum", SPUtil.get(PayForToTopActivity.this, "sp_user_phonenumber", "").toString());
				// Same amount, one month and product type 0 as the WeChat request, which sends the
				// fee as "total_fee" instead.
				map.put("totalFee", String.valueOf(payMoney));
				map.put("countMonth", String.valueOf(1));
				map.put("productType", String.valueOf(0));
				return map;
			}

		};
		RequestQueueSingleton.getInstance(this).addToRequestQueue(stringRequest);
	}

	private static final int SDK_PAY_FLAG = 1;
	/** 调用SDK支付 */
	private void alipay(AlipayModel alipayModel) {

		// Example: orderInfo "a=1" and sign "x/y" become a=1&sign="x%2Fy"& followed by
		// getSignType's text.
		String orderInfo = AlipayUtil.getAlipayOrderInfo(alipayModel);
		String sign = alipayModel.sign;
		try {
			// If encoding throws, the raw sign is kept and used as is.
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
				+ AlipayUtil.getSignType();
		// PayTask.pay blocks until the SDK returns, so it runs on its own thread and posts its
		// result string to mHandler.
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask(PayForToTopActivity.this);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};

		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	// 客服端支付宝异步回调消息
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case SDK_PAY_FLAG: {
					// PayResult splits the SDK's result string into the status and result fields
					// read below.
					PayResult payResult = new PayResult((String) msg.obj);
					// 支付宝返回此次支付结果
					String resultInfo = payResult.getResult();

					System.out.println("支付返回的结果:" + resultInfo);

					String resultStatus = payResult.getResultStatus();
					// 判断resultStatus 为“9000”则代表支付成功
					if (TextUtils.equals(resultStatus, "9000")) {
						ToastUtil.showToast(PayForToTopActivity.this,"支付成功");
						requestUserInfo();
					} else if (TextUtils.equals(resultStatus, "8000")){
						ToastUtil.showToast(PayForToTopActivity.this,"支付结果确认中");
					} else {
						ToastUtil.showToast(PayForToTopActivity.this,"支付失败");
					}
					break;
				}
				default:
					break;
			}

			// Returning false lets the Handler's own handleMessage run after this callback.
			return false;
		}
	});


	/** 获取用户充值后的置顶次数及角色，然后发起置顶 */
	private void requestUserInfo() {
		// Runs after a payment succeeds, either from the Alipay handler or from the broadcast
		// receiver; a non-success status stops the chain here.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://pay.example/EasyFarmer/getTotalCount",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						int status;
						status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
						if (status == Constant.REQUEST_SUCCESS_CODE) {
							String info = JsonUtil.getJsonValueByKey(response, "data");
							String role =JsonUtil.getJsonValueByKey(info, "roleId");
							// Overwrites the local count with the server's value, so the decrement
							// in requestHTTPSetToTop starts from the fresh value.
							int count =  Integer.parseInt(JsonUtil.getJsonValueByKey(info,"totalCount"));
							SPUtil.put(PayForToTopActivity.this, "sp_user_totalcount", count);
							SPUtil.put(PayForToTopActivity.this,"sp_user_role",role);
							// The pin request is sent only after the refreshed count and role are
							// stored.
							requestHTTPSetToTop(mProductId);
						}

					}

				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("EasyFarmer", "get totalCount error:" + error.getMessage());
					}
				}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String,String> map = new HashMap<String,String>();
				map.put("phoneNum", SPUtil.get(PayForToTopActivity.this, "sp_user_phonenumber", "").toString());
				return map;
			}

		};
		RequestQueueSingleton.getInstance(this).addToRequestQueue(stringRequest);
	}


	/** 向服务器提出微信支付请求 */
	private void requestOrderNumberFromServer() {
		// WeChat order request; both listeners close the loading dialog opened by the confirm tap.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://pay.example/EasyFarmer/payRequest",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						loadingDialog.dismiss();
						int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
						if(status == Constant.REQUEST_SUCCESS_CODE) {
							// 获取服务端返回的数据
							String orderInfo = JsonUtil.getJsonValueByKey(response, "data");
							WechatPayModel wechatPayIno;
							// 解析json
							wechatPayIno = JsonUtil.parseWechatPayInfo(orderInfo);
							genPayReq(wechatPayIno);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loadingDialog.dismiss();
						Log.e("EasyFarmer", "Wechat pay request error:" + error.getMessage());
					}
				}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String,String> map = new HashMap<String,String>();
				map.put("phoneNum", SPUtil.get(PayForToTopActivity.this, "sp_user_phonenumber", "").toString());
				map.put("total_fee", String.valueOf(payMoney));
				map.put("countMonth", String.valueOf(1));
				map.put("productType", String.valueOf(0));
				return map;
			}

		};
		RequestQueueSingleton.getInstance(this).addToRequestQueue(stringRequest);
	}

	/**
	 * Fills the single shared req field, overwriting any earlier values on each call.
	 */
	private void genPayReq(WechatPayModel payInfo) {
		req.appId = payInfo.appid;
		req.partnerId = payInfo.partnerid;
		req.prepayId = payInfo.prepayid;
		req.packageValue = payInfo.packageValue;
		req.nonceStr = payInfo.noncestr;
		req.timeStamp = payInfo.timestamp;

		// Keys are added in alphabetical order; the list feeds only the log line below, and the
		// sign sent is the one from the server.
		List<NameValuePair> signParams = new LinkedList<NameValuePair>();
		signParams.add(new BasicNameValuePair("appid", req.appId));
		signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
		signParams.add(new BasicNameValuePair("package", req.packageValue));
		signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
		signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
		signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));

		// 签名由服务端返回
		req.sign = payInfo.sign;
		msgApi.registerApp(payInfo.appid);
		// sendReq returns no payment result here; on this path the pin follow-up starts only when
		// the action broadcast arrives.
		msgApi.sendReq(req);
		Log.e("orion",signParams.toString());
	}


	/* 返回键及支付方式选择 监听器  */
	private View.OnClickListener backAndPayTypeOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

				case R.id.ll_payalipay:
					rbAlipay.setChecked(true);
					break;
				case R.id.ll_payWechatpay:
					rbWechatpay.setChecked(true);
					break;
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
		// Guards against unregistering when registration never ran.
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
	}

	/** 自定义广播,收到后刷新用户资料并发起置顶  */
	class CustomBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent's contents are ignored; receiving the action is enough to start the
			// refresh-then-pin chain.
			requestUserInfo();
		}

	}
}
