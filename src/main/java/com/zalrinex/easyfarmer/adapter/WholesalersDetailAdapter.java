/*
 * Lays out a dealer's detail as one RecyclerView list: a collapsible header bound from agentInfo
 * and one collapsible card per product from agentProduct. setData replaces both and redraws, and
 * until a non-null agentInfo arrives the list is empty. Open or closed state lives in
 * personInfoOpened for the header and in each AgentProductBean for products, so it survives view
 * recycling. Tapping a picture opens ImagePagerActivity at that picture. All text fields are made
 * read-only and the editing controls of the shared layouts are hidden.
 */
package com.zalrinex.easyfarmer.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrinex.easyfarmer.Constant;
import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.imagescale.ImagePagerActivity;
import com.zalrinex.easyfarmer.imagescale.NoScrollGridAdapter;
import com.zalrinex.easyfarmer.model.AgentInfoDetailBean;
import com.zalrinex.easyfarmer.model.AgentInfoDetailData;
import com.zalrinex.easyfarmer.model.AgentProductBean;
import com.zalrinex.easyfarmer.widget.NoScrollGridView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only dealer detail, the viewing twin of MyPublishWholesalersDetailAdapter with its row
 * layouts: position 0 is the dealer's personal info (agentInfo), positions 1..n its product
 * entries (agentProduct). The dealer's phone number is not shown here; calling goes through the
 * screen's contact check.
 */
