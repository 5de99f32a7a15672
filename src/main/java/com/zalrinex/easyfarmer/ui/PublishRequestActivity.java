/*
 * Lets a user compose a purchase request in one of two modes, plant or raise, or edit an existing
 * request passed in as an intent extra. initWidget binds the views and creates dataList, the list
 * of image paths shown in the grid. The mode setters and the edit loader then fill or clear the
 * form. Every input and button first passes isVipMember, which checks the stored token and role.
 * On submit, a validator shows the loading dialog and compresses the images on a worker thread.
 * mUploadHandler then takes the files back to the main thread and sends a multipart request. The
 * state shared across these steps is dataList, type, the four address parts and deleteFileName.
 */
package com.zalrinex.easyfarmer.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalrinex.easyfarmer.CommonMethod;
import com.zalrinex.easyfarmer.Constant;
import com.zalrinex.easyfarmer.ExitApplication;
import com.zalrinex.easyfarmer.MyApplication;
import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.adapter.CustomArrayAdapter;
import com.zalrinex.easyfarmer.adapter.GridImageAdapter;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.model.FileListModel;
import com.zalrinex.easyfarmer.model.Requirement;
import com.zalrinex.easyfarmer.util.ConnectionUtil;
import com.zalrinex.easyfarmer.util.FileUtils;
import com.zalrinex.easyfarmer.util.ImageUtils;
import com.zalrinex.easyfarmer.util.JsonUtil;
import com.zalrinex.easyfarmer.util.MultipartRequest;
import com.zalrinex.easyfarmer.util.SPUtil;
import com.zalrinex.easyfarmer.util.StringUtil;
import com.zalrinex.easyfarmer.util.ToastUtil;
import com.zalrinex.easyfarmer.widget.AddressPickerDialog;
import com.zalrinex.easyfarmer.widget.DateDialog;
import com.zalrinex.easyfarmer.widget.LoadingDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description: 发布需求界面
 */

@SuppressLint("SimpleDateFormat")
public class PublishRequestActivity extends Activity {
    /**
     * Header, tab and footer views. rlPlant and rlRaise act as the mode tabs until edit mode
     * detaches their listeners, and ivPublishBottom swaps its image with the mode.
     */
    private ImageView ivPublishPlantMenu, ivPublishPlantBack, ivPublishBottom;
    private RelativeLayout rlPlant, rlRaise, rlParent;
    private TextView tvZhongDe, tvGuoShuLin, tvYangDe, tvShengChuDeng;
    /**
     * Each mode has its own name and count inputs. doPublishPlant and doPublishRaise show one pair
     * and hide the other. The validators and request builders read the pair chosen by type or by
     * the plant_or_raise extra.
     */
    private AutoCompleteTextView acPublishPlantName, acPublishRaiseName;
    private EditText etPublishPlantNumber, etPublishRaiseNumber, etRemark;
    /**
     * Suggestion list offering the typed count joined with a unit. It is shared by both count
     * inputs, so whichever watcher ran last owns its adapter and its click handler.
     */
    private ListView lvNumberUnit;
    /**
     * llNumberUnit wraps the suggestion list. llHideLogin is made visible when no token is stored,
     * and the login broadcast hides it again once a user name exists.
     */
    private LinearLayout llNumberUnit, llHideLogin;
    /**
     * tvPlantRegion is the label that the mode setters rename. tvPublishPlantRegion shows the
     * chosen address as one joined text, while its parts live in curProvince through curTown.
     */
    private TextView tvPlantRegion, tvPublishPlantRegion;
    private LinearLayout llPlantRegion, llPublishRequest;
    /**
     * Harvest time text, filled by pickGainTime or from the edited requirement. An empty value is
     * sent as 全年.
     */
    private TextView tvPublishPlantGainTime;
    /**
     * Contact fields filled from stored preferences rather than typed input. The publish validator
     * requires both to be non-empty.
     */
    private TextView tvYourPhone, tvYourName;
    /**
     * Shown in place of the grid while dataList is empty; onResume and resetPublishContent switch
     * between the two.
     */
    private Button btnUploadImage;
    /**
     * Label on the submit button, set to the publish or the confirm-edit text by loadUpdateData.
     */
    private TextView tvPublishText;

    /**
     * Shown by both validators just before compression starts. It is dismissed in every response
     * and error callback of the two requests.
     */
    private LoadingDialog loadingDialog;
    /**
     * Receiver for the login action. It is registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mBroadcastReceiver;

    // 判断发布求购类型
    private int type = 0;

    /**
     * Grid bound to dataList through gridImageAdapter. dataList holds image paths plus, while
     * there is room, one trailing camera_default entry that acts as the add tile.
     */
    private GridView gridView;
    // Grid图片路径
    private ArrayList<String> dataList;
    /**
     * Last list returned by the album screen. Its entries are copied into dataList, and
     * resetPublishContent clears it.
     */
    private ArrayList<String> tDataList;
    private GridImageAdapter gridImageAdapter;
    /**
     * Loader and display options handed to the grid adapter. The options scale images exactly,
     * decode them as RGB_565 and cache them in memory and on disc.
     */
    private ImageLoader loader;
    private DisplayImageOptions options;
    /**
     * Output location for the camera capture. It is set right before the capture intent starts and
     * read back in onActivityResult, so it must hold its value until the result arrives.
     */
    private Uri uri;
    // 标示编辑时是否有添加过图片
    private boolean isAddEditorImage = false;
    /**
     * Names of removed images, each followed by a comma: deleting a.jpg and then b.jpg gives
     * "a.jpg,b.jpg,". It is sent as fileName only by the edit request and is never reset in this
     * class.
     */
    private String deleteFileName = "";

    /**
     * Address parts from the picker or the edited requirement. They stay empty strings when no
     * address is chosen and are sent as four separate request fields.
     */
    private String curProvince = "";
    private String curCity = "";
    private String curDistrict = "";
    private String curTown = "";

    // 使用SimpleDateFormat对时间进行格式化
    private SimpleDateFormat SDFormat;
    /**
     * Application object; its plantOrRaise field is set after a successful publish.
     */
    private MyApplication app;

