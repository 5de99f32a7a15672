/*
 * Displays and edits the signed-in user's profile and lists the agent services tied to the
 * account. On start it fetches the profile and the service list with Volley POST requests keyed by
 * the login id and token kept in SPUtil. The profile is kept in the user field, which every edit
 * path changes and then resends in full. Name and sex edits go through small dialogs and one
 * update request. An avatar change takes a camera or album image, compresses it on a worker
 * thread, hands the file back to the main thread through mUploadHandler and uploads it as a
 * multipart request. A confirmation popup can cancel the account, which clears the stored
 * credentials and closes the screen, and a broadcast receiver reloads the service list whenever
 * the login-state action arrives.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.easemob.chat.EMChatManager;
import com.google.gson.Gson;
import com.zalrinex.easyfarmer.CommonMethod;
import com.zalrinex.easyfarmer.Constant;
import com.zalrinex.easyfarmer.ExitApplication;
import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.adapter.PersonalInfoServicesAdapter;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.model.AgentInfoBean;
import com.zalrinex.easyfarmer.model.FileModel;
import com.zalrinex.easyfarmer.model.UserInfo;
import com.zalrinex.easyfarmer.model.UserInfoAgent;
import com.zalrinex.easyfarmer.util.FileUtils;
import com.zalrinex.easyfarmer.util.ImageUtils;
import com.zalrinex.easyfarmer.util.JsonUtil;
import com.zalrinex.easyfarmer.util.MultipartRequest;
import com.zalrinex.easyfarmer.util.SPUtil;
import com.zalrinex.easyfarmer.util.ToastUtil;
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
 * Volley delivers every listener in this class on the main thread, so the response handlers update
 * views directly.
 */
public class PersonalInfoActivity extends CommonBottomAndTopActivity {

    /**
     * Shown while an avatar is compressed and uploaded, and when the receiver reloads the
     * services. Each response and error handler that uses it dismisses it, including handlers for
     * requests started while it was hidden.
     */
    private LoadingDialog loadingDialog;
    /**
     * Anchor view for the cancel-account popup, which drops down below it.
     */
    private View view;
    private ListView lv_my_service;
    private ImageView ivAvator, iv_back;
    private TextView tvName, tvSex, tvPhone, tvAdress, tvSure, tvRemoveAccounts, tvChangeAvator, tvChangeName, tvChangeSex;
    private PersonalInfoServicesAdapter personalInfoServicesAdapter;
    /**
     * Profile from the last successful showUserInfo reply, and null until then, which is why the
     * edit buttons do nothing before it arrives. The edit dialogs write into it before sending,
     * and the update reply writes the server's values back into it.
     */
    private UserInfo user;
    private MyBroadcastReceiver mBroadcastReceiver;
    private DisplayImageOptions options;
    /**
     * Path of the image to compress, either the saved camera bitmap or the first album pick. The
     * worker thread reads it, so it must be set before doCompressImageInOtherThread runs.
     */
    private String filePath;
    private Uri uri;

