/*
 * Backs a list of international purchase requests, drawing one row per InternationalRequest and
 * expanding at most one row at a time to show its image grid and hint area. Tapping a row goes
 * through changeImageVisable, which moves or clears the expanded index and redraws the list. Each
 * row's buttons dial, text, share, or, once a saved token is present, post a collect or message
 * check to the server. Both posts go through the shared Volley queue and read status from the
 * reply: a success code acts, the token-error code logs out, and any other code shows the server's
 * message.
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
import com.zalrinex.easyfarmer.model.InternationalRequest;
import com.zalrinex.easyfarmer.ui.ChatActivity;
import com.zalrinex.easyfarmer.util.DisplayUtil;
import com.zalrinex.easyfarmer.util.JsonUtil;
import com.zalrinex.easyfarmer.util.SPUtil;
import com.zalrinex.easyfarmer.util.ToastUtil;
import com.zalrinex.easyfarmer.util.WechatShareUtil;
import com.zalrinex.easyfarmer.widget.NoScrollGridView;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InternationalPlantRequestAdapter extends BaseAdapter {

    private Context mContext;
    private IWXAPI mApi;
    private List<InternationalRequest> mSpeciesList;
    /**
     * Only picks the productSubordinate value sent when collecting: 1 sends "供给", any other value
     * sends "需求". The default of 1 is always replaced by the constructor.
     */
    private int isProduct = 1;
    /**
     * Index of the expanded row. It starts at 0, so the first row opens expanded, and -1 means no
     * row is expanded, since no row has a negative position.
     */
    private int mLastPosition;

    /**
     * The caller's list is held by reference, so changes to it show after notifyDataSetChanged.
     */
    public InternationalPlantRequestAdapter(IWXAPI api, Context context, List<InternationalRequest> speciesList, int isProduct) {
        this.mContext = context;
        this.mSpeciesList = speciesList;
        this.isProduct = isProduct;
        this.mLastPosition = 0;
        this.mApi = api;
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
        // Row ids are the positions themselves, so they change when the list is reordered.
        return position;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Child views are looked up once per inflated row and kept in a ViewHolder stored as the
        // row's tag. Recycled rows reuse that holder instead of searching again.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.lv_item_international_plant_request, null);
            holder = new ViewHolder();

            holder.tvRequestName = (TextView) convertView.findViewById(R.id.list_tv_requestName);
            holder.tvRequestNumber = (TextView) convertView.findViewById(R.id.list_tv_requestNumber);
            holder.tvRequestUsername = (TextView) convertView.findViewById(R.id.list_tv_requestUsername);
            holder.tvRequestTelephone = (TextView) convertView.findViewById(R.id.list_tv_requestTelephone);
            holder.tvRequestDate = (TextView) convertView.findViewById(R.id.list_tv_requestDate);
            holder.tvRequestAddress = (TextView) convertView.findViewById(R.id.list_tv_requestAddress);
            holder.tvRequestRemark = (TextView) convertView.findViewById(R.id.list_tv_requestRemark);

            holder.ivDialPhone = (ImageView) convertView.findViewById(R.id.list_iv_dial);
            holder.llGainTime = (LinearLayout) convertView.findViewById(R.id.list_ll_gainTime);
            holder.llRemark = (LinearLayout) convertView.findViewById(R.id.list_ll_remark);
            holder.llYourName = (LinearLayout) convertView.findViewById(R.id.list_ll_yourName);
            holder.gvImage = (NoScrollGridView) convertView.findViewById(R.id.list_gv_image);

            holder.ivMsg = (ImageView) convertView.findViewById(R.id.list_iv_msg);
            holder.ivCollect = (ImageView) convertView.findViewById(R.id.list_iv_collect);
            holder.ivLeaveMsg = (ImageView) convertView.findViewById(R.id.list_iv_leave_msg);
            holder.ivShare = (ImageView)convertView.findViewById(R.id.list_iv_share);

            holder.llHint = convertView.findViewById(R.id.list_ll_hint);
            holder.llItem = convertView.findViewById(R.id.list_ll_item);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final InternationalRequest request = mSpeciesList.get(position);

        // Both branches set visibility, background and padding. A recycled row that was last drawn
        // expanded would otherwise keep its hint area and colours when it is rebound to a
        // collapsed position.
        if (mLastPosition == position) {
            holder.llHint.setVisibility(View.VISIBLE);
            holder.llItem.setBackgroundColor(mContext.getResources().getColor(R.color.plant_item_bgcolor));
            // The expanded row uses 16dp side padding but only 4dp top and bottom, against 16dp on
            // every side when collapsed.
            holder.llItem.setPadding(
                    DisplayUtil.dip2Px(mContext, 16),
                    DisplayUtil.dip2Px(mContext, 4),
                    DisplayUtil.dip2Px(mContext, 16),
                    DisplayUtil.dip2Px(mContext, 4));

            // Kept final so the click listener below can pass the same list to the image pager.
            final ArrayList<String> imageUrls = (ArrayList<String>) request.pImageList;
            holder.gvImage.setAdapter(new NoScrollGridAdapter(mContext, imageUrls));

            holder.gvImage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // This position is the tapped image's index within the grid, not the row's,
                    // and it becomes the pager's starting page.
                    imageBrower(position, imageUrls);
                }
            });
        } else {
            holder.llHint.setVisibility(View.GONE);
            holder.llItem.setBackgroundColor(mContext.getResources().getColor(R.color.plant_list_bgcolor));
            holder.llItem.setPadding(
                    DisplayUtil.dip2Px(mContext, 16),
                    DisplayUtil.dip2Px(mContext, 16),
                    DisplayUtil.dip2Px(mContext, 16),
                    DisplayUtil.dip2Px(mContext, 16));
        }

        // The product name is shown after the fixed prefix "需求".
        holder.tvRequestName.setText("需求"+request.productName);
        holder.tvRequestUsername.setText(request.userName);
        holder.tvRequestNumber.setText(request.count);
        holder.tvRequestTelephone.setText(request.phoneNumber);
        holder.tvRequestDate.setText(request.mutureDate);
        holder.tvRequestAddress.setText(request.country);

        // A remark of exactly "无" hides the remark row. The remark must not be null, because
        // equals is called on it.
        if (request.remark.equals("无")) {
            holder.llRemark.setVisibility(View.GONE);
        } else {
            holder.llRemark.setVisibility(View.VISIBLE);
            holder.tvRequestRemark.setText(request.remark);
        }

        // Every listener is set again on each bind, so a recycled row acts on the request now
        // captured, not on the one it last showed.
        holder.ivDialPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The poster's login id is passed as a string, together with the trimmed phone
                // number and the fixed argument "15".
                CommonMethod.callPhoneWithRequestHTTP(
                        mContext,
                        String.valueOf(request.loginId),
                        request.phoneNumber.trim(),
                        "15");
            }
        });

        holder.ivMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A smsto URI with ACTION_SENDTO opens a messaging app addressed to the trimmed
                // number, with an empty body.
                Uri uri = Uri.parse("smsto:" + request.phoneNumber.trim());
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra("sms_body", "");
                mContext.startActivity(intent);
            }
        });

        holder.ivCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty saved token counts as logged out. The user is sent to login instead of
                // sending a request that would fail.
                if (SPUtil.get(mContext, "sp_user_token", "").toString().equals("")) {
                    CommonMethod.turnToLoginActivity(mContext,true);
                } else {
                    requestHTTPAddCollection(request.loginId, request.exImProductId);
                }
            }
        });

        holder.ivLeaveMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SPUtil.get(mContext, "sp_user_token", "").toString().equals(""))
                {
                    CommonMethod.turnToLoginActivity(mContext,true);
                }
                else
                {
                    // The recipient's name, phone and address are saved before the server check.
                    // They stay stored even when the check fails or the network errors.
                    SPUtil.put(mContext,"sp_received_username",request.userName);
                    SPUtil.put(mContext,"sp_received_phonenumber",request.phoneNumber);
                    SPUtil.put(mContext,"sp_received_address",request.address);
                    requestHTTPCheckMsgUser(request.loginId);
                }
            }
        });

        holder.ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share does not use this row's request, so every row shares the same content.
                WechatShareUtil.WXShareImage(mApi,mContext);
            }
        });

        return convertView;
    }

    /**
     * A tap on the expanded row collapses it, and a tap on any other row expands that one. For
     * example, with 2 expanded, tapping 5 gives 5, tapping 5 again gives -1, and tapping 5 a third
     * time gives 5.
     */
    public void changeImageVisable(View view, int position) {
        if (position != mLastPosition) {
            mLastPosition = position;
        } else {
            mLastPosition = -1;
        }
        // Every visible row is rebound, so the previously expanded row collapses at the same time
        // as the new one opens.
        notifyDataSetChanged();
    }

    protected void imageBrower(int position, ArrayList<String> urls) {
        // Sends the full URL list and the starting index, so the pager can page through every
        // image of the row.
        Intent intent = new Intent(mContext, ImagePagerActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", position);
        mContext.startActivity(intent);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////NetworkHTTP//////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    private void requestHTTPAddCollection(final int collectLoginId, final int exImProductId) {

        // Posts a collect request for one product, identified by the poster's login id and the
        // product id.
        String url = "https://service.example/EasyFarmer/addCollectionExIm";

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String result) {

                try {
                    // A missing or non-numeric status makes parseInt throw. The catch only prints
                    // the trace, so the user sees no message in that case.
                    int status = Integer.parseInt(JsonUtil.getJsonValueByKey(result, "status"));
                    if (status == Constant.REQUEST_SUCCESS_CODE) {
                        ToastUtil.showToast(mContext, "收藏成功");
                    } else if (status == Constant.REQUEST_ERROR_TOKEN_CODE) {
                        // The token-error code means the saved session is no longer accepted, so
                        // the user is logged out instead of shown a message.
                        CommonMethod.doLogout(mContext);
                    } else {
                        String message = JsonUtil.getJsonValueByKey(result, "message");
                        ToastUtil.showToast(mContext, message);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Only network or HTTP-level failures reach here, and each one shows the same
                // fixed connection-error text.
                ToastUtil.showToast(mContext, "与服务器连接出现异常");
            }

        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // 在这里设置需要post的参数
                Map<String, String> params = new HashMap<String, String>();
                // These values are read from preferences when Volley builds the body, not at click
                // time. If nothing is saved, userId falls back to 0 and token to the empty string.
                params.put("userId", SPUtil.get(mContext, "sp_user_loginId", 0).toString());
                params.put("token", SPUtil.get(mContext, "sp_user_token", "").toString());
                params.put("collectLoginId", String.valueOf(collectLoginId));
                if (isProduct == 1) {
                    params.put("productSubordinate", "供给");
                } else {
                    params.put("productSubordinate", "需求");
                }
                params.put("exImProductId", String.valueOf(exImProductId));
                return params;
            }
        };

        // Volley delivers both callbacks on the main thread, so they can show toasts and start
        // activities directly.
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(request);
    }

    private void requestHTTPCheckMsgUser(final int msgUserId) {

        // Asks the server whether the current user may message msgUserId. Only a success reply
        // opens the chat screen.
        String url = "https://service.example/EasyFarmer/checkMsg";

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String result) {

                try {
                    int status = Integer.parseInt(JsonUtil.getJsonValueByKey(result, "status"));
                    if (status == Constant.REQUEST_SUCCESS_CODE) {
                        Intent i_chat = new Intent(mContext, ChatActivity.class);
                        // The chat screen gets the other user's id as a string extra under
                        // "userId".
                        i_chat.putExtra("userId", "" + msgUserId);
                        mContext.startActivity(i_chat);

                    } else if (status == Constant.REQUEST_ERROR_TOKEN_CODE) {
                        CommonMethod.doLogout(mContext);
                    } else {
                        String message = JsonUtil.getJsonValueByKey(result, "message");
                        ToastUtil.showToast(mContext, message);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                ToastUtil.showToast(mContext, "与服务器连接出现异常");

            }

        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // 在这里设置需要post的参数
                Map<String, String> params = new HashMap<String, String>();
                // As with collecting, the sender's id and token come from preferences at send
                // time.
                params.put("userId", SPUtil.get(mContext, "sp_user_loginId", 0).toString());
                params.put("msgUserId", String.valueOf(msgUserId));
                params.put("token", SPUtil.get(mContext, "sp_user_token", "").toString());
                return params;
            }
        };

        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(request);
    }

    /**
     * Holds the child views of one inflated row. It is attached as the row's tag so recycled rows
     * skip repeated findViewById calls.
     */
    class ViewHolder {

        TextView tvRequestName;
        TextView tvRequestNumber;
        TextView tvRequestUsername;
        TextView tvRequestTelephone;
        TextView tvRequestDate;
        TextView tvRequestAddress;
        TextView tvRequestRemark;

        ImageView ivDialPhone;
        LinearLayout llGainTime;
        LinearLayout llYourName;
        LinearLayout llRemark;

        ImageView ivMsg;
        ImageView ivCollect;
        ImageView ivLeaveMsg;
        ImageView ivShare;

        NoScrollGridView gvImage;
        /**
         * Typed as plain View because only visibility, background and padding are set on these
         * two.
         */
        View llHint;
        View llItem;
    }

}
