/*
 * Feeds a ListView with the user's own purchase requirements, choosing a layout per item from
 * publishType: 0 gives the domestic row with top, edit and delete buttons, any other value the
 * international row with edit and delete only. getView inflates a row or reuses a recycled one
 * through its ViewHolder tag, binds name, count, remark and region or country text, then attaches
 * handlers. Edit opens a request form with the Requirement and a plant or raise flag, while top
 * and delete call the hosting MyPublishActivity, so the adapter must be built with that activity
 * as its Context.
 */
package com.zalrinex.easyfarmer.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.model.Requirement;
import com.zalrinex.easyfarmer.ui.InternationalPublishRequestActivity;
import com.zalrinex.easyfarmer.ui.MyPublishActivity;
import com.zalrinex.easyfarmer.ui.PublishRequestActivity;
import com.zalrinex.easyfarmer.util.CommonUtils;
import com.zalrinex.easyfarmer.util.StringUtil;

import java.util.List;

public class MyPublishRequestAdapter extends BaseAdapter{

    /**
     * The list is kept by reference; positions passed to getView and getItemViewType index
     * straight into it, so it must not change without notifyDataSetChanged.
     */
    private List<Requirement> speciesRequestList;
    /**
     * It is inflated from, used to start edit screens, and cast to MyPublishActivity by the top
     * and delete handlers.
     */
    private Context mContext;


    public MyPublishRequestAdapter(Context mContext,List<Requirement> speciesRequestList) {
        super();
        this.speciesRequestList = speciesRequestList;
        this.mContext = mContext;
    }

    @Override
    public int getCount() {
        return speciesRequestList.size();
    }

    @Override
    public Object getItem(int position) {
        return speciesRequestList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, not a stable key from the Requirement.
        return position;
    }