    /**
     * Builds the screen, the image options and the login-state receiver, then starts both fetches,
     * which run in parallel and may answer in either order. The API-level annotation matches the
     * file-URI detection call, which needs that level.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void initalWidgets() {
        setContentView(R.layout.activity_person_info);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        ExitApplication.getInstance().addActivity(this);
        // EXACTLY scaling with RGB_565 uses two bytes per pixel instead of four. Images are cached
        // in memory and on disk, and a loading picture shows until each one is ready.
        options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.pic_loading)
                .cacheInMemory(true).cacheOnDisc(true)
                .build();
        initWidget();
        registerPaySuccessBroadcast();
        requestHTTPShowUserInfo();
        requestHTTPShowUserInfoAgent();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the views and wires the clicks. The three edit buttons are gated on user having been
     * loaded, while back and cancel-account work at once.
     */
    private void initWidget() {
        loadingDialog = new LoadingDialog(this);
        view = findViewById(R.id.view);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        lv_my_service = (ListView) findViewById(R.id.lv_my_service);
        ivAvator = (ImageView) findViewById(R.id.iv_avator);
        tvChangeAvator = (TextView) findViewById(R.id.tv_change_avator);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvChangeName = (TextView) findViewById(R.id.tv_change_name);
        tvSex = (TextView) findViewById(R.id.tv_sex);
        tvChangeSex = (TextView) findViewById(R.id.tv_change_sex);
        tvPhone = (TextView) findViewById(R.id.tv_phone);
        tvAdress = (TextView) findViewById(R.id.tv_adress);
        tvSure = (TextView) findViewById(R.id.tv_sure);
        tvRemoveAccounts = (TextView) findViewById(R.id.tv_remove_accounts);

        // Starts empty; requestHTTPShowUserInfoAgent fills it through setData.
        personalInfoServicesAdapter = new PersonalInfoServicesAdapter(this);
        lv_my_service.setAdapter(personalInfoServicesAdapter);


        iv_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tvChangeAvator.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (user != null) {  // 个人信息尚未获取到时不能修改
                    showSelectImageDialog();
                }
            }
        });

        tvChangeName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (user != null) {
                    showChangeNameDialog();
                }
            }
        });

        tvChangeSex.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (user != null) {
                    showChangeSexDialog();
                }
            }
        });

        tvRemoveAccounts.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                removeAccountsPopupWindow();
            }
        });
    }

    /**
     * Listens for the login-state action, the same action requestHTTPCancelAccount sends.
     * MyBroadcastReceiver reloads the service list each time it arrives, and the receiver is
     * registered on the context, so onDestroy must unregister it.
     */
    private void registerPaySuccessBroadcast() {
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalrinex.easyfarmer.islogin.action");
        registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Unregisters the receiver from initalWidgets; the null check covers a destroy that happens
     * before registration.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * 获取个人信息
     */
    private void requestHTTPShowUserInfo() {
        // getParams is called when Volley sends the request, so the stored login id and token are
        // read at send time rather than when the request is built.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://farm-api.example/EasyFarmer/showUserInfo",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("personalInfo", response);
                        try {
                            loadingDialog.dismiss();
                            // A missing or non-numeric status throws here and lands in the catch,
                            // which only prints the trace and leaves the screen unchanged.
                            int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));

                            if (status == Constant.REQUEST_SUCCESS_CODE) {
                                String data = JsonUtil.getJsonValueByKey(response, "data");
                                // Replaces the whole profile object; the edit dialogs and update
                                // requests all work on this instance.
                                user = JsonUtil.toObject(data, UserInfo.class);

                                // Each field is written only when it is non-empty, so a blank
                                // server value leaves the layout's own text in place.
                                if (user != null) {
                                    if (!TextUtils.isEmpty(user.getLoginName())) {
                                        tvName.setText(user.getLoginName());
                                    }

                                    if (!TextUtils.isEmpty(user.getAddress())) {
                                        tvAdress.setText(user.getAddress());
                                    }

                                    if (!TextUtils.isEmpty(user.getPhoneNum())) {
                                        tvPhone.setText(user.getPhoneNum());
                                    }

                                    if (!TextUtils.isEmpty(user.getSex())) {
                                        tvSex.setText(user.getSex());
                                    }

                                    if (!TextUtils.isEmpty(user.getImageUrl())) {
                                        // The server gives a relative image path, which is
                                        // appended to the fixed server base. An empty path falls
                                        // back to the default avatar drawable.
                                        ImageLoader.getInstance().displayImage("http://farm-api.example/EasyFarmer/" + user.getImageUrl(), ivAvator, options);
                                    } else {
                                        ivAvator.setImageResource(R.drawable.ico_default_avator);
                                    }
                                }

                            } else {
                                // On any non-success status the server's message is shown as is.
                                String message = JsonUtil.getJsonValueByKey(response, "message");
                                ToastUtil.showToast(PersonalInfoActivity.this, message);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingDialog.dismiss();
                        ToastUtil.showToast(PersonalInfoActivity.this, "与服务器连接出现异常");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<String, String>();
                // With nothing stored, the login id defaults to 0 and is sent as the text "0".
                parameters.put("loginId", SPUtil.get(PersonalInfoActivity.this, "sp_user_loginId", 0).toString());
                parameters.put("token", SPUtil.get(PersonalInfoActivity.this, "sp_user_token", "").toString());
                return parameters;
            }
        };
        RequestQueueSingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * 修改个人信息
     */
    private void requestHTTPAlertUserInfo() {
        // Sends all four editable fields of user, so callers must change user first. The reply
        // then overwrites both the shown values and user with what the server stored.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://farm-api.example/EasyFarmer/alertUserInfo",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("alertUserInfo", response);
                        try {
                            loadingDialog.dismiss();
                            int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                            if (status == Constant.REQUEST_SUCCESS_CODE) {
                                String message = JsonUtil.getJsonValueByKey(response, "message");
                                ToastUtil.showToast(PersonalInfoActivity.this, message);
                                String data = JsonUtil.getJsonValueByKey(response, "data");
                                UserInfo info = JsonUtil.toObject(data, UserInfo.class);
                                if (info != null) {
                                    if (!TextUtils.isEmpty(info.getLoginName())) {
                                        tvName.setText(info.getLoginName());
                                        // Keeps user in step with the server and stores the new
                                        // name under the username key in SPUtil.
                                        PersonalInfoActivity.this.user.loginName = info.getLoginName();
                                        SPUtil.put(PersonalInfoActivity.this, "sp_user_username", info.getLoginName());
                                    }

                                    if (!TextUtils.isEmpty(info.getSex())) {
                                        tvSex.setText(info.getSex());
                                        PersonalInfoActivity.this.user.sex = info.getSex();
                                    }

                                    // An empty image path in the reply resets both the view and
                                    // user.imageUrl to "no avatar", so the next update sends an
                                    // empty imageUrl.
                                    if (!TextUtils.isEmpty(info.getImageUrl())) {
                                        ImageLoader.getInstance().displayImage("http://farm-api.example/EasyFarmer/" + info.getImageUrl(), ivAvator, options);
                                        PersonalInfoActivity.this.user.imageUrl = info.getImageUrl();
                                    } else {
                                        ivAvator.setImageResource(R.drawable.ico_default_avator);
                                        PersonalInfoActivity.this.user.imageUrl = "";
                                    }
                                }
                            } else {
                                String message = JsonUtil.getJsonValueByKey(response, "message");
                                ToastUtil.showToast(PersonalInfoActivity.this, message);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingDialog.dismiss();
                        ToastUtil.showToast(PersonalInfoActivity.this, "与服务器连接出现异常");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Unlike the other requests, this one carries only the profile fields, with no
                // loginId or token.
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("imageUrl", user.imageUrl);
                parameters.put("loginName", user.loginName);
                parameters.put("phoneNum", user.phoneNum);
                parameters.put("sex", user.sex);
                return parameters;
            }
        };
        RequestQueueSingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * 获取用户的代理服务信息
     */
    private void requestHTTPShowUserInfoAgent() {
        // Looks the services up by userId alone, using the stored login id and no token.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://farm-api.example/EasyFarmer/showUserInfoAgent",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("showUserInfoAgent", response);
                        try {
                            loadingDialog.dismiss();
                            int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                            if (status == Constant.REQUEST_SUCCESS_CODE) {
                                String data = JsonUtil.getJsonValueByKey(response, "data");

                                // Parsed with Gson directly rather than JsonUtil, into a bean that
                                // holds three lists.
                                UserInfoAgent userInfoAgent = new Gson().fromJson(data, UserInfoAgent.class);

                                // Flattens the three lists into one, in the order agent members,
                                // view-time entries, top entries, and sets each item's payType to
                                // its group: "2", "4" and "3" respectively. For example, one agent
                                // member and two top entries give a three-item list typed 2, 3, 3.
                                List<AgentInfoBean> agentInfoBeanList = new ArrayList<>();
                                if (userInfoAgent != null) {

                                    // Null or empty groups are skipped. If userInfoAgent itself is
                                    // null, setData is not called and the adapter keeps its
                                    // previous data.
                                    if (userInfoAgent.getAgentMember() != null && userInfoAgent.getAgentMember().size() > 0) {
                                        for (AgentInfoBean agentMember : userInfoAgent.getAgentMember()) {
                                            agentMember.setPayType("2");
                                            agentInfoBeanList.add(agentMember);
                                        }
                                    }

                                    if (userInfoAgent.getViewTimeInfo() != null && userInfoAgent.getViewTimeInfo().size() > 0) {
                                        for (AgentInfoBean viewTimeInfo : userInfoAgent.getViewTimeInfo()) {
                                            viewTimeInfo.setPayType("4");
                                            agentInfoBeanList.add(viewTimeInfo);
                                        }
                                    }

                                    if (userInfoAgent.getTopInfo() != null && userInfoAgent.getTopInfo().size() > 0) {
                                        for (AgentInfoBean agentMember : userInfoAgent.getTopInfo()) {
                                            agentMember.setPayType("3");
                                            agentInfoBeanList.add(agentMember);
                                        }
                                    }
                                    personalInfoServicesAdapter.setData(agentInfoBeanList);
                                }
                            } else {
                                String message = JsonUtil.getJsonValueByKey(response, "message");
                                ToastUtil.showToast(PersonalInfoActivity.this, message);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingDialog.dismiss();
                        ToastUtil.showToast(PersonalInfoActivity.this, "与服务器连接出现异常");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("userId", SPUtil.get(PersonalInfoActivity.this, "sp_user_loginId", 0).toString());
                return parameters;
            }
        };
        RequestQueueSingleton.getInstance(this).addToRequestQueue(stringRequest);
    }


    /**
     * Asks for a new nickname; the dialog closes on confirm whatever was typed.
     */
    private void showChangeNameDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog);
        View rootView = View.inflate(this, R.layout.dialog_change_nickname, null);

        final EditText et_input = (EditText) rootView.findViewById(R.id.et_input);
        TextView tv_sure = (TextView) rootView.findViewById(R.id.tv_sure);

        tv_sure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // An empty nickname only shows a toast, and user is left untouched with no request
                // sent. Any non-empty text, including text of only spaces, is accepted.
                String nickname = et_input.getText().toString();
                if (TextUtils.isEmpty(nickname)) {
                    ToastUtil.showToast(PersonalInfoActivity.this, "请输入昵称!");
                    return;
                } else {
                    // The name is set on user before the request because requestHTTPAlertUserInfo
                    // reads it from there.
                    user.loginName = nickname;
                    requestHTTPAlertUserInfo();
                }
            }
        });

        dialog.setContentView(rootView);
        dialog.show();
    }

    /**
     * Each choice writes a fixed sex value into user and sends the full update at once. tvSex
     * changes only when the server's reply arrives.
     */
    private void showChangeSexDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog);
        View rootView = View.inflate(this, R.layout.dialog_change_sex, null);

        TextView tv_man = (TextView) rootView.findViewById(R.id.tv_man);
        TextView tv_woman = (TextView) rootView.findViewById(R.id.tv_woman);

        tv_man.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                user.sex = "男";
                requestHTTPAlertUserInfo();
                dialog.dismiss();
            }
        });

        tv_woman.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                user.sex = "女";
                requestHTTPAlertUserInfo();
                dialog.dismiss();
            }
        });

        dialog.setContentView(rootView);
        dialog.show();
    }


    /**
     * 弹出注销账户的确认窗口
     */
    private void removeAccountsPopupWindow() {
        // Covers the whole screen. The transparent background, together with the focusable and
        // outside-touchable settings, lets the back key and touches outside the content close it.
        View rootView = getLayoutInflater().inflate(R.layout.popup_remove_account, null);
        final PopupWindow popupWindow = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(view, 0, 0);

        Button btnCancle = (Button) rootView.findViewById(R.id.btn_cancel);
        View viewBack = rootView.findViewById(R.id.viewback);
        Button btnSure = (Button) rootView.findViewById(R.id.btn_sure);

        // Tapping the backdrop view or the cancel button just closes the popup.
        viewBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        btnCancle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        // Confirm only sends the request and does not close the popup; nothing changes on screen
        // unless the server reports success.
        btnSure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                requestHTTPCancelAccount();
            }
        });
    }

    /**
     * 注销账号
     */
    private void requestHTTPCancelAccount() {
        // Uses no loading dialog and shows nothing on a non-success status, so such a reply is
        // silently ignored.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://farm-api.example/EasyFarmer/cancelAccount",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            int status = Integer.parseInt((JsonUtil.getJsonValueByKey(response, "status")));
                            if (status == Constant.REQUEST_SUCCESS_CODE) {
                                ToastUtil.showToast(PersonalInfoActivity.this, "注销成功");
                                Intent intent = new Intent();
                                // Broadcasts the login-state action that
                                // registerPaySuccessBroadcast subscribes to, so any receiver
                                // registered for it, this activity's own included, is notified.
                                intent.setAction("com.zalrinex.easyfarmer.islogin.action");
                                sendBroadcast(intent);

                                // Logs out of the chat SDK, then blanks every stored credential
                                // key before the screen closes. The login id goes back to 0, the
                                // same default the requests fall back to.
                                EMChatManager.getInstance().logout();
                                SPUtil.put(PersonalInfoActivity.this, "sp_user_username", "");
                                SPUtil.put(PersonalInfoActivity.this, "sp_user_phonenumber", "");
                                SPUtil.put(PersonalInfoActivity.this, "sp_user_password", "");
                                SPUtil.put(PersonalInfoActivity.this, "sp_user_token", "");
                                SPUtil.put(PersonalInfoActivity.this, "sp_user_loginId", 0);
                                SPUtil.put(PersonalInfoActivity.this, "sp_user_role", "");

                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtil.showToast(PersonalInfoActivity.this, "与服务器连接出现异常");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("userId", SPUtil.get(PersonalInfoActivity.this, "sp_user_loginId", 0).toString());
                parameters.put("token", SPUtil.get(PersonalInfoActivity.this, "sp_user_token", "").toString());
                return parameters;
            }
        };
        RequestQueueSingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Offers camera, album or cancel. Each option closes the dialog right after starting its
     * permission request, without waiting for the outcome, and the granted callback then launches
     * the picker for a result.
     */
    private void showSelectImageDialog() {

        final Dialog picAddDialog = new Dialog(this, R.style.dialog);
        View picAddInflate = View.inflate(this, R.layout.item_dialog_camera, null);

        TextView camera = (TextView) picAddInflate.findViewById(R.id.camera);
        camera.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                AndPermission.with(PersonalInfoActivity.this)
                        .permission(Manifest.permission.CAMERA)
                        .onGranted(new Action() {
                            @Override
                            public void onAction(List<String> permissions) {
                                Intent intent = new Intent();
                                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE); // 设置Action属性
                                intent.addCategory(Intent.CATEGORY_DEFAULT); // 设置Category属性
                                // Removes any earlier capture at the fixed path so the camera
                                // writes a fresh file there.
                                File fileImage = new File(Constant.FILE_PATH); // 设置文件存储路径
                                if (fileImage.exists()) {
                                    fileImage.delete();
                                }
                                uri = Uri.fromFile(fileImage); // 转换为URI文件路径

                                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri); // 设置输出URI，用以保存拍摄的照片
                                startActivityForResult(intent, Constant.TAKE_PICTURE_FROM_CAMERA); // 采用ForResult打开图片拍摄
                            }
                        }).onDenied(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        // If the user has chosen never to be asked again, opens the app's settings
                        // page; otherwise a toast explains why nothing happens.
                        if (AndPermission.hasAlwaysDeniedPermission(PersonalInfoActivity.this, permissions)) {
                            startAppSettingActivity(PersonalInfoActivity.this);
                        } else {
                            ToastUtil.showToast(PersonalInfoActivity.this, "拒绝手机权限，无法拍摄图片");
                        }
                    }
                }).start();

                picAddDialog.dismiss();
            }
        });
        TextView mapStorage = (TextView) picAddInflate.findViewById(R.id.mapstorage);
        mapStorage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AndPermission.with(PersonalInfoActivity.this)
                        .permission(Manifest.permission.READ_EXTERNAL_STORAGE)
                        .onGranted(new Action() {
                            @Override
                            public void onAction(List<String> permissions) {
                                Intent photoIntent = new Intent(PersonalInfoActivity.this, AlbumOneActivity.class);
                                Bundle bundle = new Bundle();
                                // Starts the album screen with an empty selection list;
                                // onActivityResult reads the picks back under the same dataList
                                // key.
                                bundle.putStringArrayList("dataList", new ArrayList<String>());
                                // A shared static field, set before launch so it is already in
                                // place when the album screen starts.
                                Constant.WHAT_ATY = "personal_info_activity";
                                photoIntent.putExtras(bundle);
                                startActivityForResult(photoIntent, Constant.TAKE_PICTURE_FROM_GALLERY);
                            }
                        }).onDenied(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        if (AndPermission.hasAlwaysDeniedPermission(PersonalInfoActivity.this, permissions)) {
                            startAppSettingActivity(PersonalInfoActivity.this);
                        } else {
                            ToastUtil.showToast(PersonalInfoActivity.this, "拒绝手机权限，无法选择图片");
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

    /**
     * 跳转到当前应用对应的设置页面。
     */
    private void startAppSettingActivity(Activity context) {
        // Opens the system details page for this package. The flags keep that page out of the back
        // stack history and out of the recents list.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivityForResult(intent, 200);
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        // Only successful results are handled, so cancelled picks change nothing. super is called
        // at the end in every case except the camera branch's early return.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case Constant.TAKE_PICTURE_FROM_CAMERA: // 处理拍摄的相片
                    // Without mounted external storage, the captured photo is ignored and no
                    // upload starts.
                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        return;
                    }
                    // Reads the photo back from uri with 400 and 400 as the size arguments. It is
                    // saved under the current millisecond time plus ".jpg" and previewed before
                    // compression.
                    Bitmap photoBmp = ImageUtils.getUriBitmap(PersonalInfoActivity.this, uri, 400, 400);
                    long time = System.currentTimeMillis();
                    filePath = FileUtils.saveBitToSD(photoBmp, time + ".jpg");
                    ivAvator.setImageBitmap(photoBmp);
                    doCompressImageInOtherThread();
                    break;
                case Constant.TAKE_PICTURE_FROM_GALLERY:
                    // When the returned list is null or empty, filePath keeps its previous value
                    // and compression still runs on it.
                    List<String> dataList = (ArrayList<String>) data.getExtras().getSerializable("dataList");
                    if (dataList != null && dataList.size() > 0) {
                        filePath = dataList.get(0);
                    }

                    // Only paths containing "storage" are previewed here; the upload starts
                    // regardless.
                    if (!TextUtils.isEmpty(filePath) && filePath.contains("storage")) {
                        ImageLoader.getInstance().displayImage("file://" + filePath, ivAvator, options);
                    }
                    doCompressImageInOtherThread();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * 开启子线程压缩图片
     */
    private void doCompressImageInOtherThread() {

        // The dialog stays up through both compression and upload; the upload's response or error
        // handler dismisses it.
        if (loadingDialog != null) {
            loadingDialog.show();
        }

        // Compression runs off the main thread. The resulting file comes back through
        // mUploadHandler, so the upload request is built and queued on the main thread, where it
        // reads user.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                // 压缩图片
                File file = new File(filePath);

                File imgFile = dealWithImage(file);

                Bundle bundle = new Bundle();
                // The File is wrapped in FileModel so it can travel inside a Bundle as a
                // Serializable.
                FileModel model = new FileModel();
                model.avatarFile = imgFile;
                bundle.putSerializable("fileModel", model);
                Message msg = new Message();
                msg.setData(bundle);
                mUploadHandler.sendMessage(msg);
            }
        });
        thread.start();
    }

    /**
     * Downscales the image with ImageUtils.getSmallBitmap and writes it into an upload folder on
     * external storage, creating the folder if needed. The name joins a per-second timestamp with
     * the millisecond clock, as IMG_<yyyyMMdd_HHmmss>_<millis>.jpg, so two images made in the same
     * second still get different names. It returns the new file and leaves the source file as it
     * is.
     */
    public File dealWithImage(File imageFile) {
        Bitmap bitmap = null;
        bitmap = ImageUtils.getSmallBitmap(imageFile.getAbsolutePath());
        File dir = new File(Environment.getExternalStorageDirectory(), "/upload");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String date = format.format(new Date());
        long stamp = System.currentTimeMillis();
        File imgFile = new File(dir, "IMG_" + date + "_" + stamp + ".jpg");
        ImageUtils.Bitmap2File(bitmap, imgFile.getAbsolutePath());
        return imgFile;
    }

    /**
     * Created in a field initializer, so it binds to the looper of the thread that constructs the
     * activity, the main thread, and handles its messages there.
     */
    @SuppressLint("HandlerLeak")
    private Handler mUploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            FileModel fileModel = (FileModel) msg.getData().getSerializable("fileModel");
            requestHTTPChangeAvatar(fileModel.avatarFile);
        }
    };

    /**
     * Uploads the compressed file as the fileUp part, along with the current profile fields
     * including the old imageUrl, to the same update endpoint used for name and sex.
     */
    private void requestHTTPChangeAvatar(final File file) {
        Map<String, String> params = new HashMap<>();
        params.put("imageUrl", user.imageUrl);
        params.put("loginName", user.loginName);
        params.put("phoneNum", user.phoneNum);
        params.put("sex", user.sex);
        MultipartRequest multipartRequest = new MultipartRequest("https://farm-api.example/EasyFarmer/alertUserInfo",
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingDialog.dismiss();
                        ToastUtil.showToast(PersonalInfoActivity.this, "与服务器连接出现异常");
                    }
                },
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        loadingDialog.dismiss();
                        int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                        // On success the avatar-change action is broadcast to any receiver
                        // registered for it, and the compressed file is removed through
                        // FileUtils.deleteDirectory. The avatar view keeps the local preview.
                        if (status == Constant.REQUEST_SUCCESS_CODE) {
                            ToastUtil.showToast(PersonalInfoActivity.this, "修改成功！");
                            Intent intent = new Intent();
                            intent.setAction("com.zalrinex.easyfarmer.change.avator");
                            sendBroadcast(intent);

                            FileUtils.deleteDirectory(file.getAbsolutePath());
                        } else if (status == Constant.REQUEST_ERROR_TOKEN_CODE){
                            CommonMethod.doLogout(PersonalInfoActivity.this);
                        } else {
                            String message = JsonUtil.getJsonValueByKey(response, "message");
                            ToastUtil.showToast(PersonalInfoActivity.this, message);
                        }
                    }
                }, "fileUp", file, params) {
        };

        // Allows 35000 ms per attempt, with Volley's default retry count and backoff multiplier.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                35000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        //将请求加入请求队列
        RequestQueueSingleton.getInstance(this).addToRequestQueue(multipartRequest);
    }

    @SuppressLint("SimpleDateFormat")
    private String getSimpleDateFormat(Long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(new Date(time));
    }


    /**
     * Runs on each login-state broadcast. It shows the loading dialog, which the agent-info
     * response or error handler then dismisses, and reloads the service list.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            loadingDialog.show();
            requestHTTPShowUserInfoAgent();
        }
    }
}
