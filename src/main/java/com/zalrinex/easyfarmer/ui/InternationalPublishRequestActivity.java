/*
 * Lets a user publish, or edit, an international demand listing: a plant ("种") or raise ("养")
 * product with quantity, country, ripening time, remark and up to five photos. onCreate builds the
 * form, and loadUpdateData switches it to edit mode when a Requirement extra is present. A
 * broadcast refreshes the contact fields and the member mask after login. Photos come back from
 * the camera, the album screen or the delete screen through onActivityResult into dataList, which
 * backs the image grid. Submitting checks the fields, recompresses the photos on a worker thread
 * and passes them to mUploadHandler on the UI thread, which posts a Volley multipart request; the
 * response either closes the screen or shows the server message.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.zalrinex.easyfarmer.CommonMethod;
import com.zalrinex.easyfarmer.Constant;
import com.zalrinex.easyfarmer.ExitApplication;
import com.zalrinex.easyfarmer.MyApplication;
import com.zalrinex.easyfarmer.R;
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
import com.zalrinex.easyfarmer.widget.DateDialog;
import com.zalrinex.easyfarmer.widget.LoadingDialog;
import com.zalrinex.easyfarmer.widget.NoScrollGridView;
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
 * 文件名:InternationalPublishRequestActivity
 * 功能描述:国际-发布需求
 */
