/*
 * Lists wholesaler entries as accordion rows in which at most one item is expanded at a time.
 * clickPosition records the expanded position: tapping a row's header stores it and calls
 * notifyDataSetChanged, and the next getView pass shows the detail area and top spacer only for
 * that row. Each row binds product name, region, login name and a remotely loaded avatar from an
 * AgentPublishListBean, and tapping the expanded detail area hands the bean to MyPublishActivity.
 */
package com.zalrinex.easyfarmer.adapter;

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
import com.zalrinex.easyfarmer.model.AgentPublishListBean;
import com.zalrinex.easyfarmer.ui.MyPublishActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MyPublishWholesalersAdapter extends BaseAdapter {

    /**
     * A value of -1 means no row is expanded; it changes only on header taps, and tapping the
     * already expanded row leaves it expanded.
     */
    private int clickPosition = -1;

    /**
     * Read by position on every call, so the owner must notify the adapter after changing it.
     */
    private List<AgentPublishListBean> agentPublishListBeans;

    private Context mContext;

    public MyPublishWholesalersAdapter(Context mContext, List<AgentPublishListBean> agentPublishListBeans) {
        super();
        this.agentPublishListBeans = agentPublishListBeans;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return agentPublishListBeans.size();
    }

    @Override
    public Object getItem(int position) {
        return agentPublishListBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.
                    layout.lv_item_my_publish_list_wholesalers, null);
            viewHolder = new ViewHolder();

            viewHolder.vTop = convertView.findViewById(R.id.v_top);
            viewHolder.listLlItem = (LinearLayout) convertView.findViewById(R.id.list_ll_item);
            viewHolder.tvProductName = (TextView) convertView.findViewById(R.id.tv_productName);
            viewHolder.tvProviceAndCity = (TextView) convertView.findViewById(R.id.tv_ProviceAndCity);
            viewHolder.rlContent = (RelativeLayout) convertView.findViewById(R.id.rl_content);
            viewHolder.ivWholesalers = (ImageView) convertView.findViewById(R.id.iv_wholesalers);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.tvAddress = (TextView) convertView.findViewById(R.id.tv_address);
            viewHolder.tvDetail = (TextView) convertView.findViewById(R.id.tv_detail);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // 只展开被点击的条目
        if (clickPosition >= 0 && clickPosition == position) {
            viewHolder.rlContent.setVisibility(View.VISIBLE);
            viewHolder.vTop.setVisibility(View.VISIBLE);
        } else {
            // Every other row is collapsed explicitly, because a recycled view may come from the
            // previously expanded row.
            viewHolder.rlContent.setVisibility(View.GONE);
            viewHolder.vTop.setVisibility(View.GONE);
        }

        final AgentPublishListBean agentPublishListBean = agentPublishListBeans.get(position);

        if (agentPublishListBean!=null){

            // The default avatar is set first, so a recycled row never keeps the previous bean's
            // picture while loading or when the bean has no image URL.
            viewHolder.ivWholesalers.setImageResource(R.drawable.ico_default_avator);
            if (!TextUtils.isEmpty(agentPublishListBean.getImageUrl())) {
                // The options are rebuilt on each bind: images cache in memory and on disk, decode
                // as RGB_565 to halve memory against ARGB_8888, and show placeholders while
                // loading and on failure.
                DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
                        .showImageOnLoading(R.drawable.default_loading)
                        .showImageOnFail(R.drawable.default_fail).cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.RGB_565).build();
                // The bean's image path is treated as relative and appended to a fixed server
                // base.
                ImageLoader.getInstance().displayImage("http://app-server.example/EasyFarmer/" + agentPublishListBean
                        .getImageUrl(), viewHolder.ivWholesalers, options);
            }
            if (!TextUtils.isEmpty(agentPublishListBean.getProductName())){
                viewHolder.tvProductName.setText(agentPublishListBean.getProductName());
            }else {
                viewHolder.tvProductName.setText("");
            }

            if (!TextUtils.isEmpty(agentPublishListBean.getProvince())){
                // When a province is present the city is appended; a null city adds nothing.
                viewHolder.tvProviceAndCity.setText(String.format("%s%s", agentPublishListBean.getProvince(), TextUtils.isEmpty(agentPublishListBean.getCity()) ? "" : agentPublishListBean.getCity()));
            }else {
                // Without a province, the header shows this fixed placeholder label, while the
                // address below falls back to empty text.
                viewHolder.tvProviceAndCity.setText("省市");
            }

            if (!TextUtils.isEmpty(agentPublishListBean.getLoginName())){
                viewHolder.tvName.setText(agentPublishListBean.getLoginName());
            }else {
                viewHolder.tvName.setText("");
            }

            if (!TextUtils.isEmpty(agentPublishListBean.getProvince())){
                // This is the same province-plus-city text as the header, so province "A" with
                // city "B" gives "AB".
                viewHolder.tvAddress.setText(String.format("%s%s", agentPublishListBean.getProvince(), TextUtils.isEmpty(agentPublishListBean.getCity()) ? "" : agentPublishListBean.getCity()));
            }else {
                viewHolder.tvAddress.setText("");
            }

            if (!TextUtils.isEmpty(agentPublishListBean.getProductName())){
                // The detail line repeats the product name.
                viewHolder.tvDetail.setText(agentPublishListBean.getProductName());
            }else {
                viewHolder.tvDetail.setText("");
            }

            viewHolder.listLlItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Storing the position and refreshing redraws every visible row, which
                    // collapses the previously expanded one.
                    clickPosition = position;
                    notifyDataSetChanged();

                }
            });


            viewHolder.rlContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only beans with a non-empty agentId open the wholesaler detail screen, and
                    // mContext must be a MyPublishActivity for the cast.
                    if (!TextUtils.isEmpty(agentPublishListBean.getAgentId())) {
                        ((MyPublishActivity) mContext).toWholesalersDetailActivity(agentPublishListBean);
                    }

                }
            });

        }


        return convertView;
    }


    /**
     * This holder lives on each row's tag; every field except myCollectDelete is filled when the
     * row is inflated.
     */
    class ViewHolder {

        View vTop;
        LinearLayout listLlItem;//总布局
        ImageView myCollectDelete;
        TextView tvProductName;

        TextView tvProviceAndCity;
        RelativeLayout rlContent;
        ImageView ivWholesalers;
        TextView tvName;
        TextView tvAddress;
        TextView tvDetail;

    }
}
