/*
 * Runs a form screen for publishing a planting supply listing, or for editing one when a "supply"
 * extra is passed. onCreate builds the views and fills edit data. Each onResume asks the server
 * whether publishing must be paid for and stores the answer in isPubulishNeedPay; the touch and
 * click handlers check that flag before letting the user edit. Picked image paths live in
 * dataList, which is shared with GridImageAdapter and may end in a "camera_default" add-slot
 * entry. Submitting validates the fields, compresses images to an "upload" folder on a worker
 * thread, passes them to mUploadHandler, and sends a multipart Volley request; on success that
 * folder is deleted.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Log;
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

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalrinex.easyfarmer.CommonMethod;
import com.zalrinex.easyfarmer.Constant;
import com.zalrinex.easyfarmer.ExitApplication;
import com.zalrinex.easyfarmer.MyApplication;
import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.adapter.CustomArrayAdapter;
import com.zalrinex.easyfarmer.adapter.GridImageAdapter;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.model.FileListModel;
import com.zalrinex.easyfarmer.model.Supply;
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
import com.umeng.analytics.MobclickAgent;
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
 * The lint suppression covers SDFormat, which builds its pattern without a locale and is used only
 * to stamp compressed image file names.
 */
@SuppressLint("SimpleDateFormat")
public class IHavePlantActivity extends Activity {
    private ImageView ivIPlantMenu;
    private ImageView ivIPlantBack;
    private GridView gridView;
    private AutoCompleteTextView acPlantName;
    private EditText etIPlantNumber;
    private ListView lvNumberUnit;
    private LinearLayout llNumberUnit;
    private TextView tvIPlantGainTime;
    private TextView tvIPlantRegion;
    private TextView tvTelphone;
    private TextView tvYourname;
    private EditText etRemark;
    private LinearLayout llHideLogin;
    private LinearLayout llIPlantPublish;
    private LinearLayout llPlantRegion;
    private TextView tvPlantPublishText;

    /**
     * Image paths shown in the grid. The same list instance is handed to GridImageAdapter, so it
     * is changed in place and then the adapter is notified or set again. While there are fewer
     * than five entries, a "camera_default" entry is appended as the add slot. For example, four
     * real images become five entries; five real images get no slot.
     */
    private ArrayList<String> dataList;
    /**
     * Holds the list returned by AlbumActivity; its items are copied into dataList, and the list
     * is cleared when the form is reset.
     */
    private ArrayList<String> tDataList;
    private GridImageAdapter gridImageAdapter;
    private Button btnUploadImage;
    /**
     * curProvince through curTown hold the region parts. They come from the address picker or from
     * the edited supply, and are sent as separate request parameters.
     */
    private String curProvince;
    private String curCity;
    private String curDistrict;
    private String curTown;
    private RelativeLayout rlParent;
    private MyApplication app;
    /**
     * Guards loadUpdateData so the edited supply's images are appended to dataList only once.
     */
    private boolean isAddEditorImage = false;
    private LoadingDialog loadingDialog;
    /**
     * Pattern of year, month and day digits, an underscore, then hour, minute and second digits;
     * used inside dealWithImage file names.
     */
    private SimpleDateFormat SDFormat;
    @SuppressWarnings("deprecation")
    private Uri uri;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Collects the names of removed images returned by ImageDelActivity, each followed by a comma,
     * and is sent as "fileName" in the edit request. For example, removing "a.jpg" and then
     * "b.jpg" gives "a.jpg,b.jpg,".
     */
    private String deleteFileName = "";      //已经删除的文件
    /**
     * Starts true, so every gated action stays blocked until requestHTTPCountRelease receives
     * REQUEST_SUCCESS_CODE. The method isPubulishNeedPay() shares this name but also checks login
     * and starts screens.
     */
    private    boolean isPubulishNeedPay = true;