public class InternationalPublishRequestActivity extends Activity implements View.OnClickListener {
    private ImageView ivMenu,ivBack;
    private TextView tvTime;
    private RadioGroup rgType;
    private RadioButton rbPlant,rbRaise;
    private TextView tvUserName,tvPhone,tvPublishText;
    private EditText etProductName,etProductNumber,etAddress,etRemark;
    /**
     * Output location for the camera intent, built from Constant.FILE_PATH. onActivityResult reads
     * the photo back from this same URI, so it must stay set between launching the camera and
     * getting its result.
     */
    private Uri uri;
    private Button btnUploadImage;
    private GridImageAdapter adapter;
    /**
     * dataList is the grid's backing list: image paths, followed by one "camera_default"
     * placeholder tile whenever there are fewer than five entries. tDataList holds the last list
     * returned by the album screen.
     */
    private ArrayList<String> dataList,tDataList;
    private MyApplication app;
    private LoadingDialog loadingDialog;
    private SimpleDateFormat SDFormat;
    private LinearLayout llPublish,llHideLogin;
    private NoScrollGridView gvImage;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Names of server images removed in edit mode, each followed by a comma (for example
     * "a.jpg,b.jpg,"). The whole string is sent as pFileName in the update request.
     */
    private String deleteFileName="";
    /**
     * Sent as productType when publishing. The radio listener switches it between "种" and "养".
     */
    private String productType="种";//种/养类型，此处为默认类型
    /**
     * Guards loadUpdateData so the requirement's images are copied into dataList only once, even
     * if the method runs again.
     */
    private boolean isAddEditorImage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_international_publish_request);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();


        //把activity放到application中管理
        ExitApplication.getInstance().addActivity(this);
        //初始化控件
        initWidget();
        app = (MyApplication) getApplication();

        //设置初始种养类型
        String plantOrRaise = getIntent().getStringExtra("plant_or_raise");
        // Checking a radio button fires mCustomOnCheckedChangeListener. That sets productType and
        // calls resetData, so the preselection has to happen after initWidget has attached the
        // listener and found the views.
        if ("plant".equals(plantOrRaise)) {
            rbPlant.setChecked(true);
        } else if ("raise".equals(plantOrRaise)) {
            rbRaise.setChecked(true);
        }

        //加载修改时需要修改的数据
        loadUpdateData();
        //注册广播接收者
        registerInternationalPublishRequestBroadcast();

    }

    @SuppressLint({"SimpleDateFormat", "ClickableViewAccessibility"})
    private void initWidget() {
        loadingDialog = new LoadingDialog(this);
        // Timestamp pattern used by dealWithImage when it names recompressed upload files.
        SDFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        tvPublishText = (TextView) findViewById(R.id.tv_publish_text);
        dataList = new ArrayList<>();

        llHideLogin = (LinearLayout) findViewById(R.id.ll_hide_login);
        ivMenu = (ImageView) findViewById(R.id.iv_menu);
        ivBack=(ImageView) findViewById(R.id.iv_back);
        rgType = (RadioGroup) findViewById(R.id.rg_type);
        rbPlant = (RadioButton) findViewById(R.id.rb_plant);
        rbRaise = (RadioButton) findViewById(R.id.rb_raise);
        etProductName = (EditText) findViewById(R.id.international_product_name);
        etProductNumber = (EditText) findViewById(R.id.international_product_number);
        etAddress = (EditText) findViewById(R.id.international_address);
        tvTime = (TextView) findViewById(R.id.international_gain_time);
        tvPhone = (TextView) findViewById(R.id.international_phone);
        tvUserName = (TextView) findViewById(R.id.international_your_name);
        btnUploadImage = (Button) findViewById(R.id.btn_upload_img);
        etRemark = (EditText) findViewById(R.id.international_request_remark);
        llPublish = (LinearLayout) findViewById(R.id.publish_btn_ll);
        gvImage = (NoScrollGridView) findViewById(R.id.gridview_image);



        // Attached before onCreate preselects a type, so the initial selection already sets
        // productType.
        rgType.setOnCheckedChangeListener(mCustomOnCheckedChangeListener);

        ivMenu.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        tvTime.setOnClickListener(this);
        btnUploadImage.setOnClickListener(this);
        llPublish.setOnClickListener(this);

        //imageLoader显示网络图片
        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.pic_loading)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
        // The adapter keeps a reference to dataList. Later changes to that list appear after
        // notifyDataSetChanged or setAdapter.
        adapter = new GridImageAdapter(this, dataList, imageLoader, options);
        gvImage.setAdapter(adapter);
        //添加Gridview Item点击监听事件
        initGridViewListener();
        // Defaults the contact fields from the signed-in user. In edit mode loadUpdateData
        // overwrites them with the requirement's values.
        tvUserName.setText(SPUtil.get(this, "sp_user_username", "").toString());
        tvPhone.setText(SPUtil.get(this, "sp_user_phonenumber", "").toString());

        //登录/会员布满遮罩层显示
        isShowLoginMask();


        /**
         * 当产品名称、需求数量、发货地址、补充说明被触摸时，
         * 判断是否为会员状态，如果不是会员状态，则显示开通会员页
         */
        etProductName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so a non-member never focuses the field or
                // gets the keyboard. isVipMember also opens the login or member-pay screen as a
                // side effect.
                boolean flag = !isVipMember();
                return flag;
            }
        });
        etProductNumber.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean flag = !isVipMember();
                return flag;
            }
        });
        etAddress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean flag = !isVipMember();
                return flag;
            }
        });
        etRemark.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean flag = !isVipMember();
                return flag;
            }
        });
    }


    /**
     * 登录/会员布满遮罩层显示
     */
    private void isShowLoginMask(){
        String tokenSp = SPUtil.get(this,"sp_user_token","").toString();
        String roleSp = SPUtil.get(this,"sp_user_role","").toString();
        // The mask covers the form when there is no token or the role is not "2", which the code
        // treats as the member role. Tapping the mask goes through onClick to
        // doUnLoginOrNotVipEvent.
        if(tokenSp.equals("")||!roleSp.equals("2")){
            llHideLogin.setVisibility(View.VISIBLE);
            // Only the visible mask gets a click listener, so the GONE case needs none.
            llHideLogin.setOnClickListener(this);
        }else{
            llHideLogin.setVisibility(View.GONE);
        }
    }

    /**
     * 加载修改对象时，需要加载的数据
     */
    private void loadUpdateData() {
        // Edit mode is chosen only by the presence of this Serializable extra. Without it the
        // screen publishes a new requirement.
        Requirement requirement = (Requirement) getIntent().getSerializableExtra("requirement");
        String plantOrRaise = getIntent().getStringExtra("plant_or_raise");
        if (requirement != null) {
            // setChecked still fires the radio listener here, which resets the form. That is why
            // the field values are set only after the listener is detached below.
            if (plantOrRaise.equals("plant")) {
                rbPlant.setChecked(true);
            } else {
                rbRaise.setChecked(true);
            }
            /*
             * 加载除了图片之外的数据
             */
            rgType.setOnCheckedChangeListener(null);
            rbPlant.setEnabled(false);
            rbRaise.setEnabled(false);
            etProductName.setText(requirement.productName);
            // The product name is shown but locked. requestHTTPUpdateRequest does not send it.
            etProductName.setFocusable(false);  //禁止获取焦点
            etProductNumber.setText(requirement.count);
            etAddress.setText(requirement.country);
            tvTime.setText(requirement.mutureDate);
            tvPhone.setText(requirement.phoneNumber);
            tvUserName.setText(requirement.userName);
            etRemark.setText(requirement.mark);

            //修改页面，出现"确认修改:"，并做相应的修改操作
            tvPublishText.setText("确认修改");
            // Replaces the publish click handler, so the bottom button goes through the member
            // check and then checkModifyWriteUserInfo instead of doCertainPublish.
            llPublish.setOnClickListener(editOnClickListener);


            /*
             * 加载图片，避免重复操作图片
             */
            if (!isAddEditorImage) {
                // Server image paths from the requirement are copied into dataList. With five
                // images no placeholder is added, so the grid holds exactly five tiles.
                for (int i = 0; i < requirement.pImageList.size(); i++) {
                    dataList.add(requirement.pImageList.get(i));
                }
                //添加一张默认图片
                if (dataList.size() < 5) {
                    dataList.add("camera_default");
                }
                isAddEditorImage = true;
            }
        } else {  //发布需求时，出现"确认发布:"，并执行相应的发布操作
            tvPublishText.setText("确认发布");
            llPublish.setOnClickListener(this);
        }
    }

    /**
     * The receiver listens for the login action and refreshes user name, phone and mask. It is
     * unregistered in onDestroy.
     */
    private void registerInternationalPublishRequestBroadcast() {
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalrinex.easyfarmer.islogin.action");
        registerReceiver(mBroadcastReceiver,filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after every onActivityResult, so this chooses between the grid and the
        // plain upload button from the current list. An empty list shows only the button.
        if (dataList.size() <= 0) {
            gvImage.setVisibility(View.GONE);
            btnUploadImage.setVisibility(View.VISIBLE);
        } else {
            gvImage.setVisibility(View.VISIBLE);
            btnUploadImage.setVisibility(View.GONE);
        }
    }

    /**
     * 重置所有数据
     */
    private void resetData() {
        etProductName.setText("");
        etProductNumber.setText("");
        etAddress.setText("");
        tvTime.setText("");
        etRemark.setText("");
        if (dataList != null && dataList.size() != 0) {
            dataList.clear();
        }
        if (tDataList != null && tDataList.size() != 0) {
            tDataList.clear();
        }
        // Hides the grid and shows the upload button, matching what onResume would choose for an
        // empty list.
        gvImage.setVisibility(View.GONE);
        btnUploadImage.setVisibility(View.VISIBLE);
    }

    //为GridView添加Item监听事件
    private void initGridViewListener() {
        gvImage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every tile opens ImageDelActivity except a trailing placeholder when the list
                // does not already hold five entries before it. That tile opens the camera/album
                // chooser instead. ImageDelActivity's result returns through the DELETE_IMAGE case
                // with the same position.
                String path = dataList.get(position);
                if (path.contains("camera_default")) {
                    if (position == dataList.size() - 1) {
                        // Reached only for a placeholder in the last slot. Example: six entries
                        // with the placeholder last gives 6 - 1 == 5, which opens the delete
                        // screen rather than the chooser.
                        if (dataList.size() - 1 == 5) {
                            Intent intent = new Intent(InternationalPublishRequestActivity.this, ImageDelActivity.class);
                            intent.putExtra("position", position);
                            intent.putExtra("path", path);
                            startActivityForResult(intent, Constant.DELETE_IMAGE);
                        } else {
                            showSelectImageDialog();
                        }
                    } else {
                        Intent intent = new Intent(InternationalPublishRequestActivity.this, ImageDelActivity.class);
                        intent.putExtra("position", position);
                        intent.putExtra("path", path);
                        startActivityForResult(intent, Constant.DELETE_IMAGE);
                    }
                } else {
                    Intent intent = new Intent(InternationalPublishRequestActivity.this, ImageDelActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("path", path);
                    startActivityForResult(intent, Constant.DELETE_IMAGE);
                }
            }
        });
    }


    /**
     * 上传图片时按钮点击事件
     */
    private void uploadImageEvent() {
        // First-image chooser, reached from the upload button while the grid is empty. Index 0 is
        // the camera and index 1 is the album; each asks for its runtime permission through
        // AndPermission first.
        new AlertDialog.Builder(this)
                .setItems(new String[]{"拍照", "从图库选择"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                //动态申请拍照权限
                                AndPermission.with(InternationalPublishRequestActivity.this)
                                        .permission(Manifest.permission.CAMERA)
                                        .onGranted(new Action() {
                                            @Override
                                            public void onAction(List<String> permissions) {
                                                //权限申请成功，需要处理的逻辑
                                                Intent intent = new Intent();
                                                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                // Any old file at the shared camera path is removed
                                                // first, so the result handler never reads a stale
                                                // photo.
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
                                                //权限拒绝
                                                if (AndPermission.hasAlwaysDeniedPermission(InternationalPublishRequestActivity.this, permissions)) {
                                                    // 权限被永久拒绝，跳转到应用设置页面
                                                    startAppSettingActivity(InternationalPublishRequestActivity.this);
                                                } else {
                                                    ToastUtil.showToast(InternationalPublishRequestActivity.this, "拒绝手机权限，无法拍摄图片");
                                                }
                                            }
                                        })
                                        .start();
                                dialog.dismiss();
                                break;
                            case 1:
                                //动态申请访问手机图库的权限
                                AndPermission.with(InternationalPublishRequestActivity.this)
                                        .permission(Manifest.permission.READ_EXTERNAL_STORAGE)
                                        .onGranted(new Action() {
                                            @Override
                                            public void onAction(List<String> permissions) {
                                                //权限申请成功，需要处理的逻辑
                                                Intent intent = new Intent(InternationalPublishRequestActivity.this, AlbumActivity.class);
                                                Bundle bundle = new Bundle();
                                                // A static marker telling AlbumActivity which screen
                                                // opened it. Unlike showSelectImageDialog, this path
                                                // passes an empty bundle because the grid is empty.
                                                Constant.WHAT_ATY = "international_publish_request_activity";
                                                intent.putExtras(bundle);
                                                startActivityForResult(intent, Constant.TAKE_PICTURE_FROM_GALLERY);
                                            }
                                        })
                                        .onDenied(new Action() {
                                            @Override
                                            public void onAction(List<String> permissions) {
                                                //权限拒绝
                                                if (AndPermission.hasAlwaysDeniedPermission(InternationalPublishRequestActivity.this, permissions)) {
                                                    // 权限被永久拒绝，跳转到应用设置页面
                                                    startAppSettingActivity(InternationalPublishRequestActivity.this);
                                                } else {
                                                    ToastUtil.showToast(InternationalPublishRequestActivity.this, "拒绝手机权限，无法选择图片");
                                                }
                                            }
                                        })
                                        .start();
                                dialog.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //resultCode是 setResult()函数中设置的值，-1是Activity.RESULT_OK，0是Activity.RESULT_CANCEL
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Constant.TAKE_PICTURE_FROM_CAMERA:
                    // Without mounted external storage the photo can be neither read nor saved, so
                    // the result is dropped.
                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        return;
                    }
                    //内容提供者压缩图片并存入SD卡中
                    Bitmap bitmap = ImageUtils.getUriBitmap(this, uri, 400, 400);
                    String fileName = System.currentTimeMillis() + ".jpg";// 照片命名
                    String filePath = FileUtils.saveBitToSD(bitmap, fileName);// 保存在SD卡中
                    //防止点击"拍照"后未删除默认图片
                    for (int i = 0; i < dataList.size(); i++) {
                        String item = dataList.get(i);
                        if (item.contains("camera_default")) {
                            dataList.remove(dataList.size() - 1);
                        }
                    }

                    dataList.add(filePath);
                    // Re-adds the placeholder only while there is room. Example: four photos gives
                    // size 4 < 5, so the list becomes four photos plus the placeholder.
                    if (dataList.size() < 5) {
                        dataList.add("camera_default");
                    }
                    // Resetting the adapter makes the grid redraw from the updated dataList.
                    gvImage.setAdapter(adapter);
                    break;
                case Constant.TAKE_PICTURE_FROM_GALLERY:
                    // The album screen returns the full selection, which replaces dataList rather
                    // than being added to it. If nothing is returned, dataList stays empty and
                    // onResume shows the upload button again.
                    tDataList = (ArrayList<String>) data.getExtras().getSerializable("dataList");
                    dataList.clear();
                    if (tDataList != null) {
                        for (int i = 0; i < tDataList.size(); i++) {
                            dataList.add(tDataList.get(i));
                        }
                        if (dataList.size() < 5) {
                            dataList.add("camera_default");
                        }
                    }
                    gvImage.setAdapter(adapter);
                    break;
                case Constant.DELETE_IMAGE:
                    // position indexes dataList as it was when ImageDelActivity was started, so
                    // the list must not change in between.
                    int position = data.getIntExtra("position", -1);
                    String delFileName = data.getStringExtra("delFileName");
                    // Only a non-empty name is recorded, which means only tiles that
                    // ImageDelActivity reports as server files go into deleteFileName.
                    if (!delFileName.equals("")) {
                        deleteFileName += delFileName + ",";
                    }
                    //删除某个图片
                    dataList.remove(position);
                    // After removing the tile, a placeholder is appended. If the list already had
                    // one, there are now two, and the earlier one is removed. Example: [a, b, P]
                    // with position 0 deleted becomes [b, P], then [b, P, P]; count is 2, so index
                    // 1 is removed, leaving [b, P].
                    if (dataList.size() < 5) {
                        dataList.add(dataList.size(), "camera_default");
                        //避免集合中包含2张及以上相同的默认图片
                        int count = 0;
                        for (int i = 0; i < dataList.size(); i++) {
                            String item = dataList.get(i);
                            if (item.contains("camera_default")) {
                                count++;
                            }
                        }
                        // Example with a full list: [a, b, c, d, e] with position 2 deleted
                        // becomes [a, b, d, e, P]. count is 1, so nothing more is removed.
                        if (count >= 2) {
                            dataList.remove(dataList.size() - 2);
                        }
                    }
                    adapter.notifyDataSetChanged();

                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Chooser shown from the grid's placeholder tile. It offers the same camera and album actions
     * as uploadImageEvent, but the album request also sends the current real images so the album
     * can show the existing selection.
     */
    private void showSelectImageDialog() {
        final Dialog picAddDialog = new Dialog(this, R.style.dialog);
        View picAddInflate = View.inflate(this, R.layout.item_dialog_camera, null);
        TextView tvPicAddCamera = (TextView) picAddInflate.findViewById(R.id.camera);
        tvPicAddCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //动态申请拍照权限
                AndPermission.with(InternationalPublishRequestActivity.this)
                        .permission(Manifest.permission.CAMERA)
                        .onGranted(new Action() {
                            @Override
                            public void onAction(List<String> permissions) {
                                //权限申请成功，需要处理的逻辑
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
                                //权限拒绝
                                if (AndPermission.hasAlwaysDeniedPermission(InternationalPublishRequestActivity.this, permissions)) {
                                    // 权限被永久拒绝，跳转到应用设置页面
                                    startAppSettingActivity(InternationalPublishRequestActivity.this);
                                } else {
                                    ToastUtil.showToast(InternationalPublishRequestActivity.this, "拒绝手机权限，无法拍摄图片");
                                }
                            }
                        })
                        .start();
                picAddDialog.dismiss();
            }
        });
        TextView tvPicAddMapStorage = (TextView) picAddInflate.findViewById(R.id.mapstorage);
        tvPicAddMapStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //动态申请访问手机图库的权限
                AndPermission.with(InternationalPublishRequestActivity.this)
                        .permission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        .onGranted(new Action() {
                            @Override
                            public void onAction(List<String> permissions) {
                                //权限申请成功，需要处理的逻辑
                                Intent intent = new Intent(InternationalPublishRequestActivity.this, AlbumActivity.class);
                                Bundle bundle = new Bundle();
                                // Passes the images without the placeholder. The album's returned
                                // list then replaces dataList as a whole.
                                bundle.putStringArrayList("dataList", getIntentArrayList(dataList));
                                Constant.WHAT_ATY = "international_publish_request_activity";
                                intent.putExtras(bundle);
                                startActivityForResult(intent, Constant.TAKE_PICTURE_FROM_GALLERY);
                            }
                        })
                        .onDenied(new Action() {
                            @Override
                            public void onAction(List<String> permissions) {
                                //权限拒绝
                                if (AndPermission.hasAlwaysDeniedPermission(InternationalPublishRequestActivity.this, permissions)) {
                                    // 权限被永久拒绝，跳转到应用设置页面
                                    startAppSettingActivity(InternationalPublishRequestActivity.this);
                                } else {
                                    ToastUtil.showToast(InternationalPublishRequestActivity.this, "拒绝手机权限，无法拍摄图片");
                                }
                            }
                        })
                        .start();
                picAddDialog.dismiss();
            }
        });
        TextView cancel = (TextView) picAddInflate.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picAddDialog.dismiss();
            }
        });
        picAddDialog.setContentView(picAddInflate);
        picAddDialog.show();
    }

    /**
     * 跳转到应用详情设置页面
     */
    private void startAppSettingActivity(Activity context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // Request code 200 matches none of the cases in onActivityResult, so returning from
        // settings changes nothing on this screen.
        context.startActivityForResult(intent, 200); // 直接跳转到应用设置界面进行授权
    }

    private void pickTime() {
        final DateDialog dateDialog = new DateDialog(this);
        dateDialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The harvest time text is built as year + "年" + month + "月" + ten-day period. The
                // all-year button instead stores "全年", the same value the requests send when the
                // field is empty.
                tvTime.setText(dateDialog.getTvShowYear() + "年" + dateDialog.getTvShowMonth() + "月" + dateDialog.getTvShowTenDays());
                dateDialog.dismiss();
            }
        });
        dateDialog.setAllYearButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvTime.setText("全年");
                dateDialog.dismiss();
            }
        });
    }

    //把集合dataList里除了camera_default个外的都给新集合listTemp
    private ArrayList<String> getIntentArrayList(ArrayList<String> dataList) {
        // Copies every path except the placeholder. The album request and the publish compression
        // step both use this list.
        ArrayList<String> listTemp = new ArrayList<>();
        for (String path : dataList) {
            if (!path.contains("camera_default")) {
                listTemp.add(path);
            }
        }
        return listTemp;
    }

    //把dataList里包含"storage"的图片路径给新集合
    private ArrayList<String> getUpdateImageList(ArrayList<String> dataList) {
        // Keeps only non-placeholder paths that contain "storage". In edit mode only these are
        // recompressed and uploaded; every other entry is skipped.
        ArrayList<String> listTemp = new ArrayList<>();
        for (String path : dataList) {
            if (!path.contains("camera_default")) {
                if (path.contains("storage")) {
                    listTemp.add(path);
                }
            }
        }
        return listTemp;
    }

    @Override
    public void onClick(View v) {
        // Publishing goes through this switch only in publish mode, because edit mode gives
        // llPublish its own listener.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_menu:
                Intent intent=new Intent(this, PersonalCenterActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_hide_login:
                doUnLoginOrNotVipEvent();
                break;
            case R.id.international_gain_time:
                //判断是否为会员状态，如果不是会员状态，则显示开通会员页，如果是，则显示日期选择框
                boolean flag4 = isVipMember();
                if (!flag4) {
                    return;
                }
                pickTime();
                break;
            case R.id.btn_upload_img:
                //判断是否为会员状态，如果不是会员状态，则显示开通会员页，如果是，则显示选择图片对话框
                boolean flag3 = isVipMember();
                if (!flag3) {
                    return;
                }
                uploadImageEvent();
                break;
            case R.id.publish_btn_ll:
                doCertainPublish();
                break;
        }
    }

    /**
     * 确认发布按钮
     */
    private void doCertainPublish(){
        String tokenSp = SPUtil.get(this, "sp_user_token", "").toString();
        String roleSp = SPUtil.get(this, "sp_user_role", "").toString();
        // The same gate as isShowLoginMask, but using StringUtil.isNull for the token test.
        // Failing it routes the user to login or membership instead of checking the form.
        if(StringUtil.isNull(tokenSp)||!roleSp.equals("2")){
            doUnLoginOrNotVipEvent();
        }else{
            checkUploadWriteUserInfo();
        }
    }

    /**
     * 未登录或者不是会员身份
     */
    private void doUnLoginOrNotVipEvent(){
        String tokenSp = SPUtil.get(this,"sp_user_token","").toString();
        String roleSp = SPUtil.get(this,"sp_user_role","").toString();
        // A missing token takes priority over role. Without a token the user goes to login even if
        // a role is stored.
        if (tokenSp.equals("")) {
            CommonMethod.turnToLoginActivity(this, false);
        } else if (!roleSp.equals("2")) { //不是会员则转向国际开通会员页面
            Intent intent = new Intent(this, InternationalVipPayActivity.class);
            startActivity(intent);
        }
    }

    //判断是否为会员状态, 是会员状态则返回true，否则返回false
    private boolean isVipMember() {
        // Reads the token and role on every call, so a login broadcast or a new session is seen
        // right away. The false cases also start the login or member-pay activity, which makes
        // each call a navigation trigger.
        String tokenSp = SPUtil.get(this, "sp_user_token", "").toString();
        String roleSp = SPUtil.get(this, "sp_user_role", "").toString();
        if (tokenSp.equals("")) {
            CommonMethod.turnToLoginActivity(this, false);
            return false;
        } else {
            if (!roleSp.equals("2")) { //不是会员则转向国际开通会员页面
                Intent intent = new Intent(this, InternationalVipPayActivity.class);
                startActivity(intent);
                return false;
            }
        }
        return true;
    }

    private void checkUploadWriteUserInfo() {
        final String productName = etProductName.getText().toString();
        final String productNumber = etProductNumber.getText().toString();
        final String phone = tvPhone.getText().toString();
        final String userName = tvUserName.getText().toString();
        // Checks stop at the first empty field and show its toast. Address, time and remark may be
        // empty because the request fills them with defaults.
        if (StringUtil.isNull(productName)) {
            ToastUtil.showToast(this, "产皮名称不能为空");
            return;
        }
        if (StringUtil.isNull(productNumber)) {
            ToastUtil.showToast(this, "需求的数量不能为空");
            return;
        }
        if (StringUtil.isNull(phone)) {
            ToastUtil.showToast(this, "电话号码不能为空");
            return;
        }
        if (StringUtil.isNull(userName)) {
            ToastUtil.showToast(this, "联系人姓名不能为空");
            return;
        }
        //网络连接判断
        boolean isConnected = ConnectionUtil.isOnline(this);
        if (!isConnected) {
            ToastUtil.showToast(this, "请连接您的网络");
            return;
        }
        //请求http操作
        loadingDialog.setTitle("产品上传中,请耐心等待...");
        loadingDialog.show();
        //压缩检测后的图片,避免无限大的图片上传到服务器
        doCompressImageInOtherThread(false);
    }

    /**
     * Same checks as checkUploadWriteUserInfo, then compression with isModify true so the handler
     * sends the update request.
     */
    private void checkModifyWriteUserInfo() {
        final String productName = etProductName.getText().toString();
        final String productNumber = etProductNumber.getText().toString();
        final String phone = tvPhone.getText().toString();
        final String userName = tvUserName.getText().toString();
        if (StringUtil.isNull(productName)) {
            ToastUtil.showToast(this, "产皮名称不能为空");
            return;
        }
        if (StringUtil.isNull(productNumber)) {
            ToastUtil.showToast(this, "需求的数量不能为空");
            return;
        }
        if (StringUtil.isNull(phone)) {
            ToastUtil.showToast(this, "电话号码不能为空");
            return;
        }
        if (StringUtil.isNull(userName)) {
            ToastUtil.showToast(this, "联系人姓名不能为空");
            return;
        }
        //网络连接判断
        boolean isConnected = ConnectionUtil.isOnline(this);
        if (!isConnected) {
            ToastUtil.showToast(this, "请连接您的网络");
            return;
        }
        //请求http操作
        loadingDialog.setTitle("产品修改中,请耐心等待...");
        loadingDialog.show();
        //压缩检测后的图片,避免无限大的图片上传到服务器
        doCompressImageInOtherThread(true);
    }

    /**
     * 此函数与UI界面无关，所以可以在其它线程执行，从而释放UI资源
     * 只要handleMessage函数处理的内容与UI界面有关，就必须放回到UI线程中执行
     */
    private void doCompressImageInOtherThread(final boolean isModify) {
        // Recompressing images is slow, so it runs off the UI thread. The result is posted to
        // mUploadHandler, whose handleMessage runs on the main thread where views can be read.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<File> tmpFileImageList = new ArrayList<>();
                if (!isModify) {
                    for (int i = 0; i < getIntentArrayList(dataList).size(); i++) {
                        File file = new File(getIntentArrayList(dataList).get(i));
                        tmpFileImageList.add(dealWithImage(file));
                    }
                } else {
                    // Edit mode uploads only new local images; server images already kept are
                    // neither recompressed nor sent again.
                    for (int i = 0; i < getUpdateImageList(dataList).size(); i++) {
                        File file = new File(getUpdateImageList(dataList).get(i));
                        tmpFileImageList.add(dealWithImage(file));
                    }
                }
                //向ui主线程发送消息
                Bundle data = new Bundle();
                // The compressed files are wrapped in a Serializable FileListModel so they can
                // travel inside the Message's Bundle.
                FileListModel fileListModel = new FileListModel();
                fileListModel.productFiles = tmpFileImageList;
                data.putSerializable("fileListModel", fileListModel);

                Message message = new Message();
                message.setData(data);
                // what 1 means publish and what 2 means update. handleMessage branches on these
                // two values.
                if (!isModify) {

                    message.what = 1;
                } else {
                    message.what = 2;
                }
                mUploadHandler.sendMessage(message);
            }
        }).start();
    }

    @SuppressLint("HandlerLeak")
    private Handler mUploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            FileListModel fileListModel = (FileListModel) data.getSerializable("fileListModel");
            if (msg.what == 1) {
                requestHTTPPublishRequest(fileListModel.productFiles);
            } else if (msg.what == 2) { //修改需求
                requestHTTPUpdateRequest(fileListModel.productFiles);
            }
        }
    };

    private void requestHTTPPublishRequest(final List<File> productFiles) {
        final String productName = etProductName.getText().toString();
        final String productNumber = etProductNumber.getText().toString();
        final String address = etAddress.getText().toString();
        final String time = tvTime.getText().toString();
        final String remark = etRemark.getText().toString();
        String gainAddress = "";
        String gainTime = "";
        String remarkInfo = "";
        // Empty optional fields are replaced with default values: the address with "区域不限", the
        // time with "全年" and the remark with "无".
        if (StringUtil.isNull(address)) {
            gainAddress = "区域不限";
        } else {
            gainAddress = address;
        }
        if (StringUtil.isNull(time)) {
            gainTime = "全年";
        } else {
            gainTime = time;
        }
        if (StringUtil.isNull(remark)) {
            remarkInfo = "无";
        } else {
            remarkInfo = remark;
        }
        final String url = "https://server.example/EasyFarmer/exImRequireRelease";
        Map<String, String> paramsMap = new HashMap<>();
        // The user id is read with a default of 0, and the token is read from SharedPreferences
        // again at send time.
        paramsMap.put("userId", SPUtil.get(this, "sp_user_loginId", 0).toString());
        paramsMap.put("loginName", SPUtil.get(this, "sp_user_username", "").toString());
        paramsMap.put("productType", productType);  //产品种/养类型, 默认值为"种"
        paramsMap.put("productName", productName);  //产品名称
        paramsMap.put("productSubordinate", "需求");  //类型为"需求"
        paramsMap.put("number", productNumber);  //产品数量
        paramsMap.put("mutureTime", gainTime);   //成熟时间
        paramsMap.put("remark", remarkInfo); //备注信息
        paramsMap.put("country", gainAddress); //国家
        paramsMap.put("token", SPUtil.get(this, "sp_user_token", "").toString());
        MultipartRequest multipartRequest = new MultipartRequest(url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                ToastUtil.showToast(InternationalPublishRequestActivity.this, "与服务器连接出现异常");
            }
        }, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                // The "status" value from the response is parsed as an integer and compared with
                // the constants. Any other status shows the server's "message" text.
                int statusCode = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                if (statusCode == Constant.REQUEST_SUCCESS_CODE) {
                    //删除上传的图片，只要服务器上传成功，就删除
                    FileUtils.deleteDirectory(new File(Environment.getExternalStorageDirectory(),
                            "/upload").getAbsolutePath());
                    Intent intent = new Intent(InternationalPublishRequestActivity.this,
                            InternationalAfterPublishRequestActivity.class);
                    // Stores the published type in the application object for the next screen,
                    // then starts that screen and closes this one.
                    if (productType.equals("种")) {
                        app.plantOrRaise = "plant";
                    } else {
                        app.plantOrRaise = "raise";
                    }
                    startActivity(intent);
                    finish();
                } else if (statusCode == Constant.REQUEST_ERROR_TOKEN_CODE) { //登录验证失效
                    CommonMethod.doLogout(InternationalPublishRequestActivity.this);
                } else {
                    String mesValue = JsonUtil.getJsonValueByKey(response, "message");
                    ToastUtil.showToast(InternationalPublishRequestActivity.this, mesValue);
                }
            }
        }, "fileUp", productFiles, paramsMap) {};
        // Each try gets a 35000 ms timeout, with Volley's default retry count and backoff
        // multiplier.
        int socketTimeout = 35000;
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        multipartRequest.setRetryPolicy(retryPolicy);
        RequestQueueSingleton.getInstance(this).addToRequestQueue(multipartRequest);
    }

    private void requestHTTPUpdateRequest(final List<File> productFiles) {
        // Reads the Requirement extra again; its exImRequirementId identifies the record being
        // updated.
        Requirement requirement = (Requirement) getIntent().getSerializableExtra("requirement");
        final String productNumber = etProductNumber.getText().toString();
        final String address = etAddress.getText().toString();
        final String time = tvTime.getText().toString();
        final String remark = etRemark.getText().toString();
        String gainAddress = "";
        String gainTime = "";
        String remarkInfo = "";
        if (StringUtil.isNull(address)) {
            gainAddress = "区域不限";
        } else {
            gainAddress = address;
        }
        if (StringUtil.isNull(time)) {
            gainTime = "全年";
        } else {
            gainTime = time;
        }
        if (StringUtil.isNull(remark)) {
            remarkInfo = "无";
        } else {
            remarkInfo = remark;
        }
        final String url = "https://server.example/EasyFarmer/updateExImPublish";
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("exImProductId", String.valueOf(requirement.exImRequirementId));  //产品修改ID
        paramsMap.put("count", productNumber);  //产品数量
        paramsMap.put("remark", remarkInfo); //说明
        paramsMap.put("productSubordinate", "需求");  //类型为"需求"
        paramsMap.put("userId", SPUtil.get(this, "sp_user_loginId", 0).toString());
        paramsMap.put("token", SPUtil.get(this, "sp_user_token", "").toString());
        paramsMap.put("country", gainAddress);  //国家
        paramsMap.put("mutureDate", gainTime);  //成熟时间
        // The accumulated comma-separated names of server images the user deleted. It is an empty
        // string when none were removed.
        paramsMap.put("pFileName", deleteFileName);  //需要删除的文件名字

        MultipartRequest multipartRequest = new MultipartRequest(url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                ToastUtil.showToast(InternationalPublishRequestActivity.this, "与服务器连接出现异常");
            }
        }, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                int statusCode = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                // Success is checked against the literal 201 here, while publishing uses
                // Constant.REQUEST_SUCCESS_CODE.
                if (statusCode == 201) {
                    FileUtils.deleteDirectory(new File(Environment.getExternalStorageDirectory(), "/upload")
                            .getAbsolutePath());  //删除上传的图片，只要服务器返回成功，就删除
                    ToastUtil.showToast(InternationalPublishRequestActivity.this, "修改成功");
                    finish();
                } else if (statusCode == Constant.REQUEST_ERROR_TOKEN_CODE) { //登录验证失效
                    CommonMethod.doLogout(InternationalPublishRequestActivity.this);
                } else {
                    String mesValue = JsonUtil.getJsonValueByKey(response, "message");
                    ToastUtil.showToast(InternationalPublishRequestActivity.this, mesValue);
                }
            }
        }, "proFileUp", productFiles, paramsMap) {};
        int socketTimeout = 35000;
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        multipartRequest.setRetryPolicy(retryPolicy);
        RequestQueueSingleton.getInstance(this).addToRequestQueue(multipartRequest);
    }

    /**
     * Decodes a reduced bitmap through ImageUtils.getSmallBitmap and writes it to the upload
     * directory as IMG_<yyyyMMdd_HHmmss>_<millis>.jpg. The original file is left as it is. Both
     * request handlers delete this directory after a success.
     */
    public File dealWithImage(File fileOpen) {
        Bitmap bitmap = ImageUtils.getSmallBitmap(fileOpen.getAbsolutePath());
        File destDir = new File(Environment.getExternalStorageDirectory(), "/upload");
        if (!destDir.exists()) {
            // The upload directory is created on demand, because a successful request deletes it.
            destDir.mkdirs();
        }
        String timeFormat = SDFormat.format(new Date());
        String fileName = "IMG_" + timeFormat + "_" + System.currentTimeMillis() + ".jpg";
        File fileSave = new File(destDir, fileName);
        ImageUtils.Bitmap2File(bitmap, fileSave.getAbsolutePath());
        return fileSave;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate, so the activity is no longer referenced
        // by the system after it is destroyed.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
    }



    /**
     * 编辑需求内容时对应的OnClickListener
     */
    private View.OnClickListener editOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A non-member is redirected by isVipMember. A member goes on to the edit-mode form
            // checks.
            boolean flag = isVipMember();
            if (!flag) {
                return;
            }
            checkModifyWriteUserInfo();
        }
    };

    /**
     * 种植或者养殖RadioButton监听事件
     */
    private RadioGroup.OnCheckedChangeListener mCustomOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Any change of type sets productType and clears the form and images, so a listing
            // never mixes entries from both types. In edit mode this listener is detached.
            switch (checkedId) {
                case R.id.rb_plant:
                    productType = "种";
                    resetData();
                    break;
                case R.id.rb_raise:
                    productType = "养";
                    resetData();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 广播接收者
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the login broadcast. It reloads the name and phone from SharedPreferences
            // and re-evaluates the mask, so a user who just signed in can use the form without
            // reopening it.
            tvUserName.setText(SPUtil.get(InternationalPublishRequestActivity.this, "sp_user_username", "").toString());
            tvPhone.setText(SPUtil.get(InternationalPublishRequestActivity.this, "sp_user_phonenumber", "").toString());
            isShowLoginMask();
        }
    }
}
