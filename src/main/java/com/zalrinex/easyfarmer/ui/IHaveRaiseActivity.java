/*
 * Runs the form for publishing a livestock supply listing, or for editing one when the launching
 * intent carries a Supply under "supply". Image paths live in dataList, with a trailing
 * "camera_default" entry serving as the grid's add cell, and camera, album and delete results all
 * rewrite that list. Every editing action first passes a login and payment gate whose flag
 * requestHTTPCountRelease refreshes on each resume and each login broadcast. Submitting validates
 * the form, re-encodes the images on a worker thread into an upload folder, and hands the files to
 * mUploadHandler, which sends the new-listing or edit request on the main thread.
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
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.android.volley.Response.Listener;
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
 * The lint suppression covers SDFormat, which is built without an explicit locale.
 */
@SuppressLint("SimpleDateFormat")
public class IHaveRaiseActivity extends Activity {

    // ==================================init widget================================
    private RelativeLayout rlParent;
    private ImageView ivIRaiseMenu;
    private ImageView ivIRaiseBack;
    private AutoCompleteTextView acRaiseName;
    private EditText etIRaiseNumber;
    /**
     * lvNumberUnit and its container llNumberUnit form the quantity-with-unit suggestion
     * drop-down; showUnit fills the list and toggles the container as the quantity text changes.
     */
    private ListView lvNumberUnit;
    private LinearLayout llNumberUnit;
    private LinearLayout llRaiseRegion;
    private TextView tvIRaiseGainTime;
    private TextView tvIRaiseRegion;
    private TextView tvTelphone;
    private TextView tvYourname;
    private EditText etRemark;
    private LinearLayout llIRaisePublish;
    private Button btnUploadImage;

    /**
     * The adapter is given this same dataList instance, so a change to dataList followed by
     * setAdapter or notifyDataSetChanged redraws the grid.
     */
    private GridImageAdapter gridImageAdapter;
    private GridView gridView;
    /**
     * Image paths shown in the grid, in order; while fewer than five images are held, the string
     * "camera_default" is kept as the last entry and drawn as the add-image cell. In edit mode it
     * also holds the strings from the supply's image list.
     */
    private ArrayList<String> dataList;
    /**
     * Last list returned by AlbumActivity; it is copied into dataList and cleared on reset.
     */
    private ArrayList<String> tDataList;

    // 没有登陆时候给予的提示
    private LinearLayout llHideLogin;

    // loading Dialog
    private LoadingDialog loadingDialog;

    /**
     * Pattern used by dealWithImage for upload file names, followed there by an underscore and the
     * epoch milliseconds.
     */
    private SimpleDateFormat SDFormat;

    // 拍照的uri
    private Uri uri;

    // android-universal-image-loader
    private ImageLoader loader;
    /**
     * Shared display options: images are decoded to the exact view size in RGB_565 with a loading
     * drawable, and cached in memory and on disc.
     */
    private DisplayImageOptions options;

    // 是否在编辑界面添加过图片
    private boolean isAddEditorImage = false;

    // application class
    private MyApplication app;
    //地址的代码
    private String curProvince;
    /**
     * curProvince, curCity, curDistrict and curTown are sent as the provinces, citys, countys and
     * towns parameters; they are set by the address picker or, in edit mode, copied from the
     * Supply, and stay null until one of those runs.
     */
    private String curTown;
    private String curDistrict;
    private String curCity;
    //注册广播接受者
    private BroadcastReceiver mBroadcastReceiver;
    //TextView
    private TextView tvRaisePublishText;
    //编辑要删除的文件的名字
    private String deleteFileName="";
    //判断是否登录后需要付款
    private boolean isPubulishNeedPay = true;
    /**
     * Order matters: initWidget creates dataList and binds the views before loadUpdateData fills
     * them, and loadUpdateData replaces the publish button listener that initWidget installed when
     * the screen is in edit mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ihave_raise);
        //防止FileUriExposedException异常
        StrictMode.VmPolicy.Builder newBuilder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(newBuilder.build());
        newBuilder.detectFileUriExposure();

        // add activity to ExitApplicationclass
        ExitApplication.getInstance().addActivity(this);
        SDFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        app = (MyApplication) getApplication();
        initWidget();
        initAutoCompleTextView();
        //加载更新的信息
        loadUpdateData();

        //注册一个广播接收者
        registerLoginBroadcast();
    }
    //加载更新数据
    private void loadUpdateData(){

        Intent intent = getIntent();
        // A non-null Supply switches the screen into edit mode: the fields are prefilled, the
        // product name is locked, and the bottom button is rewired to editRaiseOnClickListener,
        // which validates only the quantity and ends in requestHTTPEditProduct.
        Supply supply = (Supply) intent.getSerializableExtra("supply");
        if(supply!=null){
          //根据更新的内容对控件进行输入
          acRaiseName.setFocusable(false);
          acRaiseName.setText(supply.productName);
          etIRaiseNumber.setText(supply.count);
          tvIRaiseGainTime.setText(supply.mutureDate);
          // The region text is the four parts joined with no separator, while each part is also
          // kept separately for the request.
          tvIRaiseRegion.setText(supply.provinces+supply.citys+supply.countys+supply.towns);
          curProvince = supply.provinces;
          curCity = supply.citys;
          curDistrict = supply.countys;
          curTown = supply.towns;
          tvTelphone.setText(supply.phoneNumber);
          tvYourname.setText(supply.userName);
          etRemark.setText(supply.mark);
          tvRaisePublishText.setText("确认修改");
          // Replaces the listener set in initWidget, so in edit mode this button checks login but
          // not the payment flag.
          llIRaisePublish.setOnClickListener(editRaiseOnClickListener);
            // Guards against appending the supply's images a second time if this method runs again
            // on the same instance.
            if(!isAddEditorImage){
                for(int i = 0 ; i < supply.imgList.size() ; i++) {
                    //把要编辑的产品已有的图片加入列表
                    dataList.add(supply.imgList.get(i));
                    System.out.println("图片的路径为:"+supply.imgList.get(i));
                    System.out.println("图片的路径为:"+StringUtil.splitImageName(supply.imgList.get(i)));
                }
                //添加一个默认的图片
                if (dataList.size() < 5) {
                    dataList.add("camera_default");
                }
                isAddEditorImage = true;
            }
        }else{
            tvRaisePublishText.setText("确认发布");
            llIRaisePublish.setOnClickListener(iHaveRaiseOnClickListener);
        }
    }

    /**
     * 注册一个登录状态的广播接受者
     */
    private void registerLoginBroadcast(){
        // The receiver refreshes the contact fields whenever the login action is broadcast; it is
        // unregistered in onDestroy.
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter() ;
        intentFilter.addAction("com.zalrinex.easyfarmer.islogin.action") ;
        registerReceiver(mBroadcastReceiver, intentFilter) ;
    }
    @Override
    public void onPause() {
        super.onPause();
        //友盟统计
        MobclickAgent.onPause(this);
    }

