/*
 * Runs a form that publishes a new international supply listing, or edits an existing one when the
 * launching Intent carries a "supply" extra. Certificate pictures and company pictures each live
 * in a path list that backs a grid adapter. Camera, album and delete results arrive in
 * onActivityResult and rewrite these lists. A trailing "camera_default" entry acts as the add cell
 * while a list holds fewer than five pictures. On submit, the form is validated, the pictures are
 * compressed on a worker thread, and a Handler brings the files back to the main thread. The main
 * thread then sends a Volley multipart request to the release endpoint or the update endpoint.
 * Stored login data decides whether a click-blocking mask covers the form, and a login broadcast
 * refreshes that data.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.zalrinex.easyfarmer.CommonMethod;
import com.zalrinex.easyfarmer.Constant;
import com.zalrinex.easyfarmer.ExitApplication;
import com.zalrinex.easyfarmer.MyApplication;
import com.zalrinex.easyfarmer.R;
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
import com.zalrinex.easyfarmer.widget.DateDialog;
import com.zalrinex.easyfarmer.widget.LoadingDialog;
import com.zalrinex.easyfarmer.widget.NoScrollGridView;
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
 * Implements OnClickListener itself, so one onClick serves the back, menu, mask, date, upload and
 * new-publish views; edit mode swaps in editOnClickListener for the publish button instead.
 */
public class InternationalPublishProductActivity extends Activity implements OnClickListener {

	/**
	 * Form inputs are read twice: once by the validators, and again by the request builders on the
	 * main thread after compression finishes.
	 */
	private EditText etProductName;
	private EditText etProductNumber;
	private EditText etCompanyName;
	private EditText etAddress;
	private EditText etRemark;
	
	/**
	 * The grid is hidden while certDataList is empty, and btnUploadCertImage is shown in its
	 * place; onResume and resetData both keep that rule.
	 */
	private NoScrollGridView gvCert;
	/**
	 * Filled from the album result (TAKE_PICTURE_FROM_GALLERY). certDataList is rebuilt from it, plus the
	 * trailing "camera_default" cell.
	 */
	private ArrayList<String> tCertDataList;// 凭证原始数据列表
	/**
	 * Backs certAdapter. It holds picked or captured file paths, or in edit mode the supply's
	 * existing image entries, with a "camera_default" add cell last while fewer than five pictures
	 * are present. It is mutated in place and then the grid is re-bound or notified.
	 */
	private ArrayList<String> certDataList;
	/**
	 * Built once in initWidget over certDataList; refreshed by setAdapter after camera or album
	 * results and by notifyDataSetChanged after deletions.
	 */
	private GridImageAdapter certAdapter;
	private NoScrollGridView gvCompany;
	/**
	 * Filled from the album result (TAKE_COMPANY_PICTURE_FROM_GALLERY), as tCertDataList is for certificates.
	 */
	private ArrayList<String> tCompanyDataList;// 公司图片原始数据列表
	/**
	 * Company-picture counterpart of certDataList with the same add-cell and five-picture rule,
	 * backing companyAdapter.
	 */
	private ArrayList<String> companyDataList;
	private GridImageAdapter companyAdapter;
	
	/**
	 * First-picture entry points, visible only while the matching list is empty. Their chooser
	 * does not pass current picks to the album.
	 */
	private Button btnUploadCertImage;
	private Button btnUploadCompanyImage;
	
	/**
	 * Filled by pickTime; an empty value is sent as "全年" by both request builders.
	 */
	private TextView tvTime;
	private TextView tvPublishText;
	/**
	 * Phone and user name come from SharedPreferences and are refreshed by the login broadcast.
	 * They are required by the publish validator but not by the edit validator.
	 */
	private TextView tvPhone;
	private TextView tvUserName;

	/**
	 * Shown by both validators just before compression starts, and dismissed in both the error and
	 * response callbacks of each request.
	 */
	private LoadingDialog loadingDialog;
	
	/**
	 * Its change listener is detached in edit mode, so the type of an existing supply cannot
	 * trigger resetData after loading.
	 */
	private RadioGroup rgType;
	private RadioButton rbPlant;
	private RadioButton rbRaise;
	
	private ImageView ivBack;

	/**
	 * Only plantOrRaise is written here, after a successful new publish.
	 */
	private MyApplication app;
	
	/**文档或文件存储位置**/
	private Uri uri;
	
	/**点击阻拦**/
	private LinearLayout llHideLogin;
	
	/**图片命名日期格式**/
	private SimpleDateFormat SDFormat;
	
	/**标记删除图片名称**/
	private String deleteCertFileName = "";
	/**
	 * Comma-terminated names of server images removed in the company grid, e.g. deleting "a.jpg"
	 * then "b.jpg" gives "a.jpg,b.jpg,". Sent as pFileName by the edit request; deleteCertFileName
	 * plays the same role for cFileName.
	 */
	private String deleteCompanyFileName = "";
	
	/**
	 * Sent as productType. It is also read after a successful publish to set app.plantOrRaise.
	 */
	private String productType = "种";// 标记产品类型，默认种
	
	/**
	 * loadUpdateData points its click listener at editOnClickListener in edit mode and back at
	 * this Activity otherwise.
	 */
	private LinearLayout llPublish;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
	 * Activity.
	 */
	private BroadcastReceiver mBroadcastReceiver;

