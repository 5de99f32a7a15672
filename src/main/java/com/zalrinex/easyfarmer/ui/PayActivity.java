/*
 * Shows a payment screen for one of several paid services and sends the order to Alipay or WeChat
 * Pay. The service is chosen by the order type in the launching Intent. initalWidgets reads the
 * Intent extras, binds the views and fills their text by order type, and registers a receiver. The
 * user taps one of up to three term/price options, which sets selectPayMun. A tap on a pay icon
 * runs setPayFee to turn orderType and selectPayMun into agentCount and payFee, then POSTs an
 * order request whose reply goes to the Alipay PayTask on a worker thread or to the WeChat API. An
 * Alipay success, or a Broadcast_Pay_Action broadcast, calls requestUserInfo, which stores the new
 * role, broadcasts a login-state action and closes the screen.
 */
package com.zalrinex.easyfarmer.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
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

public class PayActivity extends CommonBottomAndTopActivity {

    private LinearLayout llBack;
    private TextView tvTitle1;
    private TextView tvTitle2;
    private TextView tvSelectType;
    private LinearLayout llSelect1;
    private TextView tvLeftTime1;
    private TextView tvRightPrice1;
    private LinearLayout llSelect2;
    private TextView tvLeftTime2;
    private TextView tvRightPrice2;
    private LinearLayout llSelectType;
    private LinearLayout llSelect3;
    private TextView tvLeftTime3;
    private TextView tvRightPrice3;
    private TextView tvDecTitle;
    private RelativeLayout llDec1;
    private TextView tvDec1;
    private RelativeLayout llDec2;
    private TextView tvDec2;
    private RelativeLayout llDec3;
    private TextView tvDec3;
    private ImageView ivAlipay;
    private ImageView ivWechatpay;

    /**
     * Order "type" extra, sent unchanged as the "type" parameter of both order requests; null if
     * the launcher did not supply it.
     */
    private String type;

    /**
     * Registered in initalWidgets and unregistered in onDestroy, so it only reacts while this
     * activity exists.
     */
    private CustomBroadcastReceiver mBroadcastReceiver;
    // 广播名称
    public static final String Broadcast_Pay_Action = "com.zalrinex.easyfarmer.PayActivity";

    /**
     * Read by setPayFee; both pay listeners refuse to start a request while it is still 0, and it
     * is not reset after a payment attempt.
     */
    private int selectPayMun = 0;//当前选择的服务选项，1-3依次为三个选项，0为未选择

    /**
     * 开通“第二次起发布产品信息”的支付方式
     */
    public static final String PAY_TYPE_SECOND_PUBLISH_PRODUCT = "5";
    /**
     * 开通“第一次起发布产品信息”的支付方式
     */
    public static final String PAY_TYPE_PUBLISH_PRODUCT = "1";
    /**
     * 开通“发布个人信息”的支付方式
     */
    public static final String PAY_TYPE_PUBLISH_PERSONINFO = "2";
    /**
     * 开通“第一次起置顶”的支付方式
     */
    public static final String PAY_TYPE_TO_TOP = "3";
    /**
     * 开通“添加农场主为联系人”的支付方式
     */
    public static final String PAY_TYPE_CONTACT = "4";
    /**
     * 开通消费者选择的，特定农场主的服务
     */
    public static final String PAY_TYPE_AGRICULTURE_CONTACT = "40";

    /**
     * One of the PAY_TYPE_* values; it drives initLayout, setPayFee and the extra toast in
     * requestUserInfo. Any other value matches no branch in either method.
     */
    private String orderType;

    /**
     * Only the four-argument startPayActivity supplies it; otherwise getStringExtra yields null
     * and the parameter is left out of the order request.
     */
    private String agentProductId;

    /**
     * agentCount and payFee are written by setPayFee just before each order request and read later
     * when Volley builds the request body; if no branch matches they keep their previous values,
     * null at first.
     */
    private String agentCount;
    /**
     * Whole yuan as a decimal string; the WeChat request converts it to fen, the Alipay request
     * sends it as is.
     */
    private String payFee;

    /**
     * Shown when a pay icon is tapped and dismissed in both the success and error listeners of the
     * two order requests.
     */
    private LoadingDialog loadingDialog;

