/*
 * Runs phone-number registration by checking form input and then chaining POST requests through
 * the shared Volley queue from RequestQueueSingleton. Getting a code runs checkPhoneNum and then
 * getValidateCode. Registering runs checkValidateCode, then register, then login unless
 * Constant.isNormalProductType is set. Each request is queued only from the success branch of the
 * previous one, and loadingDialog is shown before a chain and dismissed by its handlers. A
 * successful login saves the user fields to preferences, starts the chat login, sends a login
 * broadcast and opens the pay screen. After a code is sent, countDownTimer keeps the get-code
 * button disabled for 60 seconds.
 */
package com.zalrinex.easyfarmer.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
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

public class RegisterActivity extends Activity implements View.OnClickListener {

	/**
	 * One dialog is shared by every request step, and each step changes its title before showing
	 * it.
	 */
	private LoadingDialog loadingDialog;
	/**
	 * Created once in initWidget and started again each time a code is sent.
	 */
	private MyCountDownTimer countDownTimer;
	
	private ImageView ivBack;
	private EditText etYourPhone;
	private EditText etAuthCode;
	private Button btnGetAuthCode;
	private EditText etUsername;
	private EditText etPassword;
	private EditText etPasswordAgain;
	private Button btnRegister;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// Hands this activity to ExitApplication's addActivity before any view setup.
		ExitApplication.getInstance().addActivity(this);
		initWidget();
	}

	private void initWidget() {
		loadingDialog = new LoadingDialog(this);
		// Runs 60000 ms in total and ticks every 1000 ms, so the label steps down about once a
		// second.
		countDownTimer = new MyCountDownTimer(60 * 1000, 1000);

		ivBack = (ImageView) findViewById(R.id.iv_back);		
		
		etYourPhone = (EditText) findViewById(R.id.et_your_phone);
		etAuthCode = (EditText) findViewById(R.id.et_your_authcode);
		btnGetAuthCode = (Button) findViewById(R.id.btn_get_authcode);
		etUsername = (EditText) findViewById(R.id.et_username);
		etPassword = (EditText) findViewById(R.id.et_password);
		etPasswordAgain = (EditText) findViewById(R.id.et_password_again);
		btnRegister = (Button) findViewById(R.id.btn_register);
		
		// All three clickable views share this activity as their listener, and onClick picks the
		// action by view id.
		btnGetAuthCode.setOnClickListener(this);
		ivBack.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
	}	
	
	/**
	 * Runs only the phone checks, with no connectivity check, before starting the server chain.
	 */
	private void doGetAuthcodeEvent() {		
		final String phoneNumber = etYourPhone.getText().toString();
		// The empty check comes first so an empty field shows the empty-field message, not the
		// format message.
		if (StringUtil.isNull(phoneNumber)) {
			ToastUtil.showToast(RegisterActivity.this, "手机号码不能为空");
			return;
		}else if(!StringUtil.isPhoneNumberValid(phoneNumber)){	
			ToastUtil.showToast(RegisterActivity.this, "手机号码格式不正确");
			return;
		}			
			
		loadingDialog.setTitle("手机号验证中...");
		loadingDialog.show();
		// Starts only the availability check; the SMS request is queued from its success handler.
		requestHTTPCheckUser(phoneNumber);		
	}
	
	/**
	 * Checks run in the order shown, and the first failure shows its toast and returns without any
	 * request.
	 */
	public void doRegisterEvent() {		
		final String phoneNumber = etYourPhone.getText().toString();
		final String authcode = etAuthCode.getText().toString();
		final String username = etUsername.getText().toString();
		final String password = etPassword.getText().toString();
		final String passwordAgain = etPasswordAgain.getText().toString();
		if (StringUtil.isNull(phoneNumber)) {
			ToastUtil.showToast(RegisterActivity.this, "手机号码不能为空");
			return;
		}else if(!StringUtil.isPhoneNumberValid(phoneNumber)){	
			ToastUtil.showToast(RegisterActivity.this, "手机号码格式不正确");
			return;
		}
		if(StringUtil.isNull(authcode)){
			ToastUtil.showToast(RegisterActivity.this, "验证码不能为空");
			return;
		}
		if (StringUtil.isNull(username)) {
			ToastUtil.showToast(RegisterActivity.this, "用户昵称不能为空");
			return;
		}
		if (StringUtil.isNull(password)) {
			ToastUtil.showToast(RegisterActivity.this, "密码不能为空");
			return;
		}
		// Length must be 6 to 16 inclusive: 5 characters is rejected, 6 and 16 pass, 17 is
		// rejected.
		if (password.length() < 6 || password.length() > 16) {
			ToastUtil.showToast(this, "密码长度需介于6-16位之间");
			return;
		}
		// The comparison is exact, so a case or whitespace difference counts as a mismatch.
		if (!password.equals(passwordAgain)) {
			ToastUtil.showToast(RegisterActivity.this, "两次密码不一致");
			return;
		}				
		// Connectivity is checked only after every local field check has passed.
		if (!ConnectionUtil.isOnline(RegisterActivity.this)) {
			ToastUtil.showToast(this, "请连接您的网络");
			return;
		}
			
		// Only the code check is queued here; register is queued from its success branch.
		loadingDialog.setTitle("注册中...");
		loadingDialog.show();
		//checkAuthCode 成功即注册
		requestHTTPCheckAuthCode(phoneNumber, authcode, username, password);
	}
	
	
	/**
	 * A success status means the number is free to use; any other status is reported as already
	 * registered.
	 */
	private void requestHTTPCheckUser(final String phoneNumber) {
		StringRequest sRequest = new StringRequest(Request.Method.POST, "https://farm-api.example/EasyFarmer/checkPhoneNum", new Response.Listener<String>() {
					public void onResponse(String response) {
						try {
							// The dialog is dismissed first and shown again with a new title only
							// when the SMS step follows.
							loadingDialog.dismiss();
							// The status arrives as a string and is parsed to int; a non-numeric
							// value throws into the catch, which only prints the stack trace.
							int statusCode = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
							if (statusCode == Constant.REQUEST_SUCCESS_CODE) {
								loadingDialog.setTitle("短信验证码获取中...");
								loadingDialog.show();
								requestHTTPGetCode(phoneNumber);
							}else {
								// Every non-success status shows this same message, whatever the
								// server's reason.
								ToastUtil.showToast(RegisterActivity.this, "当前号码已经注册过");
							}										
						} catch (Exception e) {
							e.printStackTrace();
						}				
					}
				}, new Response.ErrorListener() {			
					@Override
					public void onErrorResponse(VolleyError error) {
						// Volley calls this for network failures and HTTP error statuses, so the
						// dialog is closed here too.
						loadingDialog.dismiss();
						ToastUtil.showToast(RegisterActivity.this, "与服务器连接出现异常");
					}
				}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("phoneNum", phoneNumber);
				return hashMap;
			}
		};
		RequestQueueSingleton.getInstance(RegisterActivity.this).addToRequestQueue(sRequest);
	}	
	
	//获取短信验证码请求
	private void requestHTTPGetCode(final String phoneNumber){
		
		StringRequest sRequest = new StringRequest(Request.Method.POST, "https://farm-api.example/EasyFarmer/getValidateCode", new Response.Listener<String>() {
					public void onResponse(String response) {
						try {
							loadingDialog.dismiss();
							int statusCode = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
							if (statusCode == Constant.REQUEST_SUCCESS_CODE) {
								// Starting the timer and disabling the button together stops a
								// second request until onFinish enables it again.
								countDownTimer.start();
								btnGetAuthCode.setEnabled(false);
								ToastUtil.showToast(RegisterActivity.this, "发送成功");
							}else {
								// The server's message field is shown unchanged as the toast text.
								String errorMessage = JsonUtil.getJsonValueByKey(response, "message");
								ToastUtil.showToast(RegisterActivity.this, errorMessage);
							}										
						} catch (Exception e) {
							e.printStackTrace();
						}				
					}
				}, new Response.ErrorListener() {			
					@Override
					public void onErrorResponse(VolleyError error) {
						loadingDialog.dismiss();
						ToastUtil.showToast(RegisterActivity.this, "与服务器连接出现异常");
					}
				}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("phoneNum", phoneNumber);
				return hashMap;
			}
		};
		RequestQueueSingleton.getInstance(RegisterActivity.this).addToRequestQueue(sRequest);
	}
	
	//检测验证码是否正确请求
	private void requestHTTPCheckAuthCode(final String phoneNumber, final String validateCode, final String username, final String password) {	
		
		// Sends the phone number with the entered code; username and password reach the next step
		// only through this closure.
		StringRequest sRequest = new StringRequest(Request.Method.POST, "https://farm-api.example/EasyFarmer/checkValidateCode", new Response.Listener<String>() {
					public void onResponse(String response) {
						try {
							// On success the dialog is not dismissed here, so it stays visible
							// while the register request runs.
							int statusCode = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
							if (statusCode == Constant.REQUEST_SUCCESS_CODE) {
								// The validate code is not sent again; register receives only
								// phone, username and password.
								requestHTTPRegister(phoneNumber, username, password);								
							}else {
								loadingDialog.dismiss();
								String errorMessage = JsonUtil.getJsonValueByKey(response, "message");
								ToastUtil.showToast(RegisterActivity.this, errorMessage);
							}										
						} catch (Exception e) {
							e.printStackTrace();
						}				
					}
				}, new Response.ErrorListener() {		
					@Override
					public void onErrorResponse(VolleyError error) {
						loadingDialog.dismiss();
						ToastUtil.showToast(RegisterActivity.this, "与服务器连接出现异常");
					}
				}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("phoneNum", phoneNumber);
				hashMap.put("validateCode", validateCode);
				return hashMap;
			}
		};
		RequestQueueSingleton.getInstance(RegisterActivity.this).addToRequestQueue(sRequest);
	}
	
	private void requestHTTPRegister(final String phoneNumber, final String username, final String password) {
		
		// Sends the nickname as loginName and the MD5 hex of the password, which is the same hash
		// that login sends and stores.
		StringRequest sRequest = new StringRequest(Request.Method.POST, "https://farm-api.example/EasyFarmer/register", new Response.Listener<String>() {
					public void onResponse(String response) {
						try {
							// The dialog is closed before the branch, so a following login request
							// runs with no dialog shown.
							loadingDialog.dismiss();
							int statusCode = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
							if (statusCode == Constant.REQUEST_SUCCESS_CODE) {
								ToastUtil.showToast(RegisterActivity.this, "注册成功");
								// When the flag is set the screen just closes after registering;
								// otherwise the new account is logged in at once.
								if(Constant.isNormalProductType){
									finish();
								}else {
									requestHTTPLogin(phoneNumber, password);						
								}									
							}else {
								String errorMessage = JsonUtil.getJsonValueByKey(response, "message");
								ToastUtil.showToast(RegisterActivity.this, errorMessage);
							}										
						} catch (Exception e) {
							e.printStackTrace();
						}				
					}
				}, new Response.ErrorListener() {			
					@Override
					public void onErrorResponse(VolleyError error) {
						loadingDialog.dismiss();
						ToastUtil.showToast(RegisterActivity.this, "与服务器连接出现异常");
					}
				}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("phoneNum", phoneNumber);
				hashMap.put("loginName", username);
				hashMap.put("loginPwd", MD5.hex_md5(password));
				return hashMap;
			}
		};
		// 30000 ms timeout, one retry, backoff multiplier 1.0, so the retry also waits 30 seconds,
		// up to about 60 seconds in all.
		sRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
		RequestQueueSingleton.getInstance(RegisterActivity.this).addToRequestQueue(sRequest);
	}
	
	private void requestHTTPLogin(final String phoneNumber, final String password) {
		
		// The password is hashed again here from the plaintext, giving the same value the register
		// step sent.
		StringRequest sRequest = new StringRequest(Request.Method.POST, "https://farm-api.example/EasyFarmer/login", new Response.Listener<String>() {
					public void onResponse(String response) {
						try {
							loadingDialog.dismiss();
							int statusCode = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
							if (statusCode == Constant.REQUEST_SUCCESS_CODE) {
								// The data field is parsed into a User, and its fields fill the
								// preference keys below.
								User user = JsonUtil.toObject(JsonUtil.getJsonValueByKey(response, "data"), User.class);
								SPUtil.put(RegisterActivity.this, "sp_user_phonenumber", user.phoneNum);
								// The stored password is the MD5 hex, not the typed text.
								SPUtil.put(RegisterActivity.this, "sp_user_password", MD5.hex_md5(password));
								SPUtil.put(RegisterActivity.this, "sp_user_username", user.loginName);
								SPUtil.put(RegisterActivity.this, "sp_user_address", user.address);
								SPUtil.put(RegisterActivity.this, "sp_user_totalcount", user.totalCount);
								SPUtil.put(RegisterActivity.this, "sp_user_loginId", user.loginId);
								SPUtil.put(RegisterActivity.this, "sp_user_token", user.token);
								SPUtil.put(RegisterActivity.this, "sp_user_role", user.roleId);
								
								// Province and city are written only when no value is saved yet,
								// so an earlier choice is kept.
								String savedProvince = SPUtil.get(RegisterActivity.this, "sp_province", "").toString();
								if(savedProvince.equals("")){
									// The province comes from StringUtil.splitAddressToProvince on
									// the address, while the city key below gets the whole
									// address.
									SPUtil.put(RegisterActivity.this, "sp_province", StringUtil.splitAddressToProvince(user.address));
								}
								String savedCity = SPUtil.get(RegisterActivity.this, "sp_city", "").toString();
								if(savedCity.equals("")){
									SPUtil.put(RegisterActivity.this, "sp_city", user.address);
								}
								
								//登陆环信聊天服务器
								EMChatManager.getInstance().login(String.valueOf(user.loginId), MD5.hex_md5(password), new EMCallBack() {
									
									// Both callbacks only log; neither changes the UI or the saved
									// preferences.
									@Override
									public void onSuccess() {
										Log.d("main", "登陆聊天服务器成功！");								
									}
									
									@Override
									public void onProgress(int progress, String status) {
		
									}
									
									@Override
									public void onError(int code, String message) {
										Log.d("main", "登陆聊天服务器失败！");								
									}
								});
								
								// Sends a broadcast with this custom action string to any receiver
								// registered for it.
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.zalrinex.easyfarmer.islogin.action");
								sendBroadcast(broadcastIntent);
								
								// This activity finishes after starting the pay screen, so Back
								// does not return to the form.
								Intent intent = new Intent(RegisterActivity.this, InternationalVipPayActivity.class);
								startActivity(intent);
								finish();
							}else {
								String errorMessage = JsonUtil.getJsonValueByKey(response, "message");
								ToastUtil.showToast(RegisterActivity.this, errorMessage);
							}										
						} catch (Exception e) {
							e.printStackTrace();
						}				
					}
				}, new Response.ErrorListener() {			
					@Override
					public void onErrorResponse(VolleyError error) {
						loadingDialog.dismiss();
						ToastUtil.showToast(RegisterActivity.this, "与服务器连接出现异常");
					}
				}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("phoneNum", phoneNumber);
				hashMap.put("loginPwd", MD5.hex_md5(password));
				return hashMap;
			}
		};
		RequestQueueSingleton.getInstance(RegisterActivity.this).addToRequestQueue(sRequest);
	}	
	
	
	/**
	 * As an inner class it drives the activity's btnGetAuthCode directly.
	 */
	class MyCountDownTimer extends CountDownTimer {
		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division gives whole seconds: 59500 ms remaining shows 59s.
			btnGetAuthCode.setText("重新获取(" + millisUntilFinished / 1000 + "s)");
			// Disabling again on every tick keeps the button locked for the whole countdown.
			btnGetAuthCode.setEnabled(false);
		}

		@Override
		public void onFinish() {
			// Restores the original label and enables the button when the countdown ends.
			btnGetAuthCode.setText("获取验证码");
			btnGetAuthCode.setEnabled(true);
		}
	}

	@Override
	public void onClick(View v) {
		// Ids other than the three registered views fall to the default branch and do nothing.
		switch (v.getId()) {
		case R.id.btn_get_authcode:
			doGetAuthcodeEvent();
			break;
		case R.id.iv_back:
			finish();
			break;
		case R.id.btn_register:
			doRegisterEvent();
			break;
		default:
			break;
		}
	}	
}
