/*
 * Shows a non-cancelable login form as soon as it is constructed, hosting the layout in a
 * separately created AlertDialog rather than in this Dialog itself. Callers attach click listeners
 * to the later, login, register and forgot-password controls, read or preset the phone and
 * password fields, and close the form through dismiss, which closes the inner alert.
 */
package com.zalrinex.easyfarmer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrinex.easyfarmer.R;

public class LoginDialog extends Dialog{
	
	/**
	 * The dialog actually on screen; this Dialog is never shown, so every view lookup and the
	 * dismiss call go through this alert.
	 */
	private AlertDialog mAlertDialog;
	
	private TextView tvLaterSay;
	
	private EditText etPhoneNumber;
	
	private EditText etPassword;
	
	private Button btnLogin;
	
	private Button btnRegister;
	
	private Button btnForgetPwd;
	
	private Context mContext;

	public LoginDialog(Context context) {
		super(context);
		this.mContext = context;
		initWidgets();
	}
	
	private void initWidgets(){
		mAlertDialog = new AlertDialog.Builder(mContext).create();
		// Showing before setting the content lets the layout set below replace the alert's own
		// content; with cancelable false, the back key and outside touches leave it open, so only
		// dismiss closes it.
		mAlertDialog.show();
		mAlertDialog.setCancelable(false);
		Window dialogWindow = mAlertDialog.getWindow();
		dialogWindow.setContentView(R.layout.view_login);
		
		/**
		 *  Clear FLAG_ALT_FOCUSABLE_IM on the window, otherwise the edit texts
		 *  in the dialog can not bring up the input method.
		 */
		dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		
		tvLaterSay = (TextView) dialogWindow.findViewById(R.id.login_tv_later);
		etPhoneNumber = (EditText) dialogWindow.findViewById(R.id.login_et_telphone);
		etPassword = (EditText) dialogWindow.findViewById(R.id.login_et_password);
		btnLogin = (Button) dialogWindow.findViewById(R.id.login_btn_login);
		btnRegister = (Button) dialogWindow.findViewById(R.id.login_btn_register);
		btnForgetPwd = (Button) dialogWindow.findViewById(R.id.login_btn_forget_pwd);
	}
	
	public void setLaterSay(View.OnClickListener mOnClickListener){
		tvLaterSay.setOnClickListener(mOnClickListener);
	}
	
	public void setLogin(View.OnClickListener mOnClickListener){
		btnLogin.setOnClickListener(mOnClickListener);
	}
	
	public void setRegister(View.OnClickListener mOnClickListener){
		btnRegister.setOnClickListener(mOnClickListener);
	}
	
	public void setForgetPwd(View.OnClickListener mOnClickListener){
		btnForgetPwd.setOnClickListener(mOnClickListener);
	}
	
	public void setEtPhoneNumber(String phoneNumber){
		etPhoneNumber.setText(phoneNumber);
	}
	
	public String getEtPhoneNumber(){
		return etPhoneNumber.getText().toString();
	}
	
	public void setEtPassword(String password){
		etPassword.setText(password);
	}
	
	public String getEtPassword(){
		return etPassword.getText().toString();
	}
	
	@Override
	public void dismiss() {
		// Closes the inner alert only; the outer Dialog was never shown.
		mAlertDialog.dismiss();
	}
}
