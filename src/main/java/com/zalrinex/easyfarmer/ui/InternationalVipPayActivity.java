/*
 * Sells a VIP membership: the user picks one of two plans (6 months for 150, or 12 months for 400)
 * and pays through Alipay or WeChat Pay. Tapping a plan stores its length and price in payMonth
 * and payMoney. Tapping a pay icon posts both values to the server, which returns a signed order.
 * An Alipay order is paid on a background thread, and its result returns to the main-thread
 * handler. A WeChat order is handed to the WeChat app, and the follow-up arrives as a broadcast on
 * Broadcast_InternationalVipPay_Action. Either path ends in requestUserInfo, which stores the
 * refreshed role, announces the login state and closes the screen.
 */
package com.zalrinex.easyfarmer.ui;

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
import android.widget.RelativeLayout;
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

/**
 * Activity that holds the selected plan and drives both payment flows; it stays registered for the
 * refresh broadcast from onCreate until onDestroy.
 */
public class InternationalVipPayActivity extends Activity {
    private LinearLayout mLlBack;
    private TextView mTvRegisterSuccess;
    private TextView mTvLeftTime1;
    private TextView mTvRightPrice1;
    private LinearLayout mLlSelect1;
    private TextView mTvLeftTime2;
    private TextView mTvRightPrice2;
    private LinearLayout mLlSelect2;
    private TextView mTvDec1;
    private RelativeLayout mLlDec1;
    private TextView mTvDec2;
    private RelativeLayout mLlDec2;
    private TextView mTvDec3;
    private RelativeLayout mLlDec3;
    private ImageView mIvAlipay;
    private ImageView mIvWechatpay;
    private LinearLayout mLlCheckIdentify;

    private LoadingDialog loadingDialog;

    /**
     * Zero means no plan has been chosen, and both pay buttons refuse to start while it is zero; a
     * tap on a plan sets it to 6 or 12.
     */
    private int payMonth = 0;
    /**
     * Sent to the server as its decimal string, for example 150 becomes "150".
     */
    private int payMoney = 0;
    private int payType = 1;

    private CustomBroadcastReceiver mBroadcastReceiver;
    /**
     * Any broadcast with this action makes CustomBroadcastReceiver call requestUserInfo while this
     * activity is alive.
     */
    public static final String Broadcast_InternationalVipPay_Action = "com.zalrinex.easyfarmer.InternationalVipPayActivity";

