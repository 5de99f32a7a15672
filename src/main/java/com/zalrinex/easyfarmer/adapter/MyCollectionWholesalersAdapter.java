/*
 * Binds a list of collected wholesalers to rows of one layout, with product name and region in
 * each row header. Tapping a row header stores its position in clickPosition and redraws the list,
 * so only that row shows its detail block with avatar, name and address. The detail block opens
 * the wholesaler's details, and the delete icon removes the entry. Both actions call methods of
 * the hosting MyCollectActivity, which the context is cast to.
 */
package com.zalrinex.easyfarmer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.model.AgentCollectionListBean;
import com.zalrinex.easyfarmer.ui.MyCollectActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MyCollectionWholesalersAdapter extends BaseAdapter {
    private Context mContext;
    private List<AgentCollectionListBean> wholesalerCollections;
    /**
     * Position of the row whose detail block is open; -1 leaves every row closed, so nothing is
     * open at first.
     */
    private int clickPosition = -1;

    public MyCollectionWholesalersAdapter(Context context,
                                          List<AgentCollectionListBean> wholesalerCollections) {
        this.mContext = context;
        this.wholesalerCollections = wholesalerCollections;
    }

    @Override
    public int getCount() {
        return wholesalerCollections.size();
    }

    @Override
    public Object getItem(int position) {
        return wholesalerCollections.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        // New rows inflate the layout and cache their views in the tag; recycled rows reuse that
        // holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.lv_item_my_collection_wholesalers, null);
            viewHolder = new ViewHolder();
            viewHolder.vTop=convertView.findViewById(R.id.v_top);
            viewHolder.listLlItem = (LinearLayout) convertView.findViewById(R.id.list_ll_item);
            viewHolder.tvProductName = (TextView) convertView.findViewById(R.id.tv_productName);
            viewHolder.tvProviceAndCity = (TextView) convertView.findViewById(R.id
                    .tv_ProviceAndCity);
            viewHolder.rlContent = (RelativeLayout) convertView.findViewById(R.id.rl_content);
            viewHolder.ivWholesalers = (ImageView) convertView.findViewById(R.id.iv_wholesalers);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.tvAddress = (TextView) convertView.findViewById(R.id.tv_address);
            viewHolder.myCollectDelete = (ImageView) convertView.findViewById(R.id.my_collect_delete);
            viewHolder.tvDetail = (TextView) convertView.findViewById(R.id.tv_detail);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Visibility is set in both branches because a recycled view may come from the open row.
        // The >= 0 check keeps -1 from opening any row.
        if (clickPosition >= 0 && clickPosition == position) {
            viewHolder.rlContent.setVisibility(View.VISIBLE);
            viewHolder.vTop.setVisibility(View.VISIBLE);
        } else {
            viewHolder.rlContent.setVisibility(View.GONE);
            viewHolder.vTop.setVisibility(View.GONE);
        }

        final AgentCollectionListBean wholesalerCollection = wholesalerCollections.get(position);
        if (wholesalerCollection != null) {
            // The default avatar is set first, so a recycled row never shows the previous
            // wholesaler's picture, whether this entry has no image URL or its image is still
            // loading.
            viewHolder.ivWholesalers.setImageResource(R.drawable.ico_default_avator);
            if (!TextUtils.isEmpty(wholesalerCollection.getImageUrl())) {
                // 使用ImageLoader开源框架加载图片
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)// 使用内存缓存
                        .showImageOnLoading(R.drawable.default_loading)
                        .showImageOnFail(R.drawable.default_fail)
                        .cacheOnDisk(true)// 使用SD卡缓存
                        .bitmapConfig(Bitmap.Config.RGB_565).build();
                // The relative image path is appended to the server base. Images are cached in
                // memory and on disk and decoded as RGB_565, which takes two bytes per pixel
                // instead of four.
                ImageLoader.getInstance().displayImage("http://easyfarmer.example/EasyFarmer/"+wholesalerCollection.getImageUrl(), viewHolder
                        .ivWholesalers, options);
            }
            // Every text field is set in both branches, so text from a recycled row never carries
            // over into this one.
            if (!TextUtils.isEmpty(wholesalerCollection.getProductName())) {
                viewHolder.tvProductName.setText(wholesalerCollection.getProductName());
            } else {
                viewHolder.tvProductName.setText("");
            }
            if (!TextUtils.isEmpty(wholesalerCollection.getProvince())) {
                // Province and city are joined with no separator. With no province, the header
                // shows the placeholder 省市 while the address below is left empty.
                viewHolder.tvProviceAndCity.setText(String.format("%s%s", wholesalerCollection.getProvince(), wholesalerCollection.getCity()));
            } else {
                viewHolder.tvProviceAndCity.setText("省市");
            }
            if (!TextUtils.isEmpty(wholesalerCollection.getLoginName())) {
                viewHolder.tvName.setText(wholesalerCollection.getLoginName());
            } else {
                viewHolder.tvName.setText("");
            }
            if (!TextUtils.isEmpty(wholesalerCollection.getProvince())) {
                viewHolder.tvAddress.setText(String.format("%s%s", wholesalerCollection.getProvince(),wholesalerCollection.getCity()));
            } else {
                viewHolder.tvAddress.setText("");
            }
            if (!TextUtils.isEmpty(wholesalerCollection.getProductName())) {
                viewHolder.tvDetail.setText(wholesalerCollection.getProductName());
            } else {
                viewHolder.tvDetail.setText("");
            }
            viewHolder.myCollectDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Acts only when the entry has a collectId, and passes the activity the
                    // collectLoginId.
                    if (!TextUtils.isEmpty(wholesalerCollection.getCollectId())) {
                        ((MyCollectActivity) mContext).dropDownDeleteWholesaler
                                (wholesalerCollection.getCollectLoginId());
                    }
                }
            });
            viewHolder.listLlItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the open row again keeps it open; tapping another row moves the
                    // detail block there, for example clickPosition going from 2 to 5.
                    clickPosition = position;
                    notifyDataSetChanged();
                }
            });

            viewHolder.rlContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the detail screen with the wholesaler's login id and type, and only
                    // when that id is non-empty.
                    if (!TextUtils.isEmpty(wholesalerCollection.getCollectLoginId())) {
                        ((MyCollectActivity) mContext).toWholesalersDetailActivity
                                (wholesalerCollection.getCollectLoginId(),wholesalerCollection.getType());
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * Holds a row's views and is kept in the row tag. vTop and rlContent are the parts shown or
     * hidden according to clickPosition.
     */
    class ViewHolder {
        LinearLayout listLlItem;
        TextView tvProductName;
        TextView tvProviceAndCity;
        RelativeLayout rlContent;
        ImageView ivWholesalers;
        TextView tvName;
        TextView tvAddress;
        ImageView myCollectDelete;
        TextView tvDetail;
        View vTop;
    }
}
