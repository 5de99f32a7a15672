/*
 * Forgot-password flow that runs as chained requests. Get-code checks the phone format, asks
 * checkPhoneNumForget whether the number is registered, and only then calls getValidateCode, which
 * starts a 60-second countdown on the button. Reset validates every field locally, calls
 * checkValidateCode, and only on success sends resetPassword with the password hashed by MD5,
 * finishing the page when that succeeds. The loading dialog is retitled between chained steps and
 * dismissed when a branch ends.
 */
package com.zalrinex.easyfarmer.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.zalrinex.easyfarmer.Constant;
import com.zalrinex.easyfarmer.ExitApplication;
import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.util.ConnectionUtil;
import com.zalrinex.easyfarmer.util.JsonUtil;
import com.zalrinex.easyfarmer.util.MD5;
import com.zalrinex.easyfarmer.util.StringUtil;
import com.zalrinex.easyfarmer.util.ToastUtil;
import com.zalrinex.easyfarmer.widget.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * 忘记密码：手机号(已注册) -> 短信验证码 -> 新密码
 */
public class ResetPasswordActivity extends Activity implements View.OnClickListener {

	/**
	 * One dialog shared by both flows; each step changes its title before showing it.
	 */
	private LoadingDialog loadingDialog;
	private MyCountDownTimer countDownTimer;

