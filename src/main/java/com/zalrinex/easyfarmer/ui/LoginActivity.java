/*
 * Signs a user in by phone number and password through two chained Volley POST requests.
 * doLoginEvent checks the input and the network, shows the loading dialog and calls
 * requestHTTPCheckUserForgetPassword. Only when the server reports the number as registered does
 * that call requestHTTPLogin, which stores the returned user in shared preferences, logs in to the
 * EMChatManager chat service, sends a login broadcast and closes the screen. The one loadingDialog
 * stays up across both requests, and each failure path dismisses it.
 */
package com.zalrinex.easyfarmer.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.zalrinex.easyfarmer.Constant;
import com.zalrinex.easyfarmer.ExitApplication;
import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.model.User;
import com.zalrinex.easyfarmer.util.ConnectionUtil;
import com.zalrinex.easyfarmer.util.JsonUtil;
import com.zalrinex.easyfarmer.util.MD5;
import com.zalrinex.easyfarmer.util.SPUtil;
import com.zalrinex.easyfarmer.util.StringUtil;
import com.zalrinex.easyfarmer.util.ToastUtil;
import com.zalrinex.easyfarmer.widget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity implements View.OnClickListener{
	private ImageView ivBack;             
	private EditText etUsername,etPassword; 
	private Button btnLogin,btnRegister;   
	private TextView tvResetPassword;       
	
	/**
	 * Shown by doLoginEvent and dismissed by whichever response or error callback ends the request
	 * chain.
	 */
	private LoadingDialog loadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ExitApplication.getInstance().addActivity(this);
		
		initWidget();
	}
	
	private void initWidget(){
		loadingDialog = new LoadingDialog(this);
		ivBack = (ImageView)findViewById(R.id.iv_back);
		etUsername = (EditText)findViewById(R.id.et_username);
		etPassword = (EditText)findViewById(R.id.et_password);
		btnLogin = (Button)findViewById(R.id.btn_login);
		btnRegister = (Button)findViewById(R.id.btn_register);
		tvResetPassword = (TextView)findViewById(R.id.tv_reset_password);
		
		ivBack.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		tvResetPassword.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
	}
	
	/** 登录事件 */
	public void doLoginEvent(){
		String username = etUsername.getText().toString();
		String password = etPassword.getText().toString();
		
		// Checks run in a fixed order: phone format, then emptiness, then connectivity. Each
		// failure only shows a toast, so no request is sent and the dialog never appears.
		if(!StringUtil.isPhoneNumberValid(username)){
			ToastUtil.showToast(this, "手机号码格式不正确");
		}else{
			if(StringUtil.isNull(username) || StringUtil.isNull(password)){
				ToastUtil.showToast(this, "用户名或者密码不能为空");
			}else{
				if(ConnectionUtil.isOnline(this)){
					loadingDialog.setTitle("登录中,请稍候...");
					loadingDialog.show();
					// Returns at once; the result arrives later in Volley callbacks, which either
					// continue to requestHTTPLogin or dismiss the dialog.
					requestHTTPCheckUserForgetPassword(username,password);
				}else{
					ToastUtil.showToast(this, "请连接您的网络");
				}
			}
		}
	}


	@Override
	public void onClick(View v) {
		// Routes the four listeners set in initWidget. Back finishes this screen, while reset and
		// register open new screens on top of it.
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
			
		case R.id.btn_login:
			doLoginEvent();
			break;
			
		case R.id.tv_reset_password:
			startActivity(new Intent(LoginActivity.this,ResetPasswordActivity.class));
			break;
			
		case R.id.btn_register:
			startActivity(new Intent(LoginActivity.this,RegisterActivity.class));
			break;

		default:
			break;
		}
	}
	
	/** 检查手机号码是否已注册，已注册则继续登录 */
	protected void requestHTTPCheckUserForgetPassword(final String phoneNum, final String password) {
		StringRequest request = new StringRequest(Method.POST,
				"https://api.easyfarmer.example/EasyFarmer/checkPhoneNumForget", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							// A missing or non-numeric status makes parseInt throw, and the catch
							// treats that like a connection error.
							int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
							if (status == Constant.REQUEST_SUCCESS_CODE) {
								// The dialog is not dismissed here; requestHTTPLogin's callbacks
								// dismiss it.
								requestHTTPLogin(phoneNum, password);
							} else {
								loadingDialog.dismiss();
								ToastUtil.showToast(LoginActivity.this, "该手机号码尚未注册");
							}
						} catch (Exception e) {
							e.printStackTrace();
							loadingDialog.dismiss();
							ToastUtil.showToast(LoginActivity.this, "与服务器连接出现异常");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loadingDialog.dismiss();
						ToastUtil.showToast(LoginActivity.this, "与服务器连接出现异常");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				// Only the phone number is sent, and the password is carried in the closure for
				// the follow-up login call.
				map.put("phoneNum", phoneNum);
				return map;
			}
		};

		// Uses a 30000 ms initial timeout and one retry. With multiplier 1.0, Volley grows the
		// retry's timeout by 100%, to 60000 ms.
		request.setRetryPolicy(new DefaultRetryPolicy(1000 * 30, 1, 1.0f));
		RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
	}

	/** 更新用户登录成功的信息 */
	private void requestHTTPLogin(final String phoneNumber, final String password) {
		StringRequest request = new StringRequest(Method.POST, "https://api.easyfarmer.example/EasyFarmer/login",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							// Dismissed before parsing, so the catch below, which only prints the
							// trace, cannot leave the dialog on screen.
							loadingDialog.dismiss();
							int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
							if (status == Constant.REQUEST_SUCCESS_CODE) {
								String data = JsonUtil.getJsonValueByKey(response, "data");
								User user = JsonUtil.toObject(data,User.class);
								
								SPUtil.put(LoginActivity.this,"sp_user_phonenumber", user.phoneNum);
								// The stored value is the MD5 hex of the password, the same value
								// sent as loginPwd and used for the chat login.
								SPUtil.put(LoginActivity.this,"sp_user_password", MD5.hex_md5(password));
								SPUtil.put(LoginActivity.this,"sp_user_username", user.loginName);
								SPUtil.put(LoginActivity.this,"sp_user_address", user.address);
								SPUtil.put(LoginActivity.this,"sp_user_totalcount",user.totalCount);
								// MessageListActivity reads sp_user_loginId and sp_user_token back
								// as request parameters.
								SPUtil.put(LoginActivity.this,"sp_user_loginId", user.loginId);
								SPUtil.put(LoginActivity.this,"sp_user_token",user.token);
								SPUtil.put(LoginActivity.this,"sp_user_role",user.roleId);

								// 尚未缓存省份和城市时，用用户地址填充
								if (SPUtil.get(LoginActivity.this,"sp_province", "").toString().equals("")) {
									SPUtil.put(LoginActivity.this,"sp_province",StringUtil.splitAddressToProvince(user.address));
								}
								if (SPUtil.get(LoginActivity.this,"sp_city", "").toString().equals("")) {
									SPUtil.put(LoginActivity.this,"sp_city",user.address);
								}
								
								// 登陆环信的聊天服务器
								EMChatManager.getInstance().login(String.valueOf(user.loginId),MD5.hex_md5(password),new EMCallBack() {
									@Override
									public void onSuccess() {
										Log.d("main", "登陆聊天服务器成功！");
									}

									@Override
									public void onProgress(int progress,String status) {}

									@Override
									public void onError(int code,String message) {
										Log.d("main", "登陆聊天服务器失败！");
									}
								});
								
								Intent intent = new Intent();
								intent.setAction("com.zalrinex.easyfarmer.islogin.action");
								// Sends a broadcast with this action string to any receivers
								// registered for it, then closes the screen.
								sendBroadcast(intent);
								
								finish();

							} else {
								String message = JsonUtil.getJsonValueByKey(response, "message");
								ToastUtil.showToast(LoginActivity.this,message);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loadingDialog.dismiss();
						ToastUtil.showToast(LoginActivity.this, "与服务器连接出现异常");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("phoneNum", phoneNumber);
				map.put("loginPwd", MD5.hex_md5(password));
				return map;
			}
		};
		// No retry policy is set on this request, so Volley's default timeout and retry count
		// apply.
		RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
	}

}