    private DisplayImageOptions options;
    private ImageLoader loader;
    /**
     * One listener for most views. The region, gain-time and upload actions go through
     * isPubulishNeedPay(), which itself opens the login or pay screen when it blocks.
     */
    private View.OnClickListener iHavePlantOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.i_plant_region:
                case R.id.ll_plant_region:
                    // A true result means a login or pay activity has already been started, so
                    // returning is all that is left to do.
                    if(isPubulishNeedPay()){
                        return;
                    }else{
                        pickAddress();
                    }
                    break;
                case R.id.i_plant_gain_time:
                    if(isPubulishNeedPay()){
                        return;
                    }else{
                        pickGainTime();
                    }
                    break;
                case R.id.i_plant_ll_publish:
                    // The publish button checks the saved token first, so a logged-out user gets a
                    // toast plus the login screen instead of the pay screen.
                    if (SPUtil.get(IHavePlantActivity.this, "sp_user_token", "").toString().equals("")) {  //表示没有登录
                        ToastUtil.showToast(IHavePlantActivity.this, "登录后才能发布");
                        CommonMethod.turnToLoginActivity(IHavePlantActivity.this, true);
                    } else {
                        // The field is read directly here because the token check above has just
                        // passed; if payment is needed, the pay activity opens instead of
                        // validation.
                        if(isPubulishNeedPay){
                            Intent intent = new Intent(IHavePlantActivity.this,PlantOrRaisePublishPayActivity.class);
                            startActivity(intent);
                        }else{
                            checkUploadWriteUserInfo();
                        }
                    }
                    break;
                case R.id.i_plant_menu:
                    Intent intent = new Intent(IHavePlantActivity.this, PersonalCenterActivity.class);
                    startActivity(intent);
                    break;
                case R.id.i_plant_back:
                    finish();
                    break;
                case R.id.btn_upload_img:
                    if(isPubulishNeedPay()){
                        return;
                    }else{
                        uploadImageEvent();
                    }
                    break;
                // A tap on the root layout closes the quantity-unit dropdown that showUnit may
                // have opened.
                case R.id.i_have_plant_parent:
                    llNumberUnit.setVisibility(View.GONE);
                    break;
                case R.id.ll_hide_login:
                    CommonMethod.turnToLoginActivity(IHavePlantActivity.this, true);
                    break;
            }
        }
    };
    /**
     * Installed on the publish button in edit mode, replacing the shared listener there. It only
     * requires login and skips the payment gate before validating the edit.
     */
    private View.OnClickListener editOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.i_plant_ll_publish) {
                if (SPUtil.get(IHavePlantActivity.this, "sp_user_token", "").toString().equals("")) {  //表示没有登录
                    ToastUtil.showToast(IHavePlantActivity.this, "登录后才能修改");
                    CommonMethod.turnToLoginActivity(IHavePlantActivity.this, true);
                } else {
                    checkModifyWriteUserInfo();
                }
            }
        }
    };
    /**
     * The Handler is created while the Activity is constructed on the main thread, so
     * handleMessage runs on the UI thread and the request methods can read views. A what value of
     * 1 sends a new listing and 2 sends an edit; both carry the FileListModel built in
     * doCompressImageInOtherThread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mUploadHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            FileListModel model = (FileListModel) bundle.getSerializable("fileListModel");
            if (msg.what == 1) {
                requestHTTPUpload(model.productFiles);
            } else if (msg.what == 2) {
                requestHTTPEditProduct(model.productFiles);
            }
        }
    };

    /**
     * initWidget must run before loadUpdateData, because the latter writes into the views and into
     * dataList, which initWidget creates.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ihave_plant);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();        //解决7.0上Uri需要包装为VmPolic，不抛异常

        ExitApplication.getInstance().addActivity(this);
        app = (MyApplication) this.getApplication();
        SDFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        //获取控件
        initWidget();
        //初始化适配器
        initAutoCompleTextView();
        // Decides edit mode or publish mode and rebinds the publish button to match.
        loadUpdateData();
        //注册广播接收者
        registerIHavePlantBroadcast();
    }

    /**
     * 加载修改时候的集合数据
     */
    private void loadUpdateData() {
        // The presence of the Serializable "supply" extra is the only thing that switches the
        // screen into edit mode.
        Supply supply = (Supply) getIntent().getSerializableExtra("supply");
        if (supply != null) {
            // In edit mode the product name is locked; requestHTTPEditProduct does not send a
            // name.
            acPlantName.setFocusable(false);
            acPlantName.setText(supply.productName);
            etIPlantNumber.setText(supply.count);
            tvIPlantGainTime.setText(supply.mutureDate);
            // The region label is the four parts joined with no separator, while the parts
            // themselves are kept in the cur fields for the request.
            tvIPlantRegion.setText(supply.provinces + supply.citys + supply.countys + supply.towns);
            curProvince = supply.provinces;
            curCity = supply.citys;
            curDistrict = supply.countys;
            curTown = supply.towns;
            tvTelphone.setText(supply.phoneNumber);
            tvYourname.setText(supply.userName);
            etRemark.setText(supply.mark);

            tvPlantPublishText.setText("确认修改");
            llIPlantPublish.setOnClickListener(editOnClickListener);
            if (!isAddEditorImage) {
                for (int i = 0; i < supply.imgList.size(); i++) {
                    dataList.add(supply.imgList.get(i));
                    System.out.println("图片的路径为:" + supply.imgList.get(i));
                    System.out.println("图片的路径为:" + StringUtil.splitImageName(supply.imgList.get(i)));
                }
                // If the supply already has five or more images, no add slot is appended, so new
                // images can only be added after one is deleted.
                if (dataList.size() < 5) {
                    dataList.add("camera_default");
                }
                isAddEditorImage = true;
            }
        } else {
            // In publish mode the button keeps the shared listener, with its login and payment
            // checks.
            tvPlantPublishText.setText("确认发布");
            llIPlantPublish.setOnClickListener(iHavePlantOnClickListener);
        }
    }

    /**
     * 注册广播接收者
     */
    private void registerIHavePlantBroadcast() {
        // Listens for the login action broadcast so the name, phone and payment state can refresh
        // after a login; it is unregistered in onDestroy.
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalrinex.easyfarmer.islogin.action");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);       //友盟统计
        // The payment status is queried again on every resume, for example after returning from
        // PlantOrRaisePublishPayActivity, so isPubulishNeedPay reflects that visit. This also
        // shows the loading dialog.
        requestHTTPCountRelease();
        // With no paths, the upload button replaces the grid. Once an image is added, the add slot
        // or the five images keep the list non-empty, so the grid stays visible.
        if (dataList.size() <= 0) {
            gridView.setVisibility(View.GONE);
            btnUploadImage.setVisibility(View.VISIBLE);        //显示上传图片按钮
        } else {
            gridView.setVisibility(View.VISIBLE);
            btnUploadImage.setVisibility(View.GONE);
        }
        gridImageAdapter.notifyDataSetChanged();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initWidget() {
        // A single loading dialog is shared by the payment query and both upload requests; each
        // response and error handler dismisses it.
        loadingDialog = new LoadingDialog(this);
        loader = ImageLoader.getInstance();

        // RGB_565 stores two bytes per pixel instead of ARGB_8888's four, which halves the bitmap
        // memory used by grid thumbnails. Images are cached in memory and on disc.
        options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.pic_loading)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        // dataList must exist before the adapter is built, because the adapter keeps this exact
        // list reference.
        dataList = new ArrayList<>();
        gridView = findViewById(R.id.gridview_image);
        gridImageAdapter = new GridImageAdapter(this, dataList,loader,options);
        gridView.setAdapter(gridImageAdapter);
        initGridViewListener();

        llHideLogin = findViewById(R.id.ll_hide_login);
        rlParent = findViewById(R.id.i_have_plant_parent);
        ivIPlantMenu = findViewById(R.id.i_plant_menu);
        ivIPlantBack = findViewById(R.id.i_plant_back);
        acPlantName = findViewById(R.id.i_plant_name);
        etIPlantNumber = findViewById(R.id.i_plant_number);
        lvNumberUnit = findViewById(R.id.lv_number);
        llNumberUnit = findViewById(R.id.ll_number_unit);
        tvIPlantGainTime = findViewById(R.id.i_plant_gain_time);
        tvIPlantRegion = findViewById(R.id.i_plant_region);
        tvTelphone = findViewById(R.id.i_plant_phone);
        tvYourname = findViewById(R.id.i_plant_your_name);
        btnUploadImage = findViewById(R.id.btn_upload_img);
        etRemark = findViewById(R.id.i_plant_et_remark);
        llIPlantPublish = findViewById(R.id.i_plant_ll_publish);
        tvPlantPublishText = findViewById(R.id.tv_plant_publish_text);
        //绑定事件
        rlParent.setOnClickListener(iHavePlantOnClickListener);
        ivIPlantMenu.setOnClickListener(iHavePlantOnClickListener);
        ivIPlantBack.setOnClickListener(iHavePlantOnClickListener);
        llIPlantPublish.setOnClickListener(iHavePlantOnClickListener);
        tvIPlantGainTime.setOnClickListener(iHavePlantOnClickListener);
        tvIPlantRegion.setOnClickListener(iHavePlantOnClickListener);
        btnUploadImage.setOnClickListener(iHavePlantOnClickListener);
        llPlantRegion = findViewById(R.id.ll_plant_region);
        llPlantRegion.setOnClickListener(iHavePlantOnClickListener);

        // The contact name and phone are prefilled from preferences and only refreshed again by
        // MyBroadcastReceiver.
        tvYourname.setText(SPUtil.get(this, "sp_user_username", "").toString());
        tvTelphone.setText(SPUtil.get(this, "sp_user_phonenumber", "").toString());

        // Every change to the quantity text rebuilds the unit suggestions in showUnit.
        etIPlantNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                showUnit();
            }
        });
        // When there is no saved token, an overlay that leads to the login screen is shown;
        // MyBroadcastReceiver hides it after a login.
        if (SPUtil.get(IHavePlantActivity.this, "sp_user_token", "").toString().equals("")) {  //表示没有登录
            llHideLogin.setVisibility(View.VISIBLE);
            llHideLogin.setOnClickListener(iHavePlantOnClickListener);
        }
        acPlantName.setHint(new SpannableString(StringUtil.setHintTextSize("不超过15个字")));
        tvIPlantGainTime.setHint(new SpannableString(StringUtil.setHintTextSize("全年可不填")));

        // Returning true consumes the touch, so the field gets no focus or keyboard while login or
        // payment is pending; false lets normal editing happen.
        acPlantName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(isPubulishNeedPay()){
                    return true;
                }else{
                    return false;
                }
            }
        });
        etIPlantNumber.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(isPubulishNeedPay()){
                    return true;
                }else{
                    return false;
                }
            }
        });
        etRemark.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(isPubulishNeedPay()){
                    return true;
                }else{
                    return false;
                }
            }
        });
    }

    /**
     * 初始化GridView的监听事件
     */
    private void initGridViewListener() {
        // Only the "camera_default" entry in the last position opens the picker dialog; any other
        // cell opens ImageDelActivity for a DELETE_IMAGE result. The size check excludes a
        // six-entry list. Placeholders are only appended while the list has fewer than five
        // entries, so a list with the slot has at most five.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (dataList.get(position).contains("camera_default") && position == (dataList.size() - 1) && dataList.size() - 1 != 5) {
                    showSelectImageDialog();
                } else {
                    Intent intent = new Intent(IHavePlantActivity.this, ImageDelActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("path", dataList.get(position));
                    startActivityForResult(intent, Constant.DELETE_IMAGE);
                }
            }
        });
    }

    /**
     * 初始化自动完成文本框适配器
     */
    private void initAutoCompleTextView() {
        // Suggestions for the product name field come from CustomArrayAdapter.
        CustomArrayAdapter arrayAdapter = new CustomArrayAdapter(this, 0);
        acPlantName.setAdapter(arrayAdapter);
    }

    /**
     * 显示单位
     */
    private void showUnit() {
        // When StringUtil.isAllNumber accepts the text, the list offers it with four unit
        // suffixes. For example, "12" offers "12亩", "12株", "12平米" and "12吨". Picking one calls
        // setText, which fires the TextWatcher again, so showUnit runs a second time on the
        // suffixed text.
        final String number = etIPlantNumber.getText().toString();
        if (StringUtil.isAllNumber(number)) {
            llNumberUnit.setVisibility(View.VISIBLE);                // 单位列表

            final String[] strUnit = {
                    number + "亩", number + "株", number + "平米", number + "吨"
            };
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(IHavePlantActivity.this
                    , R.layout.lv_item_number_unit
                    , R.id.tv_number_unit, strUnit);
            lvNumberUnit.setAdapter(arrayAdapter);
            lvNumberUnit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    etIPlantNumber.setText(strUnit[position]);
                    llNumberUnit.setVisibility(View.GONE);
                }
            });
        } else {
            llNumberUnit.setVisibility(View.GONE);
        }
        // This focus listener is set again on each call; losing focus hides the unit list.
        etIPlantNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    llNumberUnit.setVisibility(View.GONE);
                }
            }
        });
    }


    //判断是否需要发布余额
    private boolean isPubulishNeedPay(){
        if(SPUtil.get(IHavePlantActivity.this,"sp_user_token","").toString().equals("")){  //表示没有登录
            CommonMethod.turnToLoginActivity(IHavePlantActivity.this,false);
            return true;
        }else if(isPubulishNeedPay){
            startActivity(new Intent(IHavePlantActivity.this,PlantOrRaisePublishPayActivity.class));
            return true;
        }

        return false;
    }
    /**
     * 上传图片
     */
    private void uploadImageEvent() {
        //弹出选择对话框
        new AlertDialog.Builder(this).setItems(new String[]{"拍照", "从图库选择"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {        //拍照或者从图库选择
                switch (which) {
                    case 0:
                        AndPermission.with(IHavePlantActivity.this)
                                .permission(Manifest.permission.CAMERA)
                                .onGranted(new Action() {
                                    @Override
                                    public void onAction(List<String> permissions) {
                                        //打开摄像头
                                        openCamera();
                                    }
                                })
                                .onDenied(new Action() {
                                    @Override
                                    public void onAction(List<String> permissions) {
                                        if (AndPermission.hasAlwaysDeniedPermission(IHavePlantActivity.this,permissions)) {
                                            startAppSettingActivity(IHavePlantActivity.this);
                                            ToastUtil.showToast(IHavePlantActivity.this,"打开权限设置页");

                                            return;
                                        }
                                        ToastUtil.showToast(IHavePlantActivity.this,"拒绝手机权限，无法拍摄图片");
                                    }
                                })
                                .start();
                        dialog.dismiss();
                        break;
                    case 1:
                        AndPermission.with(IHavePlantActivity.this)
                                .permission(Manifest.permission.READ_EXTERNAL_STORAGE)
                                .onGranted(new Action() {
                                    @Override
                                    public void onAction(List<String> permissions) {
                                        //打开相册的Activity
                                        openAlbumActivity();
                                    }
                                })
                                .onDenied(new Action() {
                                    @Override
                                    public void onAction(List<String> permissions) {
                                        if (AndPermission.hasAlwaysDeniedPermission(IHavePlantActivity.this,permissions)) {
                                            startAppSettingActivity(IHavePlantActivity.this);
                                            return;
                                        }
                                        ToastUtil.showToast(IHavePlantActivity.this,"拒绝手机权限，无法选择图片");
                                    }
                                })
                                .start();
                        dialog.dismiss();
                        break;
                }

            }
        }).show();
    }

    /**
     * 打开摄像头
     */
    @SuppressWarnings("deprecation")
    private void openCamera() {
        // Any existing file at Constant.FILE_PATH is deleted first so the camera writes a fresh
        // capture there. The Uri is kept in the field for onActivityResult.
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

    /**
     * 打开相册页面
     */
    private void openAlbumActivity() {
        // Constant.WHAT_ATY is a shared static read elsewhere and must be set before launching.
        // The bundle is empty, so unlike the dialog path the album receives no current selection.
        Intent intent = new Intent(IHavePlantActivity.this, AlbumActivity.class);
        Bundle bundle = new Bundle();
        Constant.WHAT_ATY = "i_have_plant_activity";      //SD卡图片显示数量判断
        intent.putExtras(bundle);
        startActivityForResult(intent, Constant.TAKE_PICTURE_FROM_GALLERY);
    }

    /**
     * 进入 当前APP应用，设置界面
     *
     * @param activity 当前Activity
     */
    private void startAppSettingActivity(Activity activity) {
        // Opens this package's system settings page. Request code 200 is not handled in
        // onActivityResult, so its result falls to the default branch.
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivityForResult(intent, 200);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //public static final int RESULT_OK = -1 ; public static final int RESULT_CANCELED = 0
        if (resultCode == RESULT_OK) {      //如果返回结果成功
            switch (requestCode) {
                case Constant.TAKE_PICTURE_FROM_CAMERA:       //打开摄像头返回的数据
                    // Without mounted external storage the capture is ignored, because the photo
                    // is decoded from the Uri and saved back to the SD card.
                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        return;
                    }
                    // The capture is decoded through ImageUtils with 400 by 400 bounds, then saved
                    // under a millisecond-timestamp name.
                    Bitmap bitmap = ImageUtils.getUriBitmap(this, uri, 400, 400);
                    String savePath = FileUtils.saveBitToSD(bitmap, System.currentTimeMillis() + ".jpg");
                    // The add slot is taken off the end before the new path is added. For example,
                    // [a, slot] becomes [a], then [a, b], and since 2 is below 5 a new slot is
                    // appended, giving [a, b, slot].
                    for(int i=0;i<dataList.size();i++){
                        if(dataList.get(i).contains("camera_default")){
                            dataList.remove(dataList.size()-1);
                        }
                    }
                    dataList.add(savePath);
                    if (dataList.size() < 5) {
                        dataList.add("camera_default");    //手动添加一张图片
                    }
                    // Setting the same adapter again makes the grid rebuild every cell from the
                    // changed list.
                    gridView.setAdapter(gridImageAdapter);
                    break;
                case Constant.TAKE_PICTURE_FROM_GALLERY:                 //打开相册返回的数据
                    // The album returns the full selection, so dataList is replaced rather than
                    // appended to. If the "dataList" extra is missing, the grid ends up empty with
                    // no add slot.
                    tDataList = (ArrayList<String>) data.getExtras().getSerializable("dataList");   //返回通知修改照片的集合
                    dataList.clear();   //每次进入前将dataList情况然后赋值
                    if (tDataList != null) {
                        for (int i = 0; i < tDataList.size(); i++) {    //放在循环里面来取，否则会出现图片叠加情况
                            dataList.add(tDataList.get(i));
                        }
                        if (dataList.size() < 5) {
                            dataList.add("camera_default");    //手动添加一张图片
                        }
                    }
                    gridView.setAdapter(gridImageAdapter);
                    break;
                // ImageDelActivity returns the removed position and a possibly empty file name. A
                // non-empty name is queued in deleteFileName for the edit request.
                case Constant.DELETE_IMAGE:   //返回GridView的Adapter响应点击事件删除或者网络删除
                    int position = data.getIntExtra("position", -1);
                    String delFileName = data.getStringExtra("delFileName");
                    if(!delFileName.equals("")){
                        deleteFileName += delFileName + ",";         //删除的图片--> fileName，拼接字符串
                    }
                    // Removing an item can leave one slot or none. A slot is appended, and if that
                    // makes two, the earlier one is removed. For example, [a, b, slot] minus a
                    // gives [b, slot], then [b, slot, slot]; the count is 2, so index 1 goes and
                    // [b, slot] remains. A full five minus one gives four plus a single slot.
                    dataList.remove(position);
                    if (dataList.size() < 5) {    //当照片上限时候，无“camera_default”
                        dataList.add(dataList.size(), "camera_default");    //手动添加一张图片
                        int count = 0;
                        for (int i = 0; i < dataList.size(); i++) {           //单张删除的时候确保不会出现两个“camera_default”
                            if (dataList.get(i).contains("camera_default")) {
                                count++;
                            }
                        }
                        if (count >= 2) {
                            dataList.remove(dataList.size() - 2);
                        }
                    }
                    gridImageAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }

        // super is called for every result, whether or not it was handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 智能拍摄Dialog弹出对话框
     */
    private void showSelectImageDialog() {
        // A custom-styled dialog with camera, album and cancel actions. The camera action
        // dismisses right after requesting permission; the album action dismisses only once
        // permission is granted.
        final Dialog picAddDialog = new Dialog(this, R.style.dialog);
        View picAddInflate = View.inflate(this, R.layout.item_dialog_camera, null);
        TextView tvCamera = (TextView) picAddInflate.findViewById(R.id.camera);
        tvCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndPermission.with(IHavePlantActivity.this)
                        .permission(Manifest.permission.CAMERA)
                        .onGranted(new Action() {
                            @Override
                            public void onAction(List<String> permissions) {
                                //打开摄像头
                                openCamera();
                            }
                        })
                        .onDenied(new Action() {
                            @Override
                            public void onAction(List<String> permissions) {
                                if (AndPermission.hasAlwaysDeniedPermission(IHavePlantActivity.this,permissions)) {
                                    startAppSettingActivity(IHavePlantActivity.this);
                                    return;
                                }
                                ToastUtil.showToast(IHavePlantActivity.this,"拒绝手机权限，无法拍摄图片");
                            }
                        })
                        .start();
                picAddDialog.dismiss();
            }
        });
        TextView tvStroage = (TextView) picAddInflate.findViewById(R.id.mapstorage);
        tvStroage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //权限管理
                AndPermission.with(IHavePlantActivity.this)
                        .permission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        .onGranted(new Action() {
                            @Override
                            public void onAction(List<String> permissions) {
                                //打开相册页面
                                Intent intent = new Intent(IHavePlantActivity.this, AlbumActivity.class);
                                Bundle bundle = new Bundle();
                                // The album receives the current paths without the add slot under
                                // "dataList". Its result then replaces dataList in
                                // onActivityResult.
                                bundle.putStringArrayList("dataList", getIntentArrayList(dataList));
                                Constant.WHAT_ATY = "i_have_plant_activity";      //SD卡图片显示数量判断
                                intent.putExtras(bundle);
                                startActivityForResult(intent, Constant.TAKE_PICTURE_FROM_GALLERY);
                                picAddDialog.dismiss();
                            }
                        })
                        .onDenied(new Action() {
                            @Override
                            public void onAction(List<String> permissions) {
                                if (AndPermission.hasAlwaysDeniedPermission(IHavePlantActivity.this,permissions)) {
                                    startAppSettingActivity(IHavePlantActivity.this);
                                    return;
                                }
                                ToastUtil.showToast(IHavePlantActivity.this,"拒绝手机权限，无法选择图片");
                            }
                        })
                        .start();
            }
        });
        TextView tvExit = (TextView) picAddInflate.findViewById(R.id.cancel);
        tvExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picAddDialog.dismiss();
            }
        });
        picAddDialog.setContentView(picAddInflate);
        picAddDialog.show();
    }

    /**
     * 将 数据 不带 "camera_default"传递 给ALbumActivity Map
     *
     * @param dataList 源集合
     * @return 返回集合
     */
    private ArrayList<String> getIntentArrayList(ArrayList<String> dataList) {
        // Returns a new list of every path except "camera_default" entries. It is used for the
        // album hand-off and for the full image set of a new listing.
        ArrayList<String> arrayList = new ArrayList<>();
        for (String path : dataList) {
            if (!path.contains("camera_default")) {
                arrayList.add(path);
            }
        }
        return arrayList;
    }

    /**
     * 处理修改的ArrayList<String>
     *
     * @param dataList 源集合
     * @return 本地新增图片的集合
     */
    private ArrayList<String> getUpdateImageList(ArrayList<String> dataList) {
        // Returns a new list of paths that contain "storage" and are not the add slot. In edit
        // mode only these are compressed and uploaded; any entry without that substring is left
        // out of the request.
        ArrayList<String> arrayList = new ArrayList<>();
        for (String path : dataList) {
            if (!path.contains("camera_default") && path.contains("storage")) {
                arrayList.add(path);
            }
        }
        return arrayList;
    }

    /**
     * 弹出DateDialog选择开始时间
     */
    private void pickGainTime() {
        // The positive button writes year, "年", month, "月" and the ten-day period into the
        // gain-time label; the all-year button writes "全年".
        final DateDialog dateDialog = new DateDialog(IHavePlantActivity.this);
        dateDialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvIPlantGainTime.setText(dateDialog.getTvShowYear() + "年" + dateDialog.getTvShowMonth() + "月" + dateDialog.getTvShowTenDays());
                dateDialog.dismiss();
            }
        });
        dateDialog.setAllYearButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvIPlantGainTime.setText("全年");
                dateDialog.dismiss();
            }
        });
    }

    /**
     * 选择地址
     */
    private void pickAddress() {
        // On confirm, the label gets the full address and the four cur fields get its parts; focus
        // then moves to the region label.
        final AddressPickerDialog addressDialog = new AddressPickerDialog(IHavePlantActivity.this);
        addressDialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvIPlantRegion.setText(addressDialog.getCurrentAddress());
                curProvince = addressDialog.getCurrentProvince();
                curCity = addressDialog.getCurrentCity();
                curDistrict = addressDialog.getCurrentDistrict();
                curTown = addressDialog.getCurrentTown();
                addressDialog.dismiss();
                tvIPlantRegion.requestFocus();       //获取焦点
            }
        });
    }

    /**
     * 清空GridView dataList数据
     */
    private void resetPublishPlantContent() {
        // Called after a successful publish. It clears the product fields and both image lists but
        // keeps the contact name and phone, then brings back the upload button.
        acPlantName.setText("");
        etIPlantNumber.setText("");
        tvIPlantGainTime.setText("");
        tvIPlantRegion.setText("");
        etRemark.setText("");
        if (dataList != null) {
            dataList.clear();   //每次进入前将dataList情况然后赋值
        }
        if (tDataList != null) {
            tDataList.clear();
        }
        gridView.setVisibility(View.GONE);
        btnUploadImage.setVisibility(View.VISIBLE);        //显示上传图片按钮
    }

    /**
     * 压缩图片并保存到/upload目录下
     */
    public File dealWithImage(File file) {
        // Runs on the worker thread. It shrinks the image with ImageUtils.getSmallBitmap and
        // writes it to "upload" under external storage as "IMG_" plus the formatted time, the
        // millisecond clock and ".jpg". The millisecond part keeps names distinct when two files
        // are written within the same second.
        Bitmap bm = ImageUtils.getSmallBitmap(file.getAbsolutePath());
        File uploadDir = new File(Environment.getExternalStorageDirectory(), "/upload");
        if (!uploadDir.exists()) {
            uploadDir.mkdirs();
        }
        String time = SDFormat.format(new Date());
        File imageFile = new File(uploadDir, "IMG_" + time + "_" + System.currentTimeMillis() + ".jpg");
        ImageUtils.Bitmap2File(bm, imageFile.getAbsolutePath());
        return imageFile;
    }

    /**
     * 点击上传时候检查所有模块
     */
    private void checkUploadWriteUserInfo() {
        // Checks the fields in order and stops at the first empty one: name, quantity, region,
        // phone, contact. Only then does it check connectivity. Gain time and remark are optional;
        // defaults are applied in requestHTTPUpload.
        String productName = acPlantName.getText().toString();
        String productNumber = etIPlantNumber.getText().toString();
        String gainTime = tvIPlantGainTime.getText().toString();
        String region = tvIPlantRegion.getText().toString();
        String telephone = tvTelphone.getText().toString();
        String name = tvYourname.getText().toString();
        String remark = etRemark.getText().toString();

        boolean isRemarkNull = StringUtil.isNull(remark);
        boolean isGainTimeNull = StringUtil.isNull(gainTime);

        if (StringUtil.isNull(productName)) {
            ToastUtil.showToast(IHavePlantActivity.this, "产品发布的名称不能为空");
        } else if (StringUtil.isNull(productNumber)) {
            ToastUtil.showToast(IHavePlantActivity.this, "产品发布的数量不能为空");
        } else if (StringUtil.isNull(region)) {
            ToastUtil.showToast(IHavePlantActivity.this, "产品的种植区域不能为空");
        } else if (StringUtil.isNull(telephone)) {
            ToastUtil.showToast(IHavePlantActivity.this, "电话号码不能为空");
        } else if (StringUtil.isNull(name)) {
            ToastUtil.showToast(IHavePlantActivity.this, "联系人姓名不能为空");
        } else if (!ConnectionUtil.isOnline(IHavePlantActivity.this)) {  //先检查网络情况
            ToastUtil.showToast(IHavePlantActivity.this, "请连接您的网络");
        } else {
            // The loading dialog stays open through compression and until the request's response
            // or error handler dismisses it.
            loadingDialog.setTitle("产品上传中,请耐心等待...");
            loadingDialog.show();
            doCompressImageInOtherThread(false);
        }
    }

    /**
     * In edit mode only the quantity is required, plus connectivity; name and region already come
     * from the edited supply.
     */
    private void checkModifyWriteUserInfo() {
        String productNumber = etIPlantNumber.getText().toString();
        String remark = etRemark.getText().toString();
        String mutueTime = tvIPlantGainTime.getText().toString();
        if (StringUtil.isNull(remark)) {
            remark = "";
        }
        if (StringUtil.isNull(mutueTime)) {
            mutueTime = "";
        }
        if (StringUtil.isNull(productNumber)) {
            ToastUtil.showToast(IHavePlantActivity.this, "产品发布的数量不能为空");
        } else if (!ConnectionUtil.isOnline(IHavePlantActivity.this)) {
            ToastUtil.showToast(IHavePlantActivity.this, "请连接您的网络");
        } else {
            loadingDialog.setTitle("产品修改中,请耐心等待...");
            loadingDialog.show();
            doCompressImageInOtherThread(true);
        }
    }

    /**
     * 在子线程中压缩图片，最后使用Handler+消息来传递数据
     *
     * @param isModify 是否是修改信息
     */
    private void doCompressImageInOtherThread(final boolean isModify) {
        // Compression runs off the UI thread, and the result is handed back through
        // mUploadHandler. A new listing compresses every real image; an edit compresses only the
        // new local ones. dataList itself is only read here, because the grid adapter shares it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //异步线程执行完毕后，传递消息表明状态，如果是Modify,MSG.WHAT传递为2
                List<File> fileList = new ArrayList<>();
                if (!isModify) {                        //上传或者修改照片
                    for (int i = 0; i < getIntentArrayList(dataList).size(); i++) {

                        File file = new File(getIntentArrayList(dataList).get(i));
                        File outputFile = dealWithImage(file);
                        fileList.add(outputFile);
                    }
                } else {
                    for (int i = 0; i < getUpdateImageList(dataList).size(); i++) {    //对有用的集合进行操作（源集合不能被修改，因为GV适配器用到它了）

                        File file = new File(getUpdateImageList(dataList).get(i));
                        File outputFile = dealWithImage(file);
                        fileList.add(outputFile);
                    }
                }
                Bundle bundle = new Bundle();
                FileListModel model = new FileListModel();
                model.productFiles = fileList;
                // The list travels inside a FileListModel put in the Bundle as a Serializable;
                // handleMessage reads it under the same key.
                bundle.putSerializable("fileListModel", model);
                Message msg = new Message();
                msg.setData(bundle);
                if (!isModify) {        //此时是上传
                    msg.what = 1;
                } else {
                    msg.what = 2;        //此时是修改
                }
                // Posts to the main-thread handler, which calls requestHTTPUpload for what 1 or
                // requestHTTPEditProduct for what 2.
                mUploadHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * 请求HTTP
     */
    private void requestHTTPUpload(List<File> fileList) {
        // The request is built from the current field values. An empty remark becomes "无" and an
        // empty gain time becomes "全年". The user id, name and token come from preferences, the id
        // defaulting to 0. Images go as multipart parts named "fileUp" together with the form map.
        String url = "https://farm-api.example/EasyFarmer/supplyRelease";
        String productName = acPlantName.getText().toString();
        String productNumber = etIPlantNumber.getText().toString();
        String gainTime = tvIPlantGainTime.getText().toString();
        String remark = etRemark.getText().toString();

        boolean isRemarkNull = StringUtil.isNull(remark);
        boolean isGainTimeNull = StringUtil.isNull(gainTime);
        if (isRemarkNull) {
            remark = "无";   //不能为空，否则request会出现NullPointException的问题
        }
        if (isGainTimeNull) {
            gainTime = "全年";
        }
        Map<String, String> mapParams = new HashMap<>();
        mapParams.put("userId", SPUtil.get(IHavePlantActivity.this, "sp_user_loginId", 0).toString());
        mapParams.put("loginName", SPUtil.get(IHavePlantActivity.this, "sp_user_username", "").toString());
        mapParams.put("token", SPUtil.get(IHavePlantActivity.this, "sp_user_token", "").toString());
        mapParams.put("type", "种");
        mapParams.put("productSubordinate", "供给");
        mapParams.put("productName", productName);
        mapParams.put("number", productNumber);
        mapParams.put("mutureTime", gainTime);
        mapParams.put("provinces", curProvince);
        mapParams.put("citys", curCity);
        mapParams.put("countys", curDistrict);
        mapParams.put("towns", curTown);
        mapParams.put("mark", remark);
        final MultipartRequest multipartRequest = new MultipartRequest(url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                ToastUtil.showToast(IHavePlantActivity.this, "与服务器连接出现异常");
            }
        }, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                String status = JsonUtil.getJsonValueByKey(response, "status");
                int statusNum = Integer.parseInt(status);
                // On success the form is reset, the "upload" folder is deleted, and the listing
                // screen opens with the "plant" flag before this activity finishes. A token error
                // logs the user out; any other status shows the server's "message".
                if (statusNum == Constant.REQUEST_SUCCESS_CODE) {
                    resetPublishPlantContent();    //更新完数据后重置界面
                    FileUtils.deleteDirectory(new File(Environment.getExternalStorageDirectory(), "/upload").getAbsolutePath());
                    Intent intent = new Intent(IHavePlantActivity.this, AfterPublishProductListActivity.class);
                    intent.putExtra("plant_or_raise", "plant");
                    app.plantOrRaise = "plant";
                    startActivity(intent);
                    finish();
                } else {
                    if (statusNum == Constant.REQUEST_ERROR_TOKEN_CODE) {
                        CommonMethod.doLogout(IHavePlantActivity.this);
                    } else {
                        String message = JsonUtil.getJsonValueByKey(response, "message");
                        ToastUtil.showToast(IHavePlantActivity.this, message);
                    }
                }
            }
        }, "fileUp", fileList, mapParams) {
        };
        // Volley's DefaultRetryPolicy waits 35000 ms, allows one retry, and grows the timeout by
        // the multiplier. So the retry waits 35000 + 35000 × 1.0 = 70000 ms.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(35000, 1, 1.0f));
        RequestQueueSingleton.getInstance(this).addToRequestQueue(multipartRequest);
    }

    /**
     * 请求是否修改
     */
    private void requestHTTPEditProduct(List<File> fileList) {
        // Sends the edit. The remark defaults to an empty string here and an empty gain time to
        // "全年". The region parts and the queued deleteFileName are included; the product name is
        // not.
        String url = "https://farm-api.example/EasyFarmer/updatePublish";
        String productNumber = etIPlantNumber.getText().toString();
        String remark = etRemark.getText().toString();
        String gainTime = tvIPlantGainTime.getText().toString();

        boolean isRemarkNull = StringUtil.isNull(remark);
        boolean isGainTimeNull = StringUtil.isNull(gainTime);
        if (isRemarkNull) {
            remark = "";   //不能为空，否则request会出现NullPointException的问题
        }
        if (isGainTimeNull) {
            gainTime = "全年";
        }
        //不用判断是否为空了直接传递
        Supply supply = (Supply) getIntent().getSerializableExtra("supply");

        Map<String, String> mapParams = new HashMap<>();
        mapParams.put("productId", String.valueOf(supply.productId));
        mapParams.put("userId", SPUtil.get(IHavePlantActivity.this, "sp_user_loginId", 0).toString());
        mapParams.put("token", SPUtil.get(this, "sp_user_token", "").toString());
        mapParams.put("count", productNumber);
        mapParams.put("mutureDate", gainTime);
        mapParams.put("fileName", deleteFileName);
        mapParams.put("provinces", curProvince);
        mapParams.put("citys", curCity);
        mapParams.put("countys", curDistrict);
        mapParams.put("towns", curTown);
        mapParams.put("productSubordinate", "供给");
        mapParams.put("remark", remark);
        final MultipartRequest multipartRequest = new MultipartRequest(url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                ToastUtil.showToast(IHavePlantActivity.this, "与服务器连接出现异常");
            }
        }, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                String status = JsonUtil.getJsonValueByKey(response, "status");
                int statusNum = Integer.parseInt(status);
                // The edit endpoint reports success as status 201. Then the "upload" folder is
                // deleted and the screen closes; other statuses are handled as in
                // requestHTTPUpload.
                if (statusNum == 201) {        //修改信息成功后删除相关文件
                    FileUtils.deleteDirectory(new File(Environment.getExternalStorageDirectory(), "/upload").getAbsolutePath());
                    ToastUtil.showToast(IHavePlantActivity.this, "修改成功");
                    finish();
                } else {
                    if (statusNum == Constant.REQUEST_ERROR_TOKEN_CODE) {
                        CommonMethod.doLogout(IHavePlantActivity.this);
                    } else {
                        String message = JsonUtil.getJsonValueByKey(response, "message");
                        ToastUtil.showToast(IHavePlantActivity.this, message);
                    }
                }
            }
        }, "fileUp", fileList, mapParams) {
        };
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(35000, 1, 1.0f));
        RequestQueueSingleton.getInstance(this).addToRequestQueue(multipartRequest);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerIHavePlantBroadcast, so no receiver outlives the activity.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * 广播接收者
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        /**
         * After a login broadcast, refreshes the contact fields from preferences, hides the login
         * overlay when a username now exists, and asks the server again whether publishing must be
         * paid for.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String username = SPUtil.get(IHavePlantActivity.this, "sp_user_username", "").toString();
            tvYourname.setText(username);
            tvTelphone.setText(SPUtil.get(IHavePlantActivity.this, "sp_user_phonenumber", "").toString());
            if (StringUtil.isNull(username)) {
                llHideLogin.setVisibility(View.VISIBLE);
            } else {
                llHideLogin.setVisibility(View.GONE);
            }
            requestHTTPCountRelease();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);        //友盟统计
    }

    /**
     * 查询发布权限，决定发布是否需要付费
     */
    private void requestHTTPCountRelease(){
        // Shows the loading dialog and POSTs the token and user id. A need-pay status sets the
        // flag true and a success status sets it false; any other status, a parse failure or a
        // network error leaves the flag as it was, which starts as true.
        loadingDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, "https://farm-api.example/EasyFarmer/countReleaseAuthority", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
               loadingDialog.dismiss();
                try {
                    System.out.println("发布的次数==="+response);
                    int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                    if(status == Constant.REQUEST_PLANT_RAISE_ERROR_NEED_PAY){
                        isPubulishNeedPay =true;
                    }else if(status == Constant.REQUEST_SUCCESS_CODE){
                        isPubulishNeedPay =false;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                Log.e("EasyFarmer", "plant advertise" + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // These form parameters are read when Volley sends the request, so they reflect
                // the preferences at send time; String.valueOf turns the default 0 user id into
                // "0".
                Map<String,String> params = new HashMap<>();
                params.put("token",String.valueOf(SPUtil.get(IHavePlantActivity.this,"sp_user_token","")));
                params.put("userId",String.valueOf(SPUtil.get(IHavePlantActivity.this,"sp_user_loginId",0)));
                return params;
            }
        };
        RequestQueueSingleton.getInstance(IHavePlantActivity.this)
                .addToRequestQueue(request);
    }
}
