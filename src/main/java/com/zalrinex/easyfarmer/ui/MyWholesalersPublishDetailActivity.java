/*
 * Shows one wholesaler publication, its person-info part and its products, in a list. It lets the
 * user change each part's photos and send the person-info part or one product to the server again.
 * Photo taps arrive through the adapter listener, which records the tapped bean's picture list in
 * picList and which bean owns it. Camera, gallery and delete results in onActivityResult then edit
 * that list and collect deleted file names on the owning bean. A publish tap compresses the local
 * images on a worker thread and hands them through mUploadHandler to the main thread, which sends
 * the matching multipart request.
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
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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
import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.adapter.MyPublishWholesalersDetailAdapter;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.model.AgentProductBean;
import com.zalrinex.easyfarmer.model.AgentPublishListBean;
import com.zalrinex.easyfarmer.model.UserInfo;
import com.zalrinex.easyfarmer.model.WholesalerChangeFileListModel;
import com.zalrinex.easyfarmer.util.FileUtils;
import com.zalrinex.easyfarmer.util.ImageUtils;
import com.zalrinex.easyfarmer.util.JsonUtil;
import com.zalrinex.easyfarmer.util.MultipartRequest;
import com.zalrinex.easyfarmer.util.SPUtil;
import com.zalrinex.easyfarmer.util.ToastUtil;
import com.zalrinex.easyfarmer.widget.LoadingDialog;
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

/**
 * A picture list with fewer than five entries is padded to five with "camera_default" placeholders
 * after each camera or gallery result. Tapping a placeholder opens the picture source dialog;
 * tapping a real entry opens the delete screen.
 */
public class MyWholesalersPublishDetailActivity extends Activity {

