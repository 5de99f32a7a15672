/*
 * Binds a list of Collection records to list rows, using one of two layouts chosen by collectType:
 * 0 for ordinary products and anything else for international ones. At most one row, the one at
 * index mLastPosition, is expanded. It shows its hint area and image grids and hides its delete
 * button, and changeImageVisable moves or clears that expansion and then redraws the list. Every
 * getView call re-binds the row's buttons for SMS, dialing, leaving a message, deleting and
 * sharing. Leaving a message first checks the saved token, then stores the contact's details in
 * preferences and POSTs a check before opening ChatActivity. Deletion is handed back to the
 * hosting MyCollectActivity.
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
import com.zalrinex.easyfarmer.model.Collection;
import com.zalrinex.easyfarmer.ui.ChatActivity;
import com.zalrinex.easyfarmer.ui.MyCollectActivity;
import com.zalrinex.easyfarmer.util.DisplayUtil;
import com.zalrinex.easyfarmer.util.JsonUtil;
import com.zalrinex.easyfarmer.util.SPUtil;
import com.zalrinex.easyfarmer.util.StringUtil;
import com.zalrinex.easyfarmer.util.ToastUtil;
import com.zalrinex.easyfarmer.util.WechatShareUtil;
import com.zalrinex.easyfarmer.widget.NoScrollGridView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The list is kept by reference, so a caller that changes it must call notifyDataSetChanged for
 * the rows to follow.
 */