	private ImageView ivBack;
	private EditText etYourPhone;
	private EditText etAuthCode;
	private Button btnGetAuthCode;
	private EditText etPassword;
	private EditText etPasswordAgain;
	private Button btnResetPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		ExitApplication.getInstance().addActivity(this);
		initWidget();
	}

	private void initWidget() {
		loadingDialog = new LoadingDialog(this);
		// Runs for 60 seconds and ticks each second, keeping the get-code button disabled until
		// onFinish.
		countDownTimer = new MyCountDownTimer(60 * 1000, 1000);

		ivBack = (ImageView) findViewById(R.id.iv_back);
		etYourPhone = (EditText) findViewById(R.id.et_your_phone);
		etAuthCode = (EditText) findViewById(R.id.et_your_authcode);
		btnGetAuthCode = (Button) findViewById(R.id.btn_get_authcode);
		etPassword = (EditText) findViewById(R.id.et_password);
		etPasswordAgain = (EditText) findViewById(R.id.et_password_again);
		btnResetPassword = (Button) findViewById(R.id.btn_reset_password);

		btnGetAuthCode.setOnClickListener(this);
		ivBack.setOnClickListener(this);
		btnResetPassword.setOnClickListener(this);
	}

	private void doGetAuthcodeEvent() {
		final String phoneNumber = etYourPhone.getText().toString();
		if (StringUtil.isNull(phoneNumber)) {
			ToastUtil.showToast(ResetPasswordActivity.this, "手机号码不能为空");
			return;
		} else if (!StringUtil.isPhoneNumberValid(phoneNumber)) {
			ToastUtil.showToast(ResetPasswordActivity.this, "手机号码格式不正确");
			return;
		}

		loadingDialog.setTitle("手机号验证中...");
		loadingDialog.show();
		requestHTTPCheckUserForgetPassword(phoneNumber);
	}

	/**
	 * Checks run in order: phone, code, password, length, match, network. The first one that fails
	 * shows its toast and stops the reset.
	 */
	public void doResetPasswordEvent() {
		final String phoneNumber = etYourPhone.getText().toString();
		final String authcode = etAuthCode.getText().toString();
		final String password = etPassword.getText().toString();
		final String passwordAgain = etPasswordAgain.getText().toString();
		if (StringUtil.isNull(phoneNumber)) {
			ToastUtil.showToast(ResetPasswordActivity.this, "手机号码不能为空");
			return;
		} else if (!StringUtil.isPhoneNumberValid(phoneNumber)) {
			ToastUtil.showToast(ResetPasswordActivity.this, "手机号码格式不正确");
			return;
		}
		if (StringUtil.isNull(authcode)) {
			ToastUtil.showToast(ResetPasswordActivity.this, "验证码不能为空");
			return;
		}
		if (StringUtil.isNull(password)) {
			ToastUtil.showToast(ResetPasswordActivity.this, "密码不能为空");
			return;
		}
		// The range is inclusive: 5 characters are rejected, while 6 and 16 are accepted.
		if (password.length() < 6 || password.length() > 16) {
			ToastUtil.showToast(this, "密码长度需介于6-16位之间");
			return;
		}
		if (!password.equals(passwordAgain)) {
			ToastUtil.showToast(ResetPasswordActivity.this, "两次密码不一致");
			return;
		}
		// Connectivity is checked here only; the get-code path goes straight to the request.
		if (!ConnectionUtil.isOnline(ResetPasswordActivity.this)) {
			ToastUtil.showToast(this, "请连接您的网络");
			return;
		}

		loadingDialog.setTitle("密码重置中...");
		loadingDialog.show();
		//checkAuthCode 成功即重置密码
		requestHTTPCheckAuthCode(phoneNumber, authcode, password);
	}

	//检查手机号码是否已注册，已注册才获取验证码
	private void requestHTTPCheckUserForgetPassword(final String phoneNumber) {
		// A success status here is read as "number registered", and any other status is shown as
		// not registered.
		StringRequest sRequest = new StringRequest(Request.Method.POST, "https://farm-api.example/EasyFarmer/checkPhoneNumForget", new Response.Listener<String>() {
					public void onResponse(String response) {
						try {
							// Dismissed first, then shown again with a new title if the code
							// request follows.
							loadingDialog.dismiss();
							int statusCode = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
							if (statusCode == Constant.REQUEST_SUCCESS_CODE) {
								loadingDialog.setTitle("短信验证码获取中...");
								loadingDialog.show();
								requestHTTPGetCode(phoneNumber);
							} else {
								ToastUtil.showToast(ResetPasswordActivity.this, "该手机号码尚未注册");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loadingDialog.dismiss();
						ToastUtil.showToast(ResetPasswordActivity.this, "与服务器连接出现异常");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("phoneNum", phoneNumber);
				return hashMap;
			}
		};
		// 30-second timeout with one retry and backoff multiplier 1.0, so up to two attempts;
		// getValidateCode and checkValidateCode keep Volley's default policy.
		sRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
		RequestQueueSingleton.getInstance(ResetPasswordActivity.this).addToRequestQueue(sRequest);
	}

	//获取短信验证码请求
	private void requestHTTPGetCode(final String phoneNumber) {
		StringRequest sRequest = new StringRequest(Request.Method.POST, "https://farm-api.example/EasyFarmer/getValidateCode", new Response.Listener<String>() {
					public void onResponse(String response) {
						try {
							loadingDialog.dismiss();
							int statusCode = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
							if (statusCode == Constant.REQUEST_SUCCESS_CODE) {
								// The countdown starts only after the server confirms sending, and
								// onFinish re-enables the button.
								countDownTimer.start();
								btnGetAuthCode.setEnabled(false);
								ToastUtil.showToast(ResetPasswordActivity.this, "发送成功");
							} else {
								String errorMessage = JsonUtil.getJsonValueByKey(response, "message");
								ToastUtil.showToast(ResetPasswordActivity.this, errorMessage);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loadingDialog.dismiss();
						ToastUtil.showToast(ResetPasswordActivity.this, "与服务器连接出现异常");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("phoneNum", phoneNumber);
				return hashMap;
			}
		};
		RequestQueueSingleton.getInstance(ResetPasswordActivity.this).addToRequestQueue(sRequest);
	}

	//检测验证码是否正确请求
	private void requestHTTPCheckAuthCode(final String phoneNumber, final String validateCode, final String password) {
		StringRequest sRequest = new StringRequest(Request.Method.POST, "https://farm-api.example/EasyFarmer/checkValidateCode", new Response.Listener<String>() {
					public void onResponse(String response) {
						try {
							// On success the dialog stays up, because the reset request follows
							// and its reply dismisses it.
							int statusCode = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
							if (statusCode == Constant.REQUEST_SUCCESS_CODE) {
								requestHTTPResetPassword(phoneNumber, validateCode, password);
							} else {
								loadingDialog.dismiss();
								String errorMessage = JsonUtil.getJsonValueByKey(response, "message");
								ToastUtil.showToast(ResetPasswordActivity.this, errorMessage);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loadingDialog.dismiss();
						ToastUtil.showToast(ResetPasswordActivity.this, "与服务器连接出现异常");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("phoneNum", phoneNumber);
				hashMap.put("validateCode", validateCode);
				return hashMap;
			}
		};
		RequestQueueSingleton.getInstance(ResetPasswordActivity.this).addToRequestQueue(sRequest);
	}

	//重置密码请求
	private void requestHTTPResetPassword(final String phoneNumber, final String validateCode, final String password) {
		StringRequest sRequest = new StringRequest(Request.Method.POST, "https://farm-api.example/EasyFarmer/resetPassword", new Response.Listener<String>() {
					public void onResponse(String response) {
						try {
							loadingDialog.dismiss();
							int statusCode = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
							if (statusCode == Constant.REQUEST_SUCCESS_CODE) {
								ToastUtil.showToast(ResetPasswordActivity.this, "密码重置成功");
								finish();
							} else {
								String errorMessage = JsonUtil.getJsonValueByKey(response, "message");
								ToastUtil.showToast(ResetPasswordActivity.this, errorMessage);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						loadingDialog.dismiss();
						ToastUtil.showToast(ResetPasswordActivity.this, "与服务器连接出现异常");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("phoneNum", phoneNumber);
				// The password goes as its MD5 hex string, and the verification code is sent again
				// with the reset.
				hashMap.put("password", MD5.hex_md5(password));
				hashMap.put("validateCode", validateCode);
				return hashMap;
			}
		};
		sRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
		RequestQueueSingleton.getInstance(ResetPasswordActivity.this).addToRequestQueue(sRequest);
	}

	/**
	 * Inner class so that its callbacks can reach btnGetAuthCode.
	 */
	class MyCountDownTimer extends CountDownTimer {
		public MyCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division of the remaining milliseconds: 59500 ms shows as 59s.
			btnGetAuthCode.setText("重新获取(" + millisUntilFinished / 1000 + "s)");
			// Disabled again on each tick, so the button stays off for the whole countdown.
			btnGetAuthCode.setEnabled(false);
		}

		@Override
		public void onFinish() {
			btnGetAuthCode.setText("获取验证码");
			btnGetAuthCode.setEnabled(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_get_authcode:
			doGetAuthcodeEvent();
			break;
		case R.id.iv_back:
			finish();
			break;
		case R.id.btn_reset_password:
			doResetPasswordEvent();
			break;
		default:
			break;
		}
	}
}