    private LoadingDialog loadingDialog;
    private LinearLayout ll_back;
    private RecyclerView rv_wholesaler_my_publish;
    private MyPublishWholesalersDetailAdapter wholesalersAdapter;
    /**
     * Output Uri for the camera capture, set just before the camera is launched and read back when
     * the camera result arrives.
     */
    private Uri uri;
    private AgentPublishListBean agentPublishListBean;
    /**
     * List returned by the tapped bean's picture getter; onActivityResult edits it in place and
     * then refreshes the adapter.
     */
    private ArrayList<String> picList;
    /**
     * After a photo tap, at most one of this and agentProductBean is set, and the other is
     * cleared; the delete result uses this to decide which bean collects the deleted file name.
     */
    private AgentPublishListBean agentPersonInfoPublishBean;
    private AgentProductBean agentProductBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wholesalers_my_publish);

        StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(vmPolicyBuilder.build());
        vmPolicyBuilder.detectFileUriExposure();
        ExitApplication.getInstance().addActivity(this);

        // Without this extra, initWidget finishes the activity before building any views.
        agentPublishListBean = (AgentPublishListBean) getIntent().getSerializableExtra("agentPublishListBean");

        if (agentPublishListBean != null) {
            List<AgentProductBean> agentProduct = agentPublishListBean.getAgentProduct();
            // Copies the publication's topFlag and type onto every product, because the product
            // release request reads both from the product bean itself.
            for (AgentProductBean bean : agentProduct) {
                bean.setTopFlag(agentPublishListBean.getTopFlag());
                bean.setType(agentPublishListBean.getType());
            }
        }
        // initWidget returns early when the bean is missing, but the broadcast receiver is still
        // registered here; onDestroy unregisters it.
        initWidget();
        registerBroadcast();
    }

    /**
     * Builds the back button and the list; every user action inside the list comes back through
     * the listener given to the adapter.
     */
    private void initWidget() {

        if (agentPublishListBean == null) {
            finish();
            return;
        }
        loadingDialog = new LoadingDialog(this);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        rv_wholesaler_my_publish = (RecyclerView) findViewById(R.id.rv_wholesaler_my_publish);

        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rv_wholesaler_my_publish.setLayoutManager(new LinearLayoutManager(this));
        wholesalersAdapter = new MyPublishWholesalersDetailAdapter(this, agentPublishListBean, new MyPublishWholesalersDetailAdapter.OnMyPublishWholesalersDetailListener() {
            @Override
            public void onPersonInfoNsgPhotoItemClick(int position, AgentPublishListBean agentPublishListBean) {
                // Records the person-info bean as the owner of picList and clears the product
                // owner, so a later delete result adds file names to the right bean.
                agentPersonInfoPublishBean = agentPublishListBean;
                agentProductBean = null;
                picList = agentPublishListBean.getAgentInfoUrl();
                // A placeholder entry means an empty slot, so the picture source dialog opens;
                // otherwise the path goes to the delete screen, whose result is handled by the
                // DELETE case of onActivityResult.
                if (picList.get(position).contains("camera_default")) {
                    showSelectWholesalerInfoImageDialog();
                } else {
                    Intent intent = new Intent(MyWholesalersPublishDetailActivity.this, ImageDelActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("path", picList.get(position));
                    startActivityForResult(intent, Constant.DELETE_IMAGE_WHOLESALER_PUBLISH_DETAIL);
                }
            }

            @Override
            public void onPersonInfoPublishClick(AgentPublishListBean agentPublishListBean) {
                // Passing the product argument as null makes mUploadHandler choose the person-info
                // release request.
                doCompressImageInOtherThread(agentPublishListBean.getAgentInfoUrl(), agentPublishListBean, null);
            }

            @Override
            public void onPersonInfoPublishAndTopClick(AgentPublishListBean agentPublishListBean) {
                // Takes the same path as a plain publish; the topFlag sent comes from the bean,
                // not from which button was pressed.
                doCompressImageInOtherThread(agentPublishListBean.getAgentInfoUrl(), agentPublishListBean, null);
            }

            @Override
            public void onProductNsgPhotoItemClick(int position, AgentProductBean agentProductBean) {
                // Mirror of the person-info tap: the product becomes the owner of picList and the
                // person-info owner is cleared.
                MyWholesalersPublishDetailActivity.this.agentProductBean = agentProductBean;
                agentPersonInfoPublishBean = null;
                picList = agentProductBean.getAgentProductUrl();

                if (picList.get(position).contains("camera_default")) {
                    showSelectWholesalerInfoImageDialog();
                } else {
                    Intent intent = new Intent(MyWholesalersPublishDetailActivity.this, ImageDelActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("path", picList.get(position));
                    startActivityForResult(intent, Constant.DELETE_IMAGE_WHOLESALER_PUBLISH_DETAIL);
                }
            }

            @Override
            public void onProductPublishClick(AgentProductBean agentProductBean) {
                // Passing the person-info argument as null makes mUploadHandler choose the product
                // release request.
                doCompressImageInOtherThread(agentProductBean.getAgentProductUrl(), null, agentProductBean);
            }

            @Override
            public void onProductPublishAndTopClick(AgentProductBean agentProductBean) {
                doCompressImageInOtherThread(agentProductBean.getAgentProductUrl(), null, agentProductBean);
            }

            @Override
            public void onProductDeleteClick(int position, String agentProductId) {
                // Asks for confirmation first; the delete request is sent only from the popup.
                dropDownDeleteWholesaler(position, agentProductId);
            }

            @Override
            public void onIvWholesalersClick() {
                Intent intent = new Intent(MyWholesalersPublishDetailActivity.this,PersonalInfoActivity.class);
                startActivity(intent);
            }
        });
        rv_wholesaler_my_publish.setAdapter(wholesalersAdapter);
    }

    /**
     * Image decoding and file writing run on a new thread; the result goes back to the main thread
     * as a message so the network request and dialog calls happen there. Exactly one of the two
     * bean arguments is non-null at every call site.
     */
    private void doCompressImageInOtherThread(final ArrayList<String> dataList, final AgentPublishListBean agentPublishListBean, final AgentProductBean agentProductBean) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                File file;
                List<File> productFiles = new ArrayList<>();

                // Only entries containing "storage" are uploaded. For example,
                // ["/storage/emulated/0/a.jpg", "camera_default", "camera_default"] yields one
                // file to compress.
                ArrayList<String> bitmapPathList = getUploadArrayList(dataList);
                int size = bitmapPathList.size();
                for (int i = 0; i < size; i++) {
                    file = new File(bitmapPathList.get(i));
                    if (file == null)
                        continue;
                    productFiles.add(dealWithImage(file));
                }

                Bundle bundle = new Bundle();
                WholesalerChangeFileListModel wholesalerChangeFileListModel = new WholesalerChangeFileListModel();
                wholesalerChangeFileListModel.productFiles = productFiles;
                wholesalerChangeFileListModel.agentPublishListBean = agentPublishListBean;
                wholesalerChangeFileListModel.agentProductBean = agentProductBean;

                // The model travels in a Bundle, so it has to be Serializable, and the file list
                // goes with it.
                bundle.putSerializable("fileListModel", wholesalerChangeFileListModel);
                Message message = new Message();
                message.setData(bundle);
                mUploadHandler.sendMessage(message);
            }
        }).start();
    }

    @SuppressLint("HandlerLeak")
    private Handler mUploadHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {

            WholesalerChangeFileListModel wholesalerChangeFileListModel = (WholesalerChangeFileListModel) msg.getData().getSerializable("fileListModel");
            // The person-info bean is checked first; the product request is sent only when that
            // bean is null.
            if (wholesalerChangeFileListModel.agentPublishListBean != null) {
                requestHTTPAgentInfoRelease(wholesalerChangeFileListModel.productFiles, wholesalerChangeFileListModel.agentPublishListBean);
            } else if (wholesalerChangeFileListModel.agentProductBean != null) {
                requestHTTPAgentProductRelease(wholesalerChangeFileListModel.productFiles, wholesalerChangeFileListModel.agentProductBean);
            }
        }
    };

    /**
     * Decodes a reduced bitmap through ImageUtils and writes it as a new JPEG under the "upload"
     * folder of external storage. The name joins a second-level timestamp with the current
     * milliseconds, so several images written within the same second still get different names. It
     * returns null, and writes nothing, when decoding fails.
     */
    public File dealWithImage(File file) {

        Bitmap bm = ImageUtils.getSmallBitmap(file.getAbsolutePath());
        File dirFile = new File(Environment.getExternalStorageDirectory(), "/upload");
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String date = sDateFormat.format(new Date());
        File fileNew = new File(dirFile, "IMG_" + date + "_" + System.currentTimeMillis() + ".jpg");
        if (bm != null) {
            ImageUtils.Bitmap2File(bm, fileNew.getAbsolutePath());
        } else {
            return null;
        }
        return fileNew;
    }

    /**
     * Sends the person-info part as a multipart request. Credentials come from SPUtil, the text
     * fields come from the bean, and the images go under the part name "fileUp".
     */
    private void requestHTTPAgentInfoRelease(List<File> productFiles, final AgentPublishListBean agentPublishListBean) {
        Map<String, String> params = new HashMap<>();
        params.put("userId", SPUtil.get(this, "sp_user_loginId", 0).toString());
        params.put("token", SPUtil.get(this, "sp_user_token", "").toString());
        params.put("identity", agentPublishListBean.getIdentity());
        params.put("type", agentPublishListBean.getType());
        params.put("provinces", agentPublishListBean.getProvince());
        params.put("citys", agentPublishListBean.getCity());
        params.put("towns", agentPublishListBean.getTowns());
        params.put("productName", agentPublishListBean.getProductName());
        params.put("remark", agentPublishListBean.getRemark());
        params.put("topFlag", agentPublishListBean.getTopFlag());

        // Comma-joined names of images removed on the delete screen, built up in onActivityResult.
        params.put("fileName", agentPublishListBean.getDeleteFileName());

        final String url = "https://api.example/EasyFarmer/agentInfoRelease";
        MultipartRequest multipartRequest = new MultipartRequest(url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                ToastUtil.showToast(MyWholesalersPublishDetailActivity.this, "与服务器连接出现异常");
            }
        }, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                loadingDialog.dismiss();
                // On success the activity closes first. dealPayMessage is called for every status,
                // including success, and receives the publication type.
                if (status == Constant.REQUEST_SUCCESS_CODE) {
                    finish();
                }

                CommonMethod.dealPayMessage(status, agentPublishListBean.getType(), MyWholesalersPublishDetailActivity.this);
            }
        }, "fileUp", productFiles, params) {};

        // 35-second timeout with one retry; the backoff multiplier of 1.0 keeps the retry's
        // timeout at 35 seconds too.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(35000, 1, 1.0f));
        RequestQueueSingleton.getInstance(MyWholesalersPublishDetailActivity.this).addToRequestQueue(multipartRequest);
    }

    /**
     * Product version of the release request: it sends the product id and content in place of the
     * location and name fields, and passes the product id on to dealPayMessage as well.
     */
    private void requestHTTPAgentProductRelease(List<File> productFiles, final AgentProductBean agentProductBean) {
        Map<String, String> params = new HashMap<>();
        params.put("userId", SPUtil.get(this, "sp_user_loginId", 0).toString());
        params.put("token", SPUtil.get(this, "sp_user_token", "").toString());
        params.put("agentProductId", agentProductBean.getAgentProductId());
        params.put("productContent", agentProductBean.getProductContent());
        params.put("topFlag", agentProductBean.getTopFlag());
        params.put("type", agentProductBean.getType());

        params.put("fileName", agentProductBean.getDeleteFileName());
        final String url = "https://api.example/EasyFarmer/agentProductRelease";
        MultipartRequest multipartRequest = new MultipartRequest(url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                ToastUtil.showToast(MyWholesalersPublishDetailActivity.this, "与服务器连接出现异常");
            }
        }, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // This listener dismisses the dialog before parsing the status, while the
                // person-info listener parses first.
                loadingDialog.dismiss();
                int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));

                if (status == Constant.REQUEST_SUCCESS_CODE) {
                    finish();
                }

                CommonMethod.dealPayMessage(status, agentProductBean.getType(), agentProductBean.getAgentProductId(), MyWholesalersPublishDetailActivity.this);
            }
        }, "fileUp", productFiles, params) {};

        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(35000, 1, 1.0f));
        RequestQueueSingleton.getInstance(MyWholesalersPublishDetailActivity.this).addToRequestQueue(multipartRequest);
    }

    /**
     * Shows a full-width confirmation popup anchored below the back bar. The transparent
     * background together with outside-touchable lets a tap outside the popup dismiss it.
     */
    public void dropDownDeleteWholesaler(int position, String agentProductId) {
        View view = getLayoutInflater().inflate(R.layout.popup_window_delete, null);
        final PopupWindow deletePopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        deletePopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        deletePopupWindow.setFocusable(true);
        deletePopupWindow.setOutsideTouchable(true);
        deletePopupWindow.showAsDropDown(ll_back, 0, 0);

        Button btn_delete = (Button) view.findViewById(R.id.my_publish_btn_delete);
        btn_delete.setText("删除本条发布");
        Button btn_cancel = (Button) view.findViewById(R.id.my_publish_btn_cancel);

        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is only queued here, so the popup closes at once and does not wait
                // for the server's answer.
                requestHTTPDeleteMyAgentPublish(position, agentProductId);
                deletePopupWindow.dismiss();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePopupWindow.dismiss();
            }
        });
    }

    /**
     * Posts the credentials and the product id as form parameters supplied through getParams, and
     * updates the list only after the server confirms.
     */
    private void requestHTTPDeleteMyAgentPublish(final int position, final String delId) {
        final String url = "https://api.example/EasyFarmer/delAgentProductInfo";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                try {
                    // 解析Json
                    int status = Integer.parseInt(JsonUtil.getJsonValueByKey(result, "status"));
                    if (status == Constant.REQUEST_SUCCESS_CODE) {
                        // The list index is one less than the position passed in. For example, a
                        // product reported at position 3 removes index 2 of the adapter's product
                        // list.
                        wholesalersAdapter.getAgentProduct().remove(position - 1);
                        wholesalersAdapter.notifyDataSetChanged();

                        ToastUtil.showToast(MyWholesalersPublishDetailActivity.this, "删除成功");
                    } else if (status == Constant.REQUEST_ERROR_TOKEN_CODE) {
                        // A token error status logs the user out in place of showing a message.
                        CommonMethod.doLogout(MyWholesalersPublishDetailActivity.this);
                    } else {
                        // Any other status shows the server's own message field.
                        String message = "";
                        message = JsonUtil.getJsonValueByKey(result, "message");
                        ToastUtil.showToast(MyWholesalersPublishDetailActivity.this, message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtil.showToast(MyWholesalersPublishDetailActivity.this, "与服务器连接出现异常");
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("userId", SPUtil.get(MyWholesalersPublishDetailActivity.this, "sp_user_loginId", 0).toString());
                params.put("token", SPUtil.get(MyWholesalersPublishDetailActivity.this, "sp_user_token", "").toString());
                params.put("agentProductId", delId);
                return params;
            }

        };
        RequestQueueSingleton.getInstance(MyWholesalersPublishDetailActivity.this).addToRequestQueue(stringRequest);
    }

    /**
     * Dialog with three choices: take a photo, pick from the album, or cancel. Each choice
     * dismisses the dialog right after starting its permission request, without waiting for the
     * answer.
     */
    private void showSelectWholesalerInfoImageDialog() {
        final Dialog picAddDialog = new Dialog(this, R.style.dialog);
        View picAddInflate = View.inflate(this, R.layout.item_dialog_camera, null);
        TextView tv_camera = (TextView) picAddInflate.findViewById(R.id.camera);
        tv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndPermission.with(MyWholesalersPublishDetailActivity.this)
                        .permission(Manifest.permission.CAMERA)
                        .onGranted(new Action() {
                            @Override
                            public void onAction(List<String> permissions) {
                                Intent intent = new Intent();
                                // 指定开启系统相机的Action
                                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Deletes any earlier capture so the camera writes a new file to
                                // the fixed path; the Uri is kept in a field because
                                // onActivityResult needs it later.
                                File file = new File(Constant.FILE_PATH);
                                if (file.exists()) {
                                    file.delete();
                                }
                                uri = Uri.fromFile(file);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                startActivityForResult(intent, Constant.TAKE_PICTURE_FROM_CAMERA_WHOLESALER_PUBLISH_DETAIL);
                            }
                        })
                        .onDenied(new Action() {
                            @Override
                            public void onAction(List<String> permissions) {
                                // When the permission is always denied, no system prompt can
                                // appear, so the app settings screen opens; after a single denial
                                // only a toast is shown.
                                if (AndPermission.hasAlwaysDeniedPermission(MyWholesalersPublishDetailActivity.this, permissions)) {
                                    startAppSettingActivity(MyWholesalersPublishDetailActivity.this);
                                    return;
                                }
                                ToastUtil.showToast(MyWholesalersPublishDetailActivity.this, "拒绝手机权限，无法拍摄图片");
                            }
                        })
                        .start();
                picAddDialog.dismiss();
            }
        });

        TextView map_storage = (TextView) picAddInflate.findViewById(R.id.mapstorage);
        map_storage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndPermission.with(MyWholesalersPublishDetailActivity.this)
                        .permission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        .onGranted(new Action() {
                            @Override
                            public void onAction(List<String> permissions) {
                                Intent intent = new Intent(MyWholesalersPublishDetailActivity.this, AlbumActivity.class);
                                Bundle bundle = new Bundle();
                                // Placeholders are stripped, so the album receives only the real
                                // entries already chosen.
                                bundle.putStringArrayList("dataList", getIntentArrayList(picList));

                                // Sets the shared static Constant.WHAT_ATY to this screen's marker
                                // string before the album opens.
                                Constant.WHAT_ATY = "wholesaler_publish_person_info_activity";
                                intent.putExtras(bundle);
                                startActivityForResult(intent, Constant.TAKE_PICTURE_FROM_GALLERY_WHOLESALER_PUBLISH_DETAIL);
                            }
                        })
                        .onDenied(new Action() {
                            @Override
                            public void onAction(List<String> permissions) {
                                if (AndPermission.hasAlwaysDeniedPermission(MyWholesalersPublishDetailActivity.this, permissions)) {
                                    startAppSettingActivity(MyWholesalersPublishDetailActivity.this);
                                    return;
                                }
                                ToastUtil.showToast(MyWholesalersPublishDetailActivity.this, "拒绝手机权限，无法拍摄图片");
                            }
                        })
                        .start();
                picAddDialog.dismiss();
            }
        });

        TextView tv_cancel = (TextView) picAddInflate.findViewById(R.id.cancel);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                picAddDialog.dismiss();
            }
        });

        picAddDialog.setContentView(picAddInflate);
        picAddDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed results are dropped here, before the superclass call at the end.
        if (resultCode != RESULT_OK)
            return;
        String path;

        switch (requestCode) {
            case Constant.TAKE_PICTURE_FROM_CAMERA_WHOLESALER_PUBLISH_DETAIL:

                // 判断sd卡是否挂载
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    return;
                }
                // Decodes the capture at a 400 by 400 target and saves it to storage under a
                // millisecond-based name.
                Bitmap smallBitmap = ImageUtils.getUriBitmap(MyWholesalersPublishDetailActivity.this, uri, 400, 400);
                path = FileUtils.saveBitToSD(smallBitmap, System.currentTimeMillis() + ".jpg");

                // Removes every placeholder, appends the new path, and pads the list back up. For
                // example, [a, b, camera_default ×3] becomes [a, b], then [a, b, new], then [a, b,
                // new, camera_default, camera_default].
                Iterator<String> stringIterator = picList.iterator();
                while (stringIterator.hasNext()) {
                    String pic = stringIterator.next();
                    if (pic.equals("camera_default")) {
                        stringIterator.remove();
                    }
                }

                picList.add(path);
                if (picList.size() < 5) {
                    int size = 5 - picList.size();
                    for (int i = 0; i < size; i++) {
                        picList.add("camera_default");
                    }
                }
                wholesalersAdapter.notifyDataSetChanged();
                break;

            case Constant.TAKE_PICTURE_FROM_GALLERY_WHOLESALER_PUBLISH_DETAIL:
                // The album result replaces the whole list with the selection and then pads it to
                // five. A null selection leaves the list empty.
                @SuppressWarnings("unchecked")
                ArrayList<String> dataList = (ArrayList<String>) data.getExtras().getSerializable("dataList");
                picList.clear();
                if (dataList != null) {
                    for (int i = 0; i < dataList.size(); i++) {
                        path = dataList.get(i);
                        picList.add(path);
                    }

                    if (picList.size() < 5) {
                        int size = 5 - picList.size();
                        for (int i = 0; i < size; i++) {
                            picList.add("camera_default");
                        }
                    }

                }
                wholesalersAdapter.notifyDataSetChanged();
                break;

            case Constant.DELETE_IMAGE_WHOLESALER_PUBLISH_DETAIL:
                int position = data.getIntExtra("position", -1);
                String delFileName = data.getStringExtra("delFileName");

                // The base name, the text after the last "/", is used only to test that a real
                // name came back; the full delFileName is what gets stored.
                String delFileBaseName = "";
                if (!TextUtils.isEmpty(delFileName)) {
                    String[] split = delFileName.split("/");
                    if (split.length > 0) {
                        delFileBaseName = split[split.length - 1];
                    }
                }
                if (!TextUtils.isEmpty(delFileBaseName)) {
                    // The product owner is checked first. Names pile up comma-separated, so
                    // "a.jpg" followed by "x/b.jpg" gives "a.jpg,x/b.jpg", which the release
                    // request sends as fileName.
                    if (agentProductBean != null) {
                        if (TextUtils.isEmpty(agentProductBean.getDeleteFileName())) {
                            agentProductBean.setDeleteFileName(delFileName);
                        } else {
                            String productDeleteFileName = agentProductBean.getDeleteFileName();
                            productDeleteFileName = productDeleteFileName + "," + delFileName;
                            agentProductBean.setDeleteFileName(productDeleteFileName);
                        }
                    } else if (agentPersonInfoPublishBean != null) {
                        if (TextUtils.isEmpty(agentPersonInfoPublishBean.getDeleteFileName())) {
                            agentPersonInfoPublishBean.setDeleteFileName(delFileName);
                        } else {
                            String deleteFileName = agentPersonInfoPublishBean.getDeleteFileName();
                            deleteFileName = deleteFileName + "," + delFileName;
                            agentPersonInfoPublishBean.setDeleteFileName(deleteFileName);
                        }

                    }
                }

                // Removing the entry and appending a placeholder keeps the list length. For
                // example, [a, b, c, cd, cd] with position 1 becomes [a, c, cd, cd, cd].
                picList.remove(position);
                picList.add("camera_default");
                wholesalersAdapter.notifyDataSetChanged();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Picks the entries containing "storage"; every other entry, placeholders included, is left
     * out of the upload.
     */
    private ArrayList<String> getUploadArrayList(ArrayList<String> dataList) {

        ArrayList<String> uploadArrayList = new ArrayList<>();
        for (String str : dataList) {
            if (str.contains("storage")) {
                uploadArrayList.add(str);
            }
        }
        return uploadArrayList;
    }

    /**
     * Copy of the list without placeholders, handed to the album as its starting selection.
     */
    private ArrayList<String> getIntentArrayList(ArrayList<String> picList) {

        ArrayList<String> intentArrayList = new ArrayList<>();
        for (String str : picList) {
            if (!str.contains("camera_default")) {
                intentArrayList.add(str);
            }
        }
        return intentArrayList;
    }

    /**
     * Opens the system details screen for this app's package. The flags keep that screen out of
     * the back stack and out of the recent-apps list, and it is launched with request code 200.
     */
    private void startAppSettingActivity(Activity context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivityForResult(intent, 200);
    }

    @Override
    public void onResume() {
        super.onResume();
        // MobclickAgent analytics gets the paired resume and pause calls for this screen's
        // session.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Fetches the user's info and copies a non-empty image URL onto the publication bean, then
     * redraws the list. This request sends the login id under the key "loginId", where the other
     * requests use "userId". Network errors are ignored.
     */
    private void requestHTTPShowUserAvator() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/EasyFarmer/showUserInfo", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("personalInfo", response);
                try {
                    int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                    if (status == Constant.REQUEST_SUCCESS_CODE) {
                        // 解析Json
                        String dataJson = JsonUtil.getJsonValueByKey(response, "data");
                        UserInfo userInfo = JsonUtil.toObject(dataJson, UserInfo.class);
                        if (userInfo != null && !TextUtils.isEmpty(userInfo.getImageUrl())) {
                            // An empty or missing image URL leaves the current avatar unchanged.
                            agentPublishListBean.setImageUrl(userInfo.getImageUrl());
                            wholesalersAdapter.notifyDataSetChanged();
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
                params.put("loginId", SPUtil.get(MyWholesalersPublishDetailActivity.this, "sp_user_loginId", 0).toString());
                params.put("token", SPUtil.get(MyWholesalersPublishDetailActivity.this, "sp_user_token", "").toString());
                return params;
            }
        };
        RequestQueueSingleton.getInstance(MyWholesalersPublishDetailActivity.this).addToRequestQueue(stringRequest);
    }

    /**
     * Handles only the avatar-change action, which triggers a fresh user info request so the list
     * shows the new avatar.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            switch (action) {
                case "com.zalrinex.easyfarmer.change.avator":
                    requestHTTPShowUserAvator();
                    break;
            }
        }
    }

    // 定义Broadcast接收类
    private MyBroadcastReceiver mBroadcastReceiver;

    // 动态注册receiver
    private void registerBroadcast() {
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives for the
        // whole life of the activity.
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalrinex.easyfarmer.change.avator");
        registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);// 注销广播接收
        }
    }

}