    MyApplication app;
    /**
     * Created at construction with a null app id; an id is registered in initWidget and again in
     * genPayReq with the appid the server returns.
     */
    final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);
    /**
     * A single PayReq reused for every WeChat order; genPayReq overwrites each field before
     * sending.
     */
    PayReq req;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_international_vip_pay);
        ExitApplication.getInstance().addActivity(this);
        initWidget();
        // Paired with the unregisterReceiver call in onDestroy, so the receiver lives exactly as
        // long as this activity.
        registerInternationalVipPayActivityBroadcast();
    }

    private void initWidget() {
        app = (MyApplication) getApplication();
        req = new PayReq();
        // Registers a fixed id up front; genPayReq registers again with the server-supplied appid
        // immediately before each send.
        msgApi.registerApp("YOUR_WECHAT_APP_ID");

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setTitle("正在获取支付订单...");

        mLlBack = (LinearLayout) findViewById(R.id.ll_back);
        mTvRegisterSuccess = (TextView) findViewById(R.id.tv_register_success);
        mTvLeftTime1 = (TextView) findViewById(R.id.tv_left_time_1);
        mTvRightPrice1 = (TextView) findViewById(R.id.tv_right_price_1);
        mLlSelect1 = (LinearLayout) findViewById(R.id.ll_select_1);
        mTvLeftTime2 = (TextView) findViewById(R.id.tv_left_time_2);
        mTvRightPrice2 = (TextView) findViewById(R.id.tv_right_price_2);
        mLlSelect2 = (LinearLayout) findViewById(R.id.ll_select_2);
        mTvDec1 = (TextView) findViewById(R.id.tv_dec_1);
        mLlDec1 = (RelativeLayout) findViewById(R.id.ll_dec_1);
        mTvDec2 = (TextView) findViewById(R.id.tv_dec_2);
        mLlDec2 = (RelativeLayout) findViewById(R.id.ll_dec_2);
        mTvDec3 = (TextView) findViewById(R.id.tv_dec_3);
        mLlDec3 = (RelativeLayout) findViewById(R.id.ll_dec_3);
        mIvAlipay = (ImageView) findViewById(R.id.iv_alipay);
        mIvWechatpay = (ImageView) findViewById(R.id.iv_wechatpay);
        mLlCheckIdentify = (LinearLayout) findViewById(R.id.ll_check_identify);

        mLlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Built from stored preferences; a missing name or phone number falls back to an empty
        // string, so the greeting then ends after the comma.
        mTvRegisterSuccess.setText("您已是注册用户，"
                + SPUtil.get(this, "sp_user_username", "").toString()
                + SPUtil.get(this, "sp_user_phonenumber", "").toString());

        mLlSelect1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plan 1 costs 150 for 6 months and plan 2 costs 400 for 12; each click restyles
                // both rows so only the chosen one looks selected.
                payMonth = 6;
                payMoney = 150;
                setSelectLayout(mTvLeftTime1, mTvRightPrice1);
                setUnSelectLayout(mTvLeftTime2, mTvRightPrice2);
            }
        });
        mLlSelect2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payMonth = 12;
                payMoney = 400;
                setUnSelectLayout(mTvLeftTime1, mTvRightPrice1);
                setSelectLayout(mTvLeftTime2, mTvRightPrice2);
            }
        });

        mIvAlipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping Alipay before any plan only shows a toast; no request is sent.
                if (payMonth > 0) {
                    //选择了套餐
                    loadingDialog.show();
                    requestAliPayOrderInfoFromServer();
                } else {
                    ToastUtil.showToast(InternationalVipPayActivity.this,"请选择服务");
                }
            }
        });
        mIvWechatpay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (payMonth > 0) {
                    //选择了套餐，启动微信支付
                    app.wechatPayActivity = 2;
                    loadingDialog.show();
                    requestOrderNumberFromServer();
                } else {
                    ToastUtil.showToast(InternationalVipPayActivity.this,"请选择服务");
                }
            }
        });
    }

    /**
     * Grey text and grey-outlined backgrounds mark a plan row as not chosen.
     */
    private void setUnSelectLayout(TextView leftView, TextView rightView) {
        leftView.setTextColor(Color.parseColor("#9A9A98"));
        leftView.setBackgroundResource(R.drawable.shape_slide_grey_left_corners);
        rightView.setTextColor(Color.parseColor("#9A9A98"));
        rightView.setBackgroundResource(R.drawable.shape_stroke_grey_right_corners);
    }

    /**
     * The left cell gets white text on an orange fill and the right cell orange text in an orange
     * outline to mark the chosen plan.
     */
    private void setSelectLayout(TextView leftView, TextView rightView) {
        leftView.setTextColor(Color.parseColor("#ffffff"));
        leftView.setBackgroundResource(R.drawable.shape_slide_orange_left_corners);
        rightView.setTextColor(Color.parseColor("#F55904"));
        rightView.setBackgroundResource(R.drawable.shape_stroke_orange_right_corners);
    }

    private void registerInternationalVipPayActivityBroadcast() {
        // 注册广播
        mBroadcastReceiver = new CustomBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Broadcast_InternationalVipPay_Action);
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    /**
     * Appends the URL-encoded sign, in double quotes, and then the sign type to the order string,
     * giving orderInfo&sign="…"&signType; for example a sign "ab+c/" is encoded as "ab%2Bc%2F".
     */
    private void alipay(AlipayModel alipayModel) {
        String orderInfo = AlipayUtil.getAlipayOrderInfo(alipayModel);

        String sign = alipayModel.sign;
        try {
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String signType = AlipayUtil.getSignType();
        //仅需对sign做URL编码
        final String payInfo = orderInfo + "&sign=" + "\"" + sign + "\"" + "&" + signType;

        // PayTask.pay blocks until the Alipay flow ends, so it runs on its own thread and hands
        // the raw result string back through mHandler.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(InternationalVipPayActivity.this);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(payInfo);

                Message msg = new Message();
                // The value 1 is what selects the Alipay branch in mHandler's callback.
                msg.what = 1;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Constructed while the activity is being created on the main thread, so its callback runs
     * there and may show toasts and queue Volley requests.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // PayResult splits the raw Alipay result string into its status code and
                    // result text.
                    PayResult payResult = new PayResult((String) msg.obj);
                    // 支付宝返回此次支付结果
                    String resultInfo = payResult.getResult();
                    System.out.println("支付返回的结果:" + resultInfo);
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为“9000”则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtil.showToast(InternationalVipPayActivity.this, "支付成功");
                        //重新获取用户信息
                        requestUserInfo();

                    } else {
                        // “8000”代表支付结果还在等待确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            ToastUtil.showToast(InternationalVipPayActivity.this, "支付结果确认中");
                        } else {
                            // 其他值判断为支付失败
                            ToastUtil.showToast(InternationalVipPayActivity.this, "支付失败");
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // Returning false also lets the Handler run its own handleMessage, which does nothing
            // here.
            return false;
        }
    });

    /**
     * 支付宝支付请求
     */
    private void requestAliPayOrderInfoFromServer() {
        // Volley posts the form fields from getParams and delivers the JSON response on the main
        // thread; the order is only processed when status equals the success code.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://easyfarmer.example/EasyFarmer/alipayPayRequest", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                // Any other status only dismisses the dialog, with no message to the user.
                int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));

                if (status == Constant.REQUEST_SUCCESS_CODE) {

                    String json = JsonUtil.getJsonValueByKey(response, "data");
                    // The data object is mapped onto AlipayModel, whose fields alipay turns into
                    // the order string.
                    AlipayModel model = JsonUtil.toObject(json, AlipayModel.class);
                    alipay(model);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                Log.e("EasyFarmer", "alipay pay request error:" + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Read when Volley builds the body, so the current plan is sent; for plan 2 this
                // is totalFee "400", countMonth "12", productType "1".
                Map<String, String> map = new HashMap<String, String>();
                map.put("phoneNum", SPUtil.get(InternationalVipPayActivity.this,"sp_user_phonenumber","").toString());
                map.put("totalFee", String.valueOf(payMoney));
                map.put("countMonth", String.valueOf(payMonth));
                map.put("productType", String.valueOf(1));
                return map;
            }
        };

        RequestQueueSingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * 请求用户信息，更新用户角色
     */
    private void requestUserInfo() {
        // Asks the server for the account's current role, stores it under sp_user_role, broadcasts
        // the login-state action and finishes; both the Alipay success path and the receiver call
        // it.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://easyfarmer.example/EasyFarmer/getTotalCount", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                if (status == Constant.REQUEST_SUCCESS_CODE) {
                    String dataStr = JsonUtil.getJsonValueByKey(response, "data");
                    String roleId = JsonUtil.getJsonValueByKey(dataStr, "roleId");
                    SPUtil.put(InternationalVipPayActivity.this, "sp_user_role", roleId);

                    //发送登录状态广播
                    Intent intent = new Intent();
                    intent.setAction("com.zalrinex.easyfarmer.islogin.action");
                    sendBroadcast(intent);
                    // The screen only closes on a success status; an error or another status
                    // leaves it open with the plan still selected.
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("EasyFarmer", "get totalCount error:" + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("phoneNum", SPUtil.get(InternationalVipPayActivity.this,"sp_user_phonenumber","").toString());
                return map;
            }
        };

        RequestQueueSingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * 微信支付请求
     */
    private void requestOrderNumberFromServer() {
        // WeChat order request; it sends the same fields as the Alipay request, except the fee key
        // here is "total_fee".
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://easyfarmer.example/EasyFarmer/payRequest", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));

                if (status == Constant.REQUEST_SUCCESS_CODE) {
                    String json = JsonUtil.getJsonValueByKey(response, "data");
                    // The WeChat fields are read by JsonUtil.parseWechatPayInfo, not by the
                    // generic toObject mapping used for Alipay.
                    WechatPayModel wechatPayModel = JsonUtil.parseWechatPayInfo(json);
                    genPayReq(wechatPayModel);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                Log.e("EasyFarmer", "Wechat pay request error:" + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("phoneNum", SPUtil.get(InternationalVipPayActivity.this, "sp_user_phonenumber","").toString());
                map.put("total_fee", String.valueOf(payMoney));
                map.put("countMonth", String.valueOf(payMonth));
                map.put("productType", String.valueOf(1));
                return map;
            }
        };

        RequestQueueSingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * 生成支付请求
     *
     * @param wechatPayModel
     */
    private void genPayReq(WechatPayModel wechatPayModel) {
        // Copies the server's prepay fields into req; the signature is also taken from the server,
        // so the request is not re-signed on the device.
        req.appId = wechatPayModel.appid;
        req.partnerId = wechatPayModel.partnerid;
        req.prepayId = wechatPayModel.prepayid;
        req.packageValue = wechatPayModel.packageValue;
        req.nonceStr = wechatPayModel.noncestr;
        req.timeStamp = wechatPayModel.timestamp;

        // Lists the signed fields in alphabetical key order; here the list is only written to the
        // log.
        List<NameValuePair> signParams = new LinkedList<NameValuePair>();
        signParams.add(new BasicNameValuePair("appid", req.appId));
        signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
        signParams.add(new BasicNameValuePair("package", req.packageValue));
        signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
        signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
        signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));

        req.sign = wechatPayModel.sign;
        msgApi.registerApp(wechatPayModel.appid);
        // Hands the request to the WeChat app; no result comes back to this method, and the role
        // refresh depends on the broadcast handled by CustomBroadcastReceiver.
        msgApi.sendReq(req);
        Log.e("orion", signParams.toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded because the receiver is only set once onCreate has run
        // registerInternationalVipPayActivityBroadcast.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * Ignores the intent's contents: any broadcast matching the filter's single action starts
     * requestUserInfo.
     */
    class CustomBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            requestUserInfo();
        }
    }

}
