/*
 * Lets a user publish or edit an agent listing of the intent's type, made of a profile block and a
 * product block, each shown as a five-slot picture grid. On start it fetches membership status and
 * any earlier listing of that type, falling back to plain user info. Most edits stay blocked until
 * the membership answer marks the user a member. Picture slots are string lists padded with a
 * "camera_default" placeholder and rebuilt from camera, album and delete results. Publishing
 * compresses local pictures on a worker thread, passes them to a main-thread Handler, then sends
 * the profile upload and, only if it succeeds, the product upload.
 */
package com.zalrinex.easyfarmer.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.zalrinex.easyfarmer.CommonMethod;
import com.zalrinex.easyfarmer.Constant;
import com.zalrinex.easyfarmer.ExitApplication;
import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.adapter.GridImageAdapter;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.model.AgentPublishListBean;
import com.zalrinex.easyfarmer.model.MyPublishListBean;
import com.zalrinex.easyfarmer.model.UserInfo;
import com.zalrinex.easyfarmer.model.WholesalerFileListModel;
import com.zalrinex.easyfarmer.util.FileUtils;
import com.zalrinex.easyfarmer.util.ImageUtils;
import com.zalrinex.easyfarmer.util.JsonUtil;
import com.zalrinex.easyfarmer.util.MultipartRequest;
import com.zalrinex.easyfarmer.util.SPUtil;
import com.zalrinex.easyfarmer.util.ToastUtil;
import com.zalrinex.easyfarmer.widget.LoadingDialog;
import com.zalrinex.easyfarmer.widget.NoScrollGridView;
import com.zalrinex.easyfarmer.widget.ProvinceAndCityPickerDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WholesalersPublishActivity extends Activity {
    private LinearLayout llBack;
    private NoScrollGridView nsgPublishPhoto;
    private NoScrollGridView nsgPhoto;
    private EditText etPublishContent;
    private TextView tvPublishNow;
    private TextView tvPublishNowAndTop;
    private EditText etProductName;
    private EditText etProductDetail;
    private TextView tvName;
    private TextView tvWholesalerPhone;
    private TextView tvPublishUploadPhotoText;
    private TextView tvUploadPhotoText;
    private TextView tvWholesalersProvince;
    private TextView tvWholesalersCity;
    private EditText etWholesalersTown;
    private ImageView ivPersonInfoArrow;
    private TextView tvPersonInfo;
    private RelativeLayout rlPersonInfo;
    private LinearLayout llBottom;
    private LoadingDialog loadingDialog;
    private LinearLayout llWholesalersType;
    private TextView tvWholesalersTypeWholesalers;
    private TextView tvWholesalersTypeDaiban;
    private TextView tvWholesalersTypeOther;
    private LinearLayout llWholesalersAddress;
    private ImageView ivWholesalers;
    private TextView tvNeed;
    /**
     * to camera which's uri
     */
    private Uri uri;
    /**
     * Adapter bound to personinfoPicList itself. Every change to that list is followed by
     * notifyDataSetChanged or by setting the adapter on nsgPhoto again, so the grid redraws from
     * the changed entries.
     */
    private GridImageAdapter personinfoPicAdapter;
    /**
     * Last selection returned by the album screen for the profile grid. It is only read in
     * onActivityResult, where its entries replace the contents of personinfoPicList.
     */
    private ArrayList<String> albumPersoninfoPicList;
    /**
     * Profile picture slots, holding server URLs, local file paths and "camera_default"
     * placeholders. The list starts empty and is padded to five once one of the loading requests
     * answers. Tapping a placeholder opens the picker; tapping any other entry opens the delete
     * screen.
     */
    private ArrayList<String> personinfoPicList = new ArrayList<>();
    /**
     * Adapter for the product grid, bound to productPicList in the same way personinfoPicAdapter
     * is bound to the profile list.
     */
    private GridImageAdapter productPicAdapter;
    private ArrayList<String> albumProductPicList;
    /**
     * Product picture slots, using the same encoding as personinfoPicList. Unlike that list,
     * initWidget pre-fills it with five placeholders, so the product grid works before any network
     * answer arrives.
     */
    private ArrayList<String> productPicList = new ArrayList<>();
    /**
     * User record from the membership response. isAgentMember treats the user as a member only
     * when its agent-member flag is exactly "1". A login broadcast resets it to null.
     */
    private UserInfo agentUser;

    /**
     * 1表示批发商，2表示代办，3表示其他
     */
    private String identity = "1";
    /**
     * Listing type read from the launching intent. It is sent with the membership, release and pay
     * calls, and it selects the matching earlier listing in requestHTTPMyPublishAgent.
     */
    private String type;
    /**
     * Selected province. The address picker or a restored earlier listing sets it, and
     * publishAgent refuses to send while it is empty.
     */
    private String curProvince;
    /**
     * Selected city. It is set in the same two places as curProvince and is also required by
     * publishAgent.
     */
    private String curCity;
    /**
     * Becomes true once a membership response with the success status has been parsed. While it is
     * false, isAgentMember triggers a reload instead of checking agentUser. The login broadcast
     * sets it back to false.
     */
    private boolean requestHTTPAgentCollectionMember;
    /**
     * Comma-joined paths the user removed from the profile grid, sent as fileName with the profile
     * upload. Example: deleting "a/x.jpg" and then "b/y.jpg" gives "a/x.jpg,b/y.jpg".
     */
    private String deletePersoninfoFileName = "";
    /**
     * Comma-joined paths removed from the product grid, built the same way and sent as fileName
     * with the product upload.
     */
    private String deleteProductFileName = "";
    /**
     * Receiver for the login and avatar-change broadcasts. registerBroadcast creates and registers
     * it, and onDestroy unregisters it.
     */
    private MyBroadcastReceiver mBroadcastReceiver;
    /**
     * Set by the two publish buttons before the membership check: "" for a plain publish and "1"
     * for publish-and-top. Both uploads send it.
     */
    private String topFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wholesalers_publish);
        ExitApplication.getInstance().addActivity(this);
        // Installing a VM policy built from a fresh builder replaces the default one. This lets
        // the file Uri from Uri.fromFile be passed to the camera app in an intent without
        // StrictMode's file-exposure check.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        // Read before the requests below, because the membership parameters and the listing lookup
        // both use type.
        type = getIntent().getStringExtra("type");
        // Views and adapters must exist before the requests start, since their responses write
        // into them.
        initWidget();
        // Both requests run at the same time and each response dismisses the shared loading
        // dialog, so the dialog may close before the other answer arrives.
        requestHTTPAgentCollectionMember();
        requestHTTPMyPublishAgent();
        registerBroadcast();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initWidget() {
        loadingDialog = new LoadingDialog(this);
        llBack = (LinearLayout) findViewById(R.id.ll_back);
        tvPersonInfo = (TextView) findViewById(R.id.tv_person_info);
        ivPersonInfoArrow = (ImageView) findViewById(R.id.iv_person_info_arrow);
        rlPersonInfo = (RelativeLayout) findViewById(R.id.rl_person_info);
        ivWholesalers = (ImageView) findViewById(R.id.iv_wholesalers);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvWholesalerPhone = (TextView) findViewById(R.id.tv_wholesaler_phone);
        llWholesalersType = (LinearLayout) findViewById(R.id.ll_wholesalers_type);
        tvWholesalersTypeWholesalers = (TextView) findViewById(R.id.tv_wholesalers_type_wholesalers);
        tvWholesalersTypeDaiban = (TextView) findViewById(R.id.tv_wholesalers_type_daiban);
        tvWholesalersTypeOther = (TextView) findViewById(R.id.tv_wholesalers_type_other);
        llWholesalersAddress = (LinearLayout) findViewById(R.id.ll_wholesalers_address);
        tvWholesalersProvince = (TextView) findViewById(R.id.tv_wholesalers_province);
        tvWholesalersCity = (TextView) findViewById(R.id.tv_wholesalers_city);
        etWholesalersTown = (EditText) findViewById(R.id.et_wholesalers_town);
        etProductName = (EditText) findViewById(R.id.et_product_name);
        etProductDetail = (EditText) findViewById(R.id.et_product_detail);
        tvUploadPhotoText = (TextView) findViewById(R.id.tv_upload_photo_text);
        nsgPhoto = (NoScrollGridView) findViewById(R.id.nsg_photo);
        etPublishContent = (EditText) findViewById(R.id.et_publish_content);
        tvPublishUploadPhotoText = (TextView) findViewById(R.id.tv_publish_upload_photo_text);
        nsgPublishPhoto = (NoScrollGridView) findViewById(R.id.nsg_publish_photo);
        llBottom = (LinearLayout) findViewById(R.id.ll_bottom);
        tvPublishNow = (TextView) findViewById(R.id.tv_publish_now);
        tvNeed = (TextView) findViewById(R.id.tv_need);
        tvPublishNowAndTop = (TextView) findViewById(R.id.tv_publish_now_and_top);

        // Shared loader and display options for both grids: exact scaling, RGB_565 bitmaps (two
        // bytes per pixel instead of four), a loading drawable, and both memory and disc caching.
        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.pic_loading)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        // The profile list is still empty at this point. requestHTTPMyPublishAgent or
        // requestHTTPShowUserInfo pads it to five slots later.
        personinfoPicAdapter = new GridImageAdapter(this,
                personinfoPicList, imageLoader, displayOptions);
        // nsgPublishPhoto默认都有5张图片，以camera_default表示
        productPicList.add("camera_default");
        productPicList.add("camera_default");
        productPicList.add("camera_default");
        productPicList.add("camera_default");
        productPicList.add("camera_default");
        productPicAdapter = new GridImageAdapter(this,
                productPicList, imageLoader, displayOptions);

        nsgPhoto.setAdapter(personinfoPicAdapter);
        nsgPublishPhoto.setAdapter(productPicAdapter);

        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WholesalersPublishActivity.this.finish();
            }
        });
        // The province and city labels open the same picker. isAgentMember stops non-members
        // before the picker is built.
        tvWholesalersProvince.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAgentMember()) {
                    return;
                }
                pickAddress();
            }
        });
        tvWholesalersCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAgentMember()) {
                    return;
                }
                pickAddress();
            }
        });
        // The three identity labels behave as a radio group. The tapped label sets the code sent
        // as identity, paints itself in the highlight color and paints the other two in the plain
        // color. requestHTTPMyPublishAgent uses the same colors when it restores a saved identity.
        tvWholesalersTypeWholesalers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAgentMember()) {
                    return;
                }
                identity = "1";
                tvWholesalersTypeWholesalers.setTextColor(Color.parseColor("#DE531C"));
                tvWholesalersTypeDaiban.setTextColor(Color.parseColor("#221816"));
                tvWholesalersTypeOther.setTextColor(Color.parseColor("#221816"));
            }
        });
        tvWholesalersTypeDaiban.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAgentMember()) {
                    return;
                }
                identity = "2";
                tvWholesalersTypeWholesalers.setTextColor(Color.parseColor("#221816"));
                tvWholesalersTypeDaiban.setTextColor(Color.parseColor("#DE531C"));
                tvWholesalersTypeOther.setTextColor(Color.parseColor("#221816"));
            }
        });
        tvWholesalersTypeOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAgentMember()) {
                    return;
                }
                identity = "3";
                tvWholesalersTypeWholesalers.setTextColor(Color.parseColor("#221816"));
                tvWholesalersTypeDaiban.setTextColor(Color.parseColor("#221816"));
                tvWholesalersTypeOther.setTextColor(Color.parseColor("#DE531C"));
            }
        });
        // Toggles the profile block. A down arrow means expanded and a right arrow means
        // collapsed. requestHTTPMyPublishAgent starts the block collapsed when an earlier listing
        // exists.
        ivPersonInfoArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rlPersonInfo.getVisibility() == View.GONE) {
                    ivPersonInfoArrow.setImageResource(R.drawable.ico_arrow_down);
                    rlPersonInfo.setVisibility(View.VISIBLE);
                } else {
                    ivPersonInfoArrow.setImageResource(R.drawable.ico_arrow_right);
                    rlPersonInfo.setVisibility(View.GONE);
                }
            }
        });
        // A slot whose text contains the placeholder opens the picker dialog. A filled slot opens
        // ImageDelActivity with its position and path, and the result of that screen removes the
        // slot in onActivityResult.
        nsgPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (!isAgentMember()) {
                    return;
                }
                if (personinfoPicList.get(position).contains("camera_default")) {
                    showSelectWholesalerInfoImageDialog();
                } else {
                    Intent intent = new Intent(WholesalersPublishActivity.this, ImageDelActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("path", personinfoPicList.get(position));
                    startActivityForResult(intent, Constant.DELETE_IMAGE_WHOLESALER_PERSONINFO);
                }
            }
        });
        // Same routing as the profile grid, but aimed at productPicList and the product request
        // codes.
        nsgPublishPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (!isAgentMember()) {
                    return;
                }
                if (productPicList.get(position).contains("camera_default")) {
                    showSelectProductImageDialog();
                } else {
                    Intent intent = new Intent(WholesalersPublishActivity.this, ImageDelActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("path", productPicList.get(position));
                    startActivityForResult(intent, Constant.DELETE_IMAGE_WHOLESALER_PUBLISH);
                }
            }
        });
        // topFlag is written before the membership check, so a blocked tap still records the
        // choice. The next tap overwrites it either way.
        tvPublishNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topFlag = "";
                if (!isAgentMember()) {
                    return;
                }
                publishAgent();
            }
        });
        tvPublishNowAndTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topFlag = "1";
                if (!isAgentMember()) {
                    return;
                }
                publishAgent();
            }
        });
        // Returning true consumes the touch, so the field neither takes focus nor opens the
        // keyboard for non-members, or while membership is still unknown. The listener runs for
        // each touch event, so while membership is unloaded one tap can start the membership
        // request more than once.
        etWholesalersTown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !isAgentMember();
            }
        });
        etProductName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !isAgentMember();
            }
        });
        etProductDetail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !isAgentMember();
            }
        });
        etPublishContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !isAgentMember();
            }
        });
        // The avatar opens PersonalInfoActivity without a membership check. The shown avatar is
        // refreshed when the change.avator broadcast arrives.
        ivWholesalers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WholesalersPublishActivity.this, PersonalInfoActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * 验证是否是代办会员，非代办会员跳支付页面、代办会员未加载完毕则加载数据
     */
    private boolean isAgentMember() {
        // There are three outcomes. If membership is loaded and the flag is "1", it returns true.
        // If it is loaded and the user is not a member, it opens the pay screen with "2" and type
        // and returns false. If it is not loaded yet, it shows the loading dialog, fetches again
        // and returns false, so the user has to repeat the action after the answer.
        if (requestHTTPAgentCollectionMember) {
            if (agentUser == null || TextUtils.isEmpty(agentUser.getAgentMemberFlag()) || !"1".equals(agentUser.getAgentMemberFlag())) {
                PayActivity.startPayActivity(this, "2", type);
                return false;
            }
        } else {
            loadingDialog.show();
            requestHTTPAgentCollectionMember();
            return false;
        }
        return true;
    }

    /**
     * Checks the form in this order: province, city, business scope, advantages, product content.
     * It stops at the first empty field with a toast. Town is read but not required. On success
     * the dialog stays up through compression and both uploads, whose callbacks dismiss it.
     */
    private void publishAgent() {
        String town = etWholesalersTown.getText().toString();
        String productName = etProductName.getText().toString();
        String productDetail = etProductDetail.getText().toString();
        String publishContent = etPublishContent.getText().toString();
        if (TextUtils.isEmpty(curProvince)) {
            ToastUtil.showToast(this, "请选择省份！");
            return;
        }
        if (TextUtils.isEmpty(curCity)) {
            ToastUtil.showToast(this, "请选择省份！");
            return;
        }
        if (TextUtils.isEmpty(productName)) {
            ToastUtil.showToast(this, "请输入经营范围！");
            return;
        }
        if (TextUtils.isEmpty(productDetail)) {
            ToastUtil.showToast(this, "请输入你的优势！");
            return;
        }
        if (TextUtils.isEmpty(publishContent)) {
            ToastUtil.showToast(this, "请输入产品内容！");
            return;
        }
        loadingDialog.show();
        doCompressImageInOtherThread();
    }


    /**
     * Paired with onPause to report this page's session to the Umeng analytics SDK.
     */
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 获取代办信息详情，如果代办信息不为空，则赋值，否则去获取用户信息
     */
    private void requestHTTPMyPublishAgent() {
        // Shows the loading dialog. Either this response, when a matching list comes back, or
        // requestHTTPShowUserInfo dismisses it. Every failure path falls back to
        // requestHTTPShowUserInfo: an HTTP error, a non-success status, an empty list, no entry of
        // this type, or any parse exception.
        loadingDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://farm-api.example/EasyFarmer/myPublishAgent", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e("personalInfo", response);
                try {
                    int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                    if (status == Constant.REQUEST_SUCCESS_CODE) {
                        String data = JsonUtil.getJsonValueByKey(response, "data");
                        Gson gson = new Gson(); // 创建GSon对象,将返回的json字符串转换为实体对象
                        MyPublishListBean model = gson.fromJson(data, MyPublishListBean.class);
                        // A missing model or an empty list counts as having no earlier listing.
                        if (model != null && model.getAgentPublishList() != null && model.getAgentPublishList().size() > 0) {
                            loadingDialog.dismiss();
                            List<AgentPublishListBean> agentPublishList = model.getAgentPublishList();
                            AgentPublishListBean agentPublishListBean = null;
                            // The loop has no break, so if several entries share the type, the
                            // last one wins. An entry with a null type throws and ends in the
                            // catch fallback.
                            for (int i = 0; i < agentPublishList.size(); i++) {
                                AgentPublishListBean bean = agentPublishList.get(i);
                                if (bean.getType().equals(type)) {
                                    agentPublishListBean = bean;
                                }
                            }
                            if (agentPublishListBean != null) {
                                // An earlier listing exists, so the profile block is collapsed and
                                // the arrow is shown so the user can reopen it.
                                ivPersonInfoArrow.setImageResource(R.drawable.ico_arrow_right);
                                ivPersonInfoArrow.setVisibility(View.VISIBLE);
                                rlPersonInfo.setVisibility(View.GONE);
                                if (!TextUtils.isEmpty(agentPublishListBean.getLoginName())) {
                                    tvName.setText(agentPublishListBean.getLoginName());
                                }
                                if (!TextUtils.isEmpty(agentPublishListBean.getProductName())) {
                                    etProductName.setText(agentPublishListBean.getProductName());
                                }
                                if (!TextUtils.isEmpty(agentPublishListBean.getRemark())) {
                                    etProductDetail.setText(agentPublishListBean.getRemark());
                                }
                                // The phone number shown comes from local preferences, not from
                                // the listing, with "" as the default passed to SPUtil.
                                String phoneNumber = String.valueOf(SPUtil.get(WholesalersPublishActivity.this, "sp_user_phonenumber", ""));
                                tvWholesalerPhone.setText(phoneNumber);
                                // A relative image path is joined to the server base URL. An empty
                                // path shows the default avatar instead.
                                if (!TextUtils.isEmpty(agentPublishListBean.getImageUrl())) {
                                    // 异步加载图片
                                    ImageLoader.getInstance().displayImage("http://farm-api.example/EasyFarmer/"
                                            + agentPublishListBean.getImageUrl(), ivWholesalers);
                                } else {
                                    ivWholesalers.setImageResource(R.drawable.ico_default_avator);
                                }
                                //给省市赋值
                                tvWholesalersProvince.setText(agentPublishListBean.getProvince());
                                // curProvince and curCity are restored along with the labels, so
                                // publishAgent's checks pass without reopening the picker.
                                curProvince = agentPublishListBean.getProvince();
                                tvWholesalersCity.setText(agentPublishListBean.getCity());
                                curCity = agentPublishListBean.getCity();
                                etWholesalersTown.setText(agentPublishListBean.getTowns());
                                //"批发商"和"代办"和"其它"
                                if (!TextUtils.isEmpty(agentPublishListBean.getIdentity())) {
                                    // Server labels map to codes 1, 2 and 3, as documented on
                                    // identity. An unknown label leaves the current identity and
                                    // colors unchanged.
                                    if (agentPublishListBean.getIdentity().equals("批发商")) {
                                        identity = "1";
                                        tvWholesalersTypeWholesalers.setTextColor(Color.parseColor("#DE531C"));
                                        tvWholesalersTypeDaiban.setTextColor(Color.parseColor("#221816"));
                                        tvWholesalersTypeOther.setTextColor(Color.parseColor("#221816"));
                                    } else if (agentPublishListBean.getIdentity().equals("代办")) {
                                        identity = "2";
                                        tvWholesalersTypeWholesalers.setTextColor(Color.parseColor("#221816"));
                                        tvWholesalersTypeDaiban.setTextColor(Color.parseColor("#DE531C"));
                                        tvWholesalersTypeOther.setTextColor(Color.parseColor("#221816"));
                                    } else if (agentPublishListBean.getIdentity().equals("其它")) {
                                        identity = "3";
                                        tvWholesalersTypeWholesalers.setTextColor(Color.parseColor("#221816"));
                                        tvWholesalersTypeDaiban.setTextColor(Color.parseColor("#221816"));
                                        tvWholesalersTypeOther.setTextColor(Color.parseColor("#DE531C"));
                                    }
                                }
                                //图片
                                if (agentPublishListBean.getAgentInfoUrl() != null) {
                                    // Server picture URLs are appended after whatever
                                    // personinfoPicList already holds.
                                    for (int i = 0; i < agentPublishListBean.getAgentInfoUrl().size(); i++) {
                                        personinfoPicList.add(agentPublishListBean.getAgentInfoUrl().get(i));
                                    }
                                }
                                // nsgPhoto默认都是5张图片，以camera_default表示
                                int number = 5 - personinfoPicList.size();
                                // Normalizes the list to exactly five slots. Example: 2 URLs give
                                // number 3, so three placeholders are added. 7 URLs give number
                                // -2, so the last two entries are removed.
                                if (number > 0) {
                                    for (int i = 0; i < number; i++) {
                                        personinfoPicList.add("camera_default");
                                    }
                                } else if (number < 0) {
                                    for (int i = 0; i < Math.abs(number); i++) {
                                        personinfoPicList.remove(personinfoPicList.size() - 1);
                                    }
                                }
                                // The adapter holds this same list object, so a notify is enough
                                // here.
                                personinfoPicAdapter.notifyDataSetChanged();
                            } else {
                                requestHTTPShowUserInfo();
                            }
                        } else {
                            requestHTTPShowUserInfo();
                        }
                    } else {
                        requestHTTPShowUserInfo();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    requestHTTPShowUserInfo();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                requestHTTPShowUserInfo();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the body, so the stored user id and token
                // are read at send time. The id defaults to 0 and the token to "" when they are
                // absent.
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId", SPUtil.get(WholesalersPublishActivity.this, "sp_user_loginId", 0).toString());
                params.put("token", SPUtil.get(WholesalersPublishActivity.this, "sp_user_token", "").toString());
                return params;
            }
        };

        RequestQueueSingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Fallback loader used when no earlier listing is found. It fills name, phone and avatar from
     * the user record and then pads the profile list. Its response dismisses the loading dialog
     * first; an HTTP error dismisses it and shows a connection toast.
     */
    private void requestHTTPShowUserInfo() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://farm-api.example/EasyFarmer/showUserInfo", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e("personalInfo", response);
                try {
                    loadingDialog.dismiss();
                    int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                    if (status == Constant.REQUEST_SUCCESS_CODE) {
                        String data = JsonUtil.getJsonValueByKey(response, "data");
                        UserInfo userInfo = JsonUtil.toObject(data, UserInfo.class);
                        if (userInfo != null) {
                            if (!TextUtils.isEmpty(userInfo.getLoginName())) {
                                tvName.setText(userInfo.getLoginName());
                            }
                            if (!TextUtils.isEmpty(userInfo.getPhoneNum())) {
                                tvWholesalerPhone.setText(userInfo.getPhoneNum());
                            }
                            if (!TextUtils.isEmpty(userInfo.getImageUrl())) {
                                // 异步加载图片
                                ImageLoader.getInstance().displayImage("http://farm-api.example/EasyFarmer/"
                                        + userInfo.getImageUrl(), ivWholesalers);
                            } else {
                                ivWholesalers.setImageResource(R.drawable.ico_default_avator);
                            }
                        }
                        // nsgPhoto默认都是5张图片，以camera_default表示
                        int number = 5 - personinfoPicList.size();
                        // This only pads and never trims. An empty list becomes five placeholders,
                        // and a list already at five or more is left alone. Padding also runs when
                        // the user record is null.
                        if (number > 0) {
                            for (int i = 0; i < number; i++) {
                                personinfoPicList.add("camera_default");
                            }
                        }
                        personinfoPicAdapter.notifyDataSetChanged();
                    } else {
                        // A failed status shows the server's own message text as a toast.
                        String message = JsonUtil.getJsonValueByKey(response, "message");
                        ToastUtil.showToast(WholesalersPublishActivity.this, message);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                ToastUtil.showToast(WholesalersPublishActivity.this, "与服务器连接出现异常");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // This endpoint takes the id as loginId, unlike the userId key used by the other
                // requests.
                params.put("loginId", SPUtil.get(WholesalersPublishActivity.this, "sp_user_loginId", 0).toString());
                params.put("token", SPUtil.get(WholesalersPublishActivity.this, "sp_user_token", "").toString());
                return params;
            }
        };

        RequestQueueSingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Fetches membership for the current type. Only a success status sets the loaded flag and
     * agentUser. On a failed status or an HTTP error the flag stays false, so isAgentMember tries
     * again on the next guarded tap.
     */
    private void requestHTTPAgentCollectionMember() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://farm-api.example/EasyFarmer/agentCollectionMember", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e("agentCollectionMember", response);
                try {
                    loadingDialog.dismiss();
                    int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                    if (status == Constant.REQUEST_SUCCESS_CODE) {
                        String userInfo = JsonUtil.getJsonValueByKey(response, "userInfo");
                        // The flag is set before agentUser is parsed. If the parse gives null, the
                        // user still counts as loaded and isAgentMember treats them as a
                        // non-member.
                        requestHTTPAgentCollectionMember = true;
                        agentUser = JsonUtil.toObject(userInfo, UserInfo.class);
                    } else {
                        String message = JsonUtil.getJsonValueByKey(response, "message");
                        ToastUtil.showToast(WholesalersPublishActivity.this, message);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                ToastUtil.showToast(WholesalersPublishActivity.this, "与服务器连接出现异常");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId", SPUtil.get(WholesalersPublishActivity.this, "sp_user_loginId", 0).toString());
                params.put("token", SPUtil.get(WholesalersPublishActivity.this, "sp_user_token", "").toString());
                params.put("type", type);
                return params;
            }
        };

        RequestQueueSingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Keeps bitmap decoding and file writes off the main thread. Results return through
     * mUploadHandler, which runs on the main thread, where the views are read to build the
     * requests.
     */
    private void doCompressImageInOtherThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<File> imageFiles = new ArrayList<>();
                List<File> productPicFiles = new ArrayList<>();
                ArrayList<String> uploadList = null;
                File picFile = null;
                //将压缩后的个人信息图片放在imageFiles中
                uploadList = getUploadArrayList(personinfoPicList);
                // Only entries that getUploadArrayList keeps, those containing "storage", are
                // compressed. Placeholders and any other entries are skipped.
                for (int i = 0, num = uploadList.size(); i < num; i++) {
                    picFile = new File(uploadList.get(i));
                    if (picFile != null) {
                        imageFiles.add(dealWithImage(picFile));
                    }
                }
                //将压缩后的产品图片放在productPicFiles中
                uploadList = getUploadArrayList(productPicList);
                // Same pass for product pictures, producing a separate list so each upload sends
                // only its own files.
                for (int i = 0, num = uploadList.size(); i < num; i++) {
                    picFile = new File(uploadList.get(i));
                    if (picFile != null) {
                        productPicFiles.add(dealWithImage(picFile));
                    }
                }
                // Both file lists travel inside one Serializable model in the message bundle.
                Bundle bundle = new Bundle();
                WholesalerFileListModel model = new WholesalerFileListModel();
                model.personinfoFiles = imageFiles;
                model.productFiles = productPicFiles;
                bundle.putSerializable("fileListModel", model);
                Message msg = new Message();
                msg.setData(bundle);
                mUploadHandler.sendMessage(msg);
            }
        }).start();
    }


    /**
     * Writes a downscaled copy of the picture into an upload folder on external storage and
     * returns that file. The name pattern is IMG_<yyyyMMdd_HHmmss>_<epoch millis>.jpg, and the
     * millisecond suffix keeps two files made in the same second apart. If decoding gives null,
     * nothing is written but the path is still returned.
     */
    public File dealWithImage(File imageFile) {
        File uploadFile = null;
        Bitmap bitmap = ImageUtils.getSmallBitmap(imageFile.getAbsolutePath());
        String SDPath = Environment.getExternalStorageDirectory() + "/upload";
        File dirFile = new File(SDPath);
        // Creates the upload folder, including any missing parents, the first time it is needed.
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        SimpleDateFormat timeStampFormat = new SimpleDateFormat(
                "yyyyMMdd_HHmmss");
        String filename = timeStampFormat.format(new Date());
        uploadFile = new File(dirFile, "IMG_" + filename + "_"
                + System.currentTimeMillis() + ".jpg");
        if (bitmap != null) {
            ImageUtils.Bitmap2File(bitmap, uploadFile.getAbsolutePath());
        }
        return uploadFile;
    }

    /**
     * First of two chained uploads. It sends the profile fields and new pictures as a multipart
     * request, with the files under the part name "fileUp" and the removed profile paths as
     * fileName. Form values are read from the views here, on the main thread, when mUploadHandler
     * calls this method.
     */
    private void requestHTTPAgentInfoRelease(List<File> personinfoFiles, final List<File> productFiles) {
        String town = etWholesalersTown.getText().toString();
        String productName = etProductName.getText().toString();
        String productDetail = etProductDetail.getText().toString();
        final String publishContent = etPublishContent.getText().toString();
        Map<String, String> params = new HashMap<>();
        params.put("userId", SPUtil.get(this, "sp_user_loginId", 0).toString());
        params.put("token", SPUtil.get(this, "sp_user_token", "").toString());
        params.put("identity", identity);
        params.put("type", type);
        params.put("provinces", curProvince);
        params.put("citys", curCity);
        params.put("towns", town);
        params.put("productName", productName);
        params.put("remark", productDetail);
        params.put("topFlag", topFlag);
        params.put("fileName", deletePersoninfoFileName);
        MultipartRequest request = new MultipartRequest("https://farm-api.example/EasyFarmer/agentInfoRelease", new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                ToastUtil.showToast(WholesalersPublishActivity.this, "与服务器连接出现异常");
            }
        }, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // A success status moves on to the product upload. Any other status dismisses the
                // dialog and passes the status and type to CommonMethod.dealPayMessage.
                int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                if (status == Constant.REQUEST_SUCCESS_CODE) {
                    // publishAgent already required content, so the product upload is the normal
                    // branch. Content cleared in the meantime stops the chain here with a toast.
                    if (TextUtils.isEmpty(publishContent)) {
                        //产品内容为空则提示
                        loadingDialog.dismiss();
                        ToastUtil.showToast(WholesalersPublishActivity.this, "请输入产品内容！");
                    } else {
                        requestHTTPAgentProductRelease(productFiles);
                    }
                } else {
                    loadingDialog.dismiss();
                    CommonMethod.dealPayMessage(status, type, WholesalersPublishActivity.this);
                }

            }
        }, "fileUp", personinfoFiles, params) {
        };
        // Uses a 35 s timeout with one retry. Volley grows the timeout by the 1.0 multiplier, so
        // the retry waits up to 70 s.
        request.setRetryPolicy(new DefaultRetryPolicy(35000, 1, 1.0f));
        RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Second upload, run only after the profile upload succeeds. It sends the product content, the
     * pictures and the removed product paths. On success it shows the server message and closes
     * the activity; other statuses go to dealPayMessage.
     */
    private void requestHTTPAgentProductRelease(List<File> productFiles) {
        String productContent = etPublishContent.getText().toString();
        Map<String, String> params = new HashMap<>();
        params.put("userId", SPUtil.get(this, "sp_user_loginId", 0).toString());
        params.put("token", SPUtil.get(this, "sp_user_token", "").toString());
        params.put("productContent", productContent);
        params.put("topFlag", topFlag);
        params.put("type", type);
        params.put("fileName", deleteProductFileName);
        MultipartRequest request = new MultipartRequest("https://farm-api.example/EasyFarmer/agentProductRelease", new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                ToastUtil.showToast(WholesalersPublishActivity.this, "与服务器连接出现异常");
            }
        }, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                if (status == Constant.REQUEST_SUCCESS_CODE) {

                    String message = JsonUtil.getJsonValueByKey(response, "message");
                    ToastUtil.showToast(WholesalersPublishActivity.this, message);
                    WholesalersPublishActivity.this.finish();
                } else {
                    CommonMethod.dealPayMessage(status, type, WholesalersPublishActivity.this);
                }

            }
        }, "fileUp", productFiles, params) {
        };
        // Same retry policy as the profile upload: 35 s first, then up to 70 s on the single
        // retry.
        request.setRetryPolicy(new DefaultRetryPolicy(35000, 1, 1.0f));
        RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Created with the no-argument constructor during field initialization on the main thread, so
     * it is bound to the main looper. Messages from the compression thread are therefore handled
     * there.
     */
    @SuppressLint("HandlerLeak")
    private Handler mUploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            WholesalerFileListModel fileListModel = (WholesalerFileListModel) data.getSerializable("fileListModel");
            // The profile upload carries the product list along so its success callback can start
            // the product upload.
            requestHTTPAgentInfoRelease(fileListModel.personinfoFiles, fileListModel.productFiles);
        }
    };

    private void pickAddress() {
        // Builds the province-and-city dialog. Its confirm button copies the chosen values into
        // both the labels and curProvince/curCity, which publishAgent checks.
        final ProvinceAndCityPickerDialog addressDialog = new ProvinceAndCityPickerDialog(this);
        addressDialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvWholesalersProvince.setText(addressDialog.getCurrentProvince());
                tvWholesalersCity.setText(addressDialog.getCurrentCity());
                curProvince = addressDialog.getCurrentProvince();
                curCity = addressDialog.getCurrentCity();
                addressDialog.dismiss();
            }
        });
    }

    /**
     * 选择个人信息图片
     */
    private void showSelectWholesalerInfoImageDialog() {
        // The dialog offers camera, album and cancel. Each choice closes it right after starting
        // the permission request, which reports back asynchronously.
        final Dialog picAddDialog = new Dialog(this, R.style.dialog);
        View view = View.inflate(this, R.layout.item_dialog_camera, null);
        TextView photo = (TextView) view.findViewById(R.id.camera);
        photo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Camera path. Once CAMERA is granted, any old file at Constant.FILE_PATH is
                // deleted and its file Uri is kept in uri, which onActivityResult decodes after
                // the camera writes there. A permanent denial opens the app's settings page; a
                // one-time denial only shows a toast.
                AndPermission.with(WholesalersPublishActivity.this)
                        .permission(Manifest.permission.CAMERA).onGranted(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        Intent intent = new Intent();
                        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        File file = new File(Constant.FILE_PATH);
                        if (file.exists()) {
//                                如果照片已经存在，就删除它
                            file.delete();
                        }
//                                将这个照片代表的文件转化为一个Uri
                        uri = Uri.fromFile(file);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
//                                显现出Camera来
                        startActivityForResult(intent, Constant.TAKE_PICTURE_FROM_CAMERA_WHOLESALER_PERSONINFO);
                    }
                }).onDenied(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        if (AndPermission.hasAlwaysDeniedPermission(WholesalersPublishActivity.this, permissions)) {
                            startAppSettingActivity(WholesalersPublishActivity.this);
                        } else {
                            ToastUtil.showToast(WholesalersPublishActivity.this, "拒绝手机权限，无法拍摄图片");
                        }
                    }
                }).start();
                picAddDialog.dismiss();
            }
        });

        TextView mapstorage = (TextView) view
                .findViewById(R.id.mapstorage);
        mapstorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Album path. AlbumActivity receives the current pictures with placeholders
                // removed, and its result replaces the whole list in onActivityResult.
                AndPermission.with(WholesalersPublishActivity.this)
                        .permission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        .onGranted(new Action() {
                            @Override
                            public void onAction(List<String> permissions) {
                                Intent intent = new Intent(WholesalersPublishActivity.this, AlbumActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putStringArrayList("dataList", getIntentArrayList(personinfoPicList));
                                //取出点击图片是从哪个页面进入图片选择页面
                                Constant.WHAT_ATY = "wholesaler_publish_person_info_activity";
                                intent.putExtras(bundle);
                                startActivityForResult(intent, Constant.TAKE_PICTURE_FROM_GALLERY_WHOLESALER_PERSONINFO);
                            }
                        })
                        .onDenied(new Action() {

                            @Override
                            public void onAction(List<String> permissions) {
                                if (AndPermission.hasAlwaysDeniedPermission(WholesalersPublishActivity.this, permissions)) {
                                    startAppSettingActivity(WholesalersPublishActivity.this);
                                } else {
                                    ToastUtil.showToast(WholesalersPublishActivity.this, "拒绝手机权限，无法拍摄图片");

                                }
                            }
                        }).start();
                picAddDialog.dismiss();
            }
        });

        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                picAddDialog.dismiss();
            }
        });

        picAddDialog.setContentView(view);
        picAddDialog.show();
    }

    /**
     * 选择产品图片
     */
    private void showSelectProductImageDialog() {
        // Same dialog as the profile one, but bound to productPicList and the product request
        // codes, so results land in the product cases of onActivityResult.
        final Dialog picAddDialog = new Dialog(this, R.style.dialog);
        View view = View.inflate(this, R.layout.item_dialog_camera, null);
        TextView photo = (TextView) view.findViewById(R.id.camera);
        photo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AndPermission.with(WholesalersPublishActivity.this)
                        .permission(Manifest.permission.CAMERA).onGranted(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        Intent intent = new Intent();
                        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        File file = new File(Constant.FILE_PATH);
                        if (file.exists()) {
//                                如果照片已经存在，就删除它
                            file.delete();
                        }
//                                将这个照片代表的文件转化为一个Uri
                        uri = Uri.fromFile(file);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
//                                显现出Camera来
                        startActivityForResult(intent, Constant.TAKE_PICTURE_FROM_CAMERA_WHOLESALER_PUBLISH);
                    }
                }).onDenied(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        if (AndPermission.hasAlwaysDeniedPermission(WholesalersPublishActivity.this, permissions)) {
                            startAppSettingActivity(WholesalersPublishActivity.this);
                        } else {
                            ToastUtil.showToast(WholesalersPublishActivity.this, "拒绝手机权限，无法拍摄图片");
                        }
                    }
                }).start();
                picAddDialog.dismiss();
            }
        });

        TextView mapstorage = (TextView) view
                .findViewById(R.id.mapstorage);
        mapstorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndPermission.with(WholesalersPublishActivity.this)
                        .permission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        .onGranted(new Action() {
                            @Override
                            public void onAction(List<String> permissions) {
                                Intent intent = new Intent(WholesalersPublishActivity.this, AlbumActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putStringArrayList("dataList", getIntentArrayList(productPicList));
                                //取出点击图片是从哪个页面进入图片选择页面
                                Constant.WHAT_ATY = "wholesaler_publish_publish_activity";
                                intent.putExtras(bundle);
                                startActivityForResult(intent, Constant.TAKE_PICTURE_FROM_GALLERY_WHOLESALER_PUBLISH);
                            }
                        })
                        .onDenied(new Action() {

                            @Override
                            public void onAction(List<String> permissions) {
                                if (AndPermission.hasAlwaysDeniedPermission(WholesalersPublishActivity.this, permissions)) {
                                    startAppSettingActivity(WholesalersPublishActivity.this);
                                } else {
                                    ToastUtil.showToast(WholesalersPublishActivity.this, "拒绝手机权限，无法拍摄图片");
                                }

                            }
                        }).start();
                picAddDialog.dismiss();
            }
        });

        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                picAddDialog.dismiss();
            }
        });

        picAddDialog.setContentView(view);
        picAddDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results change nothing. Past this point the cases rely on data and
        // uri being present.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case Constant.TAKE_PICTURE_FROM_CAMERA_WHOLESALER_PERSONINFO:
                // The camera result is ignored when external storage is not mounted, because the
                // saved copy goes to the SD card.
                if (!Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    return;
                }
                // 把bitmap保存到sd卡中
                Bitmap bitmap = ImageUtils.getUriBitmap(this, uri, 400, 400);
                // The captured photo is decoded from uri at up to 400x400 and saved under a
                // millisecond-based name. The returned fileName is what enters the list.
                String fileName = FileUtils.saveBitToSD(bitmap,
                        System.currentTimeMillis() + ".jpg");
                // nsg会多添加了一条加号，删除它
                for (Iterator<String> it = personinfoPicList.iterator(); it
                        .hasNext(); ) {
                    // All placeholders are removed, the photo is appended, and the list is
                    // refilled to five. Example: [a, p, p, p, p] becomes [a], then [a, b], then
                    // [a, b, p, p, p].
                    if (it.next().equals("camera_default")) {
                        it.remove();
                    }
                }
                personinfoPicList.add(fileName);
                if (personinfoPicList.size() < 5) {
                    int num = 5 - personinfoPicList.size();
                    for (int i = 0; i < num; i++) {
                        personinfoPicList.add("camera_default");
                    }
                }
                // Setting the adapter again forces the grid to rebuild from the changed list.
                nsgPhoto.setAdapter(personinfoPicAdapter);
                break;
            case Constant.TAKE_PICTURE_FROM_GALLERY_WHOLESALER_PERSONINFO:
                // The album returns the complete selection, so the old list is cleared and
                // replaced by it. A null selection leaves the list empty, with no placeholders.
                albumPersoninfoPicList = (ArrayList<String>) data.getExtras()
                        .getSerializable("dataList");
                personinfoPicList.clear();
                if (null != albumPersoninfoPicList) {
                    for (int i = 0; i < albumPersoninfoPicList.size(); i++) {
                        String path = albumPersoninfoPicList.get(i);
                        personinfoPicList.add(path);
                    }
                    if (personinfoPicList.size() < 5) {
                        int num = 5 - personinfoPicList.size();
                        for (int i = 0; i < num; i++) {
                            personinfoPicList.add("camera_default");
                        }
                    }
                }
                nsgPhoto.setAdapter(personinfoPicAdapter);
                break;
            case Constant.DELETE_IMAGE_WHOLESALER_PERSONINFO:
                // The removed path is queued for the server only when its last "/" segment is
                // non-empty. Example: "upload/x.jpg" splits into [upload, x.jpg], the base is
                // x.jpg, so the full path is appended to deletePersoninfoFileName.
                int position = data.getIntExtra("position", -1);
                String delFileName = data.getStringExtra("delFileName");
                String delFileBaseName = "";
                if (!TextUtils.isEmpty(delFileName)) {
                    String[] split = delFileName.split("/");
                    if (split.length > 0) {
                        delFileBaseName = split[split.length - 1];
                    }
                }
                if (!TextUtils.isEmpty(delFileBaseName)) {
                    if (TextUtils.isEmpty(deletePersoninfoFileName)) {
                        deletePersoninfoFileName = delFileName;
                    } else {
                        deletePersoninfoFileName = deletePersoninfoFileName + "," + delFileName;
                    }
                }
                // Removing one entry and appending a placeholder keeps the slot count at five.
                personinfoPicList.remove(position);
                //删除选中图片后在末尾补一张加号图片，这样保证gridView中的加号都在最后
                personinfoPicList.add((personinfoPicList.size()), "camera_default");
                nsgPhoto.setAdapter(personinfoPicAdapter);
                break;
            case Constant.TAKE_PICTURE_FROM_CAMERA_WHOLESALER_PUBLISH:
                // Product camera result: same storage check, decode, placeholder strip and refill
                // to five as the profile case, applied to productPicList.
                if (!Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    return;
                }
                // 把bitmap保存到sd卡中
                bitmap = ImageUtils.getUriBitmap(this, uri, 400, 400);
                fileName = FileUtils.saveBitToSD(bitmap,
                        System.currentTimeMillis() + ".jpg");
                // nsg会多添加了一条加号，删除它
                for (Iterator<String> it = productPicList.iterator(); it
                        .hasNext(); ) {
                    if (it.next().equals("camera_default")) {
                        it.remove();
                    }
                }
                productPicList.add(fileName);
                if (productPicList.size() < 5) {
                    int num = 5 - productPicList.size();
                    for (int i = 0; i < num; i++) {
                        productPicList.add("camera_default");
                    }
                }
                nsgPublishPhoto.setAdapter(productPicAdapter);
                break;
            case Constant.TAKE_PICTURE_FROM_GALLERY_WHOLESALER_PUBLISH:
                // Product album result: replaces productPicList with the returned selection and
                // pads it to five, as in the profile case.
                albumProductPicList = (ArrayList<String>) data.getExtras()
                        .getSerializable("dataList");
                productPicList.clear();
                if (null != albumProductPicList) {
                    for (int i = 0; i < albumProductPicList.size(); i++) {
                        String path = albumProductPicList.get(i);
                        productPicList.add(path);
                    }
                    if (productPicList.size() < 5) {
                        int num = 5 - productPicList.size();
                        for (int i = 0; i < num; i++) {
                            productPicList.add("camera_default");
                        }
                    }
                }
                nsgPublishPhoto.setAdapter(productPicAdapter);
                break;
            case Constant.DELETE_IMAGE_WHOLESALER_PUBLISH:
                // Product delete result: same base-name check as the profile case, but paths are
                // queued in deleteProductFileName for the product upload.
                position = data.getIntExtra("position", -1);
                delFileName = data.getStringExtra("delFileName");
                delFileBaseName = "";
                if (!TextUtils.isEmpty(delFileName)) {
                    String[] split = delFileName.split("/");
                    if (split.length > 0) {
                        delFileBaseName = split[split.length - 1];
                    }
                }
                if (!TextUtils.isEmpty(delFileBaseName)) {
                    if (TextUtils.isEmpty(deleteProductFileName)) {
                        deleteProductFileName = delFileName;
                    } else {
                        deleteProductFileName = deleteProductFileName + "," + delFileName;
                    }
                }
                // Removing one entry and appending a placeholder keeps the product grid at five
                // slots.
                productPicList.remove(position);
                //删除选中图片后在末尾补一张加号图片，这样保证gridView中的加号都在最后
                productPicList.add((productPicList.size()), "camera_default");
                nsgPublishPhoto.setAdapter(productPicAdapter);
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 除去加号图标，返回上传图片的地址list
     *
     * @param picList
     * @return lists
     */
    private ArrayList<String> getUploadArrayList(ArrayList<String> picList) {
        // Keeps only entries containing "storage", which are the local file paths to compress.
        // Example: ["/storage/emulated/0/a.jpg", "camera_default"] gives
        // ["/storage/emulated/0/a.jpg"].
        String pattern = "storage";
        String path = "";
        ArrayList<String> lists = new ArrayList<>();
        for (Iterator<String> it = picList.iterator(); it.hasNext(); ) {
            path = it.next();
            if (path.contains(pattern)) {
                lists.add(path);
            }
        }
        return lists;
    }

    /**
     * 除去加号图标，返回传给图片选择界面的地址list
     *
     * @param picList
     * @return lists
     */
    private ArrayList<String> getIntentArrayList(ArrayList<String> picList) {
        // Drops any entry containing "camera_default" and keeps everything else, including server
        // URLs, unlike getUploadArrayList.
        String pattern = "camera_default";
        String path = "";
        ArrayList<String> lists = new ArrayList<>();
        for (Iterator<String> it = picList.iterator(); it.hasNext(); ) {
            path = it.next();
            if (!path.contains(pattern)) {
                lists.add(path);
            }
        }
        return lists;
    }

    private void startAppSettingActivity(Activity activity) {
        // Opens this app's details page in system settings so a permanently denied permission can
        // be granted there. NO_HISTORY and EXCLUDE_FROM_RECENTS keep that page out of the back
        // stack and the recents list.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivityForResult(intent, 200);
    }

    private void requestHTTPShowUserAvator() {
        // Refreshes only the avatar from the user record. Errors and failed statuses are ignored,
        // so the current image stays.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://farm-api.example/EasyFarmer/showUserInfo", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e("personalInfo", response);
                try {
                    int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                    if (status == Constant.REQUEST_SUCCESS_CODE) {
                        String data = JsonUtil.getJsonValueByKey(response, "data");
                        UserInfo userInfo = JsonUtil.toObject(data, UserInfo.class);
                        if (userInfo != null) {
                            if (!TextUtils.isEmpty(userInfo.getImageUrl())) {
                                ImageLoader.getInstance().displayImage("http://farm-api.example/EasyFarmer/"
                                        + userInfo.getImageUrl(), ivWholesalers);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("loginId", SPUtil.get(WholesalersPublishActivity.this, "sp_user_loginId", 0).toString());
                params.put("token", SPUtil.get(WholesalersPublishActivity.this, "sp_user_token", "").toString());
                return params;
            }
        };

        RequestQueueSingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    private void registerBroadcast() {
        // Listens for the login and avatar-change actions. The receiver stays registered for the
        // activity's whole life and is removed in onDestroy.
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalrinex.easyfarmer.islogin.action");
        filter.addAction("com.zalrinex.easyfarmer.change.avator");
        registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers the case where the receiver was never created.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }

    }

    /**
     * Runs on the main thread for each matching broadcast, so it can touch views and the loading
     * dialog directly.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                //如果登陆了，会收到登陆广播，则重新从服务器请求新数据
                case "com.zalrinex.easyfarmer.islogin.action":
                    // A new login invalidates the cached membership. agentUser and the loaded flag
                    // are cleared before refetching, so isAgentMember reloads instead of judging
                    // the previous user.
                    agentUser = null;
                    requestHTTPAgentCollectionMember = false;
                    loadingDialog.show();
                    requestHTTPAgentCollectionMember();
                    break;
                //如果更换了用户头像，则请求服务器图片
                case "com.zalrinex.easyfarmer.change.avator":
                    // An avatar change only re-requests the user record to redraw ivWholesalers;
                    // the rest of the form is left as is.
                    requestHTTPShowUserAvator();
                    break;
            }
        }
    }
}