public class MyCollectionProductAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, read resources and start activities; the delete button also casts it
     * to MyCollectActivity, so the adapter must be built with that activity for delete taps to
     * work.
     */
    private Context mContext;
    private List<Collection> mCollectionList;
    /**
     * Index of the single expanded row, or -1 when every row is collapsed.
     */
    private int mLastPosition;

    // IWXAPI 是第三方app和微信通信的openapi接口
    private IWXAPI mApi;

    /**
     * The WeChat API object is created and registered once here, so each share tap reuses the same
     * instance instead of registering again.
     */
    public MyCollectionProductAdapter(Context context, List<Collection> collectionList) {
        this.mContext = context;
        this.mCollectionList = collectionList;
        mLastPosition = 0; // Default is the first image visable.

        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        mApi = WXAPIFactory.createWXAPI(mContext, null);
        // 将应用的appId注册到微信
        mApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    @Override
    public int getCount() {
        // Row count follows the shared list directly, so removals show up after the next
        // notifyDataSetChanged.
        return mCollectionList.size();
    }

    @Override
    public Object getItem(int position) {
        return mCollectionList.get(position);
    }

    /**
     * 提供在有多种不同类型的子项时，dataset的分辨方法。
     */
    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns, so the ListView only hands back a
        // convertView inflated for the same type, and the holder taken from its tag has the
        // matching fields.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Collection collection = mCollectionList.get(position);
        // Only a value of exactly 0 gives the ordinary layout; for example, collectType 2 would be
        // drawn with the international layout.
        if (collection.collectType == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, not a record key; deletion uses collectId instead.
        return position;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final int itemViewType = getItemViewType(position);
        ViewHolder holder = null;

        if (convertView == null) {
            switch (itemViewType) {
                case 0: // 普通商品
                    // The ordinary layout has the province-and-city view but none of the
                    // product-number, certificate or company views, so those holder fields stay
                    // null for type-0 rows.
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.lv_item_my_collection_product, null);
                    holder = new ViewHolder();
                    holder.ivDialPhone = (ImageView) convertView.findViewById(R.id.list_iv_dial);
                    holder.ivMsg = (ImageView) convertView.findViewById(R.id.list_iv_msg);
                    holder.ivShare = (ImageView) convertView.findViewById(R.id.list_iv_share);
                    holder.ivDelete = (ImageView) convertView.findViewById(R.id.my_collect_delete);
                    holder.tvSpeciesName = (TextView) convertView.findViewById(R.id.list_tv_speciesNameAndNumber);
                    holder.tvProviceAndCity = (TextView) convertView.findViewById(R.id.list_tv_ProviceAndCity);
                    holder.tvYourNameHead = (TextView) convertView.findViewById(R.id.list_tv_yourName_head);
                    holder.tvYourName = (TextView) convertView.findViewById(R.id.list_tv_yourName);
                    holder.tvAddress = (TextView) convertView.findViewById(R.id.list_tv_address);
                    holder.tvAddressHead = (TextView) convertView.findViewById(R.id.list_tv_address_head);
                    holder.tvGainTime = (TextView) convertView.findViewById(R.id.list_tv_gainTimeTwo);
                    holder.tvRemark = (TextView) convertView.findViewById(R.id.list_tv_remark);
                    holder.llGainTime = (LinearLayout) convertView.findViewById(R.id.ll_gainTime);
                    holder.llYourName = (LinearLayout) convertView.findViewById(R.id.ll_yourname);
                    holder.tvYourPhone = (TextView) convertView.findViewById(R.id.list_tv_telphone);
                    holder.llRemark = (LinearLayout) convertView.findViewById(R.id.ll_remark);
                    holder.gvImage = (NoScrollGridView) convertView.findViewById(R.id.list_gv_image);
                    holder.ivLeaveMsg = (ImageView) convertView.findViewById(R.id.list_iv_leave_msg);
                    holder.llHint = convertView.findViewById(R.id.list_ll_hint);
                    holder.llItem = convertView.findViewById(R.id.list_ll_item);
                    convertView.setTag(holder);
                    break;
                case 1: // 国际商品
                    // The international layout adds product number, certificate grid and company
                    // views but has no province-and-city view, so tvProviceAndCity stays null here
                    // and only type-0 code may touch it.
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.lv_item_my_collection_international_product, null);
                    holder = new ViewHolder();
                    holder.ivDialPhone = (ImageView) convertView.findViewById(R.id.list_iv_dial);
                    holder.ivMsg = (ImageView) convertView.findViewById(R.id.list_iv_msg);
                    holder.ivShare = (ImageView) convertView.findViewById(R.id.list_iv_share);
                    holder.ivDelete = (ImageView) convertView.findViewById(R.id.my_collect_delete);
                    holder.tvSpeciesName = (TextView) convertView.findViewById(R.id.list_tv_speciesNameAndNumber);
                    holder.tvYourNameHead = (TextView) convertView.findViewById(R.id.list_tv_yourName_head);
                    holder.tvYourName = (TextView) convertView.findViewById(R.id.list_tv_yourName);
                    holder.tvAddress = (TextView) convertView.findViewById(R.id.list_tv_address);
                    holder.tvAddressHead = (TextView) convertView.findViewById(R.id.list_tv_address_head);
                    holder.tvGainTime = (TextView) convertView.findViewById(R.id.list_tv_gainTimeTwo);
                    holder.tvRemark = (TextView) convertView.findViewById(R.id.list_tv_remark);
                    holder.llGainTime = (LinearLayout) convertView.findViewById(R.id.ll_gainTime);
                    holder.llYourName = (LinearLayout) convertView.findViewById(R.id.ll_yourname);
                    holder.tvYourPhone = (TextView) convertView.findViewById(R.id.list_tv_telphone);
                    holder.llRemark = (LinearLayout) convertView.findViewById(R.id.ll_remark);
                    holder.gvImage = (NoScrollGridView) convertView.findViewById(R.id.list_gv_image);
                    holder.ivLeaveMsg = (ImageView) convertView.findViewById(R.id.list_iv_leave_msg);
                    holder.llHint = convertView.findViewById(R.id.list_ll_hint);
                    holder.llItem = convertView.findViewById(R.id.list_ll_item);
                    holder.tvProductNumber = (TextView) convertView.findViewById(R.id.list_tv_productNumber);
                    holder.gvCertImage = (NoScrollGridView) convertView.findViewById(R.id.list_gv_cert);
                    holder.tvCompany = (TextView) convertView.findViewById(R.id.list_tv_company);
                    convertView.setTag(holder);
                    break;
            }
        } else {
            // A recycled view already carries its holder, so no findViewById lookups are repeated
            // on scroll.
            holder = (ViewHolder) convertView.getTag();
        }

        final Collection collection = mCollectionList.get(position);
        // Expanded row: the hint area is shown, delete is hidden, bottom padding is 4dp instead of
        // 16dp, and the image grid adapters are rebuilt; collapsed rows skip building image
        // adapters entirely.
        if (mLastPosition == position) {
            holder.llHint.setVisibility(View.VISIBLE);
            holder.ivDelete.setVisibility(View.GONE);
            holder.llItem.setPadding(DisplayUtil.dip2Px(mContext, 24), DisplayUtil.dip2Px(mContext, 16), 0,
                    DisplayUtil.dip2Px(mContext, 4));
            holder.llItem.setBackgroundColor(mContext.getResources().getColor(R.color.plant_item_bgcolor));
            // The cast needs imageList to be an ArrayList at runtime, because the same list is
            // handed to the image pager.
            final ArrayList<String> imageUrls = (ArrayList<String>) collection.imageList;
            holder.gvImage.setAdapter(new NoScrollGridAdapter(mContext, imageUrls));
            holder.gvImage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // This position is the tapped image's index within the grid, which shadows the
                    // row position, and it becomes the pager's starting page.
                    imageBrower(position, imageUrls);
                }
            });

            // 国际商品
            if (itemViewType == 1) {
                // Certificate images are bound only for type 1, since only that layout has
                // gvCertImage.
                final ArrayList<String> certImageUrls = (ArrayList<String>) collection.cImageList;
                holder.gvCertImage.setAdapter(new NoScrollGridAdapter(mContext, certImageUrls));
                holder.gvCertImage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        imageBrower(position, certImageUrls);
                    }
                });
            }
        } else {
            // Collapsed styling restores the delete button and the full 16dp bottom padding, with
            // a different background colour.
            holder.llHint.setVisibility(View.GONE);
            holder.ivDelete.setVisibility(View.VISIBLE);
            holder.llItem.setPadding(DisplayUtil.dip2Px(mContext, 24), DisplayUtil.dip2Px(mContext, 16), 0,
                    DisplayUtil.dip2Px(mContext, 16));
            holder.llItem.setBackgroundColor(mContext.getResources().getColor(R.color.my_collection_item_bg));
        }

        holder.tvYourName.setText(collection.userName);
        holder.tvYourPhone.setText(collection.phoneNumber);
        holder.tvGainTime.setText(collection.mutureDate);

        // The remark row is hidden only when the trimmed mark equals the literal "无"; for example,
        // " 无 " hides it, while an empty mark still shows an empty remark row.
        if (!collection.mark.trim().equals("无")) {
            holder.llRemark.setVisibility(View.VISIBLE);
            holder.tvRemark.setText(collection.mark);
        } else {
            holder.llRemark.setVisibility(View.GONE);
        }

        switch (itemViewType) {
            case 0: // 普通商品
                // Name and count share one view, separated by a space; for example, name "X" with
                // count "50" shows "X 50".
                holder.tvSpeciesName.setText(collection.productName + " " + collection.count);
                // Only the province here goes through splitSpecialProvince before the city is
                // appended, while the full address below joins the raw province, city, county and
                // town.
                holder.tvProviceAndCity.setText(StringUtil.splitSpecialProvince(collection.provinces) + collection.citys);
                if (StringUtil.isNull(collection.provinces)) {
                    // When StringUtil.isNull reports no province, a fixed "no region limit" text
                    // replaces the joined address.
                    holder.tvAddress.setText("区域不限");
                } else {
                    holder.tvAddress.setText(collection.provinces+collection.citys+collection.countys+collection.towns);
                }

                // 栽培类与养殖类显示
                if (collection.productType.equals("种")) { // 栽培类
                    // Only a productType of exactly "种" gets the planting labels; any other value,
                    // including "养", falls to the breeding labels.
                    holder.tvAddressHead.setText("种植地点：");
                    holder.tvYourNameHead.setText("种  植  人：");
                } else { // 养殖类
                    holder.tvAddressHead.setText("养殖地点：");
                    holder.tvYourNameHead.setText("养  殖  人：");
                }
                break;
            case 1: // 国际商品
                // International rows show the count in its own view and use the country as the
                // address.
                holder.tvSpeciesName.setText(collection.productName);
                holder.tvProductNumber.setText(collection.count);
                holder.tvAddress.setText(collection.country);
                holder.tvCompany.setText(collection.companyName);
                break;
        }

        holder.ivMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds an smsto URI from the trimmed phone number and opens the messaging app
                // with an empty body.
                Uri uri = Uri.parse("smsto:" + collection.phoneNumber.trim());
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra("sms_body", "");
                mContext.startActivity(intent);
            }
        });

        holder.ivDialPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code string depends on collectType and productType: 0 with "种" gives "10", 0
                // with "养" gives "11", 1 with "种" gives "13", and 1 with "养" gives "14"; any other
                // combination makes the tap do nothing.
                if (collection.collectType == 0 && "种".equals(collection.productType)) {
                    CommonMethod.callPhoneWithRequestHTTP(mContext, String.valueOf(collection.loginId), collection.phoneNumber.trim(), "10");
                } else if (collection.collectType == 0 && "养".equals(collection.productType)) {
                    CommonMethod.callPhoneWithRequestHTTP(mContext, String.valueOf(collection.loginId), collection.phoneNumber.trim(), "11");
                } else if (collection.collectType == 1 && "种".equals(collection.productType)) {
                    CommonMethod.callPhoneWithRequestHTTP(mContext, String.valueOf(collection.loginId), collection.phoneNumber.trim(), "13");
                } else if (collection.collectType == 1 && "养".equals(collection.productType)) {
                    CommonMethod.callPhoneWithRequestHTTP(mContext, String.valueOf(collection.loginId), collection.phoneNumber.trim(), "14");
                }

            }
        });

        holder.ivLeaveMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty saved token is treated as logged out and leads to the login screen.
                // Otherwise the collected user's name, phone and address are saved under the
                // sp_received keys before the check request is sent, whatever its outcome.
                if (SPUtil.get(mContext, "sp_user_token", "").toString().equals("")) {
                    CommonMethod.turnToLoginActivity(mContext, true);
                } else {
                    // 被收藏者用户名/电话/地址
                    SPUtil.put(mContext, "sp_received_username", collection.userName);
                    SPUtil.put(mContext, "sp_received_phonenumber", collection.phoneNumber);
                    SPUtil.put(mContext, "sp_received_address", collection.address);
                    requestHTTPCheckMsgUser(collection.loginId);
                }
            }
        });

        // Passes collectId, not the row position, to the hosting activity, which must be a
        // MyCollectActivity for the cast to succeed.
        holder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MyCollectActivity) mContext).dropDownDelete(collection.collectId);
            }
        });

        holder.ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares through the API instance registered in the constructor.
                WechatShareUtil.WXShareImage(mApi, mContext);
            }
        });

        return convertView;
    }

    /**
     * 进入图片浏览页面
     */
    protected void imageBrower(int position, ArrayList<String> urls) {
        // Opens the pager on the given URL list, starting at the tapped index.
        Intent intent = new Intent(mContext, ImagePagerActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", position);
        mContext.startActivity(intent);
    }

    /**
     * One holder is created per inflated row and stored in its tag; the fields under the
     * international heading are filled only for type-1 rows.
     */
    class ViewHolder {
        TextView tvSpeciesName, tvProviceAndCity, tvYourNameHead, tvYourName, tvAddress, tvAddressHead, tvGainTime, tvRemark;
        ImageView ivDialPhone, ivMsg, ivShare, ivDelete, ivLeaveMsg;
        LinearLayout llGainTime, llYourName, llRemark;
        TextView tvYourPhone;
        NoScrollGridView gvImage;
        View llHint, llItem;

        // 国际
        TextView tvProductNumber;
        NoScrollGridView gvCertImage;
        TextView tvCompany;
    }

    /**
     * Tapping another row moves the expansion to it, and tapping the expanded row collapses it.
     * For example, with mLastPosition 2, a tap at 5 sets it to 5, and a tap at 2 sets it to -1.
     * The redraw restyles both the old and the new row.
     */
    public void changeImageVisable(View view, int position) {
        if (position != mLastPosition) {
            mLastPosition = position;
        } else {
            mLastPosition = -1;
        }
        notifyDataSetChanged();
    }

    /**
     * 检查能否给该用户留言，成功后进入聊天页面
     */
    private void requestHTTPCheckMsgUser(final int msgUserId) {
        // Sends a form POST; only a success status opens the chat screen.
        String url = "https://api.example/EasyFarmer/checkMsg";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // A missing or non-numeric status throws here, and the catch below turns that
                    // into the same connection-error toast as a network failure.
                    int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response, "status"));
                    if (status == Constant.REQUEST_SUCCESS_CODE) {
                        Intent intent = new Intent(mContext, ChatActivity.class);
                        // The target id is passed to ChatActivity as a string extra.
                        intent.putExtra("userId", "" + msgUserId);
                        mContext.startActivity(intent);
                    } else if (status == Constant.REQUEST_ERROR_TOKEN_CODE) {
                        // The token-error status logs the user out instead of showing the server
                        // message.
                        CommonMethod.doLogout(mContext);
                    } else {
                        // For any other status, the server's message text is shown as it stands.
                        String message = JsonUtil.getJsonValueByKey(response, "message");
                        ToastUtil.showToast(mContext, message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.showToast(mContext, "与服务器连接出现异常");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures share the message used for parse failures, so the user
                // sees no difference.
                ToastUtil.showToast(mContext, "与服务器连接出现异常");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("userId", SPUtil.get(mContext, "sp_user_loginId", 0).toString());
                map.put("msgUserId", String.valueOf(msgUserId));
                map.put("token", SPUtil.get(mContext, "sp_user_token", "").toString());
                return map;
            }
        };
        // The request goes onto the app's shared queue, and Volley delivers both callbacks on the
        // main thread, so they can start activities and show toasts directly.
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(request);
    }

}
