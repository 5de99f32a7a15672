/*
 * Binds a list of international products to expandable list rows and wires each row's call, SMS,
 * collect, leave-message and share buttons. getView fills a recycled row through a ViewHolder, and
 * mLastPosition picks the one row that is expanded to show its product and certificate image
 * grids. changeImageVisable moves or clears that choice and redraws the list. Collect and
 * leave-message first check for a stored login token, then post to the server through the shared
 * Volley queue. A success status shows a toast or opens the chat screen, and a token-error status
 * logs the user out.
 */
package com.zalrinex.easyfarmer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalrinex.easyfarmer.CommonMethod;
import com.zalrinex.easyfarmer.Constant;
import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.imagescale.ImagePagerActivity;
import com.zalrinex.easyfarmer.imagescale.NoScrollGridAdapter;
import com.zalrinex.easyfarmer.model.InternationalProduct;
import com.zalrinex.easyfarmer.ui.ChatActivity;
import com.zalrinex.easyfarmer.util.DisplayUtil;
import com.zalrinex.easyfarmer.util.JsonUtil;
import com.zalrinex.easyfarmer.util.SPUtil;
import com.zalrinex.easyfarmer.util.StringUtil;
import com.zalrinex.easyfarmer.util.ToastUtil;
import com.zalrinex.easyfarmer.util.WechatShareUtil;
import com.zalrinex.easyfarmer.widget.NoScrollGridView;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 国际产品列表适配器
 */
