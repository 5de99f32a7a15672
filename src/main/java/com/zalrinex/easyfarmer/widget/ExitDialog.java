/*
 * Shows a confirmation AlertDialog with OK and cancel buttons as soon as it is constructed; the
 * caller attaches a handler to each button and closes the dialog through dismiss, which forwards
 * to the inner AlertDialog.
 */
package com.zalrinex.easyfarmer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zalrinex.easyfarmer.R;

/**
 * 退出确认dialog
 */
public class ExitDialog extends Dialog {

    private AlertDialog mAlertDialog;
    private Button btnOk;
    private Button btnCancel;
    private Context mContext;
    private TextView tvMsg;

    public ExitDialog(Context context) {
        super(context);
        mContext = context;
        initWidgets();
    }

    private void initWidgets() {
        mAlertDialog = new AlertDialog.Builder(mContext).create();
        mAlertDialog.show();
        // Not cancelable, so a back press or an outside tap will not close it; closing is left to
        // the caller's handlers calling dismiss.
        mAlertDialog.setCancelable(false);
        Window window = mAlertDialog.getWindow();
        window.setContentView(R.layout.view_exit);
        btnOk = (Button) window.findViewById(R.id.btn_exit_ok);
        btnCancel = (Button) window.findViewById(R.id.btn_exit_cancel);
    }

    public void setButtonOK(View.OnClickListener listener) {
        btnOk.setOnClickListener(listener);
    }

    public void setButtonCancel(View.OnClickListener listener) {
        btnCancel.setOnClickListener(listener);
    }

    @Override
    public void dismiss() {
        mAlertDialog.dismiss();
    }

}