    /**
     * Android delivers onActivityResult before onResume when returning from the camera, album or
     * delete screens, so the visibility check below sees the updated dataList; the publish quota
     * is also re-queried every time the screen comes back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //友盟统计
        MobclickAgent.onResume(this);
        //发布的次数，决定发布是否需要付费
        requestHTTPCountRelease();

        // With no entries at all the grid is hidden in favour of the upload button; a list holding
        // only the placeholder still counts as non-empty and shows the grid.
        if (dataList.size() <= 0) {
            gridView.setVisibility(View.GONE);
            btnUploadImage.setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            btnUploadImage.setVisibility(View.GONE);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initWidget() {

        // Created first because requestHTTPCountRelease shows it from onResume, which runs after
        // onCreate.
        loadingDialog = new LoadingDialog(IHaveRaiseActivity.this);
        // android-universal-image-loader
        loader = ImageLoader.getInstance();
        // 创建出DisplayImageOptions对象，用于针对一条图片的解析的配置信息
        options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.pic_loading).cacheInMemory(true)
                .cacheOnDisc(true).build();

        // Must exist before loadUpdateData and onResume read it.
        dataList = new ArrayList<String>();
        gridView = (GridView) findViewById(R.id.gridview_image);
        gridImageAdapter = new GridImageAdapter(IHaveRaiseActivity.this,
                dataList, loader, options);
        gridView.setAdapter(gridImageAdapter);
        initGridViewListener();


        llHideLogin = (LinearLayout) findViewById(R.id.ll_hide_login);
        rlParent = (RelativeLayout) findViewById(R.id.i_have_raise_parent);
        ivIRaiseMenu = (ImageView) findViewById(R.id.i_raise_menu);
        ivIRaiseBack = (ImageView) findViewById(R.id.i_raise_back);
        acRaiseName = (AutoCompleteTextView) findViewById(R.id.i_raise_name);
        etIRaiseNumber = (EditText) findViewById(R.id.i_raise_number);
        lvNumberUnit = (ListView) findViewById(R.id.lv_number);
        llNumberUnit = (LinearLayout) findViewById(R.id.ll_number_unit);
        tvIRaiseGainTime = (TextView) findViewById(R.id.i_raise_gain_time);
        tvIRaiseRegion = (TextView) findViewById(R.id.i_raise_region);
        tvTelphone = (TextView) findViewById(R.id.i_raise_phone);
        tvYourname = (TextView) findViewById(R.id.i_raise_your_name);
        btnUploadImage = (Button) findViewById(R.id.btn_upload_img);
        etRemark = (EditText) findViewById(R.id.i_raise_et_remark);
        llIRaisePublish = (LinearLayout) findViewById(R.id.i_raise_ll_publish);
        tvRaisePublishText = (TextView) findViewById(R.id.tv_raise_publish_text);
        // One shared listener serves all these views and dispatches on the view id.
        rlParent.setOnClickListener(iHaveRaiseOnClickListener);
        ivIRaiseMenu.setOnClickListener(iHaveRaiseOnClickListener);
        ivIRaiseBack.setOnClickListener(iHaveRaiseOnClickListener);
        tvIRaiseGainTime.setOnClickListener(iHaveRaiseOnClickListener);
        llIRaisePublish.setOnClickListener(iHaveRaiseOnClickListener);
        btnUploadImage.setOnClickListener(iHaveRaiseOnClickListener);
        llRaiseRegion = (LinearLayout) findViewById(R.id.ll_raise_region);
        llRaiseRegion.setOnClickListener(iHaveRaiseOnClickListener);
        // Contact name and phone come from stored login data; they are empty strings when nobody
        // is logged in and are refreshed by MyBroadcastReceiver.
        tvYourname.setText(SPUtil.get(IHaveRaiseActivity.this, "sp_user_username",
                "").toString());
        tvTelphone.setText(SPUtil
                .get(IHaveRaiseActivity.this, "sp_user_phonenumber", "")
                .toString());

        // 设置输入数据改变之后监听事件
        etIRaiseNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit of the quantity rebuilds the unit suggestions from the current text.
                showUnit();
            }
        });

        // 登陆用户信息（联系人以及电话）
        if (SPUtil.get(IHaveRaiseActivity.this, "sp_user_token", "").toString()
                .equals("")) {
            // The login overlay appears only when no token is stored; clicking it opens the login
            // screen.
            llHideLogin.setVisibility(View.VISIBLE);
            llHideLogin.setOnClickListener(iHaveRaiseOnClickListener);
        }

        // 提示信息设置大小
        acRaiseName.setHint(new SpannableString(StringUtil
                .setHintTextSize("不超过15个字")));
        tvIRaiseGainTime.setHint(new SpannableString(StringUtil
                .setHintTextSize("全年可不填")));

        // Returning true consumes the touch, so the field cannot be focused or typed in while
        // isPubulishNeedPay() reports a block; that call also opens the login or payment screen as
        // a side effect.
        acRaiseName.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isPubulishNeedPay()) {
                    return true ;
                }
                return false;
            }
        });

        // Same login and payment gate as the name field.
        etIRaiseNumber.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isPubulishNeedPay()) {
                    return true ;
                }
                return false;
            }
        });

        etRemark.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isPubulishNeedPay()) {
                    return true ;
                }
                return false;
            }
        });
    }

    /**
     * 给gridiamegview初始化监听器
     */
    private void initGridViewListener() {
        // Clicks on the placeholder open the source chooser; clicks on a real image open
        // ImageDelActivity with its position and path, and the result comes back under
        // DELETE_IMAGE.
        gridView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The placeholder is recognised only in the last position, matching how every path
                // that edits dataList keeps it at the end.
                if (dataList.get(position).contains("camera_default") && position == dataList.size() - 1) { // 点击的是"增加按钮"
                    // With the placeholder last, dataList.size() - 1 counts the real images: size
                    // 4 means 3 images and opens the chooser.
                    if (dataList.size() - 1 != 5) { // 已有5张图片时不再弹出选择框
                        showSelectImageDialog();
                    } else {
                        Intent intent = new Intent(IHaveRaiseActivity.this,
                                ImageDelActivity.class);
                        intent.putExtra("position",
                                position);
                        intent.putExtra(
                                "path",
                                dataList.get(position));
                        startActivityForResult(intent, Constant.DELETE_IMAGE);
                    }
                } else {// 点击的是列表图片
                    Intent intent = new Intent(
                            IHaveRaiseActivity.this,
                            ImageDelActivity.class);
                    intent.putExtra("position",
                            position);
                    intent.putExtra(
                            "path",
                            dataList.get(position));
                    startActivityForResult(
                            intent, Constant.DELETE_IMAGE);
                }
            }
        });

    }

    /**
     * 初始化autoCompleTextView
     */
    private void initAutoCompleTextView() {
        // CustomArrayAdapter supplies the suggestions shown under the product name field.
        CustomArrayAdapter curstomArrayAdapter = new CustomArrayAdapter(
                IHaveRaiseActivity.this, 1);
        acRaiseName.setAdapter(curstomArrayAdapter);
    }
    /**
     * 根据实际数值让数量单位可见
     */
    private void showUnit(){
        final String value = etIRaiseNumber.getText().toString() ;
        // Only a purely numeric quantity gets suggestions: typing 12 offers 12只, 12头 and 12匹, and
        // picking one writes it back into the field.
        if (StringUtil.isAllNumber(value)) {
            llNumberUnit.setVisibility(View.VISIBLE);
            final String[] strUnit = new String[]{value+"只", value+"头", value+"匹"};
            ArrayAdapter<String> unitAdapter = new ArrayAdapter<String>(IHaveRaiseActivity.this, R.layout.lv_item_number_unit, R.id.tv_number_unit, strUnit);
            lvNumberUnit.setAdapter(unitAdapter);
            //添加lvNumberUnitListner
            lvNumberUnit.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    // setText fires afterTextChanged, which calls showUnit again with the suffixed
                    // text; if StringUtil.isAllNumber rejects that text, the else branch hides the
                    // list as well.
                    etIRaiseNumber.setText(strUnit[position]);
                    llNumberUnit.setVisibility(View.GONE);
                }
            });
        }else {
            llNumberUnit.setVisibility(View.GONE);
        }
        //失去焦点时隐藏单位列表
        etIRaiseNumber.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // This listener is set again on every text change; losing focus hides the list
                // whatever the value.
                if (!hasFocus) {
                    llNumberUnit.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 判断发布是否需要付款
     */
    private boolean isPubulishNeedPay(){
        // Returns true when an action must be blocked: with no stored token it opens the login
        // screen (passing false), otherwise it opens the payment screen while the
        // isPubulishNeedPay field is set. It returns false only for a logged-in user whose last
        // quota check cleared the flag.
        String userToken = SPUtil.get(this, "sp_user_token","").toString() ;
        if (userToken.equals("")) {
            CommonMethod.turnToLoginActivity(this,false);
            return true ;
        }else {
            // The field starts as true, so until requestHTTPCountRelease receives a success status
            // every guarded action leads to the payment screen.
            if (isPubulishNeedPay) {
                startActivity(new Intent(this,PlantOrRaisePublishPayActivity.class)) ;
                return true ;
            }
        }

        return false ;
    }

    /**
     * 点击拍照的触发事件
     */
    private void uploadImageEvent() {
        // Chooser reached from the upload button while the grid is hidden; item 0 takes a photo
        // and item 1 opens the album.
        new AlertDialog.Builder(IHaveRaiseActivity.this).setItems(
                new String[] { "拍照", "从图库选择" },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case 0:
                                //检查手机是否具有拍照权限
                                AndPermission.with(IHaveRaiseActivity.this)
                                        .permission(Manifest.permission.CAMERA)// 添加一组权限。
                                        .onGranted(new Action() {
                                            @Override
                                            public void onAction(List<String> permissions) {
                                                // Runs only after camera permission is granted; the
                                                // photo is written to Constant.FILE_PATH and read
                                                // back through uri under TAKE_PICTURE_FROM_CAMERA.
                                                Intent intent = new Intent();
                                                // 指定开启系统相机的Action
                                                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                // 创建File对象用于存储拍照后的图片
                                                File file = new File(Constant.FILE_PATH);
                                                // Removing an earlier capture at the same path makes
                                                // the camera app write a fresh file there.
                                                if (file.exists()) {
                                                    file.delete();
                                                }
                                                // uri is a field because onActivityResult needs it
                                                // after the camera app returns.
                                                uri = Uri.fromFile(file);
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                                startActivityForResult(intent, Constant.TAKE_PICTURE_FROM_CAMERA);
                                            }

                                        })
                                        .onDenied(new Action() {
                                            @Override
                                            public void onAction(List<String> permissions) {
                                                // When the user has chosen never to be asked again,
                                                // no runtime prompt can appear, so the app's
                                                // settings page is opened instead.
                                                if (AndPermission.hasAlwaysDeniedPermission(IHaveRaiseActivity.this, permissions)) {
                                                    // 这些权限被用户总是拒绝。
                                                    startAppSettingActivity(IHaveRaiseActivity.this);
                                                } else {
                                                    ToastUtil.showToast(IHaveRaiseActivity.this, "拒绝手机权限，无法拍摄图片");
                                                }
                                            }
                                        })
                                        .start();
                                dialog.dismiss();
                                break;
                            case 1:
                                // This path does not request storage permission and passes an
                                // empty bundle, so the album starts without the current images;
                                // its returned list still replaces dataList.
                                Intent intent = new Intent(
                                        IHaveRaiseActivity.this,
                                        AlbumActivity.class);
                                Bundle bundle = new Bundle();
                                Constant.WHAT_ATY="i_have_raise_activity";
                                intent.putExtras(bundle);
                                startActivityForResult(intent, Constant.TAKE_PICTURE_FROM_GALLERY);
                                dialog.dismiss();
                                break;
                        }
                    }

                }).show();

    }
    /**
     * 跳转到本应用的系统设置详情页
     */
    private void startAppSettingActivity(Activity context) {
        // Opens this app's system settings page so the user can grant a permission that was
        // permanently denied; the no-history and exclude-from-recents flags keep that page out of
        // the back stack and the task list.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivityForResult(intent, 200);
    }

    /**
     * id为100,200,300
     * 100：判断由照相返回
     * 200：判断由从图库返回
     * 300：判断由删除图片返回
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results from any of the three screens are ignored, leaving dataList
        // untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 相机拍摄的返回结果
                case Constant.TAKE_PICTURE_FROM_CAMERA:
                    // Without mounted external storage the photo is dropped and this method
                    // returns before calling super.
                    if (!Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        return;
                    }
                    // The captured file is decoded through ImageUtils.getUriBitmap with size
                    // arguments 400 and 400 and saved again by FileUtils.saveBitToSD under a
                    // millisecond-stamped name; the returned path, not the camera file, is what
                    // enters dataList.
                    Bitmap bitmap = ImageUtils.getUriBitmap(
                            IHaveRaiseActivity.this, uri, 400, 400);
                    String Imagepath = FileUtils.saveBitToSD(bitmap,
                            System.currentTimeMillis() + ".jpg");

                    //去掉camera_default，然后再添加，这样就防止多个传入
                    for (int i = 0; i < dataList.size(); i++) {
                        // Because the placeholder sits at the end, removing the last element drops
                        // it: [a, b, camera_default] becomes [a, b] before the new path is added.
                        if (dataList.get(i).contains("camera_default")) {
                            dataList.remove(dataList.size() - 1);
                        }
                    }

                    // [a, b] plus photo c gives [a, b, c, camera_default]; a fifth photo leaves no
                    // placeholder.
                    dataList.add(Imagepath);
                    // add camera_default icon again
                    if (dataList.size() < 5) {
                        dataList.add("camera_default");
                    }

                    // Setting the same adapter again forces the grid to rebuild its cells from the
                    // changed list.
                    gridView.setAdapter(gridImageAdapter);
                    break;


                case Constant.TAKE_PICTURE_FROM_GALLERY:
                    // The album returns a full list, so dataList is cleared and rebuilt from it
                    // rather than appended to; a missing list leaves dataList empty, and onResume
                    // then hides the grid.
                    tDataList = (ArrayList<String>) data.getExtras()
                            .getSerializable("dataList");
                    dataList.clear();

                    if (tDataList != null) {
                        for (int i = 0; i < tDataList.size(); i++) {
                            dataList.add(tDataList.get(i));
                        }
                        // 添加一个默认的图片
                        if (dataList.size() < 5) {
                            dataList.add("camera_default");
                        }

                    }
                    gridView.setAdapter(gridImageAdapter);
                    break;

                case Constant.DELETE_IMAGE:
                    //点击删除的时候触发
                    int position = data.getIntExtra("position", -1);
                    //拿到删除的文件的名字
                    String delFileName = data.getStringExtra("delFileName");
                    //如果名字不空，则添加
                    if(!delFileName.equals("")) {
                        // Names accumulate with a trailing comma, so a.jpg then b.jpg gives
                        // "a.jpg,b.jpg,", which requestHTTPEditProduct sends as fileName.
                        deleteFileName = deleteFileName+delFileName + ",";
                    }

                    // Removes the entry at the position ImageDelActivity sends back, the same
                    // position passed to it from initGridViewListener.
                    dataList.remove(position);

                    //如果少于5张图片，则在末尾添加camera_default
                    if (dataList.size() < 5) {
                        // A placeholder is appended and then de-duplicated: from [a, b, c,
                        // camera_default], removing b gives [a, c, camera_default,
                        // camera_default], and the count of 2 removes the one at size - 2.
                        // Deleting from five images needs no de-duplication.
                        dataList.add(dataList.size(), "camera_default");
                        int count = 0;
                        for (int i = 0; i < dataList.size(); i++) {
                            if (dataList.get(i).contains("camera_default"))
                                count++;
                        }
                        // 已经有默认图片时，去掉重复添加的那一张
                        if (count >= 2) {
                            dataList.remove(dataList.size() - 2);
                        }
                    }
                    // The adapter holds dataList itself, so notifying it is enough here.
                    gridImageAdapter.notifyDataSetChanged();

                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 自定义dialog,选取拍照或者从图片库选择
     */
    private void showSelectImageDialog() {
        // Chooser shown from the grid's add cell; it asks for storage permission before the album
        // and sends the current images to it.
        final Dialog picAddDialog = new Dialog(IHaveRaiseActivity.this,
                R.style.dialog);
        View picAddInflate = View.inflate(IHaveRaiseActivity.this,
                R.layout.item_dialog_camera, null);
        TextView tvPicAddCamera = (TextView) picAddInflate
                .findViewById(R.id.camera);
        tvPicAddCamera.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //从照相机中获取
                AndPermission.with(IHaveRaiseActivity.this)
                        .permission(Manifest.permission.CAMERA)// 添加一组权限。
                        .onGranted(new Action() {
                            @Override
                            public void onAction(List<String> permissions) {
                                Intent intent = new Intent();
                                // 指定开启系统相机的Action
                                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // 创建File对象用于存储拍照后的图片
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
                                if (AndPermission.hasAlwaysDeniedPermission(IHaveRaiseActivity.this, permissions)) {
                                    // 这些权限被用户总是拒绝。
                                    startAppSettingActivity(IHaveRaiseActivity.this);
                                } else {
                                    ToastUtil.showToast(IHaveRaiseActivity.this, "拒绝手机权限，无法拍摄图片");
                                }
                            }
                        })
                        .start();
                // Dismissed as soon as the permission request starts, without waiting for its
                // outcome.
                picAddDialog.dismiss();
            }
        });
        TextView tvPicAddMapStorage = (TextView) picAddInflate
                .findViewById(R.id.mapstorage);
        tvPicAddMapStorage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //从图库中获取
                AndPermission.with(IHaveRaiseActivity.this)
                        .permission(Manifest.permission.READ_EXTERNAL_STORAGE)// 添加一组权限。
                        .onGranted(new Action() {
                            @Override
                            public void onAction(List<String> permissions) {
                                Intent intent = new Intent(
                                        IHaveRaiseActivity.this,
                                        AlbumActivity.class);
                                Bundle bundle = new Bundle();
                                // Sends the current paths without the placeholder; the album's
                                // result then replaces dataList under TAKE_PICTURE_FROM_GALLERY.
                                bundle.putStringArrayList("dataList",
                                        getIntentArrayList(dataList));
                                Constant.WHAT_ATY="i_have_raise_activity";
                                intent.putExtras(bundle);
                                startActivityForResult(intent, Constant.TAKE_PICTURE_FROM_GALLERY);
                            }

                        })
                        .onDenied(new Action() {
                            @Override
                            public void onAction(List<String> permissions) {
                                if (AndPermission.hasAlwaysDeniedPermission(IHaveRaiseActivity.this, permissions)) {
                                    // 这些权限被用户总是拒绝。
                                    startAppSettingActivity(IHaveRaiseActivity.this);
                                } else {
                                    ToastUtil.showToast(IHaveRaiseActivity.this, "拒绝手机权限，无法选择图片");
                                }
                            }
                        })
                        .start();
                picAddDialog.dismiss();
            }
        });
        TextView tvPicAddCancel = (TextView) picAddInflate
                .findViewById(R.id.cancel);
        tvPicAddCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                picAddDialog.dismiss();
            }
        });
        picAddDialog.setContentView(picAddInflate);
        picAddDialog.show();
    }

    /**
     * As a field initializer it exists from construction, so initWidget can attach it during
     * onCreate.
     */
    private android.view.View.OnClickListener iHaveRaiseOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.i_raise_menu: // 菜单
                    Intent intent = new Intent(IHaveRaiseActivity.this,
                            PersonalCenterActivity.class);
                    startActivity(intent);
                    break;
                case R.id.i_raise_back:
                    finish();
                    break;
                case R.id.ll_raise_region:// 地点选择
                    // Each editing action stops here, with the login or payment screen opened,
                    // until isPubulishNeedPay() returns false.
                    if (isPubulishNeedPay()) {
                        return ;
                    }
                    pickAddress();
                    break;
                case R.id.i_raise_region:// 地点选择
                    if (isPubulishNeedPay()) {
                        return ;
                    }
                    pickAddress();
                    break;
                case R.id.i_raise_gain_time:// 获取时间点击事件
                    if (isPubulishNeedPay()) {
                        return ;
                    }
                    pickGainTime();
                    break;

                // Publishing checks the token first, opening the login screen with true, then
                // reads the quota flag directly; only with both clear do validation and upload
                // start.
                case R.id.i_raise_ll_publish:// 发布事件
                    String userToken = SPUtil.get(IHaveRaiseActivity.this, "sp_user_token","").toString();
                    if (TextUtils.isEmpty(userToken)) {
                        ToastUtil.showToast(IHaveRaiseActivity.this,"登录后才能发布");
                        CommonMethod.turnToLoginActivity(IHaveRaiseActivity.this,true) ;
                    }else {
                        if(isPubulishNeedPay){
                            //跳转到付费页面
                            Intent payIntent = new Intent(IHaveRaiseActivity.this,PlantOrRaisePublishPayActivity.class) ;
                            startActivity(payIntent); ;
                        }else{
                            //普通账号发布
                            checkUploadWriteUserInfo();
                        }
                    }

                    break;
                case R.id.ll_hide_login:// 登陆点击跳转
                    CommonMethod.turnToLoginActivity(IHaveRaiseActivity.this,true) ;
                    break;
                case R.id.btn_upload_img:// 上传图片点击事件
                    if (isPubulishNeedPay()) {
                        return ;
                    }
                    uploadImageEvent();
                    break;
                case R.id.i_have_raise_parent:
                    llNumberUnit.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };
    //编辑事件
    private android.view.View.OnClickListener editRaiseOnClickListener = new OnClickListener() {

        // Handles only the bottom button, skips the payment check, and runs the lighter edit
        // validation.
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.i_raise_ll_publish:// 发布事件
                    String userToken = SPUtil.get(IHaveRaiseActivity.this, "sp_user_token","").toString();
                    if (userToken.equals("")) {
                        ToastUtil.showToast(IHaveRaiseActivity.this,"登录后才能修改");
                        CommonMethod.turnToLoginActivity(IHaveRaiseActivity.this,true) ;
                    }else {
                        //普通账号修改
                        checkModifyWriteUserInfo() ;
                    }
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * 添加地址 ---地址选择控件
     */
    private void pickAddress() {

        // The picker's confirm button copies its display address to the region text and each part
        // to the cur fields that the requests send.
        final AddressPickerDialog addressDialog = new AddressPickerDialog(
                IHaveRaiseActivity.this);
        addressDialog
                .setPositiveButton(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        tvIRaiseRegion.setText(addressDialog
                                .getCurrentAddress());
                        curProvince = addressDialog.getCurrentProvince();
                        curCity = addressDialog.getCurrentCity();
                        curDistrict = addressDialog.getCurrentDistrict();
                        curTown = addressDialog.getCurrentTown();
                        addressDialog.dismiss();
                        //获得焦点
                        tvIRaiseRegion.requestFocus();
                    }
                });
    }

    /**
     * 获取时间日期控件
     */
    private void pickGainTime() {
        final DateDialog dateDialog = new DateDialog(IHaveRaiseActivity.this);
        dateDialog.setPositiveButton(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The text is the year, 年, the month, 月 and DateDialog's ten-day period; the
                // whole-year button writes 全年, the same value the requests send for an empty time.
                tvIRaiseGainTime.setText(dateDialog.getTvShowYear() + "年"
                        + dateDialog.getTvShowMonth() + "月"
                        + dateDialog.getTvShowTenDays());
                dateDialog.dismiss();
            }
        });
        dateDialog.setAllYearButton(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tvIRaiseGainTime.setText("全年");
                dateDialog.dismiss();
            }
        });
    }
    //广播接收者
    private class MyBroadcastReceiver extends BroadcastReceiver {

        /**
         * Refreshes the contact fields from stored login data, shows the login overlay while the
         * stored username is empty, and re-queries the quota because the payment status depends on
         * the account.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String username = SPUtil.get(IHaveRaiseActivity.this,
                    "sp_user_username", "").toString();
            tvYourname.setText(username);
            tvTelphone.setText(SPUtil.get(IHaveRaiseActivity.this,
                    "sp_user_phonenumber", "").toString());
            if (StringUtil.isNull(username)) {
                llHideLogin.setVisibility(View.VISIBLE);
            } else {
                llHideLogin.setVisibility(View.GONE);
            }

            //登录状态变化后重新查询发布次数
            requestHTTPCountRelease();

        }
    }
    /**
     * Clears the form after a successful publish; the grid is hidden directly because onResume's
     * visibility check does not run at this point. The contact fields and the cur address parts
     * keep their values.
     */
    private void resetPublishRaiseContent() {
        acRaiseName.setText("");
        etIRaiseNumber.setText("");
        tvIRaiseGainTime.setText("");
        tvIRaiseRegion.setText("");
        etRemark.setText("");
        if (dataList != null) {
            dataList.clear();
        }
        if (tDataList != null) {
            tDataList.clear();
        }
        gridView.setVisibility(View.GONE);
        btnUploadImage.setVisibility(View.VISIBLE);
    }

    // 检查数据是否正确
    private void checkUploadWriteUserInfo() {

        String productName = acRaiseName.getText().toString();
        String productNumber = etIRaiseNumber.getText().toString();
        String productRegion = tvIRaiseRegion.getText().toString();
        String contactNum = tvTelphone.getText().toString();
        String yourName = tvYourname.getText().toString();

        // Checks run in order and only the first failure is reported: an empty name together with
        // an empty region shows only the name message.
        if (StringUtil.isNull(productName)) {
            ToastUtil.showToast(IHaveRaiseActivity.this, "产品发布的名称不能为空");
        } else if (StringUtil.isNull(productNumber)) {
            ToastUtil.showToast(IHaveRaiseActivity.this, "产品发布的数量不能为空");
        } else if (StringUtil.isNull(productRegion)) {
            ToastUtil.showToast(IHaveRaiseActivity.this, "产品的种植区域不能为空");
        } else if (StringUtil.isNull(contactNum)) {
            ToastUtil.showToast(IHaveRaiseActivity.this, "电话号码不能为空");
        } else if (StringUtil.isNull(yourName)) {
            ToastUtil.showToast(IHaveRaiseActivity.this, "联系人姓名不能为空");
        } else if (!ConnectionUtil.isOnline(IHaveRaiseActivity.this)) {
            ToastUtil.showToast(IHaveRaiseActivity.this, "请连接您的网络");
        } else {

            // Upload Products Information
            loadingDialog.setTitle("产品上传中,请耐心等待...");
            // The dialog stays up through the background compression and is dismissed by the
            // request callbacks.
            loadingDialog.show();
            // false selects the new-listing path: every non-placeholder entry is re-encoded and
            // sent by requestHTTPUploadProduct.
            doCompressImageInOtherThread(false);
        }
    }
    /**
     * 检验修改内容的数据正确性
     */
    private void checkModifyWriteUserInfo() {
        // Edit validation checks only the quantity and the network; the name is locked and the
        // other fields were prefilled.
        String productNumber = etIRaiseNumber.getText().toString();
        if (StringUtil.isNull(productNumber)) {
            ToastUtil.showToast(IHaveRaiseActivity.this, "产品发布的数量不能为空");
        } else if (!ConnectionUtil.isOnline(IHaveRaiseActivity.this)) {
            ToastUtil.showToast(IHaveRaiseActivity.this, "请连接您的网络");
        } else {

            // Upload Products Information
            loadingDialog.setTitle("产品修改中,请耐心等待...");
            loadingDialog.show();
            doCompressImageInOtherThread(true);
        }
    }

    /**
     * 开启子线程压缩图片
     */
    private void doCompressImageInOtherThread(final boolean isModify) {
        // Image decoding and writing run off the main thread; the resulting files go back through
        // mUploadHandler, because the request code reads view text and dismisses the dialog.
        new Thread(new Runnable() {

            @Override
            public void run() {

                List<File> productFiles = new ArrayList<File>();
                // New listings re-encode every entry without default in it; edits re-encode only
                // the entries chosen by getUpdateImageList.
                if (!isModify) {
                    ArrayList<String> intentArrayList = getIntentArrayList(dataList);
                    for (int i = 0; i < intentArrayList.size(); i++) {
                        File image = new File(intentArrayList.get(i));
                        File productFile = dealWithImage(image);
                        productFiles.add(productFile);

                    }
                }else {
                    ArrayList<String> updateImageList = getUpdateImageList(dataList);
                    for (int i = 0; i < updateImageList.size(); i++) {
                        File image = new File(updateImageList.get(i));
                        File productFile = dealWithImage(image);
                        productFiles.add(productFile);
                    }
                }

                Bundle bundle = new Bundle();
                FileListModel fileListModel = new FileListModel();
                fileListModel.productFiles = productFiles;
                bundle.putSerializable("fileListModel", fileListModel);
                // what = 1 routes to requestHTTPUploadProduct and what = 2 to
                // requestHTTPEditProduct in handleMessage.
                Message msg = new Message();
                msg.setData(bundle);
                if (!isModify) {
                    msg.what = 1;
                }else {
                    msg.what = 2;
                }

                mUploadHandler.sendMessage(msg);

            }
        }).start();

    }

    /**
     * 上传信息会服务器
     */
    private void requestHTTPUploadProduct(List<File> productFiles) {

        // The form is read when the handler calls this method, so the values are those present
        // once compression finishes, not when the button was pressed.
        String productName = acRaiseName.getText().toString();
        String productNumber = etIRaiseNumber.getText().toString();
        String productTime = tvIRaiseGainTime.getText().toString();
        String remark = etRemark.getText().toString();

        // Validate Data
        if (StringUtil.isNull(remark)) {
            // An empty remark is sent as 无, and below an empty maturing time is sent as 全年.
            remark = "无";
        }

        if (StringUtil.isNull(productTime)) {
            productTime = "全年";
        }

        // type 养 and productSubordinate 供给 are fixed for this screen; the address parts come from
        // the cur fields, not from the region text.
        Map<String, String> params = new HashMap<String, String>();
        // A missing login id defaults to 0 and is sent as "0".
        params.put("userId", SPUtil.get(IHaveRaiseActivity.this, "sp_user_loginId",0).toString());
        params.put("loginName", SPUtil.get(IHaveRaiseActivity.this, "sp_user_username", "").toString());
        params.put("type", "养");
        params.put("token",SPUtil.get(IHaveRaiseActivity.this, "sp_user_token", "").toString());
        params.put("productSubordinate", "供给");
        params.put("productName", productName);
        params.put("number", productNumber);
        params.put("mutureTime", productTime);
        params.put("provinces", curProvince);
        params.put("citys", curCity);
        params.put("countys", curDistrict);
        params.put("towns", curTown);
        params.put("mark", remark);

        // Posts the form map and the compressed files, under the part name fileUp, as one
        // multipart request.
        String url ="https://api.farm-service.example/EasyFarmer/supplyRelease";
        MultipartRequest multipartRequest = new MultipartRequest(url,
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingDialog.dismiss();
                        String errorMessage = "与服务器连接出现异常";
                        ToastUtil.showToast(IHaveRaiseActivity.this,
                                errorMessage);

                    }
                }, new Listener<String>() {

            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                // The status picks the outcome: the success code resets the form, deletes the
                // upload folder and opens AfterPublishProductListActivity; the token-error code
                // logs the user out; any other status shows the server's message.
                int responseStatus = Integer.parseInt(JsonUtil
                        .getJsonValueByKey(response, "status"));
                if (responseStatus == Constant.REQUEST_SUCCESS_CODE) {
                    // 1：重置发布界面 2 ：进入发布成功后的列表页面
                    resetPublishRaiseContent();
                    // 删除文件夹中的照片
                    FileUtils.deleteDirectory(new File(Environment.getExternalStorageDirectory(), "/upload").getAbsolutePath());
                    Intent intent = new Intent(
                            IHaveRaiseActivity.this,
                            AfterPublishProductListActivity.class);
                    intent.putExtra("plant_or_raise", "raise");
                    // Records raise on the application object as well as in the intent extra.
                    app.plantOrRaise = "raise";
                    startActivity(intent);
                    IHaveRaiseActivity.this.finish();
                } else if (responseStatus == Constant.REQUEST_ERROR_TOKEN_CODE) {
                    //登录失效
                    CommonMethod.doLogout(IHaveRaiseActivity.this);
                } else {
                    String resultmessage = JsonUtil
                            .getJsonValueByKey(response,"message");
                    ToastUtil.showToast( IHaveRaiseActivity.this,resultmessage);
                }

            }
        }, "fileUp", productFiles, params) {

        };
        // Each attempt waits up to 35 seconds, with Volley's default retry count and backoff
        // multiplier.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(35 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueSingleton.getInstance(IHaveRaiseActivity.this)
                .addToRequestQueue(multipartRequest);
    }

    /**
     * Decodes the source through ImageUtils.getSmallBitmap and writes that bitmap to a new file in
     * the upload folder on external storage, returning the new file; the source file is left in
     * place.
     */
    public File dealWithImage(File image) {

        Bitmap bitmap = ImageUtils.getSmallBitmap(image.getAbsolutePath()) ;
        // 创建存放待上传图片的目录
        File uploadDir = new File(Environment.getExternalStorageDirectory(),"/upload");
        if (!uploadDir.exists()) {
            uploadDir.mkdirs();
        }
        // 生成图片文件名
        String timeStamp = SDFormat.format(new Date());
        // The milliseconds suffix keeps names distinct when several images are written within the
        // same second.
        timeStamp = timeStamp + "_" + System.currentTimeMillis();
        File imageFile = new File(uploadDir, "IMG_" + timeStamp + ".jpg");
        ImageUtils.Bitmap2File(bitmap, imageFile.getAbsolutePath()) ;


        return imageFile;
    }

    /**
     * 上传修改信息到服务器
     */
    private void requestHTTPEditProduct(List<File> productFiles) {

        // Sends only the editable fields plus deleteFileName; an empty remark goes out as an empty
        // string, unlike 无 for new listings.
        String productNumber = etIRaiseNumber.getText().toString();
        String remark = etRemark.getText().toString() ;
        String productTime = tvIRaiseGainTime.getText().toString();

        // Validate Data
        if (StringUtil.isNull(remark)) {
            remark="";
        }

        if (StringUtil.isNull(productTime)) {
            productTime = "全年";
        }

        // Re-reads the Supply from the launching intent for productId; this method is reached only
        // through the edit listener, which loadUpdateData installs only when that extra is
        // present.
        Supply supply = (Supply) getIntent().getSerializableExtra("supply");

        Map<String, String> params = new HashMap<String, String>();
        params.put("productId",String.valueOf(supply.productId));
        params.put("userId", SPUtil.get(IHaveRaiseActivity.this, "sp_user_loginId",0).toString());
        params.put("token",SPUtil.get(IHaveRaiseActivity.this, "sp_user_token", "").toString());
        params.put("count", productNumber);
        params.put("mutureDate", productTime);
        // Comma-separated names collected from DELETE_IMAGE results, empty when nothing was
        // deleted.
        params.put("fileName",deleteFileName);
        params.put("productSubordinate", "供给");
        params.put("provinces", curProvince);
        params.put("citys", curCity);
        params.put("countys", curDistrict);
        params.put("towns", curTown);
        params.put("remark", remark);

        String url = "https://api.farm-service.example/EasyFarmer/updatePublish";
        MultipartRequest multipartRequest = new MultipartRequest(url,
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingDialog.dismiss();
                        String errorMessage = "与服务器连接出现异常";
                        ToastUtil.showToast(IHaveRaiseActivity.this,
                                errorMessage);

                    }
                }, new Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                int responseStatus = Integer.parseInt(JsonUtil
                        .getJsonValueByKey(response, "status"));
                // Success for an edit is the literal status 201, checked apart from
                // Constant.REQUEST_SUCCESS_CODE used for new listings.
                if (responseStatus == 201) {
                    //删除文件夹中的照片
                    FileUtils.deleteDirectory(new File(Environment.getExternalStorageDirectory(), "/upload").getAbsolutePath());
                    ToastUtil.showToast(IHaveRaiseActivity.this, "修改成功");
                    IHaveRaiseActivity.this.finish() ;
                } else if (responseStatus == Constant.REQUEST_ERROR_TOKEN_CODE) {
                    //登录失效
                    CommonMethod.doLogout(IHaveRaiseActivity.this);
                } else {
                    String resultmessage = JsonUtil
                            .getJsonValueByKey(response,"message");
                    ToastUtil.showToast(
                            IHaveRaiseActivity.this,
                            resultmessage);
                }

            }
        }, "fileUp", productFiles, params) {

        };

        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(35 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueSingleton.getInstance(IHaveRaiseActivity.this)
                .addToRequestQueue(multipartRequest);
    }

    /**
     * Created during construction on the main thread, so handleMessage runs there and may touch
     * views and the dialog.
     */
    @SuppressLint("HandlerLeak")
    private Handler mUploadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            FileListModel fileListModel = (FileListModel) data.getSerializable("fileListModel");
            // Any other what value is ignored.
            if (msg.what ==1 ) {
                requestHTTPUploadProduct(fileListModel.productFiles);
            }else if(msg.what == 2){
                requestHTTPEditProduct(fileListModel.productFiles);
            }
        };
    };

    /**
     * 得到传递到intent中的arrayList,需要去除其中的default
     */
    private ArrayList<String> getIntentArrayList(ArrayList<String> dataList) {
        // Drops every entry containing the text default, which removes the camera_default
        // placeholder: [a.jpg, camera_default] gives [a.jpg].
        ArrayList<String> arrayList = new ArrayList<String>();
        for (String str : dataList) {
            if (!str.contains("default")) {
                arrayList.add(str);
            }
        }
        return arrayList;
    }
    //获取从图库及拍照中获取的本地图片
    private ArrayList<String> getUpdateImageList(ArrayList<String> dataList) {
        ArrayList<String> stringList = new ArrayList<String>();
        for (String str : dataList) {
            // Keeps entries that contain storage and are not the placeholder; an edit uploads
            // nothing for entries whose path lacks that text.
            if(!str.contains("camera_default")&&str.contains("storage")){
                stringList.add(str);
            }
        }
        return stringList;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerLoginBroadcast in onCreate.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
    }
    /**
     * 发布的次数，决定发布是否需要付费
     */
    private void requestHTTPCountRelease() {
        // Shows the loading dialog while asking the server whether this account may publish
        // without paying; the answer sets the isPubulishNeedPay field.
        loadingDialog.show();
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                "https://api.farm-service.example/EasyFarmer/countReleaseAuthority",
                new Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        loadingDialog.dismiss();
                        try {
                            System.out.println("发布的次数==="+response);
                            int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                            // The need-pay status sets the flag and the success status clears it;
                            // any other status, a parse failure or a network error leaves the
                            // previous value, which starts as true.
                            if (status == Constant.REQUEST_PLANT_RAISE_ERROR_NEED_PAY) {
                                isPubulishNeedPay = true ;
                            }else if(status == Constant.REQUEST_SUCCESS_CODE) {
                                isPubulishNeedPay = false;
                            }
                        } catch (Exception e) {
                            // A missing or non-numeric status lands here and changes nothing.
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the dialog is closed and the flag keeps its last value.
                loadingDialog.dismiss();
                Log.e("EasyFarmer", "plant advertise" + error.getMessage()) ;

            }
        }) {

            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {
                // Sent as POST form fields; with nobody logged in these become an empty token and
                // userId 0.
                Map<String, String> params = new HashMap<String, String>();
                params.put("token", String.valueOf(SPUtil.get(IHaveRaiseActivity.this, "sp_user_token", "")));
                params.put("userId", String.valueOf(SPUtil.get(IHaveRaiseActivity.this, "sp_user_loginId", 0)));
                return params;
            }

        };
        RequestQueueSingleton.getInstance(IHaveRaiseActivity.this).addToRequestQueue(
                stringRequest);
    }

}
