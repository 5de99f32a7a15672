/*
 * A list adapter that shows one row per AgentInfoBean: a title, a time range cut from the begin
 * and end values, and a content line. Data comes in only through setData, which refills the
 * adapter's own list and makes the list redraw. getView binds each row, reusing inflated views
 * through a ViewHolder kept in the view tag. A tap on the row's delay view opens one of two
 * payment screens, chosen by whether the item has a pay type.
 */
package com.zalrinex.easyfarmer.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.model.AgentInfoBean;
import com.zalrinex.easyfarmer.ui.InternationalVipPayActivity;
import com.zalrinex.easyfarmer.ui.PayActivity;

import java.util.ArrayList;
import java.util.List;

public class PersonalInfoServicesAdapter extends BaseAdapter {
    public PersonalInfoServicesAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * The backing list starts empty, so getCount is 0 until setData runs; setData copies the
     * caller's items into this list rather than keeping the caller's list.
     */
    private List<AgentInfoBean> mAgentInfoList = new ArrayList<>();
    private Context mContext;

    @Override
    public int getCount() {
        return mAgentInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return mAgentInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint({"NewApi", "SetTextI18n"})
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // Only a newly inflated row looks up its child views; a recycled row gets them back from
        // the tag, so findViewById runs once per row view.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.lv_item_personal_info_service, null);
            vh = new ViewHolder();

            vh.mTvVipType = convertView.findViewById(R.id.tv_vip_type);
            vh.mTvTime = convertView.findViewById(R.id.tv_time);
            vh.mTvTimeType = convertView.findViewById(R.id.tv_time_type);
            vh.mTvPersonalInfoDelay = convertView.findViewById(R.id.tv_personal_info_delay);

            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // Final so that the click listener below can capture this row's item.
        final com.zalrinex.easyfarmer.model.AgentInfoBean agentInfoBean = mAgentInfoList.get(position);
        if (!TextUtils.isEmpty(agentInfoBean.getTitle())) {
            vh.mTvVipType.setText(agentInfoBean.getTitle());
        } else {
            // An empty title still sets "" so a recycled row does not keep the previous item's
            // text.
            vh.mTvVipType.setText("");
        }

        if (!TextUtils.isEmpty(agentInfoBean.getBeginDate())) {
            // Both values need at least 10 characters because substring(0, 10) would throw on
            // shorter strings; for example a 19-character begin value and a 10-character end value
            // show as "<first 10 of begin> - <end>", while a short or empty end value clears the
            // text.
            if (agentInfoBean.getBeginDate().length() > 9 && !TextUtils.isEmpty(agentInfoBean.getEndDate()) && agentInfoBean.getEndDate().length() > 9) {
                vh.mTvTime.setText(agentInfoBean.getBeginDate().substring(0, 10) + " - " + agentInfoBean.getEndDate().substring(0, 10));
            } else {
                vh.mTvTime.setText("");
            }
        } else {
            vh.mTvTime.setText("");
        }
        if (!TextUtils.isEmpty(agentInfoBean.getContent())) {
            vh.mTvTimeType.setText(agentInfoBean.getContent());
        } else {
            vh.mTvTimeType.setText("");
        }

        // The listener is set again on every bind so that it always refers to the item now in this
        // row: a non-empty pay type opens PayActivity with the pay type and type, otherwise
        // InternationalVipPayActivity opens with no extras.
        vh.mTvPersonalInfoDelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(agentInfoBean.getPayType())) {
                    PayActivity.startPayActivity(mContext, agentInfoBean.getPayType(), agentInfoBean.getType());
                } else {
                    Intent intent = new Intent(mContext, InternationalVipPayActivity.class);
                    mContext.startActivity(intent);
                }
            }
        });
        return convertView;
    }

    /**
     * Replaces the current items with the given ones; addAll throws on a null list.
     */
    public void setData(List<AgentInfoBean> agentInfoBeanList) {
        mAgentInfoList.clear();
        notifyDataSetChanged();
        mAgentInfoList.addAll(agentInfoBeanList);
        notifyDataSetChanged();
    }

    class ViewHolder {
        private TextView mTvVipType;
        private TextView mTvTime;
        private TextView mTvTimeType;
        private TextView mTvPersonalInfoDelay;
    }
}
