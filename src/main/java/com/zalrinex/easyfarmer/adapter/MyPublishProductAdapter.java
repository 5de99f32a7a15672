/*
 * Feeds a ListView with the user's own supply listings, picking one of two row layouts per item
 * from its publishType: a domestic row with top, edit and delete buttons, or an international row
 * with edit and delete only. getView inflates or recycles a row, caches its children in a
 * ViewHolder, then binds text and click handlers for that type. Edit opens a publishing screen
 * with the Supply as an extra, while top and delete call back into the hosting MyPublishActivity,
 * which must be the Context passed in.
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
import com.zalrinex.easyfarmer.model.Supply;
import com.zalrinex.easyfarmer.ui.IHavePlantActivity;
import com.zalrinex.easyfarmer.ui.IHaveRaiseActivity;
import com.zalrinex.easyfarmer.ui.InternationalPublishProductActivity;
import com.zalrinex.easyfarmer.ui.MyPublishActivity;
import com.zalrinex.easyfarmer.util.CommonUtils;
import com.zalrinex.easyfarmer.util.StringUtil;

import java.util.List;

public class MyPublishProductAdapter extends BaseAdapter {

    /**
     * The list is held by reference, not copied, and every call reads it by position, so
     * notifyDataSetChanged must follow any change the owner makes to it.
     */
    private List<Supply> speciesList;
    /**
     * Used to inflate rows and start edit screens, and cast to MyPublishActivity by the top and
     * delete handlers.
     */
    private Context mContext;

    public MyPublishProductAdapter(Context mContext,List<Supply> speciesList) {
        super();
        this.speciesList = speciesList;
        this.mContext = mContext;
    }


    @Override
    public int getCount() {
        return speciesList.size();
    }

    @Override
    public Object getItem(int position) {
        return speciesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever items are inserted or removed.
        return position;
    }

    @Override
    public int getViewTypeCount()
    {
        // This must equal the number of distinct values getItemViewType returns; ListView recycles
        // views per type, which lets getView trust that a convertView already has the right
        // layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position)   // 根据publishType定义的条目类型
    {
        // A publishType of 0 selects the domestic layout; any other value, such as 1, falls to the
        // international layout.
        if(speciesList.get(position).publishType == 0) {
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
                    convertView = LayoutInflater.from(mContext).inflate(R.
                            layout.lv_item_my_publish_product, null);
                    // The holder caches the findViewById results on the view's tag, so recycled
                    // rows skip the lookups.
                    viewHolder = new ViewHolder();
                    viewHolder.btnEdit = (Button)convertView.findViewById(R.id.my_publish_edit);
                    viewHolder.btnDelete = (Button)convertView.findViewById(R.id.my_publish_delete);
                    viewHolder.btnTop= (Button)convertView.findViewById(R.id.my_publish_top);
                    viewHolder.tvSpeciesName = (TextView)convertView.findViewById(R.id.list_tv_speciesName);
                    viewHolder.tvSpeciesNumber = (TextView)convertView.findViewById(R.id.list_tv_speciesNumber);
                    viewHolder.tvProviceAndCity = (TextView)convertView.findViewById(R.id.list_tv_ProviceAndCity);
                    viewHolder.tvGainTime = (TextView)convertView.findViewById(R.id.list_tv_gainTime);
                    viewHolder.tvRemark = (TextView)convertView.findViewById(R.id.list_tv_remark);
                    convertView.setTag(viewHolder);
                    break;
                case 1:
                    // This layout has no top button, so btnTop stays null in these holders, and
                    // the type 1 binding below never reads it.
                    convertView = LayoutInflater.from(mContext).inflate(R.
                            layout.lv_item_my_publish_international_product, null);
                    viewHolder = new ViewHolder();
                    viewHolder.btnEdit = (Button)convertView.findViewById(R.id.my_publish_edit);
                    viewHolder.btnDelete = (Button)convertView.findViewById(R.id.my_publish_delete);
                    viewHolder.tvSpeciesName = (TextView)convertView.findViewById(R.id.list_tv_speciesName);
                    viewHolder.tvSpeciesNumber = (TextView)convertView.findViewById(R.id.list_tv_speciesNumber);
                    viewHolder.tvProviceAndCity = (TextView)convertView.findViewById(R.id.list_tv_ProviceAndCity);
                    viewHolder.tvGainTime = (TextView)convertView.findViewById(R.id.list_tv_gainTime);
                    viewHolder.tvRemark = (TextView)convertView.findViewById(R.id.list_tv_remark);
                    convertView.setTag(viewHolder);
                    break;
            }
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final Supply supply = speciesList.get(position);
        viewHolder.tvSpeciesName.setText(supply.productName);
        viewHolder.tvSpeciesNumber.setText(supply.count);
        // When mark equals this literal the remark line is hidden; any other text is shown.
        // Visibility is set in both branches because a recycled row may have been hidden for an
        // earlier item.
        if(supply.mark.equals("无")) {
            viewHolder.tvRemark.setVisibility(View.GONE);
        }else {
            viewHolder.tvRemark.setVisibility(View.VISIBLE);
            viewHolder.tvRemark.setText(supply.mark);
        }
        switch (type){
            case 0:
                // Only this productType literal gets the planting labels; every other value gets
                // the raising labels, and the edit handler splits the same way.
                if(supply.productType.equals("种")) {
                    if(StringUtil.isNull(supply.provinces)){
                        viewHolder.tvProviceAndCity.setText("种植区域：区域不限");
                    }else {
                        // Province text from splitSpecialProvince is joined to citys with no
                        // separator; when StringUtil.isNull reports provinces empty, the
                        // unrestricted-region label is shown instead.
                        viewHolder.tvProviceAndCity.setText("种植区域：" + StringUtil.splitSpecialProvince(supply.provinces) + supply.citys);
                    }
                    viewHolder.tvGainTime.setText("收成时间："+supply.mutureDate);
                }else {
                    if(StringUtil.isNull(supply.provinces)){
                        viewHolder.tvProviceAndCity.setText("养殖区域：区域不限");
                    }else {
                        viewHolder.tvProviceAndCity.setText("养殖区域：" + StringUtil.splitSpecialProvince(supply.provinces) + supply.citys);
                    }
                    viewHolder.tvGainTime.setText("成熟时间："+supply.mutureDate);
                }
                // Handlers are reattached on every bind because a recycled row would otherwise
                // keep listeners that capture an earlier row's Supply.
                viewHolder.btnTop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps that isFastDoubleClick reports as too quick are dropped, so one
                        // gesture does not send setToTop twice.
                        if (CommonUtils.isFastDoubleClick()) return;
                        ((MyPublishActivity)mContext).setToTop(supply.productId);
                    }
                });
                viewHolder.btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Planting items reopen IHavePlantActivity and all others
                        // IHaveRaiseActivity, each receiving the whole Supply under the "supply"
                        // key.
                        if(supply.productType.equals("种")) {
                            Intent intent = new Intent(mContext, IHavePlantActivity.class);
                            intent.putExtra("supply",supply);
                            mContext.startActivity(intent);
                        }else {
                            Intent intent = new Intent(mContext, IHaveRaiseActivity.class);
                            intent.putExtra("supply",supply);
                            mContext.startActivity(intent);
                        }
                    }
                });
                // Domestic rows delete by supplyId with false, while international rows pass
                // exImSupplyId with true, so the flag marks which id field was sent.
                viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MyPublishActivity)mContext).dropDownDelete(supply.supplyId, false);
                    }
                });
                break;
            case 1:
                // International rows show the supply time and country instead of regions, reusing
                // mutureDate as the time.
                viewHolder.tvGainTime.setText("供货时间："+supply.mutureDate);
                viewHolder.tvProviceAndCity.setText("进出口地："+supply.country);
                viewHolder.btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(supply.productType.equals("种")) {
                            // Both product kinds open the same international screen; only the
                            // "plant_or_raise" extra, plant or raise, distinguishes them.
                            Intent intent = new Intent(mContext, InternationalPublishProductActivity.class);
                            intent.putExtra("supply",supply);
                            intent.putExtra("plant_or_raise","plant");
                            mContext.startActivity(intent);
                        }else {
                            Intent intent = new Intent(mContext, InternationalPublishProductActivity.class);
                            intent.putExtra("supply",supply);
                            intent.putExtra("plant_or_raise","raise");
                            mContext.startActivity(intent);
                        }
                    }
                });
                viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MyPublishActivity)mContext).dropDownDelete(supply.exImSupplyId,true);
                    }
                });
                break;
        }
        return convertView;
    }

    /**
     * One holder type serves both layouts; fields a layout lacks stay null.
     */
    class ViewHolder {
        TextView tvSpeciesName;
        TextView tvSpeciesNumber;
        TextView tvProviceAndCity;
        TextView tvGainTime;
        TextView tvRemark;

        Button btnTop;
        Button btnEdit;
        Button btnDelete;
    }
}