	/**
	 * Changing between the two types sets productType and wipes the product fields and both
	 * picture lists, so pictures chosen for one type are never sent with the other.
	 */
	private RadioGroup.OnCheckedChangeListener mCustomOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			
			// Any other id leaves productType unchanged; only the two radio buttons of rgType can
			// report here.
			switch (checkedId) {
			case R.id.rb_plant:// 种
				productType = "种";
				resetData();
				break;
			case R.id.rb_raise:// 养
				productType = "养";
				resetData();
				break;
			}
		}
	};

	/**
	 * Opens the personal center through onClick.
	 */
	private ImageView ivMenu;
	
	/**
	 * Guards loadUpdateData so the supply's images are appended to the lists at most once. It is
	 * set true after the first fill, and no shown code clears it.
	 */
	private boolean isAddEditorImage = false;
	
	/**
	 * initWidget must run before the radio presets below, because setChecked fires
	 * mCustomOnCheckedChangeListener, which needs the views and lists that initWidget creates.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_international_publish_product);

		// android 7.0系统解决拍照的问题
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		// The policy is built and installed before detectFileUriExposure is called on the builder,
		// so the installed policy carries none of the builder's checks. That allows the
		// Uri.fromFile camera outputs used below.
		StrictMode.setVmPolicy(builder.build());
		builder.detectFileUriExposure();
		
		ExitApplication.getInstance().addActivity(this);
		
		initWidget();
		app = (MyApplication) getApplication();
		
		Intent intent = getIntent();
		// Presets the type from the launcher. setChecked runs resetData through the listener,
		// which is harmless here because the lists are still empty and loadUpdateData fills the
		// fields afterwards.
		String plant_or_raise = intent.getStringExtra("plant_or_raise");
		if ("plant".equals(plant_or_raise)) {
			rbPlant.setChecked(true);
		} else if ("raise".equals(plant_or_raise)) {
			rbRaise.setChecked(true);
		}
		
		// Must follow the preset above, because in edit mode it re-checks the radio button, then
		// detaches the listener, then fills fields that a later resetData would have erased.
		loadUpdateData();
		
		registerInternationalPublishProductBroadcast();
	}

	/**
	 * Creates the lists, adapters and listeners, and pre-fills the identity fields from
	 * SharedPreferences. loadUpdateData may overwrite those fields for an existing supply.
	 */
	@SuppressLint("SimpleDateFormat")
	private void initWidget() {
		
		// Used only by dealWithImage to build the time part of each compressed file name.
		SDFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		
		loadingDialog = new LoadingDialog(this);
		// Both lists must exist before the adapters below take them, and before onResume reads
		// their sizes.
		certDataList = new ArrayList<String>();
		companyDataList = new ArrayList<String>();
		
		llHideLogin = (LinearLayout) findViewById(R.id.ll_hide_login);
		ivMenu = (ImageView) findViewById(R.id.iv_menu);
		ivBack = (ImageView) findViewById(R.id.iv_back);
		rgType = (RadioGroup) findViewById(R.id.rg_type);
		rbPlant = (RadioButton) findViewById(R.id.rb_plant);
		rbRaise = (RadioButton) findViewById(R.id.rb_raise);
		etProductName = (EditText) findViewById(R.id.international_product_name);
		etProductNumber = (EditText) findViewById(R.id.international_product_number);
		etCompanyName = (EditText) findViewById(R.id.international_company_name);
		etAddress = (EditText) findViewById(R.id.international_address);
		
		tvTime = (TextView) findViewById(R.id.international_gain_time);
		tvPhone = (TextView) findViewById(R.id.international_phone);
		tvUserName = (TextView) findViewById(R.id.international_your_name);
		
		btnUploadCertImage = (Button) findViewById(R.id.btn_upload_cert_img);
		btnUploadCompanyImage = (Button) findViewById(R.id.btn_upload_company_img);
		
		etRemark = (EditText) findViewById(R.id.international_remark);
		
		llPublish = (LinearLayout) findViewById(R.id.publish_btn_ll);
		
		gvCert = (NoScrollGridView) findViewById(R.id.gridview_cert_image);
		gvCompany = (NoScrollGridView) findViewById(R.id.gridview_company_image);
		
		tvPublishText = (TextView) findViewById(R.id.tv_publish_text);
		
		// 点击
		rgType.setOnCheckedChangeListener(mCustomOnCheckedChangeListener);
		ivMenu.setOnClickListener(this);
		ivBack.setOnClickListener(this);
		tvTime.setOnClickListener(this);
		btnUploadCertImage.setOnClickListener(this);
		btnUploadCompanyImage.setOnClickListener(this);
		llPublish.setOnClickListener(this);
		
		// One options object is shared by both adapters: exact scaling, RGB_565 decoding, and
		// memory and disc caching.
		ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
				.showImageOnLoading(R.drawable.pic_loading)// 设置图片在下载期间显示的图片
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
				.build();// 构建完成
		
		certAdapter = new GridImageAdapter(this, certDataList, imageLoader, options);
		companyAdapter = new GridImageAdapter(this, companyDataList, imageLoader, options);
		
		gvCert.setAdapter(certAdapter);
		gvCompany.setAdapter(companyAdapter);
		initGridViewListener();
		
		// Defaults from the stored profile. In edit mode loadUpdateData replaces them with the
		// supply's own values.
		tvUserName.setText(SPUtil.get(this, "sp_user_username", "").toString());
		tvPhone.setText(SPUtil.get(this, "sp_user_phonenumber", "").toString());
		etCompanyName.setText(SPUtil.get(this, "sp_user_company", "").toString());
		
		isShowLoginMask();
	}
	
	/**
	 * The mask is shown when no token is stored or the stored role is anything but "2". Clicking
	 * the mask runs doUnLoginOrNotVipEvent, which sends the user to login or to the VIP payment
	 * screen.
	 */
	private void isShowLoginMask(){
		
		String isLogin = SPUtil.get(this, "sp_user_token", "").toString();
		String roleId = SPUtil.get(this, "sp_user_role", "").toString();
		if (isLogin.equals("") || !roleId.equals("2")) {
			llHideLogin.setVisibility(View.VISIBLE);
			// The click listener is attached only when the mask is visible, so a hidden mask never
			// intercepts taps.
			llHideLogin.setOnClickListener(this);
		} else {
			llHideLogin.setVisibility(View.GONE);
		}
	}
	
	/**加载更新的数据**/
	private void loadUpdateData(){
		
		// A non-null "supply" extra switches the screen into edit mode; without it the form stays
		// a blank new publish.
		Supply supply = (Supply) getIntent().getSerializableExtra("supply");
		String plant_or_raise = getIntent().getStringExtra("plant_or_raise");
		if (supply != null) {
			
			// Any value other than "plant" selects raise for an existing supply.
			if (plant_or_raise.equals("plant")) {
				rbPlant.setChecked(true);
			} else {
				rbRaise.setChecked(true);
			}
			rbPlant.setEnabled(false);
			rbRaise.setEnabled(false);
			// Detached only after the setChecked calls above, so their resetData runs before the
			// fields are filled below and erases nothing that came from the supply.
			rgType.setOnCheckedChangeListener(null);
			
			etProductName.setText(supply.productName);
			// The product name cannot be changed in edit mode; the edit validator does not check
			// it and the edit request does not send it.
			etProductName.setFocusable(false);
			etProductNumber.setText(supply.count);
			etCompanyName.setText(supply.companyName);
			etAddress.setText(supply.country);
			tvTime.setText(supply.mutureDate);
			tvPhone.setText(supply.phoneNumber);
			tvUserName.setText(supply.userName);
			etRemark.setText(supply.mark);
			
			tvPublishText.setText("确认修改");
			
			// Replaces the listener set in initWidget, so submit goes through
			// checkModifyWriteUserInfo and skips doCertainPublish's login and role gate.
			llPublish.setOnClickListener(editOnClickListener);
			
			if (!isAddEditorImage) {
				for (int i = 0; i < supply.cImageList.size(); i++) {
					certDataList.add(supply.cImageList.get(i));
				}
				// Example: a supply with 3 certificate images gives 4 entries with the add cell
				// last; one with 5 images gives 5 entries and no add cell.
				if (certDataList.size() < 5) {
					certDataList.add("camera_default");
				}
				for (int i = 0; i < supply.pImageList.size(); i++) {
					companyDataList.add(supply.pImageList.get(i));
				}
				if (companyDataList.size() < 5) {
					companyDataList.add("camera_default");
				}
				isAddEditorImage = true;
			}
		} else {
			tvPublishText.setText("确认发布");
			// Re-points the button at this Activity's onClick, whose publish_btn_ll case runs
			// doCertainPublish.
			llPublish.setOnClickListener(this);
		}
	}
	
	/**注册同步数据的广播**/
	private void registerInternationalPublishProductBroadcast() {
		
		// Listens for the login action so that identity fields and the mask update when the user
		// logs in while this screen is open.
		mBroadcastReceiver = new MyBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.zalrinex.easyfarmer.islogin.action");
		registerReceiver(mBroadcastReceiver, intentFilter);
	}
	
	/**
	 * onActivityResult runs before onResume, so each return from the camera, album or viewer
	 * re-evaluates whether each grid or its upload button is shown.
	 */
	@Override
	protected void onResume() {
		
		super.onResume();
		MobclickAgent.onResume(this);
		
		// Only a truly empty list shows the button. After an album pick of zero pictures the list
		// is ["camera_default"], size 1, so the grid appears showing only the add cell.
		if (certDataList.size() <= 0) {
			gvCert.setVisibility(View.GONE);
			btnUploadCertImage.setVisibility(View.VISIBLE);
		} else {
			gvCert.setVisibility(View.VISIBLE);
			btnUploadCertImage.setVisibility(View.GONE);
		}

		if (companyDataList.size() <= 0) {
			gvCompany.setVisibility(View.GONE);
			btnUploadCompanyImage.setVisibility(View.VISIBLE);
		} else {
			gvCompany.setVisibility(View.VISIBLE);
			btnUploadCompanyImage.setVisibility(View.GONE);
		}
	}

	/**当种/养变化的时候,清空数据**/
	private void resetData() {
		
		etProductName.setText("");
		etProductNumber.setText("");
		etAddress.setText("");
		tvTime.setText("");
		etRemark.setText("");
		
		if (certDataList != null && certDataList.size() != 0) {
			certDataList.clear();
		}
		if (tCertDataList != null && tCertDataList.size() != 0) {
			tCertDataList.clear();
		}
		if (companyDataList != null && companyDataList.size() != 0) {
			companyDataList.clear();
		}
		if (tCompanyDataList != null && tCompanyDataList.size() != 0) {
			tCompanyDataList.clear();
		}
		
		// Visibility is switched directly, because onResume does not run after a radio change.
		gvCert.setVisibility(View.GONE);
		btnUploadCertImage.setVisibility(View.VISIBLE);
		gvCompany.setVisibility(View.GONE);
		btnUploadCompanyImage.setVisibility(View.VISIBLE);
	}
	
	/**上传证明图片**/
	private void uploadCertImage() {
		// 定义下拉数组
		String[] items = { "拍照", "从图库选择" };
		//创建一个AlertDialog对话框
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// 判断摄像头权限
					AndPermission.with(InternationalPublishProductActivity.this).permission(Manifest.permission.CAMERA).onGranted(new Action() {
						@Override
						public void onAction(List<String> permissions) {
							Intent intent = new Intent();
							intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// 准备好的文件名的uri地址
							// 指定调用相机拍照后照片的储存路径，此种方法获得的照片为原图
							File file = new File(Constant.FILE_PATH);
							if (file.exists()) {
								file.delete();
							}
							// Kept in the field because onActivityResult decodes the photo from
							// this Uri, and the camera result Intent is not read.
							uri = Uri.fromFile(file);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
							startActivityForResult(intent, Constant.TAKE_PICTURE_FROM_CAMERA);
						}
					}).onDenied(new Action() {
						@Override
						public void onAction(List<String> permissions) {
							if (AndPermission.hasAlwaysDeniedPermission(InternationalPublishProductActivity.this, permissions)) {
								startAppSettingActivity(InternationalPublishProductActivity.this);
							} else {
								ToastUtil.showToast(InternationalPublishProductActivity.this, "拒绝手机权限，无法拍摄图片");
							}
						}
					}).start();
					// Dismisses the chooser right after the permission request is started, without
					// waiting for the grant or denial.
					dialog.dismiss();
					break;
				case 1:
					// 判断相册
					AndPermission.with(InternationalPublishProductActivity.this).permission(Manifest.permission.READ_EXTERNAL_STORAGE).onGranted(new Action() {
						@Override
						public void onAction(List<String> permissions) {
							Intent intent = new Intent(InternationalPublishProductActivity.this, AlbumActivity.class);
							// Sets the static Constant.WHAT_ATY tag for this screen before the
							// album opens.
							Constant.WHAT_ATY = "international_publish_product_activity";
							startActivityForResult(intent, Constant.TAKE_PICTURE_FROM_GALLERY);
						}
					}).onDenied(new Action() {
						@Override
						public void onAction(List<String> permissions) {
							if (AndPermission.hasAlwaysDeniedPermission(InternationalPublishProductActivity.this, permissions)) {
								startAppSettingActivity(InternationalPublishProductActivity.this);
							} else {
								ToastUtil.showToast(InternationalPublishProductActivity.this, "拒绝手机权限，无法选择图片");
							}
						}
					}).start();
					dialog.dismiss();
					break;
				}
			}
		}).show();
	}
	
	/**上传商品图片**/
	private void uploadCompanyImage() {
		// 定义下拉数组
		String[] items = { "拍照", "从图库选择" };
		//创建一个AlertDialog对话框
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// 判断摄像头权限
					AndPermission.with(InternationalPublishProductActivity.this).permission(Manifest.permission.CAMERA).onGranted(new Action() {
						@Override
						public void onAction(List<String> permissions) {
							Intent intent = new Intent();
							intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// 准备好的文件名的uri地址
							// 指定调用相机拍照后照片的储存路径，此种方法获得的照片为原图
							File file = new File(Constant.FILE_PATH);
							if (file.exists()) {
								file.delete();
							}
							uri = Uri.fromFile(file);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
							startActivityForResult(intent, Constant.TAKE_COMPANY_PICTURE_FROM_CAMERA);
						}
					}).onDenied(new Action() {
						@Override
						public void onAction(List<String> permissions) {
							if (AndPermission.hasAlwaysDeniedPermission(InternationalPublishProductActivity.this, permissions)) {
								startAppSettingActivity(InternationalPublishProductActivity.this);
							} else {
								ToastUtil.showToast(InternationalPublishProductActivity.this, "拒绝手机权限，无法拍摄图片");
							}
						}
					}).start();
					dialog.dismiss();
					break;
				case 1:
					// 判断相册
					AndPermission.with(InternationalPublishProductActivity.this).permission(Manifest.permission.READ_EXTERNAL_STORAGE).onGranted(new Action() {
						@Override
						public void onAction(List<String> permissions) {
							// 进入相册
							Intent intent = new Intent(InternationalPublishProductActivity.this, AlbumActivity.class);
							Constant.WHAT_ATY = "international_publish_product_activity";
							startActivityForResult(intent, Constant.TAKE_COMPANY_PICTURE_FROM_GALLERY);
						}
					}).onDenied(new Action() {
						@Override
						public void onAction(List<String> permissions) {
							if (AndPermission.hasAlwaysDeniedPermission(InternationalPublishProductActivity.this, permissions)) {
								startAppSettingActivity(InternationalPublishProductActivity.this);
							} else {
								ToastUtil.showToast(InternationalPublishProductActivity.this, "拒绝手机权限，无法选择图片");
							}
						}
					}).start();
					dialog.dismiss();
					break;
				}
			}
		}).show();
	}
	
	/**GridView控件监听**/
	private void initGridViewListener() {

		gvCert.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// Example: in [a, b, camera_default], tapping index 2 opens the add dialog, while
				// tapping index 0 views or deletes a. The add cell counts only when it is last and
				// the list size is not 6.
				if (certDataList.get(position).contains("camera_default") && position == certDataList.size() - 1
						&& !(certDataList.size() - 1 == 5)) {
					// 点击''跳出照相
					showSelectCertImageDialog();
				} else {
					// 查看或删除图片
					Intent intent = new Intent(InternationalPublishProductActivity.this, ImageDelActivity.class);
					// The position comes back in the result and is used to remove the entry, so
					// the list must not change while the viewer is open.
					intent.putExtra("position", position);
					intent.putExtra("path", certDataList.get(position));
					startActivityForResult(intent, Constant.DELETE_IMAGE);
				}
			}
		});
		gvCompany.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				if (companyDataList.get(position).contains("camera_default") && position == companyDataList.size() - 1
						&& !(companyDataList.size() - 1 == 5)) {
					// 点击''跳出照相
					showSelectCompanyImageDialog();
				} else {
					// 查看或删除图片
					Intent intent = new Intent(InternationalPublishProductActivity.this, ImageDelActivity.class);
					// Viewer for a company picture; its result is handled by the
					// DELETE_COMPANY_IMAGE case.
					intent.putExtra("position", position);
					intent.putExtra("path", companyDataList.get(position));
					startActivityForResult(intent, Constant.DELETE_COMPANY_IMAGE);
				}
			}
		});
	}
	
	/**
	 * Add dialog shown from the grid. Unlike the first-picture chooser, its album option passes
	 * the current picks, without the add cell, to the album.
	 */
	private void showSelectCertImageDialog() {

		// Uses the custom item_dialog_camera layout, whose camera, album and cancel views each get
		// a listener below.
		final Dialog picAddDialog = new Dialog(InternationalPublishProductActivity.this, R.style.dialog);
		View picAddInflate = View.inflate(InternationalPublishProductActivity.this, R.layout.item_dialog_camera, null);

		TextView tvPic = (TextView) picAddInflate.findViewById(R.id.camera);
		tvPic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 判断摄像头权限
				AndPermission.with(InternationalPublishProductActivity.this).permission(Manifest.permission.CAMERA).onGranted(new Action() {
					@Override
					public void onAction(List<String> permissions) {
						Intent intent = new Intent();
						intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// 准备好的文件名的uri地址
						// 指定调用相机拍照后照片的储存路径，此种方法获得的照片为原图
						File file = new File(Constant.FILE_PATH);
						if (file.exists()) {
							file.delete();
						}
						uri = Uri.fromFile(file);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
						// Shares the request code of the first-picture chooser, so the captured
						// photo is appended to certDataList by the same result case.
						startActivityForResult(intent, Constant.TAKE_PICTURE_FROM_CAMERA);
					}
				}).onDenied(new Action() {
					@Override
					public void onAction(List<String> permissions) {
						if (AndPermission.hasAlwaysDeniedPermission(InternationalPublishProductActivity.this, permissions)) {
							startAppSettingActivity(InternationalPublishProductActivity.this);
						} else {
							ToastUtil.showToast(InternationalPublishProductActivity.this, "拒绝手机权限，无法拍摄图片");
						}
					}
				}).start();
				picAddDialog.dismiss();
			}
		});

		TextView mapstorage = (TextView) picAddInflate.findViewById(R.id.mapstorage);
		mapstorage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 判断相册
				AndPermission.with(InternationalPublishProductActivity.this).permission(Manifest.permission.READ_EXTERNAL_STORAGE).onGranted(new Action() {
					@Override
					public void onAction(List<String> permissions) {

						// 进入相册
						Intent intent = new Intent(InternationalPublishProductActivity.this, AlbumActivity.class);
						Bundle bundle = new Bundle();
						// The add cell is stripped before the list is passed, so the album sees
						// only real picks. The list the album returns then replaces certDataList
						// entirely.
						bundle.putStringArrayList("dataList", getIntentArrayList(certDataList));
						Constant.WHAT_ATY = "international_publish_product_activity";
						intent.putExtras(bundle);
						startActivityForResult(intent, Constant.TAKE_PICTURE_FROM_GALLERY);
					}
				}).onDenied(new Action() {
					@Override
					public void onAction(List<String> permissions) {
						if (AndPermission.hasAlwaysDeniedPermission(InternationalPublishProductActivity.this, permissions)) {
							startAppSettingActivity(InternationalPublishProductActivity.this);
						} else {
							ToastUtil.showToast(InternationalPublishProductActivity.this, "拒绝手机权限，无法选择图片");
						}
					}
				}).start();
				// Dismisses the dialog right after the permission request starts, as the camera
				// option does.
				picAddDialog.dismiss();
			}
		});

		TextView cancel = (TextView) picAddInflate.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				picAddDialog.dismiss();
			}
		});
		picAddDialog.setContentView(picAddInflate);
		picAddDialog.show();
	}
	
	/**
	 * Company-picture twin of showSelectCertImageDialog, using the company camera and album request codes.
	 */
	private void showSelectCompanyImageDialog() {

		final Dialog picAddDialog = new Dialog(InternationalPublishProductActivity.this, R.style.dialog);
		View picAddInflate = View.inflate(InternationalPublishProductActivity.this, R.layout.item_dialog_camera, null);

		TextView tvPic = (TextView) picAddInflate.findViewById(R.id.camera);
		tvPic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 判断摄像头权限
				AndPermission.with(InternationalPublishProductActivity.this).permission(Manifest.permission.CAMERA).onGranted(new Action() {
					@Override
					public void onAction(List<String> permissions) {
						Intent intent = new Intent();
						intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// 准备好的文件名的uri地址
						// 指定调用相机拍照后照片的储存路径，此种方法获得的照片为原图
						File file = new File(Constant.FILE_PATH);
						if (file.exists()) {
							file.delete();
						}
						uri = Uri.fromFile(file);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
						startActivityForResult(intent, Constant.TAKE_COMPANY_PICTURE_FROM_CAMERA);
					}
				}).onDenied(new Action() {
					@Override
					public void onAction(List<String> permissions) {
						if (AndPermission.hasAlwaysDeniedPermission(InternationalPublishProductActivity.this, permissions)) {
							startAppSettingActivity(InternationalPublishProductActivity.this);
						} else {
							ToastUtil.showToast(InternationalPublishProductActivity.this, "拒绝手机权限，无法拍摄图片");
						}
					}
				}).start();
				picAddDialog.dismiss();
			}
		});

		TextView mapstorage = (TextView) picAddInflate.findViewById(R.id.mapstorage);
		mapstorage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 判断相册
				AndPermission.with(InternationalPublishProductActivity.this).permission(Manifest.permission.READ_EXTERNAL_STORAGE).onGranted(new Action() {
					@Override
					public void onAction(List<String> permissions) {

						// 进入相册
						Intent intent = new Intent(InternationalPublishProductActivity.this, AlbumActivity.class);
						Bundle bundle = new Bundle();
						// Passes the company picks, without the add cell, so the album result can
						// replace companyDataList entirely.
						bundle.putStringArrayList("dataList", getIntentArrayList(companyDataList));
						Constant.WHAT_ATY = "international_publish_product_activity";
						intent.putExtras(bundle);
						startActivityForResult(intent, Constant.TAKE_COMPANY_PICTURE_FROM_GALLERY);
					}
				}).onDenied(new Action() {
					@Override
					public void onAction(List<String> permissions) {
						if (AndPermission.hasAlwaysDeniedPermission(InternationalPublishProductActivity.this, permissions)) {
							startAppSettingActivity(InternationalPublishProductActivity.this);
						} else {
							ToastUtil.showToast(InternationalPublishProductActivity.this, "拒绝手机权限，无法选择图片");
						}
					}
				}).start();
				picAddDialog.dismiss();
			}
		});

		TextView cancel = (TextView) picAddInflate.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				picAddDialog.dismiss();
			}
		});
		picAddDialog.setContentView(picAddInflate);
		picAddDialog.show();
	}
	
	/**过滤最后一个布局，'camera_default'**/
	private ArrayList<String> getIntentArrayList(ArrayList<String> dataList) {

		ArrayList<String> list = new ArrayList<String>();
		for (String path : dataList) {
			if (!path.contains("camera_default")) {
				list.add(path);
			}
		}
		return list;
	}
	
	/**
	 * Only RESULT_OK results change state, so a cancelled camera, album or viewer leaves both
	 * lists as they were. super is called for every result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (resultCode == RESULT_OK) {
			int position;
			String filePath;
			switch (requestCode) {
			case Constant.TAKE_PICTURE_FROM_CAMERA:// 相机
				
				// 如果存在外存
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					
					// 把文件压缩保存
					Bitmap bitmap = ImageUtils.getUriBitmap(this, uri, 400, 400);
					filePath = FileUtils.saveBitToSD(bitmap, System.currentTimeMillis() + ".jpg");
					// Removes the last element once for each entry containing "camera_default",
					// which drops the trailing add cell. Example: [a, camera_default] becomes [a],
					// then [a, new], then [a, new, camera_default].
					for (int i = 0; i < certDataList.size(); i++) {
						if (certDataList.get(i).contains("camera_default")) {
							certDataList.remove(certDataList.size() - 1);
						}
					}
					certDataList.add(filePath);
					// Example: four photos plus the new one make five entries, so no add cell is
					// appended and the grid is full.
					if (certDataList.size() < 5) {
						certDataList.add("camera_default");
					}
					// Re-binding the adapter makes the grid redraw from the changed list.
					gvCert.setAdapter(certAdapter);
				}
				break;
			case Constant.TAKE_PICTURE_FROM_GALLERY:// 相册
				// The album returns the full selection under "dataList", which replaces
				// certDataList. A null result leaves the list empty, so onResume shows the upload
				// button again.
				tCertDataList = (ArrayList<String>) data.getExtras().getSerializable("dataList");
				certDataList.clear();
				if (tCertDataList != null){
					for (int i = 0; i < tCertDataList.size(); i++) {
						certDataList.add(tCertDataList.get(i));
					}
					if (certDataList.size() < 5) {
						certDataList.add("camera_default");
					}
				}
				gvCert.setAdapter(certAdapter);
				break;
			case Constant.DELETE_IMAGE://GridView点击事件的结果
				// 刷新GridView
				position = data.getIntExtra("position", -1);
				String delCertFileName = data.getStringExtra("delFileName");
				// 删除服务器的文件
				if (!delCertFileName.equals("")) {
					deleteCertFileName = deleteCertFileName + delCertFileName + ",";
				}
				// Example of the add-cell repair after a removal: [a, b, camera_default] minus a
				// gives [b, camera_default]. Appending gives two add cells, and the one at size
				// minus 2 is removed, leaving [b, camera_default]. Example from a full list: [a,
				// b, c, d, e] minus c gives [a, b, d, e]. The add cell is appended and the count
				// is 1, so it stays.
				certDataList.remove(position);
				
				if (certDataList.size() < 5) {
					certDataList.add(certDataList.size(), "camera_default");
					int count = 0;
					for (int i = 0; i < certDataList.size(); i++) {
						if (certDataList.get(i).contains("camera_default")) {
							count++;
						}
					}
					if (count >= 2) {
						certDataList.remove(certDataList.size() - 2);
					}
				}
				// Here the adapter is notified in place rather than re-bound as in the camera and
				// album cases.
				certAdapter.notifyDataSetChanged();
				break;
			// Company-picture version of case DELETE_IMAGE.
			case Constant.DELETE_COMPANY_IMAGE:
				position = data.getIntExtra("position", -1);
				String delCompanyFileName = data.getStringExtra("delFileName");
				// Non-empty names accumulate into deleteCompanyFileName, which the edit request
				// sends as pFileName.
				if (!delCompanyFileName.equals("")) {
					deleteCompanyFileName = deleteCompanyFileName + delCompanyFileName + ",";
				}
				companyDataList.remove(position);
				if (companyDataList.size() < 5) {
					companyDataList.add(companyDataList.size(), "camera_default");
					int count = 0;
					for (int i = 0; i < companyDataList.size(); i++) {
						if (companyDataList.get(i).contains("camera_default")) {
							count++;
						}
					}
					if (count >= 2) {
						companyDataList.remove(companyDataList.size() - 2);
					}
				}
				companyAdapter.notifyDataSetChanged();
				break;
			// Company-picture version of case TAKE_PICTURE_FROM_CAMERA.
			case Constant.TAKE_COMPANY_PICTURE_FROM_CAMERA:
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					
					// 把文件压缩保存
					Bitmap bitmap = ImageUtils.getUriBitmap(this, uri, 400, 400);
					filePath = FileUtils.saveBitToSD(bitmap, System.currentTimeMillis() + ".jpg");
					for (int i = 0; i < companyDataList.size(); i++) {
						if (companyDataList.get(i).contains("camera_default")) {
							companyDataList.remove(companyDataList.size() - 1);
						}
					}
					companyDataList.add(filePath);
					if (companyDataList.size() < 5) {
						companyDataList.add("camera_default");
					}
					gvCompany.setAdapter(companyAdapter);
				}
				break;
			// Company-picture version of case TAKE_PICTURE_FROM_GALLERY.
			case Constant.TAKE_COMPANY_PICTURE_FROM_GALLERY:
				tCompanyDataList = (ArrayList<String>) data.getExtras().getSerializable("dataList");
				companyDataList.clear();
				if (tCompanyDataList != null) {
					for (int i = 0; i < tCompanyDataList.size(); i++) {
						companyDataList.add(tCompanyDataList.get(i));
					}
					if (companyDataList.size() < 5) {
						companyDataList.add("camera_default");
					}
				}
				gvCompany.setAdapter(companyAdapter);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The positive button writes year, "年", month, "月" and the ten-day part from DateDialog into
	 * tvTime. The all-year button writes "全年".
	 */
	private void pickTime() {

		final DateDialog dateDialog = new DateDialog(this);
		
		dateDialog.setPositiveButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tvTime.setText(dateDialog.getTvShowYear() + "年" + dateDialog.getTvShowMonth() + "月" + dateDialog.getTvShowTenDays());
				dateDialog.dismiss();
			}
		});
		dateDialog.setAllYearButton(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {

				tvTime.setText("全年");
				dateDialog.dismiss();
			}
		});
	}

	/**
	 * Edit-mode submit goes straight to checkModifyWriteUserInfo; the login and role gate of
	 * doCertainPublish is not applied here.
	 */
	private OnClickListener editOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {

			checkModifyWriteUserInfo();
		}
	};
	
	/**
	 * In edit mode publish_btn_ll uses editOnClickListener instead, so this publish case serves
	 * only new publishes.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			this.finish();
			break;
		case R.id.iv_menu:
			startActivity(new Intent(this, PersonalCenterActivity.class));
			break;
		case R.id.ll_hide_login:
			doUnLoginOrNotVipEvent();
			break;
		case R.id.international_gain_time:
			pickTime();
			break;
		case R.id.publish_btn_ll:
			doCertainPublish();
			break;
		case R.id.btn_upload_cert_img:
			uploadCertImage();
			break;
		case R.id.btn_upload_company_img:
			uploadCompanyImage();
			break;
		default:
			break;
		}
	}

	/**
	 * Publishes only when a token is stored and the stored role is "2"; otherwise it falls back to
	 * the login or VIP flow.
	 */
	private void doCertainPublish() {
		
		// 判断是否登陆，是否是Vip
		String isLogin = SPUtil.get(this, "sp_user_token", "").toString();
		String roleId = SPUtil.get(this, "sp_user_role", "").toString();
		if (StringUtil.isNull(isLogin) || !roleId.equals("2")) {
			doUnLoginOrNotVipEvent();
		} else {
			checkUploadWriteUserInfo();
		}
	}

	/**
	 * With no token, the user is sent to login. With a token but a role other than "2", the VIP
	 * payment screen opens. If both checks pass, nothing happens.
	 */
	private void doUnLoginOrNotVipEvent() {
		
		String isLogin = SPUtil.get(this, "sp_user_token", "").toString();
		String roleId = SPUtil.get(this, "sp_user_role", "").toString();
		if (isLogin.equals("")) {
			CommonMethod.turnToLoginActivity(this, false);
		} else if (!roleId.equals("2")) {
			Intent intent = new Intent(this, InternationalVipPayActivity.class);
			startActivity(intent);
		}
	}
	
	/**参数检查**/
	private void checkUploadWriteUserInfo() {

		String productName = etProductName.getText().toString();
		String productNumber = etProductNumber.getText().toString();
		String companyName = etCompanyName.getText().toString();
		String address = etAddress.getText().toString();
		String userName = tvUserName.getText().toString();
		String phoneNumber = tvPhone.getText().toString();
		
		// 判断是否填写
		if (StringUtil.isNull(productName)) {
			ToastUtil.showToast(this, "产品发布的名称不能为空");
			return;
		} else if (StringUtil.isNull(productNumber)) {
			ToastUtil.showToast(this, "产品发布的数量不能为空");
			return;
		} else if(StringUtil.isNull(companyName)){
			ToastUtil.showToast(this, "公司名称不能为空");
			return;
		} else if(StringUtil.isNull(address)){
			ToastUtil.showToast(this, "产品进出口地不能为空");
			return;
		} else if(StringUtil.isNull(phoneNumber)){
			ToastUtil.showToast(this, "电话号码不能为空");
			return;
		} else if(StringUtil.isNull(userName)){
			ToastUtil.showToast(this, "联系人姓名不能为空");
			return;
		} else if(!ConnectionUtil.isOnline(this)){
			ToastUtil.showToast(this, "请连接您的网络");
			return;
		} else {
			loadingDialog.setTitle("产品上传中" + "," + "请耐心等待...");
			loadingDialog.show();
			
			// false selects the new-publish path: every non-add-cell path is compressed, and the
			// Handler receives what = 1.
			doCompressImageInOtherThread(false);
		}
	}
	
	/**
	 * Compression runs off the main thread. The results are packed into a FileListModel inside a
	 * Bundle and posted to mUploadHandler, so the request is built on the main thread where the
	 * views are read. In the modify path only local "storage" paths are compressed; the server
	 * images kept in the lists are not re-uploaded.
	 */
	private void doCompressImageInOtherThread(final boolean isModify){
		
		// 防止卡顿，启动子线程压缩图片,并全部上传数据
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// 开启执行压缩
				List<File> fileCertList = new ArrayList<File>();
				List<File> fileCompanyList = new ArrayList<File>();
				
				if (!isModify) {
					// getIntentArrayList builds a new filtered list on every call, so the loop
					// re-filters certDataList each time the condition and the body run.
					for (int i = 0; i < getIntentArrayList(certDataList).size(); i++) {
						String path = getIntentArrayList(certDataList).get(i);
						fileCertList.add(dealWithImage(new File(path)));
					}
					for (int i = 0; i < getIntentArrayList(companyDataList).size(); i++) {
						String path = getIntentArrayList(companyDataList).get(i);
						fileCompanyList.add(dealWithImage(new File(path)));
					}
				} else {// 修改，需要减去url地址
					// Example: [server image, /storage/.../a.jpg, camera_default] yields only
					// a.jpg for compression.
					for (int i = 0; i < getUpdateImageList(certDataList).size(); i++) {
						String path = getUpdateImageList(certDataList).get(i);
						fileCertList.add(dealWithImage(new File(path)));
					}
					for (int i = 0; i < getUpdateImageList(companyDataList).size(); i++) {
						String path = getUpdateImageList(companyDataList).get(i);
						fileCompanyList.add(dealWithImage(new File(path)));
					}
				}

				Bundle bundle = new Bundle();
				FileListModel fileListModel = new FileListModel();
				fileListModel.certFiles = fileCertList;
				fileListModel.productFiles = fileCompanyList;
				bundle.putSerializable("fileListModel", fileListModel);
				Message msg = new Message();
				msg.setData(bundle);
				// what = 1 means a new publish and what = 2 means an edit; mUploadHandler switches
				// on this value.
				if (!isModify) {
					msg.what = 1;
				} else {
					msg.what = 2;
				}
				mUploadHandler.sendMessage(msg);
			}
		}).start();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mUploadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Bundle data = msg.getData();
			FileListModel fileListModel = ( FileListModel ) data.getSerializable( "fileListModel" );
			
					if ( msg.what == 1 ) {
						// productFiles are passed first and certFiles second, matching the request
						// methods' company-then-certificate parameter order.
						requestHTTPUpload( fileListModel.productFiles , fileListModel.certFiles );
					}
					else if ( msg.what == 2 ) {
						requestHTTPEditProduct( fileListModel.productFiles , fileListModel.certFiles );
					}
		}
	};
	
	/**进行网络请求,上传数据**/
	private void requestHTTPUpload(List<File> fileCompanyList, List<File> fileCertList) {
		
		String productName = etProductName.getText().toString();
		String productNumber = etProductNumber.getText().toString();
		String companyName = etCompanyName.getText().toString();
		String address = etAddress.getText().toString();
		String time = tvTime.getText().toString();
		String remark = etRemark.getText().toString();
		// The company name is saved before sending, so the next form is pre-filled with it even if
		// the request fails.
		SPUtil.put(InternationalPublishProductActivity.this, "sp_user_company", companyName);
		
		if (StringUtil.isNull(remark)) {
			remark = "无";
		}
		if (StringUtil.isNull(time)) {
			time = "全年";
		}
		
		Map<String, String> maps = new HashMap<String, String>();
		// SPUtil is given 0 as the default, so a missing login id is sent as "0".
		maps.put("userId", SPUtil.get(this, "sp_user_loginId", 0).toString());
		maps.put("loginName", SPUtil.get(this, "sp_user_username", "").toString());
		maps.put("token", SPUtil.get(this, "sp_user_token", "").toString());
		maps.put("productType", productType);
		maps.put("productSubordinate", "供给");
		maps.put("productName", productName);
		maps.put("number", productNumber);
		maps.put("companyName", companyName);
		maps.put("mutureTime", time);
		maps.put("country", address);
		maps.put("remark", remark);
		
		MultipartRequest multipartRequest = new MultipartRequest(
				"https://farm-server.example/EasyFarmer/exImSupplyRelease",
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loadingDialog.dismiss();

						ToastUtil.showToast(InternationalPublishProductActivity.this, "与服务器连接出现异常");
					}
				}, new Listener<String>() {
					@Override
					public void onResponse(String response) {
						loadingDialog.dismiss();
						// On success, the /upload folder of compressed copies is deleted,
						// app.plantOrRaise is set from productType, and the screen is replaced by
						// the after-publish screen. A token error logs out; any other status shows
						// the server's message.
						int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
						
						if (status == Constant.REQUEST_SUCCESS_CODE) {
							
							FileUtils.deleteDirectory(new File(Environment.getExternalStorageDirectory(), "/upload").getAbsolutePath());// 删除文件夹及其内容
							Intent intent = new Intent(InternationalPublishProductActivity.this, InternationalAfterPublishProductActivity.class);
							
							// 发布成功的标志
							if(productType.equals("种")){                
								app.plantOrRaise = "plant";
							} else {
								app.plantOrRaise = "raise";
							}
							startActivity(intent);
							finish();
						} else if (status == Constant.REQUEST_ERROR_TOKEN_CODE) {
							CommonMethod.doLogout(InternationalPublishProductActivity.this);
						} else {
							String message = JsonUtil.getJsonValueByKey(response, "message");
							ToastUtil.showToast(InternationalPublishProductActivity.this, message);
						}
					}
				}, "cerFileUp", fileCertList, "fileUp", fileCompanyList, maps) {
		};
		// In Volley, 35000 ms is the initial timeout, with one retry and a backoff multiplier of
		// 1. The retry's timeout grows by timeout times multiplier, to 70000 ms.
		multipartRequest.setRetryPolicy(new DefaultRetryPolicy(35000, 1, 1));
		RequestQueueSingleton.getInstance(this).addToRequestQueue(multipartRequest);
	}

	/**参数检查**/
	private void checkModifyWriteUserInfo() {

		String address = etAddress.getText().toString();
		String productNumber = etProductNumber.getText().toString();
		String companyName = etCompanyName.getText().toString();
		
		// 判断是否填写
		if (StringUtil.isNull(productNumber)) {
			ToastUtil.showToast(this, "产品发布的数量不能为空");
			return;
		} else if (StringUtil.isNull(address)) {
			ToastUtil.showToast(this, "产品进出口地不能为空");
			return;
		} else if(StringUtil.isNull(companyName)){
			ToastUtil.showToast(this, "公司名称不能为空");
			return;
		} else if (!ConnectionUtil.isOnline(this)) {
			ToastUtil.showToast(this, "请连接您的网络");
			return;
		} else {
			loadingDialog.setTitle("产品修改中" + "," + "请耐心等待...");
			loadingDialog.show();
			
			doCompressImageInOtherThread(true);
		}
	}
	
	/**进行网络请求,上传数据**/
	private void requestHTTPEditProduct(List<File> fileCompanyList, List<File> fileCertList) {

		String productNumber = etProductNumber.getText().toString();
		String time = tvTime.getText().toString();
		String address = etAddress.getText().toString();
		String remark = etRemark.getText().toString();
		String companyName = etCompanyName.getText().toString();
		SPUtil.put(InternationalPublishProductActivity.this, "sp_user_company", companyName);
		
		if (StringUtil.isNull(remark)) {
			remark = "无";
		}
		if (StringUtil.isNull(time)) {
			time = "全年";
		}
		
		Supply supply = (Supply) getIntent().getSerializableExtra("supply");
		
		Map<String, String> maps = new HashMap<String, String>();
		maps.put("exImProductId", String.valueOf(supply.exImSupplyId));
		maps.put("count", productNumber);
		maps.put("remark", remark);
		maps.put("productSubordinate", "供给");
		maps.put("userId", SPUtil.get(this, "sp_user_loginId", 0).toString());
		maps.put("token", SPUtil.get(this, "sp_user_token", "").toString());
		maps.put("country", address);
		maps.put("companyName", companyName);
		maps.put("pFileName", deleteCompanyFileName);// 删除的产品图片名称
		maps.put("cFileName", deleteCertFileName);// 删除的证书图片名称
		maps.put("mutureDate", time);
		
		MultipartRequest multipartRequest = new MultipartRequest(
				"https://farm-server.example/EasyFarmer/updateExImPublish",
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loadingDialog.dismiss();

						ToastUtil.showToast(InternationalPublishProductActivity.this, "与服务器连接出现异常");
					}
				}, new Listener<String>() {
					@Override
					public void onResponse(String response) {
						loadingDialog.dismiss();
						int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
						
						// Success is recognised here by the literal 201; the publish path compares
						// against Constant.REQUEST_SUCCESS_CODE instead.
						if (status == 201) {
							// 删除文件（夹）;
							FileUtils.deleteDirectory(new File(Environment.getExternalStorageDirectory(), "/upload").getAbsolutePath());// 删除文件夹及其内容
							ToastUtil.showToast(InternationalPublishProductActivity.this, "修改成功");
							finish();
						} else if (status == Constant.REQUEST_ERROR_TOKEN_CODE) {
							CommonMethod.doLogout(InternationalPublishProductActivity.this);
						} else {
							String message = JsonUtil.getJsonValueByKey(response, "message");
							ToastUtil.showToast(InternationalPublishProductActivity.this, message);
						}
					}
				}, "cerFileUp", fileCertList, "proFileUp", fileCompanyList, maps) {
		};
		multipartRequest.setRetryPolicy(new DefaultRetryPolicy(35000, 1, 1));
		RequestQueueSingleton.getInstance(this).addToRequestQueue(multipartRequest);
	}
	
	/**
	 * Keeps only entries that contain "storage" and are not the add cell, i.e. locally picked or
	 * captured files. An existing image entry without "storage" is skipped.
	 */
	private ArrayList<String> getUpdateImageList(ArrayList<String> list) {

		// 过滤获得新上传的图片地址
		ArrayList<String> updateImageList = new ArrayList<String>();
		for (String text : list) {
			if (!text.contains("camera_default")) {
				if (text.contains("storage")) {
					updateImageList.add(text);
				}
			}
		}
		return updateImageList;
	}

	// 对传入的图片进行等比例压缩
	public File dealWithImage(File file) {

		String path = file.getAbsolutePath();
		Bitmap smallBitmap = ImageUtils.getSmallBitmap(path);
		
		// 创建文件
		File uploadDir = new File(Environment.getExternalStorageDirectory(), "/upload");
		if (!uploadDir.exists())
			uploadDir.mkdirs();

		String date = SDFormat.format(new Date());
		String name = "IMG_" + date + "_" + System.currentTimeMillis() + ".jpg";

		File compressedFile = new File(uploadDir, name);
		
		ImageUtils.Bitmap2File(smallBitmap, compressedFile.getAbsolutePath());
		return compressedFile;
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		// Paired with MobclickAgent.onResume in onResume, so the analytics session covers only the
		// time this screen is in the foreground.
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		// onCreate always registers the receiver, so this check only matters if onCreate did not
		// reach registration.
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
	}

	/**
	 * 启动应用的设置
	 */
	private void startAppSettingActivity(Activity activity) {
		
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.parse("package:" + activity.getPackageName());
		intent.setData(uri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// NO_HISTORY keeps the settings page out of the back stack once left, and
		// EXCLUDE_FROM_RECENTS keeps it out of the recent-apps list.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		activity.startActivityForResult(intent, 200);
	}
	
	/**
	 * On the login action, re-reads name, phone and company from SharedPreferences and
	 * re-evaluates the mask. In edit mode this replaces the supply's values for those three
	 * fields.
	 */
	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			tvUserName.setText(SPUtil.get(InternationalPublishProductActivity.this, "sp_user_username", "").toString());
			tvPhone.setText(SPUtil.get(InternationalPublishProductActivity.this, "sp_user_phonenumber", "").toString());
			etCompanyName.setText(SPUtil.get(InternationalPublishProductActivity.this, "sp_user_company", "").toString());
			
			isShowLoginMask();
		}
	}
}