public class InternationalPlantAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Held by reference rather than copied, so a caller that changes this list must call
     * notifyDataSetChanged.
     */
    private List<InternationalProduct> mSpeciesList;
    /**
     * Index of the expanded row; it starts at 0, so the first row opens expanded, and -1 means no
     * row is expanded.
     */
    private int mLastPosition;
    /**
     * A value of 1 sends the supply label when collecting; any other value sends the demand label.
     */
    private int isProduct = 1;//是否为供给
    private IWXAPI mApi; //微信分享

    public InternationalPlantAdapter(IWXAPI api, Context context, List<InternationalProduct> pSpeciesList, int isproduct) {
        mContext = context;
        mSpeciesList = pSpeciesList;
        isProduct = isproduct;
        mLastPosition = 0;
        mApi = api;
    }

    @Override
    public int getCount() {
        return mSpeciesList.size();
    }

    @Override
    public Object getItem(int position) {
        return mSpeciesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id does not follow its item if the list is reordered.
        return position;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Views are looked up only when a row is first inflated; the holder kept as the view's tag
        // spares repeated findViewById calls when the row is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.lv_item_international_plant, null);
            holder = new ViewHolder();
            holder.tvProductName = (TextView) convertView.findViewById(R.id.tv_productName);
            holder.tvProductNumber = (TextView) convertView.findViewById(R.id.tv_productNumber);
            holder.tvCompany = (TextView) convertView.findViewById(R.id.tv_company);
            holder.gvCompanyImage = (NoScrollGridView) convertView.findViewById(R.id.gv_company_img);
            holder.tvRemark = (TextView) convertView.findViewById(R.id.tv_remark);
            holder.gvCertImage = (NoScrollGridView) convertView.findViewById(R.id.gv_cert_img);
            holder.tvCompanyName = (TextView) convertView.findViewById(R.id.tv_companyName);
            holder.tvLeadTime = (TextView) convertView.findViewById(R.id.tv_leadTime);
            holder.tvProductAddress = (TextView) convertView.findViewById(R.id.tv_productAddress);
            holder.tvYourName = (TextView) convertView.findViewById(R.id.tv_yourName);
            holder.tvYourPhone = (TextView) convertView.findViewById(R.id.tv_telephone);
            holder.ivDialPhone = (ImageView) convertView.findViewById(R.id.list_iv_dial);
            holder.ivMsg = (ImageView) convertView.findViewById(R.id.list_iv_msg);
            holder.ivCollect = (ImageView) convertView.findViewById(R.id.list_iv_collect);
            holder.ivLeaveMsg = (ImageView) convertView.findViewById(R.id.list_iv_leave_msg);
            holder.ivShare = (ImageView) convertView.findViewById(R.id.list_iv_share);
            holder.llRemark = (LinearLayout) convertView.findViewById(R.id.ll_remark);
            holder.llHint = convertView.findViewById(R.id.ll_hint);
            holder.llItem = convertView.findViewById(R.id.ll_item);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final InternationalProduct product = mSpeciesList.get(position);

        // Both branches set background, padding and visibility because a recycled row may still
        // carry the other state; dropping either side would leave stale expanded or collapsed
        // styling on reused rows.
        if (mLastPosition == position) {
            holder.llHint.setVisibility(View.VISIBLE);
            holder.llItem.setBackgroundColor(
                    mContext.getResources().getColor(R.color.plant_item_bgcolor));
            // Expanded rows get 16dp side and 4dp vertical padding, while collapsed rows below get
            // 16dp on every side.
            holder.llItem.setPadding(DisplayUtil.dip2Px(mContext, 16), DisplayUtil.dip2Px(mContext, 4),
                    DisplayUtil.dip2Px(mContext, 16), DisplayUtil.dip2Px(mContext, 4));
            // The expanded row swaps the company label for the product count, and the collapsed
            // branch does the reverse.
            holder.tvCompany.setVisibility(View.GONE);
            holder.tvProductNumber.setVisibility(View.VISIBLE);
            // The URL lists are final so the grid click listeners can capture them and pass them
            // to the image pager.
            final ArrayList<String> imageUrls = (ArrayList<String>) product.pImageList;
            holder.gvCompanyImage.setAdapter(new NoScrollGridAdapter(mContext, imageUrls));
            holder.gvCompanyImage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // This position is the tapped grid cell, not the list row, and becomes the
                    // pager's starting index.
                    imageBrower(position, imageUrls);
                }
            });
            final ArrayList<String> certUrls = (ArrayList<String>) product.cImageList;
            holder.gvCertImage.setAdapter(new NoScrollGridAdapter(mContext, certUrls));
            holder.gvCertImage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    imageBrower(position, certUrls);
                }
            });
        } else {
            holder.llItem.setBackgroundColor(
                    mContext.getResources().getColor(R.color.plant_list_bgcolor));
            holder.llHint.setVisibility(View.GONE);
            holder.llItem.setPadding(DisplayUtil.dip2Px(mContext, 16), DisplayUtil.dip2Px(mContext, 16),
                    DisplayUtil.dip2Px(mContext, 16), DisplayUtil.dip2Px(mContext, 16));
            holder.tvCompany.setVisibility(View.VISIBLE);
            holder.tvProductNumber.setVisibility(View.GONE);
        }
        // The remark block shows only when the remark is non-empty and not the placeholder "无";
        // its text is still set in every case.
        if (!"无".equals(product.remark)&&!StringUtil.isNull(product.remark)) {
            holder.llRemark.setVisibility(View.VISIBLE);//备注
        }else{
            holder.llRemark.setVisibility(View.GONE);
        }
        holder.tvRemark.setText(product.remark);
        holder.tvCompany.setText(product.companyName);
        holder.tvCompanyName.setText(product.companyName);
        holder.tvLeadTime.setText(product.mutureDate);
        holder.tvProductAddress.setText(product.country);
        holder.tvProductName.setText(product.productName);
        holder.tvProductNumber.setText(product.count);
        holder.tvYourName.setText(product.userName);
        holder.tvYourPhone.setText(product.phoneNumber);
        // Listeners are recreated on every bind so they capture this row's product rather than
        // whatever product the recycled view showed before.
        holder.ivDialPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the poster's loginId and the trimmed phone number to
                // CommonMethod.callPhoneWithRequestHTTP.
                CommonMethod.callPhoneWithRequestHTTP(mContext, String.valueOf(product.loginId),
                        product.phoneNumber.trim(), "13");
            }
        });
        holder.ivMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a messaging app addressed to the poster through an ACTION_SENDTO smsto:
                // URI with an empty message body.
                Uri uri = Uri.parse("smsto:" + product.phoneNumber.trim());
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra("sms_body", "");
                mContext.startActivity(intent);
            }
        });
        holder.ivCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty stored token counts as logged out, and then the login screen opens
                // instead of sending the request.
                if (SPUtil.get(mContext, "sp_user_token", "").toString().equals("")) {
                    //说明未登录，直接转到登录界面
                    CommonMethod.turnToLoginActivity(mContext, true);
                } else {
                    requestHTTPAddCollection(product.loginId, product.exImProductId);
                }
            }
        });
        holder.ivLeaveMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SPUtil.get(mContext, "sp_user_token", "").toString().equals("")) {
                    //说明未登录，直接转到登录界面
                    CommonMethod.turnToLoginActivity(mContext, true);
                } else {
                    // The recipient's name, phone and address are saved before the check request
                    // is sent, so they are already stored if the chat screen opens.
                    SPUtil.put(mContext, "sp_received_username", product.userName);
                    SPUtil.put(mContext, "sp_received_phonenumber", product.phoneNumber);
                    SPUtil.put(mContext, "sp_received_address", product.address);
                    requestHTTPCheckMsgUser(product.loginId);
                }
            }
        });
        holder.ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WechatShareUtil.WXShareImage(mApi, mContext);
            }
        });
        return convertView;
    }

    /**
     * Tapping the expanded row again sets -1 and collapses it, and tapping another row moves the
     * expansion there. For example, with row 2 expanded, tapping 5 gives 5, and tapping 5 again
     * gives -1. notifyDataSetChanged makes getView rebind the visible rows with the new state.
     */
    public void changeImageVisable(View anchor, int position) {
        if (position != mLastPosition) {
            mLastPosition = position;
        } else {
            mLastPosition = -1;
        }
        notifyDataSetChanged();//更新适配器
    }

    /**
     * Starts ImagePagerActivity with the whole URL list and the index to show first.
     */
    protected void imageBrower(int position, ArrayList<String> urls) {
        Intent intent = new Intent(mContext, ImagePagerActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", position);
        mContext.startActivity(intent);
    }


    /**
     * 请求http：添加收藏
     */
    private void requestHTTPAddCollection(final int cloginId, final int pid) {
        // Volley delivers both callbacks on the main thread, so the toasts and the logout below
        // run on the UI thread.
        StringRequest stringrequest = new StringRequest(Request.Method.POST, "https://farm-server.example/EasyFarmer/addCollectionExIm",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A missing or non-numeric status throws here, and the catch only logs
                            // it, so the user sees no feedback in that case.
                            int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                            if (status == Constant.REQUEST_SUCCESS_CODE) {
                                ToastUtil.showToast(mContext, "收藏成功");
                            } else if (status == Constant.REQUEST_ERROR_TOKEN_CODE) {
                                // A token-error status means the stored session is no longer
                                // accepted, so the user is logged out.
                                CommonMethod.doLogout(mContext);
                            } else {
                                String message = JsonUtil.getJsonValueByKey(response, "message");
                                ToastUtil.showToast(mContext, message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors end here with a generic connection-error toast.
                ToastUtil.showToast(mContext, "与服务器连接出现异常");
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //在这里设置需要post的参数
                Map<String, String> params = new HashMap<String, String>();
                // getParams runs when Volley builds the request body, so the user id and token are
                // read at send time. The defaults 0 and "" are sent if nothing is stored.
                params.put("userId", SPUtil.get(mContext, "sp_user_loginId", 0).toString());
                params.put("token", SPUtil.get(mContext, "sp_user_token", "").toString());
                params.put("collectLoginId", String.valueOf(cloginId));
                // The constructor's isproduct argument decides whether the item is collected under
                // the supply or the demand label.
                if (isProduct == 1) {
                    params.put("productSubordinate", "供给");
                } else {
                    params.put("productSubordinate", "需求");
                }
                params.put("exImProductId", String.valueOf(pid));
                return params;
            }
        };
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(stringrequest);
    }

    /**
     * 请求http：检查留言对象，成功后进入聊天界面
     */
    private void requestHTTPCheckMsgUser(final int msgUserId) {
        // Checks the target user with the server, and only a success status opens the chat screen.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://farm-server.example/EasyFarmer/checkMsg",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                            if (status == Constant.REQUEST_SUCCESS_CODE) {
                                Intent intent = new Intent(mContext, ChatActivity.class);
                                // ChatActivity receives the target user's id as a string, not as
                                // an int.
                                intent.putExtra("userId", msgUserId + "");
                                mContext.startActivity(intent);
                            } else if (status == Constant.REQUEST_ERROR_TOKEN_CODE) {
                                CommonMethod.doLogout(mContext);
                            } else {
                                String message = JsonUtil.getJsonValueByKey(response, "message");
                                ToastUtil.showToast(mContext, message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Any Volley failure on this check shows the same connection-error toast as the
                // collect request.
                ToastUtil.showToast(mContext,  "与服务器连接出现异常");
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //在这里设置需要post的参数
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId", SPUtil.get(mContext, "sp_user_loginId", 0).toString());
                params.put("msgUserId", String.valueOf(msgUserId));
                params.put("token", SPUtil.get(mContext, "sp_user_token", "").toString());
                return params;
            }
        };
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(stringRequest);
    }


    /**
     * Caches one row's child views; the fields are filled once when the row is inflated and reused
     * on every later bind of that view.
     */
    class ViewHolder {
        TextView tvProductName;
        TextView tvProductNumber;
        TextView tvCompany;
        NoScrollGridView gvCompanyImage;
        TextView tvRemark;//产品信息
        NoScrollGridView gvCertImage;//产品证书
        TextView tvCompanyName;
        TextView tvLeadTime;
        TextView tvProductAddress;
        TextView tvYourName;
        TextView tvYourPhone;

        ImageView ivDialPhone;
        ImageView ivMsg;
        ImageView ivCollect;
        ImageView ivLeaveMsg;
        ImageView ivShare;

        LinearLayout llRemark;
        /**
         * llHint and llItem are used only as plain Views, for visibility, background and padding.
         */
        View llHint;
        View llItem;

    }
}