    @Override
    public int getViewTypeCount()
    {
        // This is paired with getItemViewType's two return values so ListView keeps a separate
        // recycle pool for each layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position)   // 根据publishType定义的条目类型
    {
        // Any publishType other than 0, not only 1, is treated as international.
        if(speciesRequestList.get(position).publishType == 0) {
            return 0;
        }else {
            return 1;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position); // type就是根据getItemViewType方法返回的
        ViewHolder viewHolder = null;
        if (convertView == null) {
            switch (type) {
                case 0:
                    // The domestic request layout is the only one holding a top button.
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.lv_item_my_publish_request, null);
                    viewHolder = new ViewHolder();
                    viewHolder.btnEdit = (Button) convertView.findViewById(R.id.my_publish_edit);
                    viewHolder.btnDelete = (Button) convertView.findViewById(R.id.my_publish_delete);
                    viewHolder.btnTop = (Button) convertView.findViewById(R.id.my_publish_top);
                    viewHolder.tvRequestName = (TextView) convertView.findViewById(R.id.list_tv_requestName);
                    viewHolder.tvNumber = (TextView) convertView.findViewById(R.id.list_tv_requestNumber);
                    viewHolder.tvRegion = (TextView) convertView.findViewById(R.id.list_tv_region);
                    viewHolder.tvGainTime = (TextView) convertView.findViewById(R.id.list_tv_gainTime);
                    viewHolder.tvRemark = (TextView) convertView.findViewById(R.id.list_tv_remark);
                    convertView.setTag(viewHolder);
                    break;
                case 1:
                    // btnTop is never looked up here and stays null; the type 1 branch below does
                    // not touch it.
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.lv_item_my_publish_international_request, null);
                    viewHolder = new ViewHolder();
                    viewHolder.btnEdit = (Button) convertView.findViewById(R.id.my_publish_edit);
                    viewHolder.btnDelete = (Button) convertView.findViewById(R.id.my_publish_delete);
                    viewHolder.tvRequestName = (TextView) convertView.findViewById(R.id.list_tv_requestName);
                    viewHolder.tvNumber = (TextView) convertView.findViewById(R.id.list_tv_requestNumber);
                    viewHolder.tvRegion = (TextView) convertView.findViewById(R.id.list_tv_region);
                    viewHolder.tvGainTime = (TextView) convertView.findViewById(R.id.list_tv_gainTime);
                    viewHolder.tvRemark = (TextView) convertView.findViewById(R.id.list_tv_remark);
                    convertView.setTag(viewHolder);
                    break;
            }
        } else {
            // Because recycling is per view type, the tag holds a holder filled for this same
            // layout.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final Requirement spRequest = speciesRequestList.get(position);

        viewHolder.tvRequestName.setText(spRequest.productName);
        viewHolder.tvNumber.setText(spRequest.count);
        // A mark equal to this literal hides the remark line; both visibility states are set so a
        // reused row does not keep a stale state.
        if(spRequest.mark.equals("无")) {
            viewHolder.tvRemark.setVisibility(View.GONE);
        }else {
            viewHolder.tvRemark.setVisibility(View.VISIBLE);
            viewHolder.tvRemark.setText(spRequest.mark);
        }
        switch (type) {
            case 0:
                // This literal selects the planting labels and, in the edit handler, the "plant"
                // flag; every other productType is handled as raising.
                if(spRequest.productType.equals("种")) {
                    if(StringUtil.isNull(spRequest.provinces)){
                        viewHolder.tvRegion.setText("种植区域：区域不限");
                    }else {
                        // The text is label, then the splitSpecialProvince result, then citys,
                        // with no separator between them.
                        viewHolder.tvRegion.setText("种植区域：" + StringUtil.splitSpecialProvince(spRequest.provinces) + spRequest.citys);
                    }
                    viewHolder.tvGainTime.setText("收成时间："+spRequest.mutureDate);
                }else {
                    if(StringUtil.isNull(spRequest.provinces)){
                        viewHolder.tvRegion.setText("养殖区域：区域不限");
                    }else {
                        viewHolder.tvRegion.setText("养殖区域：" + StringUtil.splitSpecialProvince(spRequest.provinces) + spRequest.citys);
                    }
                    viewHolder.tvGainTime.setText("成熟时间："+spRequest.mutureDate);
                }
                // Listeners are replaced on each bind so a recycled row acts on its current
                // Requirement rather than the one it last showed.
                viewHolder.btnTop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Repeated taps that isFastDoubleClick rejects return early, so only one
                        // setToTop call goes out.
                        if (CommonUtils.isFastDoubleClick()) return;
                        ((MyPublishActivity) mContext).setToTop(spRequest.productId);
                    }
                });
                viewHolder.btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike the supply list, both product kinds share PublishRequestActivity
                        // and are told apart only by the "plant_or_raise" extra.
                        Intent intent = new Intent(mContext, PublishRequestActivity.class);
                        intent.putExtra("requirement", spRequest);
                        if(spRequest.productType.equals("种")) {
                            intent.putExtra("plant_or_raise","plant");
                        }else {
                            intent.putExtra("plant_or_raise","raise");
                        }
                        mContext.startActivity(intent);
                    }
                });
                // Domestic rows delete by requirementId with false; international rows use
                // exImRequirementId with true, so the flag tells MyPublishActivity which id it
                // received.
                viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MyPublishActivity) mContext).dropDownDelete(spRequest.requirementId, false);
                    }
                });
                break;
            case 1:
                // International rows replace the region with the country and label mutureDate as
                // the requirement time.
                viewHolder.tvRegion.setText("进出口地："+spRequest.country);
                viewHolder.tvGainTime.setText("需求时间："+spRequest.mutureDate);
                viewHolder.btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, InternationalPublishRequestActivity.class);
                        intent.putExtra("requirement", spRequest);
                        if(spRequest.productType.equals("种")) {
                            intent.putExtra("plant_or_raise","plant");
                        }else {
                            intent.putExtra("plant_or_raise","raise");
                        }
                        mContext.startActivity(intent);
                    }
                });
                viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MyPublishActivity) mContext).dropDownDelete(spRequest.exImRequirementId, true);
                    }
                });
                break;
        }
        return convertView;
    }

    /**
     * Shared by both layouts; btnTop is null for international rows.
     */
    class ViewHolder {
        TextView tvRequestName;
        TextView tvNumber;
        TextView tvRegion;
        TextView tvGainTime;
        TextView tvRemark;

        Button btnTop;
        Button btnEdit;
        Button btnDelete;
    }
}
