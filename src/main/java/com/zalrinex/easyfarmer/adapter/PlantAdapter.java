/*
 * An adapter for a supply or demand product list, with one row per Product showing the name and
 * count, the user, the region, the phone, the maturity date and an optional remark. The row whose
 * index equals mLastPosition is drawn expanded, with a hint area and an image grid, and
 * changeImageVisable moves or clears that index and redraws. Each row's icons dial, send an SMS,
 * add a collection, leave a message or share to WeChat. The collection and message actions first
 * check for a stored user token and send the user to login if it is empty; otherwise they post a
 * Volley request whose JSON status decides between success, logout and showing the server message.
 * isProduct selects the row labels and the productSubordinate value sent when collecting.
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalrinex.easyfarmer.CommonMethod;
import com.zalrinex.easyfarmer.Constant;
import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.imagescale.ImagePagerActivity;
import com.zalrinex.easyfarmer.imagescale.NoScrollGridAdapter;
import com.zalrinex.easyfarmer.model.Product;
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

public class PlantAdapter extends BaseAdapter {
    /**
     * Held by reference as passed to the constructor; changes the caller makes to the list show
     * after notifyDataSetChanged.
     */
    private List<Product> mSpeciesList;
    private Context mContext;
    private IWXAPI mApi;
    /**
     * Index of the expanded row. It starts at 0, so the first row is expanded at first, and -1
     * means no row is expanded because no position equals -1.
     */
    private int mLastPosition;
    // 1 为供给，其他为需求
    private int isProduct = 1;
    /**
     * Passed unchanged to CommonMethod.callPhoneWithRequestHTTP when the dial icon is tapped.
     */
    private String type;

    /**
     * 供给/需求列表适配器
     *
     * @param mContext     上下文
     * @param mSpeciesList 种植信息列表数据
     * @param type         点击打电话的类型
     */
    public PlantAdapter(IWXAPI api, Context mContext, List<Product> mSpeciesList, int isProduct, String type) {
        super();
        this.mContext = mContext;
        this.mSpeciesList = mSpeciesList;
        this.isProduct = isProduct;
        this.type = type;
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
        return position;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A new row view looks up all its children once and stores them in a ViewHolder tag;
        // recycled rows read them back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.lv_item_plant, null);
            vh = new ViewHolder();

            vh.tvSpeciesNameAndNumber = (TextView) convertView.findViewById(R.id.list_tv_speciesNameAndNumber);
            vh.tvProviceAndCity = (TextView) convertView.findViewById(R.id.list_tv_ProviceAndCity);
            vh.tvYourNameMark = (TextView) convertView.findViewById(R.id.list_tv_yourName_mark);
            vh.tvYourName = (TextView) convertView.findViewById(R.id.list_tv_yourName); // 姓名
            vh.tvRegionMark = (TextView) convertView.findViewById(R.id.list_tv_region_mark);
            vh.ivDialPhone = (ImageView) convertView.findViewById(R.id.list_iv_dial);
            vh.tvAddress = (TextView) convertView.findViewById(R.id.list_tv_CountyAndTown);
            vh.tvGainTimeTwo = (TextView) convertView.findViewById(R.id.list_tv_gainTimeTwo);
            vh.tvYourPhone = (TextView) convertView.findViewById(R.id.list_tv_telphone);
            vh.tvRemark = (TextView) convertView.findViewById(R.id.list_tv_remark);
            vh.llGainTime = (LinearLayout) convertView.findViewById(R.id.list_ll_gainTime);
            vh.llRemark = (LinearLayout) convertView.findViewById(R.id.list_ll_remark);
            vh.llYourName = (LinearLayout) convertView.findViewById(R.id.list_ll_yourName);
            vh.gvImage = (NoScrollGridView) convertView.findViewById(R.id.list_gv_image);
            vh.ivMsg = (ImageView) convertView.findViewById(R.id.list_iv_msg);
            vh.ivCollect = (ImageView) convertView.findViewById(R.id.list_iv_collect);
            vh.ivLeaveMsg = (ImageView) convertView.findViewById(R.id.list_iv_leave_msg);
            vh.ivShare = (ImageView) convertView.findViewById(R.id.list_iv_share);
            vh.llHint = convertView.findViewById(R.id.list_ll_hint);
            vh.llItem = convertView.findViewById(R.id.list_ll_item);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // Final so that every click listener below captures this row's product.
        final Product product = mSpeciesList.get(position);

        // The expanded row shows the hint area, uses plant_item_bgcolor, gets 4dp instead of 16dp
        // vertical padding and hides the province/city line; every other row undoes all four, so a
        // recycled view never keeps the expanded look.
        if (mLastPosition == position) {
            vh.llHint.setVisibility(View.VISIBLE);
            vh.llItem.setBackgroundColor(mContext.getResources().getColor(R.color.plant_item_bgcolor));
            vh.llItem.setPadding(DisplayUtil.dip2Px(mContext, 24), DisplayUtil.dip2Px(mContext, 4), 0, DisplayUtil.dip2Px(mContext, 4));
            vh.tvProviceAndCity.setVisibility(View.GONE);

            // The cast requires imgList to be an ArrayList at runtime; the same list feeds the
            // grid and is sent to the image pager.
            final ArrayList<String> imageUrls = (ArrayList<String>) product.imgList;
            vh.gvImage.setAdapter(new NoScrollGridAdapter(mContext, imageUrls));
            vh.gvImage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // This position is the tapped image's index in the grid, which shadows the row
                    // position, so the pager opens on that image.
                    imageBrower(position, imageUrls);
                }
            });

        } else {
            vh.llHint.setVisibility(View.GONE);
            // topMark must be non-null; a value of "1" gives the raised background color and any
            // other value gives the plain list color.
            if (product.topMark.equals("1")) {
                vh.llItem.setBackgroundColor(mContext.getResources().getColor(R.color.raise_list_bgcolor));
            } else {
                vh.llItem.setBackgroundColor(mContext.getResources().getColor(R.color.plant_list_bgcolor));
            }
            vh.llItem.setPadding(DisplayUtil.dip2Px(mContext, 24), DisplayUtil.dip2Px(mContext, 16), 0, DisplayUtil.dip2Px(mContext, 16));
            vh.tvProviceAndCity.setVisibility(View.VISIBLE);
        }


        vh.tvSpeciesNameAndNumber.setText((product.productName) + " " + (product.count));
        vh.tvYourName.setText(product.userName);
        // The province goes through StringUtil.splitSpecialProvince before the city is appended,
        // while tvAddress below uses the raw province.
        vh.tvProviceAndCity.setText(StringUtil.splitSpecialProvince(product.provinces) + (product.citys));

        if (StringUtil.isNull(product.provinces)) {
            // An empty province (as judged by StringUtil.isNull) shows "区域不限" (no region limit)
            // instead of the joined province, city, county and town.
            vh.tvAddress.setText("区域不限");
        } else {
            vh.tvAddress.setText(product.provinces + (product.citys) + (product.countys) + (product.towns));
        }
        vh.tvYourPhone.setText(product.phoneNumber);
        vh.tvGainTimeTwo.setText(product.mutureDate);
        // mark must be non-null; the remark row is hidden only when the trimmed mark equals "无",
        // and any other text, including an empty one, shows it.
        if (!product.mark.trim().equals("无")) {
            vh.llRemark.setVisibility(View.VISIBLE);
            vh.tvRemark.setText(product.mark.trim());
        } else {
            vh.llRemark.setVisibility(View.GONE);
        }

        // isProduct 1 labels the row as planter and planting place; any other value labels it as
        // demander and demand place.
        if (isProduct == 1) {
            vh.tvYourNameMark.setText("种  植  人：");
            vh.tvRegionMark.setText("种植地点：");
        } else {
            vh.tvYourNameMark.setText("需  求  人：");
            vh.tvRegionMark.setText("需求地点：");
        }

        // 1.打电话
        vh.ivDialPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the seller's loginId as a string, the trimmed phone number and this
                // adapter's type.
                CommonMethod.callPhoneWithRequestHTTP(mContext, String.valueOf(product.loginId), product.phoneNumber.trim(), type);
            }
        });

        // 2.短信
        vh.ivMsg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An "smsto:" URI with ACTION_SENDTO opens a messaging app addressed to the
                // trimmed number, with an empty body.
                Uri smsToUri = Uri.parse("smsto:" + product.phoneNumber.trim());
                Intent intent = new Intent(
                        Intent.ACTION_SENDTO, smsToUri);
                intent.putExtra("sms_body", ""); // 短信的内容
                mContext.startActivity(intent);
            }
        });

        // 3.addCollection添加收藏
        vh.ivCollect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty stored token means no user is logged in, so the login screen opens
                // instead of sending the request.
                if (SPUtil.get(mContext, "sp_user_token", "").toString().equals("")) {
                    CommonMethod.turnToLoginActivity(mContext, true);
                } else {
                    requestHTTPAddCollection(product.loginId, product.productId);
                }

            }
        });

        // 4.留言
        vh.ivLeaveMsg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (SPUtil.get(mContext, "sp_user_token", "").toString().equals("")) {
                    CommonMethod.turnToLoginActivity(mContext, true);
                } else {
                    // The recipient's name, phone and address are written to preferences before
                    // the check request runs, so they are stored whatever the server answers.
                    SPUtil.put(mContext, "sp_received_username", product.userName);
                    SPUtil.put(mContext, "sp_received_phonenumber", product.phoneNumber);
                    SPUtil.put(mContext, "sp_received_address", product.address);

                    requestHTTPCheckMsgUser(product.loginId);
                }

            }
        });

        // 5.微信分享
        vh.ivShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sharing uses the IWXAPI given to the constructor.
                WechatShareUtil.WXShareImage(mApi, mContext);
            }
        });

        return convertView;
    }

    class ViewHolder {
        TextView tvSpeciesNameAndNumber;            // 种植名称及数量
        TextView tvProviceAndCity;                    // xx省xx市
        TextView tvYourNameMark;                    // 您的姓名
        TextView tvYourName;                        // tvYourName
        TextView tvRegionMark;
        ImageView ivDialPhone;                        // 拨号图标
        TextView tvAddress;                            // 区县乡
        TextView tvGainTimeTwo;                        // 上市时间
        TextView tvYourPhone;                        // tvYourPhone
        TextView tvRemark;                            // 备注

        LinearLayout llGainTime;                    // 整个包含上市时间
        LinearLayout llRemark;                        // 整个包含“备注”
        LinearLayout llYourName;                    // 整个包含“您的名字”
        NoScrollGridView gvImage;                // 图片

        ImageView ivMsg;                            // 信息
        ImageView ivCollect;                        // 收藏
        ImageView ivLeaveMsg;                        // 留言
        ImageView ivShare;                            // 分享
        View llHint;
        View llItem;
    }

    /**
     * Toggles which row is expanded: from 0, tapping row 3 sets 3, and tapping row 3 again sets -1
     * so that every row collapses. notifyDataSetChanged rebinds the visible rows so the old and
     * new rows both redraw.
     */
    public void changeImageVisable(View v, int position) {

        if (position != mLastPosition) {
            mLastPosition = position;
        } else {
            mLastPosition = -1;
        }

        notifyDataSetChanged();
    }


    protected void imageBrower(int position, ArrayList<String> urls) {
        // Opens the image pager with the whole URL list and the index of the image to show first.
        Intent intent = new Intent(mContext, ImagePagerActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", position);
        mContext.startActivity(intent);

    }

    // 3.addCollection添加收藏
    private void requestHTTPAddCollection(final int cloginId, final int pid) {
        // Posts an add-collection request; Volley delivers the listener callbacks on the main
        // thread, so the toasts here run there.
        final String url = "https://app-server.example/EasyFarmer/addCollection";
        StringRequest addCollectionReq = new StringRequest(com.android.volley.Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // A missing or non-numeric status makes parseInt throw; the catch only prints
                    // the stack trace, so the user sees no message.
                    int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                    if (status == Constant.REQUEST_SUCCESS_CODE) {
                        ToastUtil.showToast(mContext, "收藏成功");
                    } else if (status == Constant.REQUEST_ERROR_TOKEN_CODE) {
                        // A token-error status logs the user out instead of showing a message.
                        CommonMethod.doLogout(mContext);
                    } else {
                        // Any other status shows the server's "message" field.
                        String msg = JsonUtil.getJsonValueByKey(response, "message");
                        ToastUtil.showToast(mContext, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures show one fixed connection-error toast.
                ToastUtil.showToast(mContext, "与服务器连接出现异常");
            }
        }) {
            /**
             * 需要上传的信息
             */
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams when it builds the request body, so the user id and token
                // are read from preferences at send time rather than when the row was bound.
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId", SPUtil.get(mContext, "sp_user_loginId", 0).toString());
                params.put("token", SPUtil.get(mContext, "sp_user_token", "").toString());
                //被收藏人logID
                params.put("collectLoginId", String.valueOf(cloginId));
                //产品类型
                if (isProduct == 1) {
                    // The product kind is sent as "供给" (supply) when isProduct is 1 and as "需求"
                    // (demand) otherwise.
                    params.put("productSubordinate", "供给");
                } else {
                    params.put("productSubordinate", "需求");
                }
                params.put("productId", String.valueOf(pid));
                return params;
            }
        };
        // The request goes on the app-wide queue from RequestQueueSingleton.
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(addCollectionReq);
    }

    // 4.留言
    private void requestHTTPCheckMsgUser(final int msgUserId) {

        // Asks the server whether a message may be sent to this user; only a success status opens
        // the chat screen.
        final String checkMsgUrl = "https://app-server.example/EasyFarmer/checkMsg";
        StringRequest checkMsgReq = new StringRequest(com.android.volley.Request.Method.POST, checkMsgUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                    if (status == Constant.REQUEST_SUCCESS_CODE) {
                        Intent intent = new Intent(mContext, ChatActivity.class);
                        // The chat screen gets the target user id as a string extra.
                        intent.putExtra("userId", msgUserId + "");
                        mContext.startActivity(intent);
                    } else if (status == Constant.REQUEST_ERROR_TOKEN_CODE) {
                        CommonMethod.doLogout(mContext);
                    } else {
                        String msg = JsonUtil.getJsonValueByKey(response, "message");
                        ToastUtil.showToast(mContext, msg);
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
            /**
             * 需要上传的信息
             */
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The sender id and token are read at send time, the same as in the collection
                // request.
                params.put("userId", SPUtil.get(mContext, "sp_user_loginId", 0).toString());
                params.put("msgUserId", String.valueOf(msgUserId));
                params.put("token", SPUtil.get(mContext, "sp_user_token", "").toString());

                return params;
            }
        };
        // Queued on the same shared request queue as the collection request.
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(checkMsgReq);
    }

}
