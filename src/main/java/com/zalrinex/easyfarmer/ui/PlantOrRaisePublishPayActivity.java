/*
 * Lets a registered user choose a one-month service option and pay for it with Alipay or WeChat
 * Pay, then refresh the user's role once payment completes. Tapping the option sets payMonth and
 * payMoney, and both pay buttons check these before asking the server for an order. On the Alipay
 * path, the server's signed order fields are built into one payInfo string and handed to PayTask
 * on a worker thread, and the result returns through mHandler on the main thread. On the WeChat
 * path, the server's prepay fields are copied into the shared PayReq and sent through msgApi. A
 * 9000 Alipay status or any broadcast with this activity's action calls requestUserInfo, which
 * saves the new role, announces the login change and closes the screen.
 */
package com.zalrinex.easyfarmer.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class PlantOrRaisePublishPayActivity extends Activity {

    /**
     * Action the CustomBroadcastReceiver is registered for; any broadcast carrying it makes the
     * activity re-fetch the user's role and finish.
     */
    public static final String Broadcast_PlantOrRaisePublishPay_Action = "com.zalrinex.easyfarmer.PlantOrRaisePublishPayActivity";

    private LinearLayout mLlBack;
    private TextView mTvRegisterSuccess;
    private LinearLayout mLlSelect1;
    private TextView mTvLeftTime1;
    private TextView mTvRightPrice1;
    private ImageView mIvAlipay;
    private ImageView mIvWechatpay;

    private CustomBroadcastReceiver mBroadcastReceiver;
    private LoadingDialog loadingDialog;
    MyApplication app;
    PayReq req;
    /**
     * Both stay 0 until the option is tapped, so payMonth > 0 is how the pay buttons tell that a
     * service was chosen; both values are also sent as request parameters.
     */
    private int payMonth = 0;
    private int payMoney = 0;

    final IWXAPI msgApi;

    {
        // The instance initializer runs before onCreate, so msgApi already exists when initWidget
        // registers it.
        msgApi = WXAPIFactory.createWXAPI(this, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plant_raise_publish_pay);
        ExitApplication.getInstance().addActivity(this);
        initWidget();
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerPlantOrRaisePublishPayActivityBroadcast();
    }

    @SuppressLint("SetTextI18n")
    private void initWidget() {

        app = (MyApplication) getApplication();
        req = new PayReq();
        // This first registration uses a fixed id; genPayReq registers again with the appid the
        // server returns, just before sending.
        msgApi.registerApp("YOUR_WECHAT_APP_ID");
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setTitle("正在获取支付订单...");

        mLlBack = findViewById(R.id.ll_back);
        mTvRegisterSuccess = findViewById(R.id.tv_register_success);
        mLlSelect1 = findViewById(R.id.ll_select_1);

        mTvLeftTime1 = findViewById(R.id.tv_left_time_1);
        mTvRightPrice1 = findViewById(R.id.tv_right_price_1);

        mIvAlipay = findViewById(R.id.iv_alipay);
        mIvWechatpay = findViewById(R.id.iv_wechatpay);

        mLlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each stored value defaults to an empty string, so a user with no saved name or phone
        // still gets the greeting without those parts.
        mTvRegisterSuccess.setText("您已是注册用户，" + SPUtil.get(this, "sp_user_username", "").toString() + SPUtil.get(this, "sp_user_phonenumber", "").toString());

        mLlSelect1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The only option: 1 month for 5, sent as totalFee on the Alipay path and as
                // total_fee on the WeChat path.
                payMonth = 1;
                payMoney = 5;
                // This only highlights the option; nothing is un-highlighted, because there is no
                // second option.
                setSelectLayout(mTvLeftTime1, mTvRightPrice1);
            }
        });

        mIvAlipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no option chosen, payMonth is 0, so a toast is shown and no order is
                // requested.
                if (payMonth > 0) {
                    loadingDialog.show();
                    requestAliPayOrderInfoFromServer();
                } else {
                    ToastUtil.showToast(PlantOrRaisePublishPayActivity.this, "请选择服务");
                }
            }
        });

        mIvWechatpay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (payMonth > 0) {
                    // The application-wide field is set to 4 before the WeChat request; the code
                    // that reads it lies outside this class.
                    app.wechatPayActivity = 4;
                    loadingDialog.show();
                    requestOrderNumberFromServer();
                } else {
                    ToastUtil.showToast(PlantOrRaisePublishPayActivity.this, "请选择服务");
                }
            }
        });
    }

    /**
     * Grey counterpart of setSelectLayout, restoring the unselected colours and the grey corner
     * backgrounds.
     */
    private void setUnSelectLayout(TextView leftTime, TextView rightPrice) {
        leftTime.setTextColor(Color.parseColor("#9A9A98"));
        leftTime.setBackgroundResource(R.drawable.shape_slide_grey_left_corners);
        rightPrice.setTextColor(Color.parseColor("#9A9A98"));
        rightPrice.setBackgroundResource(R.drawable.shape_stroke_grey_right_corners);
    }

    private void setSelectLayout(TextView leftTime, TextView rightPrice) {
        leftTime.setTextColor(Color.parseColor("#ffffff"));
        leftTime.setBackgroundResource(R.drawable.shape_slide_orange_left_corners);
        rightPrice.setTextColor(Color.parseColor("#F55904"));
        rightPrice.setBackgroundResource(R.drawable.shape_stroke_orange_right_corners);
    }

    private void registerPlantOrRaisePublishPayActivityBroadcast() {
        mBroadcastReceiver = new CustomBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Broadcast_PlantOrRaisePublishPay_Action);
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * Ignores the intent's contents; receiving the action is enough to trigger requestUserInfo.
     */
    class CustomBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            requestUserInfo();
        }
    }

    /**
     * Builds the Alipay payment string as orderInfo + &sign="<URL-encoded sign>"& + sign type;
     * encoding turns "a+b/c=" into "a%2Bb%2Fc%3D". If encoding threw, the raw sign would be used,
     * though UTF-8 is always supported on Java.
     */
    private void alipay(AlipayModel alipayInfo) {
        String orderInfo = AlipayUtil.getAlipayOrderInfo(alipayInfo);
        String sign = alipayInfo.sign;
        try {
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + AlipayUtil.getSignType();
        // PayTask.pay blocks until the Alipay flow ends, so it runs on a new thread, and its raw
        // result is passed back as a message with what = 1.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(PlantOrRaisePublishPayActivity.this);
                String result = alipay.pay(payInfo);
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        new Thread(payRunnable).start();
    }

    /**
     * This Handler is built while the activity is created, so it uses that thread's Looper, the
     * main one, and the toasts and requests below run on the UI thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 1) {
                // PayResult splits the raw result string so that its status code and result text
                // can be read on their own.
                PayResult result = new PayResult((String) message.obj);
                String resultInfo = result.getResult();
                System.out.println("支付返回的结果:" + resultInfo);
                /**
                 * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                 */
                String resultStatus = result.getResultStatus();
                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    ToastUtil.showToast(PlantOrRaisePublishPayActivity.this, "支付成功");
                    // On success the role is re-fetched, and that request closes this activity
                    // when it succeeds.
                    requestUserInfo();
                } else if (TextUtils.equals(resultStatus, "8000")) {
                    // 判断resultStatus 为非"9000"则代表可能支付失败
                    // "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                    ToastUtil.showToast(PlantOrRaisePublishPayActivity.this, "支付结果确认中");
                } else {
                    ToastUtil.showToast(PlantOrRaisePublishPayActivity.this, "支付失败");
                }
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });

    private void requestAliPayOrderInfoFromServer() {
        // Both success and error listeners dismiss the loading dialog shown when the Alipay button
        // was tapped.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/EasyFarmer/alipayPayRequest",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        loadingDialog.dismiss();
                        // Integer.parseInt throws if the status value is missing or not numeric;
                        // the dialog has already been dismissed by then.
                        int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                        // For any other status nothing further happens: no toast is shown and the
                        // user stays on this screen.
                        if (status == Constant.REQUEST_SUCCESS_CODE) {
                            String alipayInfo = JsonUtil.getJsonValueByKey(response, "data");
                            // The data object is mapped into AlipayModel, whose fields feed
                            // AlipayUtil.getAlipayOrderInfo and whose sign is appended in alipay.
                            AlipayModel alipayModel = JsonUtil.toObject(alipayInfo, AlipayModel.class);
                            alipay(alipayModel);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingDialog.dismiss();
                        Log.e("EasyFarmer", "alipay pay request error:" + error.getMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("phoneNum", SPUtil.get(PlantOrRaisePublishPayActivity.this, "sp_user_phonenumber", "").toString());
                params.put("totalFee", String.valueOf(payMoney));
                params.put("countMonth", String.valueOf(payMonth));
                // The Alipay request sends productType 3, and so does the WeChat request; the two
                // differ only in the fee key name.
                params.put("productType", String.valueOf(3));
                return params;
            }
        };

        RequestQueueSingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Posts the stored phone number to getTotalCount; on success it saves data.roleId under
     * sp_user_role. A failure is only logged and the activity stays open.
     */
    private void requestUserInfo() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/EasyFarmer/getTotalCount",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                        if (status == Constant.REQUEST_SUCCESS_CODE) {
                            String data = JsonUtil.getJsonValueByKey(response, "data");
                            String roleId = JsonUtil.getJsonValueByKey(data, "roleId");
                            SPUtil.put(PlantOrRaisePublishPayActivity.this, "sp_user_role", roleId);


                            // Sent only after the role has been saved, so receivers of this action
                            // see the updated role.
                            Intent intent = new Intent("com.zalrinex.easyfarmer.islogin.action");
                            sendBroadcast(intent);

                            // Success closes the screen whether this call came from the Alipay
                            // handler or from the broadcast receiver.
                            finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("EasyFarmer", "get totalCount error:" + error.getMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("phoneNum", SPUtil.get(PlantOrRaisePublishPayActivity.this, "sp_user_phonenumber", "").toString());
                return params;
            }
        };

        RequestQueueSingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    private void requestOrderNumberFromServer() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/EasyFarmer/payRequest",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The dialog is dismissed before the status is parsed, so it closes even
                        // if parsing fails.
                        loadingDialog.dismiss();
                        int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                        if (status == Constant.REQUEST_SUCCESS_CODE) {
                            // The data object is parsed into WechatPayModel, whose fields
                            // genPayReq copies into the PayReq.
                            WechatPayModel weChatPayInfo = JsonUtil.parseWechatPayInfo(JsonUtil.getJsonValueByKey(response, "data"));
                            genPayReq(weChatPayInfo);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingDialog.dismiss();
                        Log.e("EasyFarmer", "Wechat pay request error:" + error.getMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("phoneNum", SPUtil.get(PlantOrRaisePublishPayActivity.this, "sp_user_phonenumber", "").toString());
                params.put("total_fee", String.valueOf(payMoney));
                params.put("countMonth", String.valueOf(payMonth));
                params.put("productType", String.valueOf(3));
                return params;
            }
        };

        RequestQueueSingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Copies the server's prepay fields into the shared req, and takes the signature from the
     * server without computing it here. signParams lists the same fields in ascending key order
     * and is only written to the log.
     */
    private void genPayReq(WechatPayModel weChatPayInfo) {
        req.appId = weChatPayInfo.appid;
        req.partnerId = weChatPayInfo.partnerid;
        req.prepayId = weChatPayInfo.prepayid;
        req.packageValue = weChatPayInfo.packageValue;
        req.nonceStr = weChatPayInfo.noncestr;
        req.timeStamp = weChatPayInfo.timestamp;

        List<NameValuePair> signParams = new LinkedList<NameValuePair>();
        signParams.add(new BasicNameValuePair("appid", req.appId));
        signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
        signParams.add(new BasicNameValuePair("package", req.packageValue));
        signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
        signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
        signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));
        req.sign = weChatPayInfo.sign;
        // Registers again with the server's appid so the request is sent under the same id the
        // order was signed for.
        msgApi.registerApp(weChatPayInfo.appid);
        msgApi.sendReq(req);

        Log.e("paydebug", signParams.toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check lets onDestroy run even if registration in onCreate never happened, for
        // example when it threw earlier.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
    }
}