    MyApplication app;
    /**
     * One PayReq is reused for every WeChat attempt; genPayReq overwrites each field it sends.
     */
    PayReq req;
    /**
     * Created while the activity's fields are initialised. It is registered once in initWidget and
     * again in genPayReq with the appid the server returns, right before sendReq.
     */
    final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);

    /**
     * 启动PayActivity，组装订单的参数
     *
     * @param context       跳转的上下文
     * @param payOrderType  开通的订单类型
     * @param type          订单所属的类型
     */
    public static void startPayActivity(Context context,
                                        String payOrderType,
                                        String type) {
        // Without agentProductId the extra is absent, so the order request omits that parameter.
        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtra("payOrderType", payOrderType);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    /**
     * Same launch as above, plus agentProductId, which the order requests forward when it is
     * non-empty.
     */
    public static void startPayActivity(Context context,
                                        String payOrderType,
                                        String type,
                                        String agentProductId) {
        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtra("payOrderType", payOrderType);
        intent.putExtra("type", type);
        intent.putExtra("agentProductId", agentProductId);
        context.startActivity(intent);
    }


    @Override
    protected void initalWidgets() {
        setContentView(R.layout.activity_pay);
        ExitApplication.getInstance().addActivity(this);

        // The extras must be read before initWidget, because initLayout inside it branches on
        // orderType.
        orderType = getIntent().getStringExtra("payOrderType");
        type = getIntent().getStringExtra("type");
        agentProductId = getIntent().getStringExtra("agentProductId");

        initWidget();
        // Registered after the views and orderType exist, since onReceive runs requestUserInfo,
        // which reads orderType.
        registerPayForPackageActivityBroadcast();
    }

    /**
     * 注册一个广播，
     * 收到支付完成的通知后，刷新用户信息
     */
    private void registerPayForPackageActivityBroadcast() {
        mBroadcastReceiver = new CustomBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Broadcast_Pay_Action);
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    class CustomBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes whatever the intent carries, without reading any extras from it.
            requestUserInfo();
        }
    }

    private void initWidget(){
        // The Application object is kept so the WeChat path can set its wechatPayActivity field.
        app = (MyApplication)getApplication();
        req = new PayReq();
        msgApi.registerApp("YOUR_WECHAT_APP_ID");

        loadingDialog = new LoadingDialog(this);

        llBack = (LinearLayout) findViewById(R.id.ll_back);
        tvTitle1 = (TextView) findViewById(R.id.tv_title_1);
        tvTitle2 = (TextView) findViewById(R.id.tv_title_2);
        tvSelectType = (TextView) findViewById(R.id.tv_select_type);
        llSelect1 = (LinearLayout) findViewById(R.id.ll_select_1);
        tvLeftTime1 = (TextView) findViewById(R.id.tv_left_time_1);
        tvRightPrice1 = (TextView) findViewById(R.id.tv_right_price_1);
        llSelect2 = (LinearLayout) findViewById(R.id.ll_select_2);
        tvLeftTime2 = (TextView) findViewById(R.id.tv_left_time_2);
        tvRightPrice2 = (TextView) findViewById(R.id.tv_right_price_2);
        llSelectType = (LinearLayout) findViewById(R.id.ll_select_type);
        llSelect3 = (LinearLayout) findViewById(R.id.ll_select_3);
        tvLeftTime3 = (TextView) findViewById(R.id.tv_left_time_3);
        tvRightPrice3 = (TextView) findViewById(R.id.tv_right_price_3);
        tvDecTitle = (TextView) findViewById(R.id.tv_dec_title);
        llDec1 = (RelativeLayout) findViewById(R.id.ll_dec_1);
        tvDec1 = (TextView) findViewById(R.id.tv_dec_1);
        llDec2 = (RelativeLayout) findViewById(R.id.ll_dec_2);
        tvDec2 = (TextView) findViewById(R.id.tv_dec_2);
        llDec3 = (RelativeLayout) findViewById(R.id.ll_dec_3);
        tvDec3 = (TextView) findViewById(R.id.tv_dec_3);
        ivAlipay = (ImageView) findViewById(R.id.iv_alipay);
        ivWechatpay = (ImageView) findViewById(R.id.iv_wechatpay);

        // Runs after every findViewById above, because it writes text and visibility into those
        // views.
        initLayout();

        llSelect1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each option listener sets the index and restyles all three pairs, so only the
                // tapped pair shows the selected style.
                selectPayMun = 1;
                setSelectLayout(tvLeftTime1, tvRightPrice1);
                setUnSelectLayout(tvLeftTime2, tvRightPrice2);
                setUnSelectLayout(tvLeftTime3, tvRightPrice3);
            }
        });
        llSelect2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPayMun = 2;
                setUnSelectLayout(tvLeftTime1, tvRightPrice1);
                setSelectLayout(tvLeftTime2, tvRightPrice2);
                setUnSelectLayout(tvLeftTime3, tvRightPrice3);
            }
        });
        llSelect3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPayMun = 3;
                setUnSelectLayout(tvLeftTime1, tvRightPrice1);
                setUnSelectLayout(tvLeftTime2, tvRightPrice2);
                setSelectLayout(tvLeftTime3, tvRightPrice3);
            }
        });
        ivAlipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters: setPayFee has to run before the request is queued, because
                // getParams reads payFee and agentCount when Volley builds the body.
                if (selectPayMun > 0) {
                    loadingDialog.show();
                    setPayFee();
                    requestAliPayOrderInfoFromServer();
                } else {
                    ToastUtil.showToast(PayActivity.this, "请选择服务");
                }
            }
        });
        ivWechatpay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectPayMun > 0) {
                    loadingDialog.show();
                    setPayFee();
                    requestWeChatPayOrderInfoFromServer();
                } else {
                    ToastUtil.showToast(PayActivity.this, "请选择服务");
                }
            }
        });
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 根据不同的开通服务类型，以及选择的不同的期限，设置服务期限“agentCount”，
     * 服务费用"payFee"
     *
     */
    private void setPayFee() {
        // Maps the order type and chosen option to term and fee, matching the labels initLayout
        // shows. For example orderType "3" with option 2 gives agentCount "5" and payFee "35", the
        // "5天 / 35元" option. Both publish-product types ignore selectPayMun and always give
        // "1"/"5".
        if (PAY_TYPE_PUBLISH_PRODUCT.equals(orderType)) {//开通，第一次起发布产品信息
            agentCount = "1";
            payFee = "5";
        } else if (PAY_TYPE_SECOND_PUBLISH_PRODUCT.equals(orderType)) {//开通，第二次起发布产品信息
            agentCount = "1";
            payFee = "5";
        } else if (PAY_TYPE_PUBLISH_PERSONINFO.equals(orderType)) {//开通，发布个人信息服务
            // An option index with no branch here, such as 3 for PAY_TYPE_AGRICULTURE_CONTACT,
            // leaves agentCount and payFee as they were.
            if (selectPayMun == 1) {
                agentCount = "1";
                payFee = "99";
            } else if (selectPayMun == 2) {
                agentCount = "3";
                payFee = "259";
            } else if (selectPayMun == 3) {
                agentCount = "6";
                payFee = "499";
            }
        } else if (PAY_TYPE_TO_TOP.equals(orderType)) {//开通，第一次起，置顶服务
            if (selectPayMun == 1) {
                agentCount = "2";
                payFee = "15";
            } else if (selectPayMun == 2) {
                agentCount = "5";
                payFee = "35";
            } else if (selectPayMun == 3) {
                agentCount = "10";
                payFee = "59";
            }
        } else if (PAY_TYPE_CONTACT.equals(orderType)) {//开通，添加农场主为联系人，获取服务
            if (selectPayMun == 1) {
                agentCount = "3";
                payFee = "10";
            } else if (selectPayMun == 2) {
                agentCount = "90";
                payFee = "85";
            } else if (selectPayMun == 3) {
                agentCount = "180";
                payFee = "480";
            }
        } else if (PAY_TYPE_AGRICULTURE_CONTACT.equals(orderType)){//开通，消费者选择的，农场主服务
            if (selectPayMun == 1) {
                agentCount = "2";
                payFee = "10";
            } else if (selectPayMun == 2) {
                agentCount = "30";
                payFee = "130";
            }
        }
    }

    /**
     * Grey style for an option pair that is not selected; setSelectLayout is its orange
     * counterpart.
     */
    private void setUnSelectLayout(TextView leftTime, TextView rightPrice){
        leftTime.setTextColor(Color.parseColor("#9A9A98"));
        leftTime.setBackgroundResource(R.drawable.shape_slide_grey_left_corners);
        rightPrice.setTextColor(Color.parseColor("#9A9A98"));
        rightPrice.setBackgroundResource(R.drawable.shape_stroke_grey_right_corners);
    }

    private void setSelectLayout(TextView leftTime, TextView rightPrice){
        leftTime.setTextColor(Color.parseColor("#ffffff"));
        leftTime.setBackgroundResource(R.drawable.shape_slide_orange_left_corners);
        rightPrice.setTextColor(Color.parseColor("#F55904"));
        rightPrice.setBackgroundResource(R.drawable.shape_stroke_orange_right_corners);
    }

    /**
     * 根据订单类型初始化界面的说明和价格选项
     */
    private void initLayout() {
        // No branch here sets a view to GONE except llSelectType for the two publish-product
        // types. Views a branch does not touch keep the visibility the layout declares. The phone
        // number comes from SPUtil with "" as default.
        if (PAY_TYPE_PUBLISH_PRODUCT.equals(orderType)) {
            tvTitle1.setText(String.format("注册用户（%s）",
                    SPUtil.get(PayActivity.this, "sp_user_phonenumber", "")));
            tvTitle2.setText("完成缴费发布你的第二条产品信息：");
            tvSelectType.setText("");
            llSelectType.setVisibility(View.GONE);
            tvDecTitle.setText("");
            tvDec1.setText("会员每天可以免费发布一次信息");
            llDec2.setVisibility(View.VISIBLE);
            tvDec2.setText("第二次起需支付费用5元/次");
            llDec3.setVisibility(View.VISIBLE);
            tvDec3.setText("一天最多可发三次");
            tvLeftTime1.setText("1次");
            tvRightPrice1.setText("5元");
        } else if (PAY_TYPE_SECOND_PUBLISH_PRODUCT.equals(orderType)) {
            tvTitle1.setText(String.format("注册用户（%s）",
                    SPUtil.get(PayActivity.this, "sp_user_phonenumber", "")));
            tvTitle2.setText("完成缴费发布你的第二条产品信息：");
            tvSelectType.setText("");
            llSelectType.setVisibility(View.GONE);
            tvDecTitle.setText("");
            tvDec1.setText("会员每天可以免费发布一次信息");
            llDec2.setVisibility(View.VISIBLE);
            tvDec2.setText("第二次起需支付费用5元/次");
            llDec3.setVisibility(View.VISIBLE);
            tvDec3.setText("一天最多可发三次");
            tvLeftTime1.setText("1次");
            tvRightPrice1.setText("5元");
        } else if (PAY_TYPE_PUBLISH_PERSONINFO.equals(orderType)) {
            tvTitle1.setText(String.format("注册用户（%s）",
                    SPUtil.get(PayActivity.this, "sp_user_phonenumber", "")));
            tvTitle2.setText("完成缴费成为会员马上发布信息：");
            tvSelectType.setText("请选择会员期限");
            tvDecTitle.setText("会员：");
            tvDec1.setText("每天一次发布、修改更新信息，使排位靠前");
            llDec2.setVisibility(View.VISIBLE);
            tvDec2.setText("收藏、分享任意商家的信息");
            tvLeftTime1.setText("1个月");
            tvRightPrice1.setText("99元");

            llSelect2.setVisibility(View.VISIBLE);
            tvLeftTime2.setText("3个月");
            tvRightPrice2.setText("259元");

            llSelect3.setVisibility(View.VISIBLE);
            tvLeftTime3.setText("6个月");
            tvRightPrice3.setText("499元");
        } else if (PAY_TYPE_TO_TOP.equals(orderType)) {
            tvTitle1.setText(String.format("注册用户（%s）",
                    SPUtil.get(PayActivity.this, "sp_user_phonenumber", "")));
            tvTitle2.setText("完成缴费成为会员马上完成置顶：");
            tvSelectType.setText("请选择置顶期限");
            tvDecTitle.setText("置顶：");
            tvDec1.setText("置顶后您的信息降排列在列表的前面");
            llDec2.setVisibility(View.VISIBLE);
            tvDec2.setText("在查找结果列表中您的信息降排列在前面");
            tvLeftTime1.setText("2天");
            tvRightPrice1.setText("15元");

            llSelect2.setVisibility(View.VISIBLE);
            tvLeftTime2.setText("5天");
            tvRightPrice2.setText("35元");

            llSelect3.setVisibility(View.VISIBLE);
            tvLeftTime3.setText("10天");
            tvRightPrice3.setText("59元");
        } else if (PAY_TYPE_CONTACT.equals(orderType)) {
            tvTitle1.setText(String.format("注册用户（%s）",
                    SPUtil.get(PayActivity.this, "sp_user_phonenumber", "")));
            tvTitle2.setText("完成缴费成为会员马上联系任意商家：");
            tvSelectType.setText("请选择会员期限");
            tvDecTitle.setText("成为会员：");
            tvDec1.setText("获取任意商家的联系方式");
            llDec2.setVisibility(View.VISIBLE);
            tvDec2.setText("收藏任意商家的展示内容，了解最新的信息");
            llDec3.setVisibility(View.VISIBLE);
            tvDec3.setText("分享任意商家的内容");
            tvLeftTime1.setText("3天");
            tvRightPrice1.setText("10元");

            llSelect2.setVisibility(View.VISIBLE);
            tvLeftTime2.setText("1个月");
            tvRightPrice2.setText("85元");

            llSelect3.setVisibility(View.VISIBLE);
            tvLeftTime3.setText("6个月");
            tvRightPrice3.setText("480元");
        } else if (PAY_TYPE_AGRICULTURE_CONTACT.equals(orderType)) {
            tvTitle1.setText(String.format("注册用户（%s）",
                    SPUtil.get(PayActivity.this, "sp_user_phonenumber", "")));
            tvTitle2.setText("完成缴费联系更多农户：");
            tvSelectType.setText("请选择服务期限");
            tvDecTitle.setText("获得联系农产主的权力：");
            tvDec1.setText("随时拨打电话联系农产主，把握商机。");
            llDec2.setVisibility(View.VISIBLE);
            tvDec2.setText("随时收藏产品信息");
            tvLeftTime1.setText("2天");
            tvRightPrice1.setText("10元");

            llSelect2.setVisibility(View.VISIBLE);
            tvLeftTime2.setText("30天");
            tvRightPrice2.setText("130元");
        }
    }

    /**
     * 请求服务器，生成支付宝订单
     */
    private void requestAliPayOrderInfoFromServer(){
        // Success goes to alipay only when the JSON "status" equals Constant.REQUEST_SUCCESS_CODE;
        // any other status just closes the loading dialog without telling the user.
        String url = "https://farm-server.example/EasyFarmer/alipayPayAgent";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                // Integer.parseInt throws NumberFormatException if the "status" value is not a
                // number.
                int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                if (status == Constant.REQUEST_SUCCESS_CODE) {
                    String data = JsonUtil.getJsonValueByKey(response, "data");
                    AlipayModel payInfo = JsonUtil.toObject(data, AlipayModel.class);
                    alipay(payInfo);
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
                Map<String, String> params = new HashMap<String, String>();

                // The stored login id defaults to 0 and is sent as its string form.
                params.put("userId", SPUtil.get(PayActivity.this,
                        "sp_user_loginId", 0).toString());

                params.put("type", type);
                params.put("orderType", orderType);
                params.put("payFee", payFee);
                params.put("agentCount", agentCount);
                // Added only when non-empty, so a launch without agentProductId sends one
                // parameter fewer.
                if (!TextUtils.isEmpty(agentProductId)) {
                    params.put("agentProductId", agentProductId);
                }

                return params;
            }
        };
        // Queued on the shared Volley queue; Volley delivers the listener callbacks on the main
        // thread, which lets them touch the dialog.
        RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Joins the order string built by AlipayUtil, the URL-encoded signature and
     * AlipayUtil.getSignType() into one string for PayTask. With orderInfo `a="1"` and sign "x+y"
     * the result is `a="1"&sign="x%2By"&` followed by the sign-type text.
     */
    private void alipay(AlipayModel payInfo) {
        String orderInfo = AlipayUtil.getAlipayOrderInfo(payInfo);
        String sign = payInfo.sign;
        try {
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String signedOrderInfo = orderInfo + "&sign=\"" + sign + "\"&" + AlipayUtil.getSignType();

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // PayTask.pay blocks until the Alipay flow returns a result string, which is why
                // it runs on payThread and hands the result back through mHandler.
                PayTask alipay = new PayTask(PayActivity.this);
                String result = alipay.pay(signedOrderInfo);
                Message msg = new Message();
                // what = 1 matches the only case mHandler handles.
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
     * Built while the activity's fields are initialised, so it is bound to the main looper and
     * handleMessage may show toasts and start requests.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // PayResult splits the raw string returned by PayTask into the result and the
                    // status used below.
                    PayResult payResult = new PayResult((String) msg.obj);
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    String resultInfo = payResult.getResult();
                    System.out.println("支付返回的结果:" + resultInfo);
                    // 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus
                    // 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知
                        ToastUtil.showToast(PayActivity.this, "支付成功");
                        //获取用户信息，更新用户信息
                        requestUserInfo();
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知.
                        ToastUtil.showToast(PayActivity.this, "支付结果确认中");
                    } else {
                        // 该笔订单支付失败.
                        ToastUtil.showToast(PayActivity.this, "支付失败");
                    }
                }
            }
            // Returning false lets Handler.handleMessage also run, which for a plain Handler does
            // nothing.
            return false;
        }
    });

    /**
     * 交易成功时，获取用户信息，更新用户信息
     */
    private void requestUserInfo(){
        // Called after an Alipay "9000" result and from the broadcast receiver. It POSTs the
        // stored phone number and, on a success status, saves the returned roleId under
        // "sp_user_role". Any other status, or a network error, leaves the screen open with
        // nothing shown to the user.
        String url = "https://farm-server.example/EasyFarmer/getTotalCount";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                if (status == Constant.REQUEST_SUCCESS_CODE) {
                    String data = JsonUtil.getJsonValueByKey(response, "data");
                    // roleId is read from inside the "data" object, not from the top level of the
                    // response.
                    String roleId = JsonUtil.getJsonValueByKey(data, "roleId");

                    SPUtil.put(PayActivity.this, "sp_user_role", roleId);

                    //发送一个广播，通知用户的会员信息已更新
                    Intent intent = new Intent();
                    // Screens listening for this action can react to the changed role stored just
                    // above.
                    intent.setAction("com.zalrinex.easyfarmer.islogin.action");
                    sendBroadcast(intent);

                    // Only the farmer-contact order type gets this extra toast before the screen
                    // closes.
                    if (PAY_TYPE_AGRICULTURE_CONTACT.equals(orderType)) {
                        ToastUtil.showToast(PayActivity.this, "在服务期限内你可以随时联系农产主");
                    }

                    // The screen closes only after a successful refresh.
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
                Map<String, String> params = new HashMap<String, String>();

                // Sends an empty phone number if none has been stored.
                params.put("phoneNum", SPUtil.get(PayActivity.this, "sp_user_phonenumber", "").toString());

                return params;
            }
        };
        RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * 请求微信支付订单信息
     */
    private void requestWeChatPayOrderInfoFromServer(){

        // Sets the application-wide wechatPayActivity field to 3 before the request; the value
        // lives on the Application object, so it outlives this activity.
        app.wechatPayActivity = 3;

        String url = "https://farm-server.example/EasyFarmer/payRequestAgent";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();

                // Same status check as the Alipay path; only a success status builds and sends the
                // WeChat request.
                int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                if (status == Constant.REQUEST_SUCCESS_CODE) {
                    String data = JsonUtil.getJsonValueByKey(response, "data");
                    // JsonUtil.parseWechatPayInfo fills the WechatPayModel that genPayReq copies
                    // into req.
                    WechatPayModel payInfo = JsonUtil.parseWechatPayInfo(data);
                    genPayReq(payInfo);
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
                Map<String, String> params = new HashMap<String, String>();

                params.put("userId", SPUtil.get(PayActivity.this,
                        "sp_user_loginId", 0).toString());

                params.put("type", type);
                params.put("orderType", orderType);
                // 微信支付金额以分为单位
                params.put("payFee", String.valueOf(Integer.parseInt(payFee)*100));
                params.put("agentCount", agentCount);
                if (!TextUtils.isEmpty(agentProductId)) {
                    params.put("agentProductId", agentProductId);
                }

                return params;
            }
        };
        RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * 根据返回的数据，生成支付请求对象
     *
     * @param payInfo 服务器返回的微信支付信息
     */
    private void genPayReq(WechatPayModel payInfo) {
        // Copies every field the payment request needs from the server reply into the shared req.
        req.appId = payInfo.appid;
        req.partnerId = payInfo.partnerid;
        req.prepayId = payInfo.prepayid;
        req.packageValue = payInfo.packageValue;
        req.nonceStr = payInfo.noncestr;
        req.timeStamp = payInfo.timestamp;
        List<NameValuePair> signParams = new LinkedList<NameValuePair>();

        signParams.add(new BasicNameValuePair("appid", req.appId));
        signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
        signParams.add(new BasicNameValuePair("package", req.packageValue));
        signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
        signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
        signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));

        // The signature comes from the server as is; nothing in this method computes or checks it.
        req.sign = payInfo.sign;

        // The appid from the server replaces the one registered in initWidget before sendReq hands
        // the request to WeChat.
        msgApi.registerApp(payInfo.appid);
        msgApi.sendReq(req);
        Log.e("orion", signParams.toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before initalWidgets has registered the
        // receiver.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
    }
}