    /**
     * Builds the form, applies the mode from the plant_or_raise extra, loads edit data, then
     * listens for login. The order matters: doPublishPlant and doPublishRaise call
     * resetPublishContent, which empties the fields and dataList. If loadUpdateData ran before
     * them, the loaded values would be wiped. An extra other than plant or raise leaves type at 0
     * without applying either layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buyer_publish_request);

        // The policy is built before any detection is added to the builder, so the installed VM
        // policy has no checks. This lets the file Uri that the camera intents pass to another app
        // through.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        // Registers this screen in ExitApplication's activity list.
        ExitApplication.getInstance().addActivity(this);

        // Pattern used only by dealWithImage to stamp compressed file names.
        SDFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

        app = (MyApplication) getApplication();

        initWidget();
        //根据启动参数选择种或养
        String plantOrRaise = getIntent().getStringExtra("plant_or_raise");
        if ("plant".equals(plantOrRaise)) {
            doPublishPlant();
        } else if ("raise".equals(plantOrRaise)) {
            doPublishRaise();
        }

        //如果传入了需求数据，则走修改逻辑
        loadUpdateData();

        // 注册广播
        registerLoginBroadcast();
    }

    /**
     * Switches the screen into edit mode when a requirement extra is present. The mode tabs lose
     * their listeners so type cannot change, the name field is filled and made non-focusable, and
     * the submit button is rebound to editRequestOnClickListener. Without the extra it reattaches
     * the publish listener. A present requirement needs a non-null plant_or_raise extra, because
     * equals is called on it; any value other than plant fills the raise fields.
     */
    private void loadUpdateData() {
        Requirement requirement = (Requirement) getIntent().getSerializableExtra("requirement");
        String plantOrRaise = getIntent().getStringExtra("plant_or_raise");

        if (requirement != null) {
            rlPlant.setOnClickListener(null);
            rlRaise.setOnClickListener(null);
            if (plantOrRaise.equals("plant")) {
                acPublishPlantName.setText(requirement.productName);
                acPublishPlantName.setFocusable(false);
                etPublishPlantNumber.setText(requirement.count);
            } else {
                acPublishRaiseName.setText(requirement.productName);
                acPublishRaiseName.setFocusable(false);
                etPublishRaiseNumber.setText(requirement.count);
            }
            // Shown exactly as stored. An empty date is later sent as 全年 by the edit request.
            tvPublishPlantGainTime.setText(requirement.mutureDate);

            // The four parts are joined with no separator: parts A, B, C and D show as ABCD. They
            // are also saved one by one below, because the request sends them separately.
            tvPublishPlantRegion.setText(requirement.provinces + requirement.citys + requirement.countys + requirement.towns);
            // 保存地址
            curProvince = requirement.provinces;
            curCity = requirement.citys;
            curDistrict = requirement.countys;
            curTown = requirement.towns;

            tvYourPhone.setText(requirement.phoneNumber);
            tvYourName.setText(requirement.userName);
            etRemark.setText(requirement.mark);
            tvPublishText.setText("确认修改");
            // Replaces the publish listener attached in initWidget. The edit listener handles only
            // publish_btn_ll.
            llPublishRequest.setOnClickListener(editRequestOnClickListener);


            // The flag stops the requirement's images from being appended twice. The images are
            // added as they are, then the add tile if fewer than five entries exist. Three images
            // give [i1, i2, i3, camera_default]; five images give no tile.
            if (!isAddEditorImage) {
                for (int i = 0; i < requirement.imgList.size(); i++) {
                    dataList.add(requirement.imgList.get(i));
                }
                if (dataList.size() < 5) {
                    dataList.add("camera_default");
                }
                isAddEditorImage = true;
            }
        } else {
            tvPublishText.setText("确认发布");
            llPublishRequest.setOnClickListener(buyerPublishRequestOnclickListener);
        }

    }