public class WholesalersDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * Null until setData receives data with dealer info; getItemCount depends on it.
     */
    private AgentInfoDetailBean agentInfo;
    /**
     * Never null: setData swaps in an empty list when the reply has none.
     */
    private List<AgentProductBean> agentProduct = new ArrayList<>();
    /**
     * Expanded state of the header, kept in the adapter because AgentInfoDetailBean has no such
     * field; it starts expanded.
     */
    private boolean personInfoOpened = true;

    public WholesalersDetailAdapter(Context context) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Shows the reply of getAgentProductInfoDetail.
     */
    public void setData(AgentInfoDetailData data) {
        // A null reply clears both parts, which empties the list.
        agentInfo = data == null ? null : data.getAgentInfo();
        agentProduct = (data == null || data.getAgentProduct() == null)
                ? new ArrayList<AgentProductBean>() : data.getAgentProduct();
        // Redraws everything, including the header, whose count goes from 0 to 1 when the first
        // data arrives.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType: 0 for the header, anything else for a product card.
        if (viewType == 0) {
            return new DetailTopHolder(mLayoutInflater.inflate(R.layout.lv_item_my_publish_wholesalers_detail_person_info, parent, false));
        } else {
            return new DetailHolder(mLayoutInflater.inflate(R.layout.lv_item_my_publish_wholesalers_detail, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DetailTopHolder) {
            final DetailTopHolder topHolder = (DetailTopHolder) holder;
            // Applied on every bind, so a recycled header shows the stored state rather than
            // whatever the view had before.
            showOpened(topHolder.ivPersonInfoArrow, topHolder.rlPersonInfo, personInfoOpened);
            topHolder.ivPersonInfoArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new state is the opposite of what is on screen: a GONE body means it was
                    // closed, so the tap opens it.
                    personInfoOpened = topHolder.rlPersonInfo.getVisibility() == View.GONE;
                    showOpened(topHolder.ivPersonInfoArrow, topHolder.rlPersonInfo, personInfoOpened);
                }
            });
            if (agentInfo == null) {
                return;
            }

            topHolder.tvName.setText(agentInfo.getLoginName());
            if (!TextUtils.isEmpty(agentInfo.getImageUrl())) {
                // The avatar path is server-relative like the photos. Without one, the default
                // avatar is set, so a recycled header drops the previous picture.
                ImageLoader.getInstance().displayImage(Constant.IMAGE_SERVER_URL + agentInfo.getImageUrl(), topHolder.ivWholesalers);
            } else {
                topHolder.ivWholesalers.setImageResource(R.drawable.ico_default_avator);
            }
            // Only the identity label equal to the server's label is highlighted in orange; an
            // unknown or null identity leaves all three dark.
            topHolder.tvWholesalersTypeWholesalers.setTextColor(Color.parseColor(
                    "批发商".equals(agentInfo.getIdentity()) ? "#DE531C" : "#221816"));
            topHolder.tvWholesalersTypeDaiban.setTextColor(Color.parseColor(
                    "代办".equals(agentInfo.getIdentity()) ? "#DE531C" : "#221816"));
            topHolder.tvWholesalersTypeOther.setTextColor(Color.parseColor(
                    "其它".equals(agentInfo.getIdentity()) ? "#DE531C" : "#221816"));
            topHolder.tvWholesalersProvince.setText(agentInfo.getProvince());
            topHolder.tvWholesalersCity.setText(agentInfo.getCity());
            topHolder.etWholesalersTown.setText(agentInfo.getTowns());
            topHolder.etProductName.setText(agentInfo.getProductName());
            topHolder.etProductDetail.setText(agentInfo.getRemark());

            // Each bind makes a new adapter over a fresh filtered list, and the click listener
            // captures that same list, so the tapped index matches the picture shown.
            final ArrayList<String> photos = realPhotos(agentInfo.getAgentInfoUrl());
            topHolder.nsgPhoto.setAdapter(new NoScrollGridAdapter(mContext, photos));
            topHolder.nsgPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                    imageBrower(i, photos);
                }
            });
        } else if (holder instanceof DetailHolder) {
            final DetailHolder detailHolder = (DetailHolder) holder;
            // The header takes position 0, so the product index is position - 1.
            final AgentProductBean agentProductBean = agentProduct.get(position - 1);

            showOpened(detailHolder.ivArrow, detailHolder.rlContent, agentProductBean.isOpened());
            detailHolder.ivArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored on the bean rather than the holder, so when this card's view is
                    // recycled and rebound, the open state comes back from the data.
                    agentProductBean.setOpened(detailHolder.rlContent.getVisibility() == View.GONE);
                    showOpened(detailHolder.ivArrow, detailHolder.rlContent, agentProductBean.isOpened());
                }
            });
            // With no update date the time text is cleared, so a recycled view never shows another
            // entry's date.
            if (!TextUtils.isEmpty(agentProductBean.getUpdateDate())) {
                detailHolder.tvTime.setText("消息（" + agentProductBean.getUpdateDate() + "）");
            } else {
                detailHolder.tvTime.setText("");
            }
            detailHolder.etPublishContent.setText(agentProductBean.getProductContent());

            final ArrayList<String> photos = realPhotos(agentProductBean.getAgentProductUrl());
            detailHolder.nsgPublishPhoto.setAdapter(new NoScrollGridAdapter(mContext, photos));
            detailHolder.nsgPublishPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                    imageBrower(i, photos);
                }
            });
        }
    }

    /**
     * Counts the header plus one row per product: two products give 3 items, at positions 0, 1 and
     * 2.
     */
    @Override
    public int getItemCount() {
        // Nothing is shown before the data has arrived.
        return agentInfo == null ? 0 : 1 + agentProduct.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; every later position maps to product position - 1 in
        // onBindViewHolder.
        return position == 0 ? 0 : 1;
    }

    /**
     * Keeps arrow and body in step: a down arrow goes with a visible body, a right arrow with a
     * GONE body.
     */
    private void showOpened(ImageView arrow, View content, boolean opened) {
        arrow.setImageResource(opened ? R.drawable.ico_arrow_down : R.drawable.ico_arrow_right);
        content.setVisibility(opened ? View.VISIBLE : View.GONE);
    }

    /**
     * The pictures of a list without the "camera_default" placeholders the edit screens add.
     */
    private ArrayList<String> realPhotos(List<String> urls) {
        // Always returns a list, empty for a null input, so the grid adapters and the pager get a
        // non-null list.
        ArrayList<String> photos = new ArrayList<>();
        if (urls != null) {
            for (String url : urls) {
                // Empty entries would otherwise become a URL made of the server prefix alone.
                if (!TextUtils.isEmpty(url) && !url.contains("camera_default")) {
                    photos.add(url);
                }
            }
        }
        return photos;
    }

    private void imageBrower(int position, ArrayList<String> urls) {
        // ImagePagerActivity reads the list under "image_urls" as a Serializable and the start
        // index under "image_index". The paths stay server-relative because that screen adds the
        // server prefix.
        Intent intent = new Intent(mContext, ImagePagerActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_index", position);
        mContext.startActivity(intent);
    }

    /**
     * Makes a field of the shared layout show its text without taking input.
     */
    private static void readOnly(EditText editText) {
        // Not focusable, so no cursor or keyboard appears; with no key listener, text cannot be
        // typed even if focus arrives.
        editText.setFocusable(false);
        editText.setKeyListener(null);
    }

    /**
     * Product card holder; views are looked up once here, so binding only sets values.
     */
    class DetailHolder extends RecyclerView.ViewHolder {
        private EditText etPublishContent;
        private TextView tvTime;
        private NoScrollGridView nsgPublishPhoto;
        private ImageView ivArrow;
        private RelativeLayout rlContent;

        public DetailHolder(@NonNull View itemView) {
            super(itemView);
            etPublishContent = itemView.findViewById(R.id.et_publish_content);
            tvTime = itemView.findViewById(R.id.tv_time);
            nsgPublishPhoto = itemView.findViewById(R.id.nsg_publish_photo);
            ivArrow = itemView.findViewById(R.id.iv_arrow);
            rlContent = itemView.findViewById(R.id.rl_content);
            // Done once per holder. A holder is reused only for the same view type, so these
            // settings hold for every later bind.
            readOnly(etPublishContent);
            // Publishing and deleting belong to the owner's screen.
            itemView.findViewById(R.id.tv_publish).setVisibility(View.GONE);
            itemView.findViewById(R.id.tv_publish_totop).setVisibility(View.GONE);
            itemView.findViewById(R.id.iv_close).setVisibility(View.GONE);
        }
    }

    /**
     * Header holder for the dealer's personal info, with the identity labels, location and product
     * text.
     */
    class DetailTopHolder extends RecyclerView.ViewHolder {
        private ImageView ivPersonInfoArrow;
        private RelativeLayout rlPersonInfo;
        private ImageView ivWholesalers;
        private TextView tvName;
        private EditText etProductName;
        private EditText etProductDetail;
        private NoScrollGridView nsgPhoto;
        private TextView tvWholesalersTypeWholesalers;
        private TextView tvWholesalersTypeDaiban;
        private TextView tvWholesalersTypeOther;
        private TextView tvWholesalersProvince;
        private TextView tvWholesalersCity;
        private EditText etWholesalersTown;

        public DetailTopHolder(@NonNull View itemView) {
            super(itemView);
            ivPersonInfoArrow = itemView.findViewById(R.id.iv_personinfo_arrow);
            rlPersonInfo = itemView.findViewById(R.id.rl_person_info);
            ivWholesalers = itemView.findViewById(R.id.iv_wholesalers);
            tvName = itemView.findViewById(R.id.tv_name);
            etProductName = itemView.findViewById(R.id.et_product_name);
            etProductDetail = itemView.findViewById(R.id.et_product_detail);
            nsgPhoto = itemView.findViewById(R.id.nsg_photo);
            tvWholesalersTypeWholesalers = itemView.findViewById(R.id.tv_wholesalers_type_wholesalers);
            tvWholesalersTypeDaiban = itemView.findViewById(R.id.tv_wholesalers_type_daiban);
            tvWholesalersTypeOther = itemView.findViewById(R.id.tv_wholesalers_type_other);
            tvWholesalersProvince = itemView.findViewById(R.id.tv_wholesalers_province);
            tvWholesalersCity = itemView.findViewById(R.id.tv_wholesalers_city);
            etWholesalersTown = itemView.findViewById(R.id.et_wholesalers_town);
            readOnly(etProductName);
            readOnly(etProductDetail);
            readOnly(etWholesalersTown);
            // The phone shown by the shared layout is the owner's; a viewer calls through the
            // screen's contact check instead.
            itemView.findViewById(R.id.tv_wholesaler_phone).setVisibility(View.GONE);
            itemView.findViewById(R.id.tv_publish).setVisibility(View.GONE);
            itemView.findViewById(R.id.tv_publish_totop).setVisibility(View.GONE);
        }
    }
}
