/*
 * Holds static helpers for session handling, paid-feature routing and placing phone calls. The
 * phone helpers first check for a stored token and send logged-out users to the login screen.
 * Otherwise they request the CALL_PHONE permission through AndPermission and either dial at once
 * or first ask the server, through requestHTTPCheckAgentViewTime, whether the call is allowed. A
 * status other than success from the server goes to dealPayMessage, which maps status codes to a
 * logout or to a PayActivity launch. Session state is shared through SharedPreferences keys and
 * the static Constant.isNormalProductType flag.
 */
package com.zalrinex.easyfarmer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.easemob.chat.EMChatManager;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.ui.LoginActivity;
import com.zalrinex.easyfarmer.ui.MainActivity;
import com.zalrinex.easyfarmer.ui.PayActivity;
import com.zalrinex.easyfarmer.util.JsonUtil;
import com.zalrinex.easyfarmer.util.SPUtil;
import com.zalrinex.easyfarmer.util.ToastUtil;
import com.zalrinex.easyfarmer.widget.LoadingDialog;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

//因为有些地方用到跳转到登陆界面，有些不能在Common中，用这个类归纳起来
public class CommonMethod {

    /**
     * 跳转到登陆界面
     */
    public static void turnToLoginActivity(Context context, boolean isNormalProductType) {
        // The flag travels in a static field of Constant rather than as an intent extra, so it is
        // written before the activity starts and any code reading it afterwards sees this call's
        // value.
        Intent intent = new Intent(context, LoginActivity.class);
        Constant.isNormalProductType = isNormalProductType;
        context.startActivity(intent);
    }

    /**
     * Tears the session down in a fixed order: chat logout, login-state broadcast, home screen,
     * clearing stored credentials, a toast, then the login screen. Because LoginActivity is
     * started after MainActivity, it ends up above the home screen.
     */
    public static void doLogout(Context context) {

        // Ends the chat SDK session before the local credentials below are wiped.
        EMChatManager.getInstance().logout();

        //由服务器返回token失效，自动退出账户
        Intent loginBroadcast = new Intent();
        // The broadcast carries no extras, so receivers registered for this action treat the
        // action itself as the signal.
        loginBroadcast.setAction(Constant.BROADCAST_IS_LOGIN_ACTION); //action与接收器相同
        context.sendBroadcast(loginBroadcast);

        //清空之前的碎片栈，并且跳到首页
        Intent mainIntent = new Intent(context, MainActivity.class);
        context.startActivity(mainIntent);
        // Resetting the token to "" is what makes callPhone and callPhoneWithRequestHTTP treat the
        // user as logged out. The login id is reset to the integer 0, which matches the default
        // that requestHTTPCheckAgentViewTime reads.
        SPUtil.put(context, Constant.SP_USER_USERNAME, "");
        SPUtil.put(context, Constant.SP_USER_PHONENUMBER, "");
        SPUtil.put(context, Constant.SP_USER_PASSWORD, "");
        SPUtil.put(context, Constant.SP_USER_TOKEN, "");
        SPUtil.put(context, Constant.SP_USER_LOGINID, 0);
        SPUtil.put(context, Constant.SP_USER_ROLE, "");
        // The text is fixed, so every caller of doLogout shows this forced-offline message
        // whatever the reason.
        ToastUtil.showToast(context, "该帐号在别处登录,您被迫下线");
        turnToLoginActivity(context, true);
    }

    /**
     * Turns a server status into an action: 10004 logs out, and the payment statuses open
     * PayActivity with a pay-kind string plus the caller's type passed through unchanged. Any
     * other status does nothing, so callers show their own message. For example, status 11015 with
     * type "12" opens kind "40", with type "9" it opens kind "4", and with a null type it also
     * opens "4" because "10".equals(null) is false.
     */
    public static void dealPayMessage(int status, String type, Context context) {
        switch (status) {
            //返回10004,说明服务器认为登陆的token过期，需要重新登陆
            case Constant.REQUEST_ERROR_TOKEN_CODE:
                doLogout(context);
                break;
            //在国际采购页面
            case 11000:
                PayActivity.startPayActivity(context, "3", type);
                break;
            //在普通采购页面
            case 11001:
                PayActivity.startPayActivity(context, "1", type);
                break;
            // Status 11014 maps to pay kind "5".
            case Constant.REQUEST_PLANT_RAISE_ERROR_NEED_PAY:
                PayActivity.startPayActivity(context, "5", type);
                break;
            //在销售定制画面
            case Constant.REQUEST_ERROR_NEED_PAY:
                PayActivity.startPayActivity(context, "2", type);
                break;
            // The match is exact string equality, so "10" through "15" select kind "40", while
            // values such as "010" or " 10" fall through to "4".
            case 11015:
                //我要种养返回此状态说明要缴费了
                if ("10".equals(type) || "11".equals(type) || "12".equals(type) ||
                        "13".equals(type) || "14".equals(type) || "15".equals(type)) {
                    PayActivity.startPayActivity(context, "40", type);
                } else {
                    PayActivity.startPayActivity(context, "4", type);
                }
                break;
            // Unlisted statuses, including 200, are ignored here.
            default:
                break;
        }
    }