    /**
     * Listens only for the islogin action. The receiver reads the preferences at the moment it
     * runs and ignores the intent's contents.
     */
    private void registerLoginBroadcast() {
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalrinex.easyfarmer.islogin.action");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both values default to an empty string when not stored. An empty name keeps the
            // login strip visible.
            String userName = SPUtil.get(PublishRequestActivity.this, "sp_user_username", "").toString();
            tvYourName.setText(userName);
            tvYourPhone.setText(SPUtil.get(PublishRequestActivity.this, "sp_user_phonenumber", "").toString());
            if (StringUtil.isNull(userName)) {
                llHideLogin.setVisibility(View.VISIBLE);
            } else {
                llHideLogin.setVisibility(View.GONE);
            }
        }
    }

    /**
     * onActivityResult runs before onResume, so this toggle reflects images just taken, picked or
     * removed. A list holding only the camera_default tile still counts as non-empty, so the grid
     * then stays visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (dataList.size() <= 0) {
            gridView.setVisibility(View.GONE);
            btnUploadImage.setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            btnUploadImage.setVisibility(View.GONE);
        }
    }

    /**
     * Gate used before edits and submits. An empty token opens login, and any role other than "2"
     * opens the pay screen; both cases return false so the caller stops. It returns true only with
     * a token and role "2". Each failing call starts an activity.
     */
    private boolean isVipMember() {
        String token = SPUtil.get(PublishRequestActivity.this, "sp_user_token", "").toString();
        String role = SPUtil.get(PublishRequestActivity.this, "sp_user_role", "").toString();
        if (token.equals("")) {
            CommonMethod.turnToLoginActivity(PublishRequestActivity.this, false);
            return false;
        } else if (!role.equals("2")) {
            startActivity(new Intent(PublishRequestActivity.this, InternationalVipPayActivity.class));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Creates the loader, dataList and adapter, binds every view and wires one shared click
     * listener that dispatches by view id. It must run before doPublishPlant, doPublishRaise and
     * loadUpdateData, because they read the fields set here.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initWidget() {
        loadingDialog = new LoadingDialog(this);
        loader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).showImageOnLoading(R.drawable.pic_loading).cacheInMemory(true)
                .cacheOnDisc(true).build();

        dataList = new ArrayList<>();
        gridView = (GridView) findViewById(R.id.gridview_image);
        // The adapter receives this dataList instance. Later code changes that instance in place
        // and then re-sets or notifies the adapter; it never assigns a new list to the field.
        gridImageAdapter = new GridImageAdapter(PublishRequestActivity.this, dataList, loader, options);
        gridView.setAdapter(gridImageAdapter);
        initGridViewListener();

        llHideLogin = (LinearLayout) findViewById(R.id.ll_hide_login);
        rlParent = (RelativeLayout) findViewById(R.id.buyer_publish_parent);
        ivPublishPlantMenu = (ImageView) findViewById(R.id.publish_plant_menu);
        ivPublishPlantBack = (ImageView) findViewById(R.id.publish_plant_back);
        rlPlant = (RelativeLayout) findViewById(R.id.rl_plant);
        tvZhongDe = (TextView) findViewById(R.id.tv_zhongde);
        tvGuoShuLin = (TextView) findViewById(R.id.tv_guoshulin);
        rlRaise = (RelativeLayout) findViewById(R.id.rl_raise);
        tvYangDe = (TextView) findViewById(R.id.tv_yangde);
        tvShengChuDeng = (TextView) findViewById(R.id.tv_shengchudeng);
        acPublishPlantName = (AutoCompleteTextView) findViewById(R.id.publish_plant_name);
        etPublishPlantNumber = (EditText) findViewById(R.id.publish_plant_amount);
        acPublishRaiseName = (AutoCompleteTextView) findViewById(R.id.publish_raise_name);
        etPublishRaiseNumber = (EditText) findViewById(R.id.publish_raise_amount);
        lvNumberUnit = (ListView) findViewById(R.id.lv_number);
        llNumberUnit = (LinearLayout) findViewById(R.id.ll_number_unit);

        tvPlantRegion = (TextView) findViewById(R.id.region);
        tvPublishPlantRegion = (TextView) findViewById(R.id.publish_plant_region);
        // The region text and its container both reach pickAddress through the shared listener.
        tvPublishPlantRegion.setOnClickListener(buyerPublishRequestOnclickListener);
        llPlantRegion = (LinearLayout) findViewById(R.id.ll_plant_region);
        llPlantRegion.setOnClickListener(buyerPublishRequestOnclickListener);

        tvPublishPlantGainTime = (TextView) findViewById(R.id.publish_plant_gain_time);
        tvPublishPlantGainTime.setOnClickListener(buyerPublishRequestOnclickListener);

        tvYourPhone = (TextView) findViewById(R.id.publish_plant_phone);
        tvYourName = (TextView) findViewById(R.id.publish_plant_your_name);
        etRemark = (EditText) findViewById(R.id.request_remark);
        llPublishRequest = (LinearLayout) findViewById(R.id.publish_btn_ll);
        tvPublishText = (TextView) findViewById(R.id.tv_publish_text);
        llPublishRequest.setOnClickListener(buyerPublishRequestOnclickListener);
        btnUploadImage = (Button) findViewById(R.id.btn_upload_img);
        btnUploadImage.setOnClickListener(buyerPublishRequestOnclickListener);

        ivPublishBottom = (ImageView) findViewById(R.id.publish_plant_bottom);
        ivPublishPlantMenu.setOnClickListener(buyerPublishRequestOnclickListener);
        ivPublishPlantBack.setOnClickListener(buyerPublishRequestOnclickListener);
        rlPlant.setOnClickListener(buyerPublishRequestOnclickListener);
        rlRaise.setOnClickListener(buyerPublishRequestOnclickListener);
        rlParent.setOnClickListener(buyerPublishRequestOnclickListener);

        // Contact name and phone come from preferences with empty defaults. They are refreshed
        // when the login broadcast arrives.
        String userName = SPUtil.get(PublishRequestActivity.this, "sp_user_username", "").toString();
        String userPhone = SPUtil.get(PublishRequestActivity.this, "sp_user_phonenumber", "").toString();
        tvYourName.setText(userName);
        tvYourPhone.setText(userPhone);

        // Every edit re-runs showPlantUnit, including the text written when a unit is picked.
        etPublishPlantNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showPlantUnit();
            }
        });

        etPublishRaiseNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showRaiseUnit();
            }
        });


        // Without a token the login strip is shown and made clickable; with one, nothing changes
        // here.
        String tokenValue = SPUtil.get(PublishRequestActivity.this, "sp_user_token", "").toString();
        if (tokenValue.equals("")) {
            llHideLogin.setVisibility(View.VISIBLE);
            llHideLogin.setOnClickListener(buyerPublishRequestOnclickListener);
        }

        tvPublishPlantRegion.setHint(new SpannableString(StringUtil.setHintTextSize("可不选")));
        tvPublishPlantGainTime.setHint(new SpannableString(StringUtil.setHintTextSize("全年可不填")));

        acPublishPlantName.setHint(new SpannableString(StringUtil.setHintTextSize("不超过15个字")));
        acPublishRaiseName.setHint(new SpannableString(StringUtil.setHintTextSize("不超过15个字")));

        // Returning true consumes the touch, so the field gets no focus or keyboard unless
        // isVipMember passes. Each touch event runs the check again, and so does each failing
        // redirect. The four fields below use the same gate.
        acPublishPlantName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return !isVipMember();
            }
        });
        etPublishPlantNumber.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return !isVipMember();
            }
        });
        acPublishRaiseName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return !isVipMember();
            }
        });
        etPublishRaiseNumber.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return !isVipMember();
            }
        });
        etRemark.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return !isVipMember();
            }
        });

    }

    /**
     * A tap on the trailing camera_default tile opens the add-image dialog. Any other tap opens
     * ImageDelActivity with the index and path, and its result is handled under DELETE_IMAGE. With
     * [a, b, camera_default], position 2 opens the dialog and position 0 opens deletion for a.
     * When the tile is last in a six-entry list, size minus one equals 5, so the tap goes to the
     * deletion branch.
     */
    private void initGridViewListener() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //区分camera_default还是普通的图片
                if (dataList.get(position).contains("camera_default") && (position == dataList.size() - 1)
                        && (dataList.size() - 1 != 5)) {
                    // 点击最后一张图片
                    showSelectImageDialog();
                } else {
                    // 点击普通图片
                    Intent intent = new Intent(PublishRequestActivity.this, ImageDelActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("path", dataList.get(position));
                    startActivityForResult(intent, Constant.DELETE_IMAGE);
                }
            }
        });
    }

    // 初始化种的自动补全
    private void initPlantAutoCompleTextView() {
        // The adapter receives type, which is 0 here because doPublishPlant sets it before this
        // call.
        CustomArrayAdapter adapter = new CustomArrayAdapter(PublishRequestActivity.this, type);
        acPublishPlantName.setAdapter(adapter);
    }

    // 初始化养的自动补全
    private void initRaiseAutoCompleTextView() {
        // The adapter receives type, which is 1 here because doPublishRaise sets it before this
        // call.
        CustomArrayAdapter adapter = new CustomArrayAdapter(PublishRequestActivity.this, type);
        acPublishRaiseName.setAdapter(adapter);
    }

    /**
     * Offers the typed count with each plant unit. When StringUtil.isAllNumber accepts the text,
     * typing 12 lists 12亩, 12株, 12平米 and 12吨; otherwise the list is hidden. Each call replaces the
     * focus listener, which hides the list when the field loses focus.
     */
    private void showPlantUnit() {
        String numberStr = etPublishPlantNumber.getText().toString();
        if (StringUtil.isAllNumber(numberStr)) {
            llNumberUnit.setVisibility(View.VISIBLE);
            final String strUnit[] = {numberStr + "亩", numberStr + "株", numberStr + "平米", numberStr + "吨"};
            ArrayAdapter adapter = new ArrayAdapter<String>(PublishRequestActivity.this,
                    R.layout.lv_item_number_unit, R.id.tv_number_unit, strUnit);
            lvNumberUnit.setAdapter(adapter);
            lvNumberUnit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // setText fires afterTextChanged, so showPlantUnit runs again on the suffixed
                    // text. The next line then hides the list regardless of that run's outcome.
                    etPublishPlantNumber.setText(strUnit[position]);
                    llNumberUnit.setVisibility(View.GONE);
                }
            });

        } else {
            llNumberUnit.setVisibility(View.GONE);
        }
        // 输入框失去焦点时隐藏数量单位
        etPublishPlantNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    llNumberUnit.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Same flow as showPlantUnit with three raise units: typing 5 lists 5只, 5头 and 5匹, and picking
     * one writes it into the raise count field.
     */
    private void showRaiseUnit() {
        String numberStr = etPublishRaiseNumber.getText().toString();
        if (StringUtil.isAllNumber(numberStr)) {
            llNumberUnit.setVisibility(View.VISIBLE);
            final String strUnit[] = {numberStr + "只", numberStr + "头", numberStr + "匹"};
            ArrayAdapter adapter = new ArrayAdapter<String>(PublishRequestActivity.this,
                    R.layout.lv_item_number_unit, R.id.tv_number_unit, strUnit);
            lvNumberUnit.setAdapter(adapter);
            lvNumberUnit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    etPublishRaiseNumber.setText(strUnit[position]);
                    llNumberUnit.setVisibility(View.GONE);
                }
            });

        } else {
            llNumberUnit.setVisibility(View.GONE);
        }

        // The list is shared, so leaving either count field hides it.
        etPublishRaiseNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    llNumberUnit.setVisibility(View.GONE);
                }
            }
        });
    }

    // 发布需求点击事件
    private View.OnClickListener buyerPublishRequestOnclickListener = new View.OnClickListener() {
        // Shared handler for the publish form. Every branch except menu, back, the login strip and
        // the background first passes isVipMember and returns if it fails.
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.publish_plant_menu:
                    // 跳转到个人中心
                    Intent intent = new Intent(PublishRequestActivity.this, PersonalCenterActivity.class);
                    startActivity(intent);
                    break;
                case R.id.publish_plant_back:
                    finish();
                    break;
                // Switching modes resets all fields and images through the mode setter. Edit mode
                // removes this listener from both tabs.
                case R.id.rl_plant:
                    if (!isVipMember()) return;
                    doPublishPlant();
                    break;
                case R.id.rl_raise:
                    if (!isVipMember()) return;
                    doPublishRaise();
                    break;
                case R.id.publish_plant_region:
                    if (!isVipMember()) return;
                    pickAddress();
                    break;
                case R.id.ll_plant_region:
                    if (!isVipMember()) return;
                    pickAddress();
                    break;
                case R.id.publish_plant_gain_time:
                    if (!isVipMember()) return;
                    pickGainTime();
                    break;
                // The login strip goes straight to login without the member check.
                case R.id.ll_hide_login:
                    CommonMethod.turnToLoginActivity(PublishRequestActivity.this, true);
                    break;
                case R.id.btn_upload_img:
                    if (!isVipMember()) return;
                    uploadImageEvent();
                    break;
                // After the gate, the token is read again. An empty one shows a toast and opens
                // login; otherwise validation and upload begin.
                case R.id.publish_btn_ll:
                    if (!isVipMember()) return;
                    String tokenValue = SPUtil.get(PublishRequestActivity.this, "sp_user_token", "").toString();
                    if (tokenValue.equals("")) {
                        ToastUtil.showToast(PublishRequestActivity.this, "登录后才能发布");
                        CommonMethod.turnToLoginActivity(PublishRequestActivity.this, true);
                    } else {
                        checkUploadWriteUserInfo();
                    }
                    break;
                // Tapping the background dismisses the unit suggestion list.
                case R.id.buyer_publish_parent:
                    llNumberUnit.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
        }
    };

    // 编辑需求点击事件
    private View.OnClickListener editRequestOnClickListener = new View.OnClickListener() {
        // Edit-mode submit handler installed by loadUpdateData. It gates like the publish path but
        // validates only the count before sending the update.
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.publish_btn_ll:
                    if (!isVipMember()) return;
                    String tokenValue = SPUtil.get(PublishRequestActivity.this, "sp_user_token", "").toString();
                    if (tokenValue.equals("")) {
                        ToastUtil.showToast(PublishRequestActivity.this, "登录后才能修改");
                        CommonMethod.turnToLoginActivity(PublishRequestActivity.this, true);
                    } else {
                        checkModifyWriteUserInfo();
                    }
                    break;

                default:
                    break;
            }
        }
    };


    // 点击拍照片或从图库选择
    private void uploadImageEvent() {
        // Opened from the upload button, which is visible while dataList is empty. Choice 0 asks
        // for camera permission and captures into Constant.FILE_PATH. Choice 1 asks for storage
        // read permission and opens AlbumActivity with an empty bundle. The dialog is dismissed
        // right after the request starts; the permission result arrives later through the Action
        // callbacks.
        new AlertDialog.Builder(PublishRequestActivity.this).setItems(
                new String[]{"拍照", "从图库选择"}, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                AndPermission.with(PublishRequestActivity.this)
                                        .permission(Manifest.permission.CAMERA)
                                        .onGranted(new Action() {
                                            @Override
                                            public void onAction(List<String> permissions) {
                                                Intent intent = new Intent();
                                                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                // Any file already at this path is deleted first, so
                                                // the capture writes a fresh file. The file Uri is
                                                // kept in uri for onActivityResult.
                                                File file = new File(Constant.FILE_PATH);
                                                if (file.exists()) {
                                                    file.delete();
                                                }
                                                uri = Uri.fromFile(file);
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                                startActivityForResult(intent, Constant.TAKE_PICTURE_FROM_CAMERA);
                                            }
                                        })
                                        .onDenied(new Action() {
                                            @Override
                                            public void onAction(List<String> permissions) {
                                                // A permanently denied permission opens the app
                                                // settings page; a one-time denial only shows a
                                                // toast.
                                                if(AndPermission.hasAlwaysDeniedPermission(PublishRequestActivity.this, permissions)){
                                                    startAppSettingActivity(PublishRequestActivity.this);
                                                    ToastUtil.showToast(PublishRequestActivity.this, "打开权限设置页");
                                                }else{
                                                    ToastUtil.showToast(PublishRequestActivity.this, "用户拒绝权限");
                                                }
                                            }
                                        }).start();
                                dialog.dismiss();
                                break;
                            case 1:
                                AndPermission.with(PublishRequestActivity.this)
                                        .permission(Manifest.permission.READ_EXTERNAL_STORAGE)
                                        .onGranted(new Action() {
                                            @Override
                                            public void onAction(List<String> permissions) {
                                                Intent intent = new Intent(PublishRequestActivity.this, AlbumActivity.class);
                                                Bundle bundle = new Bundle();
                                                // Sets the app-wide static Constant.WHAT_ATY before
                                                // launching the album.
                                                Constant.WHAT_ATY = "buyer_publish_request_activity";
                                                intent.putExtras(bundle);
                                                startActivityForResult(intent, Constant.TAKE_PICTURE_FROM_GALLERY);
                                            }
                                        })
                                        .onDenied(new Action() {
                                            @Override
                                            public void onAction(List<String> permissions) {
                                                if(AndPermission.hasAlwaysDeniedPermission(PublishRequestActivity.this, permissions)){
                                                    startAppSettingActivity(PublishRequestActivity.this);
                                                    ToastUtil.showToast(PublishRequestActivity.this, "打开权限设置页");
                                                }else{
                                                    ToastUtil.showToast(PublishRequestActivity.this, "用户拒绝权限");
                                                }
                                            }
                                        }).start();
                                dialog.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                }).show();
    }

    /**
     * Opens the system details page for this package. NO_HISTORY and EXCLUDE_FROM_RECENTS keep
     * that page out of the back stack and the recents list. Request code 200 has no case in
     * onActivityResult, so its result only reaches the superclass.
     */
    private void startAppSettingActivity(Activity activity) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivityForResult(intent, 200);
    }

    /**
     * Handles three request codes, each only on RESULT_OK; other results go straight to super. In
     * each branch the add tile ends up last, and it is added only while fewer than five entries
     * remain.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Constant.TAKE_PICTURE_FROM_CAMERA: // Camera
                    // Returns without touching dataList when external storage is not mounted, so
                    // the captured photo is not added.
                    if (!Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        return;
                    }

                    // Decodes the captured file through uri with bounds 400 by 400 and saves it as
                    // <current millis>.jpg.
                    Bitmap bm = ImageUtils.getUriBitmap(PublishRequestActivity.this, uri, 400, 400);
                    String fileName = FileUtils.saveBitToSD(bm, System.currentTimeMillis() + ".jpg");
                    /********* 拍照照片去掉默认图片 **********/
                    for (int i = 0; i < dataList.size(); i++) {
                        if (dataList.get(i).contains("camera_default")) {
                            dataList.remove(dataList.size() - 1);
                        }
                    }

                    dataList.add(fileName);

                    // When the list reaches five photos the tile is not re-added, which ends
                    // additions through the grid.
                    if (dataList.size() < 5) {
                        dataList.add("camera_default");
                    }
                    gridView.setAdapter(gridImageAdapter);
                    break;
                case Constant.TAKE_PICTURE_FROM_GALLERY: // album

                    // The album returns the full selection, so dataList is replaced rather than
                    // appended to. A null result leaves dataList empty, with no tile.
                    tDataList = (ArrayList<String>) data.getExtras()
                            .getSerializable("dataList");

                    dataList.clear();
                    if (tDataList != null) {
                        for (int i = 0; i < tDataList.size(); i++) {
                            dataList.add(tDataList.get(i));
                        }
                        if (dataList.size() < 5) {
                            dataList.add("camera_default");
                        }
                    }
                    gridView.setAdapter(gridImageAdapter);
                    break;
                case Constant.DELETE_IMAGE: // 删除图片
                    // position defaults to -1 when absent. delFileName must be non-null, because
                    // equals is called on it.
                    int delPosition = data.getIntExtra("position", -1);
                    String delFileName = data.getStringExtra("delFileName");

                    // Non-empty names are added to deleteFileName, each followed by a comma, for
                    // the edit request.
                    if (!delFileName.equals("")) {
                        deleteFileName += delFileName + ",";
                    }

                    // After the removal a tile is appended; if that makes two tiles, the older
                    // one, now second to last, is removed. [a, b, camera_default] minus a gives
                    // [b, camera_default, camera_default] with count 2, and removing index 1
                    // leaves [b, camera_default]. From the full list [a, b, c, d, e], the removal
                    // leaves four paths plus one new tile.
                    dataList.remove(delPosition);
                    if (dataList.size() < 5) {
                        dataList.add(dataList.size(), "camera_default");
                        int cameraDefaultCount = 0;
                        for (int i = 0; i < dataList.size(); i++) {
                            if (dataList.get(i).contains("camera_default")) {
                                cameraDefaultCount += 1;
                            }
                        }
                        if (cameraDefaultCount >= 2) {
                            dataList.remove(dataList.size() - 2);
                        }

                    }
                    // This branch notifies the adapter, where the other branches re-set it.
                    gridImageAdapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }
        }
        // Runs for every request code and result, after the handling above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Add-image dialog opened from the grid's trailing tile. Unlike uploadImageEvent, its gallery
     * path sends the current paths, minus the tile, under dataList to AlbumActivity; the list that
     * comes back replaces dataList. Its camera path is the same capture flow into
     * Constant.FILE_PATH. Each button dismisses the dialog right after starting the permission
     * request.
     */
    private void showSelectImageDialog() {
        final Dialog picAddDialog = new Dialog(this, R.style.dialog);
        View picAddInflate = View.inflate(this, R.layout.item_dialog_camera, null);
        picAddDialog.setContentView(picAddInflate);
        TextView tv_camera = (TextView) picAddInflate.findViewById(R.id.camera);
        tv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AndPermission.with(PublishRequestActivity.this)
                        .permission(Manifest.permission.CAMERA)
                        .onGranted(new Action() {
                            @Override
                            public void onAction(List<String> permissions) {
                                Intent intent = new Intent();
                                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                File file = new File(Constant.FILE_PATH);
                                if (file.exists()) {
                                    file.delete();
                                }
                                uri = Uri.fromFile(file);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                startActivityForResult(intent, Constant.TAKE_PICTURE_FROM_CAMERA);
                            }
                        })
                        .onDenied(new Action() {
                            @Override
                            public void onAction(List<String> permissions) {
                                if(AndPermission.hasAlwaysDeniedPermission(PublishRequestActivity.this, permissions)){
                                    startAppSettingActivity(PublishRequestActivity.this);
                                }else{
                                    ToastUtil.showToast(PublishRequestActivity.this, "拒绝手机权限，无法拍摄图片");
                                }
                            }
                        }).start();
                picAddDialog.dismiss();
            }
        });
        TextView tv_mapstorage = (TextView) picAddInflate.findViewById(R.id.mapstorage);
        tv_mapstorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AndPermission.with(PublishRequestActivity.this)
                        .permission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        .onGranted(new Action() {
                            @Override
                            public void onAction(List<String> permissions) {
                                Intent intent = new Intent(PublishRequestActivity.this, AlbumActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putStringArrayList("dataList", getIntentArrayList(dataList));
                                Constant.WHAT_ATY = "buyer_publish_request_activity";
                                intent.putExtras(bundle);
                                startActivityForResult(intent, Constant.TAKE_PICTURE_FROM_GALLERY);
                            }
                        })
                        .onDenied(new Action() {
                            @Override
                            public void onAction(List<String> permissions) {
                                if(AndPermission.hasAlwaysDeniedPermission(PublishRequestActivity.this, permissions)){
                                    startAppSettingActivity(PublishRequestActivity.this);
                                }else{
                                    ToastUtil.showToast(PublishRequestActivity.this, "拒绝手机权限，无法拍摄图片");
                                }
                            }
                        }).start();
                picAddDialog.dismiss();
            }
        });
        TextView tv_cancle = (TextView) picAddInflate.findViewById(R.id.cancel);
        tv_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                picAddDialog.dismiss();
            }
        });
        picAddDialog.show();
    }

    /**
     * Returns a new list of the entries that do not contain camera_default, in the same order: [a,
     * b, camera_default] gives [a, b], and an empty input gives an empty list.
     */
    private ArrayList<String> getIntentArrayList(ArrayList<String> dataList) {
        ArrayList<String> arrayList = new ArrayList<>();
        for (String string : dataList) {
            if (!string.contains("camera_default")) {
                arrayList.add(string);
            }
        }
        return arrayList;
    }

    /**
     * For edits, keeps only entries that contain storage and not camera_default, so only those are
     * compressed and uploaded. [storage/x.jpg, p.jpg, camera_default] gives [storage/x.jpg].
     * Images taken from requirement.imgList are included only if their text contains storage.
     */
    private ArrayList<String> getUpdateImageList(ArrayList<String> dataList) {
        ArrayList<String> updateImageList = new ArrayList<>();
        for (String string : dataList) {
            if (!string.contains("camera_default")) {
                if (string.contains("storage")) {
                    updateImageList.add(string);
                }
            }
        }
        return updateImageList;
    }

    /**
     * Selects plant mode. It sets type to 0, clears every field and image through
     * resetPublishContent, shows the plant inputs and rebuilds their autocomplete adapter. It then
     * restyles the tabs, bottom image and labels. type must be set before
     * initPlantAutoCompleTextView, which passes it to the adapter.
     */
    private void doPublishPlant() {
        type = 0;

        resetPublishContent();

        acPublishPlantName.setVisibility(View.VISIBLE);
        acPublishRaiseName.setVisibility(View.GONE);
        etPublishPlantNumber.setVisibility(View.VISIBLE);
        etPublishRaiseNumber.setVisibility(View.GONE);

        initPlantAutoCompleTextView();

        rlPlant.setBackgroundResource(R.drawable.publish_btn_selected);
        rlRaise.setBackgroundResource(R.drawable.btn_unselect);

        ivPublishBottom.setImageResource(R.drawable.publish_plant_bottom);
        tvZhongDe.setTextColor(getResources().getColor(R.color.publish_plant_color));
        tvGuoShuLin.setTextColor(getResources().getColor(R.color.publish_plant_color));
        tvYangDe.setTextColor(getResources().getColor(R.color.text_gray));
        tvShengChuDeng.setTextColor(getResources().getColor(R.color.text_gray));

        tvPlantRegion.setText("种植区域");
    }

    /**
     * Mirror of doPublishPlant for raise mode. It sets type to 1 before resetting the form, shows
     * the raise inputs, rebuilds their adapter with type 1 and swaps the tab styles and the area
     * label.
     */
    private void doPublishRaise() {
        type = 1;

        resetPublishContent();

        acPublishPlantName.setVisibility(View.GONE);
        acPublishRaiseName.setVisibility(View.VISIBLE);
        etPublishPlantNumber.setVisibility(View.GONE);
        etPublishRaiseNumber.setVisibility(View.VISIBLE);

        initRaiseAutoCompleTextView();

        rlPlant.setBackgroundResource(R.drawable.btn_unselect);
        rlRaise.setBackgroundResource(R.drawable.publish_btn_selected);

        ivPublishBottom.setImageResource(R.drawable.publish_raise_bottom);
        tvZhongDe.setTextColor(getResources().getColor(R.color.text_gray));
        tvGuoShuLin.setTextColor(getResources().getColor(R.color.text_gray));
        tvYangDe.setTextColor(getResources().getColor(R.color.publish_plant_color));
        tvShengChuDeng.setTextColor(getResources().getColor(R.color.publish_plant_color));

        tvPlantRegion.setText("养殖区域");
    }


    // 选择时间
    private void pickGainTime() {
        // On confirm, writes year, 年, month, 月 and the ten-day part: parts Y, M and T give Y年M月T.
        // The all-year button writes 全年, the same value the requests use for an empty field.
        final DateDialog dateDialog = new DateDialog(this);
        dateDialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvPublishPlantGainTime.setText(dateDialog.getTvShowYear() + "年"
                        + dateDialog.getTvShowMonth() + "月" + dateDialog.getTvShowTenDays());
                dateDialog.dismiss();
            }
        });

        dateDialog.setAllYearButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvPublishPlantGainTime.setText("全年");
                dateDialog.dismiss();
            }
        });
    }


    // 选择种植地址
    private void pickAddress() {

        // On confirm, the visible text and the four stored parts are read from the dialog
        // together, so they describe the same choice. Focus then moves to the region text.
        final AddressPickerDialog addressDialog = new AddressPickerDialog(this);
        addressDialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvPublishPlantRegion.setText(addressDialog.getCurrentAddress());
                // 保存地址
                curProvince = addressDialog.getCurrentProvince();
                curCity = addressDialog.getCurrentCity();
                curDistrict = addressDialog.getCurrentDistrict();
                curTown = addressDialog.getCurrentTown();
                addressDialog.dismiss();

                tvPublishPlantRegion.requestFocus();
            }
        });
    }

    // 重置标题，地址，内容
    private void resetPublishContent() {
        // Clears the form fields and both image lists, then shows the upload button in place of
        // the grid. Contact fields, the stored address parts, deleteFileName and type are left as
        // they are. It is called on each mode switch and after a successful publish.
        acPublishPlantName.setText("");
        etPublishPlantNumber.setText("");
        acPublishRaiseName.setText("");
        etPublishRaiseNumber.setText("");
        tvPublishPlantGainTime.setText("");
        tvPublishPlantRegion.setText("");
        etRemark.setText("");
        // dataList is cleared in place, because the grid adapter was given this instance.
        if (dataList != null && dataList.size() != 0) {
            dataList.clear();
        }
        if (tDataList != null && tDataList.size() != 0) {
            tDataList.clear();
        }
        gridView.setVisibility(View.GONE);
        btnUploadImage.setVisibility(View.VISIBLE);
    }

    // 检查数据输入是否为空
    private void checkUploadWriteUserInfo() {
        // 判断需求的名称、数量及联系人信息是否填写
        String strPublishPlantName = acPublishPlantName.getText().toString();
        // Checks, in order, the current mode's name and count, the contact phone, the contact name
        // and the network, stopping with a toast at the first failure. Only when all pass does it
        // show the loading dialog and start compression for a new publish. Region, date and remark
        // stay optional.
        String strPublishPlantNumber = etPublishPlantNumber.getText().toString();
        String strPublishRaiseName = acPublishRaiseName.getText().toString();
        String strPublishRaiseNumber = etPublishRaiseNumber.getText().toString();
        String strPublishContactPhone = tvYourPhone.getText().toString();
        String strPublishContactName = tvYourName.getText().toString();

        // type 0 reads the plant fields; any other value reads the raise fields.
        if (type == 0) {
            if (StringUtil.isNull(strPublishPlantName)) {
                ToastUtil.showToast(PublishRequestActivity.this, "需求的名称不能为空");
                return;
            }
            if (StringUtil.isNull(strPublishPlantNumber)) {
                ToastUtil.showToast(PublishRequestActivity.this, "需求的数量不能为空");
                return;
            }
        } else {
            if (StringUtil.isNull(strPublishRaiseName)) {
                ToastUtil.showToast(PublishRequestActivity.this, "需求的名称不能为空");
                return;
            }
            if (StringUtil.isNull(strPublishRaiseNumber)) {
                ToastUtil.showToast(PublishRequestActivity.this, "需求的数量不能为空");
                return;
            }
        }
        if (StringUtil.isNull(strPublishContactPhone)) {
            ToastUtil.showToast(PublishRequestActivity.this, "电话号码不能为空");
            return;
        }
        if (StringUtil.isNull(strPublishContactName)) {
            ToastUtil.showToast(PublishRequestActivity.this, "联系人姓名不能为空");
            return;
        }
        // Checked after the form so that form errors are reported first, including when offline.
        if (!ConnectionUtil.isOnline(PublishRequestActivity.this)) {
            ToastUtil.showToast(PublishRequestActivity.this, "请连接您的网络");
            return;
        }
        // The dialog stays up until a response or error callback dismisses it.
        loadingDialog.setTitle("产品上传中,请耐心等待...");
        loadingDialog.show();
        doCompressImageInOtherThread(false);
    }

    // 检查数据输入是否为空
    private void checkModifyWriteUserInfo() {
        // 判断数量填写信息
        String plantOrRaise = getIntent().getStringExtra("plant_or_raise");
        // Edit validation checks only the count for the mode named by the plant_or_raise extra,
        // then the network. The name field is locked, and the edit request does not send the
        // contact fields. A null extra fails on equals.
        String strPublishPlantNumber = etPublishPlantNumber.getText().toString();
        String strPublishRaiseNumber = etPublishRaiseNumber.getText().toString();

        if (plantOrRaise.equals("plant")) {
            if (StringUtil.isNull(strPublishPlantNumber)) {
                ToastUtil.showToast(PublishRequestActivity.this, "需求发布的数量不能为空");
                return;
            }
        } else {
            if (StringUtil.isNull(strPublishRaiseNumber)) {
                ToastUtil.showToast(PublishRequestActivity.this, "需求发布的数量不能为空");
                return;
            }
        }

        if (!ConnectionUtil.isOnline(PublishRequestActivity.this)) {
            ToastUtil.showToast(PublishRequestActivity.this, "请连接您的网络");
            return;
        }
        loadingDialog.setTitle("产品修改中,请耐心等待...");
        loadingDialog.show();

        doCompressImageInOtherThread(true);
    }


    /**
     * Created on the main thread that builds the activity, so messages from the compression thread
     * are handled there. what 1 goes to the publish request and what 2 to the edit request; other
     * values are ignored. This way the field reads and the request queueing in those methods run
     * on the main thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mUploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            FileListModel fileListModel = (FileListModel) msg.getData().getSerializable("fileListModel");
            if (msg.what == 1) {
                // 上传
                requestHTTPPublishRequest(fileListModel.productFiles);
            } else if (msg.what == 2) {
                // 修改
                requestHTTPEditProduct(fileListModel.productFiles);
            }
        }
    };

    /**
     * Compresses images on a new thread and hands the file list to mUploadHandler. A new publish
     * compresses every non-tile entry; an edit compresses only getUpdateImageList's entries. Each
     * source becomes a new JPEG in the upload directory through dealWithImage, in list order. An
     * empty list still sends a message, so the request goes out with no files.
     */
    private void doCompressImageInOtherThread(boolean isModify) {
        final boolean finalIsModify = isModify;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<File> productFiles = new ArrayList<>();

                if (!finalIsModify) {
                    for (int i = 0; i < getIntentArrayList(dataList).size(); i++) {
                        File file = new File(getIntentArrayList(dataList).get(i));
                        File compressImageFile = dealWithImage(file);
                        productFiles.add(compressImageFile);
                    }
                } else {
                    for (int i = 0; i < getUpdateImageList(dataList).size(); i++) {
                        File file = new File(getUpdateImageList(dataList).get(i));
                        File compressImageFile = dealWithImage(file);
                        productFiles.add(compressImageFile);
                    }
                }
                Bundle bundle = new Bundle();
                FileListModel fileListModel = new FileListModel();
                fileListModel.productFiles = productFiles;

                bundle.putSerializable("fileListModel", fileListModel);

                Message message = new Message();
                message.setData(bundle);

                // The what code tells the handler which request to build: 1 for publish, 2 for
                // edit.
                if (!finalIsModify) {
                    message.what = 1;
                } else {
                    message.what = 2;
                }
                mUploadHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * @Description: 上传求购信息
     */
    private void requestHTTPPublishRequest(final List<File> imageFiles) {
        // Builds the publish form from the current mode's fields and posts it, with the compressed
        // files under the fileUp part name. An empty remark becomes 无 and an empty harvest time
        // becomes 全年; unchosen address parts go as empty strings.
        String strPublishPlantName = acPublishPlantName.getText().toString();
        String strPublishPlantNumber = etPublishPlantNumber.getText().toString();
        String strPublishRaiseName = acPublishRaiseName.getText().toString();
        String strPublishRaiseNumber = etPublishRaiseNumber.getText().toString();
        String strPublishPlantGainTime = tvPublishPlantGainTime.getText().toString();
        String strRequestRemark = etRemark.getText().toString();
        if (StringUtil.isNull(strRequestRemark)) {
            strRequestRemark = "无";
        }
        if (StringUtil.isNull(strPublishPlantGainTime)) {
            strPublishPlantGainTime = "全年";
        }

        Map<String, String> params = new HashMap<>();
        // userId defaults to 0 when no login id is stored. It and loginName both come from
        // preferences.
        params.put("userId", SPUtil.get(PublishRequestActivity.this, "sp_user_loginId", 0).toString());
        params.put("loginName", SPUtil.get(PublishRequestActivity.this, "sp_user_username", "").toString());
        // type selects which field pair is sent and the mode word, 种 or 养.
        if (type == 0) {
            params.put("type", "种");
            params.put("productName", strPublishPlantName);
            params.put("number", strPublishPlantNumber);
        } else {
            params.put("type", "养");
            params.put("productName", strPublishRaiseName);
            params.put("number", strPublishRaiseNumber);
        }
        params.put("productSubordinate", "需求");
        params.put("mutureTime", strPublishPlantGainTime);
        params.put("provinces", curProvince);
        params.put("citys", curCity);
        params.put("countys", curDistrict);
        params.put("towns", curTown);
        params.put("mark", strRequestRemark);
        String token = SPUtil.get(PublishRequestActivity.this, "sp_user_token", "").toString();
        params.put("token", token);

        // The error callback dismisses the loading dialog and shows a connection toast, leaving
        // the form and dataList as they were so the user can submit again.
        MultipartRequest multipartRequest = new MultipartRequest("https://api.example/EasyFarmer/requireRelease",
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingDialog.dismiss();
                        ToastUtil.showToast(PublishRequestActivity.this, "与服务器连接出现异常");
                    }
                }, new Response.Listener<String>() {
            @Override
            public void onResponse(String jsonValue) {
                loadingDialog.dismiss();
                // Integer.parseInt throws NumberFormatException when the status value is missing
                // or not numeric.
                int status = Integer.parseInt(JsonUtil.getJsonValueByKey(
                        jsonValue, "status"));
                // On success the form is cleared, the upload directory with the compressed copies
                // is deleted, the list screen opens for the same mode and this screen finishes.
                // The token-error code logs out; any other status shows the server's message.
                if (status == Constant.REQUEST_SUCCESS_CODE) {
                    /*清除界面数据*/
                    resetPublishContent();
                    /*上传成功后删除目录文件*/
                    FileUtils.deleteDirectory(new File(Environment.getExternalStorageDirectory(), "/upload").getAbsolutePath());

                    Intent intent = new Intent(PublishRequestActivity.this, AfterPublishRequestListActivity.class);
                    if (type == 0) {
                        // The mode goes both into the intent and into app.plantOrRaise.
                        intent.putExtra("plant_or_raise", "plant");
                        app.plantOrRaise = "plant";
                    } else {
                        intent.putExtra("plant_or_raise", "raise");
                        app.plantOrRaise = "raise";
                    }
                    startActivity(intent);
                    finish();
                } else if (status == Constant.REQUEST_ERROR_TOKEN_CODE) {
                    CommonMethod.doLogout(PublishRequestActivity.this);
                } else {
                    String message = JsonUtil.getJsonValueByKey(
                            jsonValue, "message");
                    ToastUtil.showToast(PublishRequestActivity.this,
                            message);
                }
            }
        }, "fileUp", imageFiles, params) {
        };
        // 35000 ms initial timeout, one retry and backoff multiplier 1.0, so at most two attempts
        // of 35 s each.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(35000,
                1, 1.0f));
        RequestQueueSingleton.getInstance(PublishRequestActivity.this).addToRequestQueue(
                multipartRequest);
    }

    /**
     * Writes a scaled copy of image into the upload directory on external storage and returns the
     * new file. Names combine the SDFormat stamp with the current milliseconds as
     * IMG_<yyyyMMdd_HHmmss>_<millis>.jpg, so two images made within the same second still get
     * different names. It runs on the compression thread.
     */
    public File dealWithImage(File image) {
        Bitmap smallBitmap = ImageUtils.getSmallBitmap(image.getAbsolutePath());

        //自己的上传目录
        File imageSavePath = new File(Environment.getExternalStorageDirectory(), "/upload");
        // mkdirs also creates missing parent directories; its return value is not checked.
        if (!imageSavePath.exists()) {
            imageSavePath.mkdirs();
        }

        //以时间戳生成图片文件名
        String timeStamp = SDFormat.format(new Date());
        String imageName = "IMG_" + timeStamp + "_" + System.currentTimeMillis() + ".jpg";
        File imageFile = new File(imageSavePath, imageName);
        ImageUtils.Bitmap2File(smallBitmap, imageFile.getAbsolutePath());
        return imageFile;
    }

    /**
     * @Description: 修改上传信息
     */
    private void requestHTTPEditProduct(List<File> imageFiles) {
        // Sends the edited requirement: the productId from the intent extra, the count for its
        // mode, date, address parts, remark and the accumulated deleteFileName, plus only the
        // newly added images. Where publish used number, mutureTime and mark, this request uses
        // count, mutureDate and remark.
        Requirement requirement = (Requirement) getIntent().getSerializableExtra("requirement");
        String plantOrRaise = getIntent().getStringExtra("plant_or_raise");
        String strPublishPlantNumber = etPublishPlantNumber.getText().toString();
        String strPublishRaiseNumber = etPublishRaiseNumber.getText().toString();
        String strRequestRemark = etRemark.getText().toString();
        String strPublishPlantGainTime = tvPublishPlantGainTime.getText().toString();
        if (StringUtil.isNull(strRequestRemark)) {
            strRequestRemark = "无";
        }
        if (StringUtil.isNull(strPublishPlantGainTime)) {
            strPublishPlantGainTime = "全年";
        }

        Map<String, String> params = new HashMap<String, String>();
        // The requirement extra must still be present, because productId is read from it.
        params.put("productId", String.valueOf(requirement.productId));
        params.put("userId", SPUtil.get(PublishRequestActivity.this, "sp_user_loginId", 0).toString());
        String token = SPUtil.get(PublishRequestActivity.this, "sp_user_token", "").toString();
        params.put("token", token);
        if (plantOrRaise.equals("plant")) {
            params.put("count", strPublishPlantNumber);
        } else {
            params.put("count", strPublishRaiseNumber);
        }

        params.put("mutureDate", strPublishPlantGainTime);
        params.put("fileName", deleteFileName);
        params.put("productSubordinate", "需求");

        params.put("provinces", curProvince);
        params.put("citys", curCity);
        params.put("countys", curDistrict);
        params.put("towns", curTown);
        params.put("remark", strRequestRemark);

        MultipartRequest multipartRequest = new MultipartRequest("https://api.example/EasyFarmer/updatePublish",
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingDialog.dismiss();
                        ToastUtil.showToast(PublishRequestActivity.this, "与服务器连接出现异常");
                    }
                }, new Response.Listener<String>() {
            @Override
            public void onResponse(String jsonValue) {
                loadingDialog.dismiss();
                int status = Integer.parseInt(JsonUtil.getJsonValueByKey(
                        jsonValue, "status"));
                // Success here is the literal 201, not Constant.REQUEST_SUCCESS_CODE. On it the
                // upload directory is deleted, a toast is shown and the screen closes without
                // resetting the fields.
                if (status == 201) {
                    /*修改成功后删除目录文件*/
                    FileUtils.deleteDirectory(new File(Environment.getExternalStorageDirectory(), "/upload").getAbsolutePath());

                    ToastUtil.showToast(PublishRequestActivity.this, "修改成功");
                    finish();
                } else if (status == Constant.REQUEST_ERROR_TOKEN_CODE) {
                    CommonMethod.doLogout(PublishRequestActivity.this);
                } else {
                    String msgModifyValue = JsonUtil.getJsonValueByKey(
                            jsonValue, "message");
                    ToastUtil.showToast(PublishRequestActivity.this, msgModifyValue);
                }
            }
        }, "fileUp", imageFiles, params) {
        };
        // Same policy as publish: 35 s timeout, one retry, no backoff growth.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(35000, 1, 1.0f));
        RequestQueueSingleton.getInstance(PublishRequestActivity.this).addToRequestQueue(multipartRequest);

    }

    @Override
    protected void onDestroy() {
        // The receiver registered in onCreate is removed here; the null check covers a destroy
        // before registration.
        super.onDestroy();
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
    }
}
