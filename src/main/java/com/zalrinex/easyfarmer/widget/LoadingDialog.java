/*
 * Wraps a separate Dialog in the progress_dialog style with a transparent background that shows a
 * loading message; unlike the other dialogs it is not shown on construction, and show, dismiss and
 * setTitle all act on the inner dialog.
 */
package com.zalrinex.easyfarmer.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.zalrinex.easyfarmer.R;

/**
 * loading dialog
 */
public class LoadingDialog extends Dialog{

    private Context mContext;
    private Dialog loadingDialog;
    private TextView tvMsg;

    public LoadingDialog(Context context) {
        super(context);
        mContext = context;
        initDialog();
    }

    private void initDialog() {
        loadingDialog = new Dialog(mContext, R.style.progress_dialog);
        Window window = loadingDialog.getWindow();
        window.setContentView(R.layout.view_loading_dialog);
        window.setBackgroundDrawableResource(android.R.color.transparent);//这句设置透明背景

        tvMsg = (TextView) loadingDialog.findViewById(R.id.id_tv_loadingmsg);
    }

    /**
     * A String argument resolves to this overload rather than Dialog's setTitle(CharSequence), so
     * it changes the message text view instead of a window title.
     */
    public void setTitle(String msg){
        tvMsg.setText(msg);
    }

    @Override
    public void dismiss() {
        loadingDialog.dismiss();
    }

    @Override
    public void show() {
        // Shows the inner dialog; this object's own window is not shown here.
        loadingDialog.show();
    }
}