    /**
     * Uses the same mapping as the three-argument overload, but offerId is forwarded only for
     * status 11001. Every other branch drops it.
     */
    public static void dealPayMessage(int status, String type, String offerId, Context context) {
        switch (status) {
            //返回10004,说明服务器认为登陆的token过期，需要重新登陆
            case Constant.REQUEST_ERROR_TOKEN_CODE:
                doLogout(context);
                break;
            //在国际采购页面
            case 11000:
                PayActivity.startPayActivity(context, "3", type);
                break;
            //在普通采购页面
            case 11001:
                // This is the only branch that uses the four-argument startPayActivity.
                PayActivity.startPayActivity(context, "1", type, offerId);
                break;
            case Constant.REQUEST_PLANT_RAISE_ERROR_NEED_PAY:
                PayActivity.startPayActivity(context, "5", type);
                break;
            //在销售定制画面
            case Constant.REQUEST_ERROR_NEED_PAY:
                PayActivity.startPayActivity(context, "2", type);
                break;
            case 11015:
                //我要种养返回此状态说明要缴费了
                if ("10".equals(type) || "11".equals(type) || "12".equals(type) ||
                        "13".equals(type) || "14".equals(type) || "15".equals(type)) {
                    PayActivity.startPayActivity(context, "40", type);
                } else {
                    PayActivity.startPayActivity(context, "4", type);
                }
                break;
            default:
                break;
        }
    }

    //拨打电话
    public static void callPhone(final Context context, final String phoneNum) {
        // String.valueOf turns the stored value into text, and the default "" makes a missing key
        // count as logged out.
        if ("".equals(String.valueOf(SPUtil.get(context, Constant.SP_USER_TOKEN, "")))) {
            CommonMethod.turnToLoginActivity(context, true);
        } else {
            // ACTION_CALL places the call without a dialer confirmation, which is why CALL_PHONE
            // must be granted before the intent is sent.
            AndPermission.with(context)
                    .permission(Manifest.permission.CALL_PHONE)
                    .onGranted(new Action() {
                        @Override
                        public void onAction(List<String> permissions) {
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:" + phoneNum));
                            context.startActivity(intent);
                        }
                    })
                    .onDenied(new Action() {
                        @Override
                        public void onAction(List<String> permissions) {
                            // Once the user has chosen never to be asked again, the system dialog
                            // will not reappear, so the app settings page is the only way left to
                            // grant the permission.
                            if (AndPermission.hasAlwaysDeniedPermission(context, permissions)) {
                                startAppSettingActivity(context);
                            } else {
                                ToastUtil.showToast(context, "请先同意手机权限，才可以电话联系");
                            }
                        }
                    })
                    .start();
        }
    }

    //拨打电话
    public static void callPhoneWithRequestHTTP(final Context context, final String userId, final String phoneNum,
                                                final String activityType) {
        if ("".equals(String.valueOf(SPUtil.get(context, Constant.SP_USER_TOKEN, "")))) {
            CommonMethod.turnToLoginActivity(context, true);
        } else {
            AndPermission.with(context)
                    .permission(Manifest.permission.CALL_PHONE)
                    .onGranted(new Action() {
                        @Override
                        public void onAction(List<String> permissions) {
                            // The server check runs only after the permission is held, so a call
                            // the server approves can be placed straight away.
                            requestHTTPCheckAgentViewTime(context, userId, phoneNum, activityType);
                        }
                    })
                    .onDenied(new Action() {
                        @Override
                        public void onAction(List<String> permissions) {
                            if (AndPermission.hasAlwaysDeniedPermission(context, permissions)) {
                                startAppSettingActivity(context);
                            } else {
                                ToastUtil.showToast(context, "请先同意手机权限，才可以电话联系");
                            }
                        }
                    })
                    .start();
        }
    }

    /**
     * Shows a loading dialog and POSTs to the checkAgentViewTime endpoint. On status 200 it dials
     * the number. Any other status is passed to dealPayMessage with activityType as the type, and
     * the server's message is then toasted.
     */
    private static void requestHTTPCheckAgentViewTime(final Context context, final String userId,
                                               final String phoneNum, final String activityType) {
        // The dialog is dismissed in both the response and error listeners, so it closes whether
        // the request succeeds or fails.
        final LoadingDialog loadingDialog = new LoadingDialog(context);
        loadingDialog.setTitle("加载数据中...");
        loadingDialog.show();

        StringRequest request = new StringRequest(
                Request.Method.POST,
                Constant.SERVER_URL + "checkAgentViewTime",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        loadingDialog.dismiss();
                        // The status comes back as JSON text and is parsed to an int so it can be
                        // compared with the Constant codes.
                        int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                        if (status == Constant.REQUEST_SUCCESS_CODE) {
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:" + phoneNum));
                            context.startActivity(intent);
                        } else {
                            // Example: status 11005 opens PayActivity with kind "2", and status
                            // 10004 logs out. In both cases the server message is shown
                            // afterwards.
                            dealPayMessage(status, activityType, context);
                            String message = JsonUtil.getJsonValueByKey(response, "message");
                            ToastUtil.showToast(context, message);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                // Network or HTTP failures show the fixed ERROR_SERVER text instead of any server
                // message.
                ToastUtil.showToast(context, Constant.ERROR_SERVER);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("viewUserId", userId);
                params.put("token", SPUtil.get(context, Constant.SP_USER_TOKEN, "").toString());
                params.put("type", activityType);
                params.put("userId", SPUtil.get(context, Constant.SP_USER_LOGINID, 0).toString());
                return params;
            }
        };

        // The request goes on the app-wide Volley queue, which delivers both listeners on the main
        // thread, so they can show toasts and start activities directly.
        RequestQueueSingleton.getInstance(context).addToRequestQueue(request);
    }

    /**
     * The package: URI opens this app's own details page in system settings. NO_HISTORY keeps that
     * page off the back stack once the user leaves it, and EXCLUDE_FROM_RECENTS keeps it out of
     * the recent-tasks list.
     */
    private static void startAppSettingActivity(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }
}
