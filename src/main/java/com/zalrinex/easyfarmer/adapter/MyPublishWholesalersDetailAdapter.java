/*
 * Drives a RecyclerView that edits one wholesaler publication. Row 0 is a collapsible header bound
 * to the AgentPublishListBean, showing name, phone, avatar, identity type, address, product name,
 * remark and five photo slots. Each later row is a collapsible entry bound to one AgentProductBean
 * from that bean's product list. Binding fills the views from the beans and wires handlers that
 * write the user's choices back into those same bean objects, so the beans are the shared state
 * the caller later receives. Typed text reaches the beans through TextWatchers added when a holder
 * attaches and removed when it detaches, while etFocusPos records which row last had focus.
 * Publish, photo, delete and avatar actions go to OnMyPublishWholesalersDetailListener with the
 * edited bean.
 */
package com.zalrinex.easyfarmer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.model.AgentProductBean;
import com.zalrinex.easyfarmer.model.AgentPublishListBean;
import com.zalrinex.easyfarmer.util.SPUtil;
import com.zalrinex.easyfarmer.widget.NoScrollGridView;
import com.zalrinex.easyfarmer.widget.ProvinceAndCityPickerDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses two view types, 0 for the header and 1 for product rows, and makes every holder
 * non-recyclable when it is bound.
 */
public class MyPublishWholesalersDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private final LayoutInflater mLayoutInflater;
    /**
     * Product list read from the publication bean in the constructor; row n (n ≥ 1) shows element
     * n − 1, and getAgentProduct returns this same reference.
     */
    private List<AgentProductBean> agentProduct;
    /**
     * The loader singleton and these options are handed to every GridImageAdapter built for the
     * photo grids; the header avatar is loaded through the loader without these options.
     */
    private final ImageLoader loader;
    private final DisplayImageOptions options;
    private AgentPublishListBean agentPublishListBean;
    /**
     * Receiver for the actions the adapter does not complete itself; every call site checks it for
     * null, so with a null listener those actions do nothing.
     */
    private OnMyPublishWholesalersDetailListener listener;
    /**
     * Used only to hide the soft keyboard when the focused row detaches.
     */
    InputMethodManager inputMethodManager;

    /**
     * Adapter position of the row whose EditText last gained focus, or -1 before any focus: 0 for
     * the header, n for product n − 1. It is set only on gaining focus and never reset on losing
     * it, so it keeps the last focused row.
     */
    int etFocusPos = -1;

    /**
     * The publication bean must be non-null because its product list is read at once; the listener
     * may be null.
     */
    public MyPublishWholesalersDetailAdapter(Context context, AgentPublishListBean agentPublishListBean, OnMyPublishWholesalersDetailListener listener) {
        mContext = context;
        inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        mLayoutInflater = LayoutInflater.from(context);
        agentProduct = agentPublishListBean.getAgentProduct();
        this.agentPublishListBean = agentPublishListBean;
        this.listener = listener;

        loader = ImageLoader.getInstance();
        // Images are scaled to exactly fit their view and decoded as RGB_565, which takes two
        // bytes per pixel instead of four for ARGB_8888. They show pic_loading while loading and
        // are cached both in memory and on disc.
        options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnLoading(R.drawable.pic_loading)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();
    }

    /**
     * View type 0 inflates the header layout and any other type inflates the product row layout,
     * matching getItemViewType, which returns only 0 or 1.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new WholesalersDetailTopHolder(mLayoutInflater.inflate(R.layout.lv_item_my_publish_wholesalers_detail_person_info, parent, false));
        } else {
            return new WholesalersDetailHolder(mLayoutInflater.inflate(R.layout.lv_item_my_publish_wholesalers_detail, parent, false));
        }
    }

    /**
     * Binds by holder class: the header holder is filled from agentPublishListBean, product
     * holders from agentProduct at position − 1. The focus and delete listeners capture the
     * position parameter, so they use the position the row had when it was bound.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // A holder that is not recyclable is never reused for another position, so the listeners
        // and text bound here stay tied to this row's bean.
        holder.setIsRecyclable(false);
        if (holder instanceof WholesalersDetailTopHolder) {
            final WholesalersDetailTopHolder wholesalersDetailTopHolder = (WholesalersDetailTopHolder) holder;

            // The expanded state comes from the bean, so the section keeps its open or closed
            // state when rebound; the arrow handler below keeps the bean in step.
            if (agentPublishListBean.isOpened()) {
                wholesalersDetailTopHolder.ivPersonInfoArrow.setImageResource(R.drawable.ico_arrow_down);
                wholesalersDetailTopHolder.rlPersonInfo.setVisibility(View.VISIBLE);
            } else {
                wholesalersDetailTopHolder.ivPersonInfoArrow.setImageResource(R.drawable.ico_arrow_right);
                wholesalersDetailTopHolder.rlPersonInfo.setVisibility(View.GONE);
            }

            // An empty name, product name or remark skips the setText, leaving whatever text the
            // field already holds instead of clearing it.
            if (!TextUtils.isEmpty(agentPublishListBean.getLoginName())) {
                wholesalersDetailTopHolder.tvName.setText(agentPublishListBean.getLoginName());
            }

            if (!TextUtils.isEmpty(agentPublishListBean.getProductName())) {
                wholesalersDetailTopHolder.etProductName.setText(agentPublishListBean.getProductName());
            }

            if (!TextUtils.isEmpty(agentPublishListBean.getRemark())) {
                wholesalersDetailTopHolder.etProductDetail.setText(agentPublishListBean.getRemark());
            }

            // The phone is the number stored under sp_user_phonenumber via SPUtil, defaulting to
            // an empty string; String.valueOf turns the returned object into text.
            String phone = String.valueOf(SPUtil.get(mContext, "sp_user_phonenumber", ""));
            wholesalersDetailTopHolder.tvWholesalerPhone.setText(phone);

            // A relative image path is appended to a fixed server base address; with no path the
            // default avatar drawable is shown.
            if (!TextUtils.isEmpty(agentPublishListBean.getImageUrl())) {
                ImageLoader.getInstance().displayImage("http://app-host.example/EasyFarmer/" + agentPublishListBean.getImageUrl(), wholesalersDetailTopHolder.ivWholesalers);
            } else {
                wholesalersDetailTopHolder.ivWholesalers.setImageResource(R.drawable.ico_default_avator);
            }

            // Province, city and towns are set with no empty check; province and city are changed
            // afterwards only through pickAddress.
            wholesalersDetailTopHolder.tvWholesalersProvince.setText(agentPublishListBean.getProvince());
            wholesalersDetailTopHolder.tvWholesalersCity.setText(agentPublishListBean.getCity());
            wholesalersDetailTopHolder.etWholesalersTown.setText(agentPublishListBean.getTowns());

            // The identity label, or the code a former bind left, is turned into a code in the
            // bean while binding: "1", "2" or "3". Any other non-empty value becomes "1". An empty
            // identity is left unchanged and no type is highlighted.
            if (!TextUtils.isEmpty(agentPublishListBean.getIdentity())) {
                if (agentPublishListBean.getIdentity().equals("批发商")) {
                    agentPublishListBean.setIdentity("1");
                    wholesalersDetailTopHolder.tvWholesalersTypeWholesalers.setTextColor(Color.parseColor("#DE531C"));
                    wholesalersDetailTopHolder.tvWholesalersTypeDaiban.setTextColor(Color.parseColor("#221816"));
                    wholesalersDetailTopHolder.tvWholesalersTypeOther.setTextColor(Color.parseColor("#221816"));
                } else if (agentPublishListBean.getIdentity().equals("代办") || agentPublishListBean.getIdentity().equals("2")) {
                    agentPublishListBean.setIdentity("2");
                    wholesalersDetailTopHolder.tvWholesalersTypeWholesalers.setTextColor(Color.parseColor("#221816"));
                    wholesalersDetailTopHolder.tvWholesalersTypeDaiban.setTextColor(Color.parseColor("#DE531C"));
                    wholesalersDetailTopHolder.tvWholesalersTypeOther.setTextColor(Color.parseColor("#221816"));
                } else if (agentPublishListBean.getIdentity().equals("其它") || agentPublishListBean.getIdentity().equals("3")) {
                    agentPublishListBean.setIdentity("3");
                    wholesalersDetailTopHolder.tvWholesalersTypeWholesalers.setTextColor(Color.parseColor("#221816"));
                    wholesalersDetailTopHolder.tvWholesalersTypeDaiban.setTextColor(Color.parseColor("#221816"));
                    wholesalersDetailTopHolder.tvWholesalersTypeOther.setTextColor(Color.parseColor("#DE531C"));
                } else {
                    agentPublishListBean.setIdentity("1");
                    wholesalersDetailTopHolder.tvWholesalersTypeWholesalers.setTextColor(Color.parseColor("#DE531C"));
                    wholesalersDetailTopHolder.tvWholesalersTypeDaiban.setTextColor(Color.parseColor("#221816"));
                    wholesalersDetailTopHolder.tvWholesalersTypeOther.setTextColor(Color.parseColor("#221816"));
                }
            }

            // Each identity label acts as one option of a single choice. A tap stores its code
            // ("1", "2" or "3") in the bean and gives only the tapped label #DE531C, the other two
            // #221816. The publish handlers then hand over the bean carrying that code.
            wholesalersDetailTopHolder.tvWholesalersTypeWholesalers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    agentPublishListBean.setIdentity("1");
                    wholesalersDetailTopHolder.tvWholesalersTypeWholesalers.setTextColor(Color.parseColor("#DE531C"));
                    wholesalersDetailTopHolder.tvWholesalersTypeDaiban.setTextColor(Color.parseColor("#221816"));
                    wholesalersDetailTopHolder.tvWholesalersTypeOther.setTextColor(Color.parseColor("#221816"));
                }
            });
            wholesalersDetailTopHolder.tvWholesalersTypeDaiban.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    agentPublishListBean.setIdentity("2");
                    wholesalersDetailTopHolder.tvWholesalersTypeWholesalers.setTextColor(Color.parseColor("#221816"));
                    wholesalersDetailTopHolder.tvWholesalersTypeDaiban.setTextColor(Color.parseColor("#DE531C"));
                    wholesalersDetailTopHolder.tvWholesalersTypeOther.setTextColor(Color.parseColor("#221816"));
                }
            });
            wholesalersDetailTopHolder.tvWholesalersTypeOther.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    agentPublishListBean.setIdentity("3");
                    wholesalersDetailTopHolder.tvWholesalersTypeWholesalers.setTextColor(Color.parseColor("#221816"));
                    wholesalersDetailTopHolder.tvWholesalersTypeDaiban.setTextColor(Color.parseColor("#221816"));
                    wholesalersDetailTopHolder.tvWholesalersTypeOther.setTextColor(Color.parseColor("#DE531C"));
                }
            });

            // 补齐或截断为 5 张图片
            ArrayList<String> agentInfoUrl = agentPublishListBean.getAgentInfoUrl();
            // Example: with 2 URLs, missing is 3 and three "camera_default" placeholders are
            // appended; with 7, missing is −2 and the last two entries are removed; with exactly 5
            // nothing changes. The list is the bean's own, so the bean keeps the five entries.
            if (agentInfoUrl != null) {
                int missing = 5 - agentInfoUrl.size();
                if (missing > 0) {
                    for (int i = 0; i < missing; i++) {
                        agentInfoUrl.add("camera_default");
                    }
                } else {
                    for (int i = 0; i < Math.abs(missing); i++) {
                        agentInfoUrl.remove(agentInfoUrl.size() - 1);
                    }
                }
            }
            // A new grid adapter is built on every bind from the adjusted list; a null list is
            // passed on as it is.
            wholesalersDetailTopHolder.nsgPhoto.setAdapter(new GridImageAdapter(mContext, agentInfoUrl, loader, options));

            // A photo tap passes the grid index (0 to 4 once padded) and the header bean; what
            // happens to the slot is left to the listener.
            wholesalersDetailTopHolder.nsgPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (listener != null) {
                        listener.onPersonInfoNsgPhotoItemClick(position, agentPublishListBean);
                    }
                }
            });

            // A tap on either the province or the city runs pickAddress, whose positive button
            // sets both fields together.
            wholesalersDetailTopHolder.tvWholesalersProvince.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickAddress(wholesalersDetailTopHolder);
                }
            });

            wholesalersDetailTopHolder.tvWholesalersCity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickAddress(wholesalersDetailTopHolder);
                }
            });

            // The toggle reads the current visibility rather than the bean flag, then stores the
            // new state in the bean so that a later bind restores it.
            wholesalersDetailTopHolder.ivPersonInfoArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (wholesalersDetailTopHolder.rlPersonInfo.getVisibility() == View.GONE) {
                        wholesalersDetailTopHolder.ivPersonInfoArrow.setImageResource(R.drawable.ico_arrow_down);
                        wholesalersDetailTopHolder.rlPersonInfo.setVisibility(View.VISIBLE);
                        agentPublishListBean.setOpened(true);
                    } else {
                        wholesalersDetailTopHolder.ivPersonInfoArrow.setImageResource(R.drawable.ico_arrow_right);
                        wholesalersDetailTopHolder.rlPersonInfo.setVisibility(View.GONE);
                        agentPublishListBean.setOpened(false);
                    }
                }
            });

            // Before the bean is handed over, the on-screen product name, remark and town are
            // copied into it, so it holds what is shown at the moment of the tap; topFlag is
            // cleared to "" for a plain publish. With no listener the bean is left untouched.
            wholesalersDetailTopHolder.tvPublish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        agentPublishListBean.setTopFlag("");
                        agentPublishListBean.setProductName(wholesalersDetailTopHolder.etProductName.getText().toString());
                        agentPublishListBean.setRemark(wholesalersDetailTopHolder.etProductDetail.getText().toString());
                        agentPublishListBean.setTowns(wholesalersDetailTopHolder.etWholesalersTown.getText().toString());
                        listener.onPersonInfoPublishClick(agentPublishListBean);
                    }
                }
            });

            // Same as publish, except that topFlag is set to "1" and the publish-and-top callback
            // is used.
            wholesalersDetailTopHolder.tvPublishTotop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        agentPublishListBean.setTopFlag("1");
                        agentPublishListBean.setProductName(wholesalersDetailTopHolder.etProductName.getText().toString());
                        agentPublishListBean.setRemark(wholesalersDetailTopHolder.etProductDetail.getText().toString());
                        agentPublishListBean.setTowns(wholesalersDetailTopHolder.etWholesalersTown.getText().toString());
                        listener.onPersonInfoPublishAndTopClick(agentPublishListBean);
                    }
                }
            });

            // Each of the three header EditTexts records the header's bind position (0) on gaining
            // focus; on reattach, focus is restored to the town field whichever of the three it
            // was.
            wholesalersDetailTopHolder.etWholesalersTown.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        etFocusPos = position;
                    }
                }
            });
            wholesalersDetailTopHolder.etProductName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        etFocusPos = position;
                    }
                }
            });
            wholesalersDetailTopHolder.etProductDetail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        etFocusPos = position;
                    }
                }
            });

            // The avatar tap carries no data; the listener decides what to do.
            wholesalersDetailTopHolder.ivWholesalers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onIvWholesalersClick();
                    }
                }
            });
        } else if (holder instanceof WholesalersDetailHolder) {
            final WholesalersDetailHolder wholesalersDetailHolder = (WholesalersDetailHolder) holder;

            // Only position 0 has view type 0, so here position is at least 1. Example: position 3
            // binds agentProduct.get(2); the null guard covers position 0 only.
            final AgentProductBean agentProductBean = position > 0 ? agentProduct.get(position - 1) : null;

            if (agentProductBean != null) {
                if (agentProductBean.isOpened()) {
                    wholesalersDetailHolder.ivArrow.setImageResource(R.drawable.ico_arrow_down);
                    wholesalersDetailHolder.rlContent.setVisibility(View.VISIBLE);
                } else {
                    wholesalersDetailHolder.ivArrow.setImageResource(R.drawable.ico_arrow_right);
                    wholesalersDetailHolder.rlContent.setVisibility(View.GONE);
                }
                // Unlike in the header, an empty update date or content clears the field instead
                // of leaving its old text; a date is shown inside the 消息（…） label.
                if (!TextUtils.isEmpty(agentProductBean.getUpdateDate())) {
                    wholesalersDetailHolder.tvTime.setText("消息（" + agentProductBean.getUpdateDate() + "）");
                } else {
                    wholesalersDetailHolder.tvTime.setText("");
                }

                if (!TextUtils.isEmpty(agentProductBean.getProductContent())) {
                    wholesalersDetailHolder.etPublishContent.setText(agentProductBean.getProductContent());
                } else {
                    wholesalersDetailHolder.etPublishContent.setText("");
                }

                // 补齐或截断为 5 张图片
                ArrayList<String> agentProductUrl = agentProductBean.getAgentProductUrl();
                // It is padded or trimmed in place to five entries, as in the header. A null list
                // is handed on to the grid adapter as it is.
                if (agentProductUrl != null) {
                    int missing = 5 - agentProductUrl.size();
                    if (missing > 0) {
                        for (int i = 0; i < missing; i++) {
                            agentProductUrl.add("camera_default");
                        }
                    } else {
                        for (int i = 0; i < Math.abs(missing); i++) {
                            agentProductUrl.remove(agentProductUrl.size() - 1);
                        }
                    }
                }

                // A new grid adapter is built on each bind from the product's adjusted list,
                // sharing the adapter-wide loader and options.
                wholesalersDetailHolder.nsgPublishPhoto.setAdapter(new GridImageAdapter(mContext, agentProductUrl, loader, options));

                // The item index is named i here because position already names the row's adapter
                // position, which other listeners capture.
                wholesalersDetailHolder.nsgPublishPhoto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                        if (listener != null) {
                            listener.onProductNsgPhotoItemClick(i, agentProductBean);
                        }
                    }
                });

                // As in the header, the current visibility decides the toggle and the result is
                // stored in the product bean for the next bind.
                wholesalersDetailHolder.ivArrow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (wholesalersDetailHolder.rlContent.getVisibility() == View.GONE) {
                            wholesalersDetailHolder.ivArrow.setImageResource(R.drawable.ico_arrow_down);
                            wholesalersDetailHolder.rlContent.setVisibility(View.VISIBLE);
                            agentProductBean.setOpened(true);
                        } else {
                            wholesalersDetailHolder.ivArrow.setImageResource(R.drawable.ico_arrow_right);
                            wholesalersDetailHolder.rlContent.setVisibility(View.GONE);
                            agentProductBean.setOpened(false);
                        }
                    }
                });

                // Delete passes the bind-time adapter position (product index + 1) and the
                // product's id. The adapter itself neither removes the item nor refreshes the
                // list.
                wholesalersDetailHolder.ivClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onProductDeleteClick(position, agentProductBean.getAgentProductId());
                        }
                    }
                });

                // Copies the on-screen content into the bean and clears topFlag before the call.
                // The publish-and-top handler below differs only in setting topFlag to "1" and
                // using its own callback.
                wholesalersDetailHolder.tvPublish.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            agentProductBean.setTopFlag("");
                            agentProductBean.setProductContent(wholesalersDetailHolder.etPublishContent.getText().toString());
                            listener.onProductPublishClick(agentProductBean);
                        }
                    }
                });

                wholesalersDetailHolder.tvPublishTotop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            agentProductBean.setTopFlag("1");
                            agentProductBean.setProductContent(wholesalersDetailHolder.etPublishContent.getText().toString());
                            listener.onProductPublishAndTopClick(agentProductBean);
                        }
                    }
                });

                // Touch focus lets this field gain focus, which records the row in etFocusPos; the
                // shared textWatcher relies on that value to find the bean to update.
                wholesalersDetailHolder.etPublishContent.setFocusableInTouchMode(true);
                wholesalersDetailHolder.etPublishContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            etFocusPos = position;
                        }
                    }
                });
            }
        }
    }

    /**
     * A single watcher shared by every product row's content field. It cannot tell which view
     * fired, so it writes to the product at etFocusPos − 1; e.g. etFocusPos 2 updates
     * agentProduct.get(1). With etFocusPos 0 (header) or −1 it does nothing, since header text has
     * its own watchers.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (etFocusPos > 0) {
                agentProduct.get(etFocusPos - 1).setProductContent(s.toString());
            }
        }
    };

    /**
     * One header row plus one row per product, or only the header when the product list is null.
     * Example: 3 products give 4 rows.
     */
    @Override
    public int getItemCount() {
        return agentProduct != null ? 1 + agentProduct.size() : 1;
    }

    /**
     * Only position 0 is the header; every other position is a product row.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return 0;
        else
            return 1;
    }

    /**
     * When a row leaves the window its watchers are removed, so they are attached only while the
     * row is on screen. Its focus is then cleared, and if it is the row recorded in etFocusPos,
     * the keyboard is hidden using the field's window token.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof WholesalersDetailTopHolder) {
            final WholesalersDetailTopHolder wholesalersDetailTopHolder = (WholesalersDetailTopHolder) holder;

            wholesalersDetailTopHolder.etWholesalersTown.removeTextChangedListener(townWatcher);
            wholesalersDetailTopHolder.etProductName.removeTextChangedListener(productWatcher);
            wholesalersDetailTopHolder.etProductDetail.removeTextChangedListener(remarkWatcher);
            wholesalersDetailTopHolder.etWholesalersTown.clearFocus();

            // etFocusPos is kept as it is, so the same row can take focus back when it reattaches.
            if (etFocusPos == holder.getAdapterPosition()) {
                inputMethodManager.hideSoftInputFromWindow(wholesalersDetailTopHolder.etWholesalersTown.getWindowToken(), 0);
            }
        } else if (holder instanceof WholesalersDetailHolder) {
            final WholesalersDetailHolder wholesalersDetailHolder = (WholesalersDetailHolder) holder;

            wholesalersDetailHolder.etPublishContent.removeTextChangedListener(textWatcher);
            wholesalersDetailHolder.etPublishContent.clearFocus();

            holder.getAdapterPosition();

            if (etFocusPos == holder.getAdapterPosition()) {
                inputMethodManager.hideSoftInputFromWindow(wholesalersDetailHolder.etPublishContent.getWindowToken(), 0);
            }
        }
    }

    /**
     * Mirror of onViewDetachedFromWindow: the watchers go back on. If this row is the one recorded
     * in etFocusPos, its field requests focus with the cursor at the end of the text; for the
     * header that field is the town field.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof WholesalersDetailTopHolder) {
            final WholesalersDetailTopHolder wholesalersDetailTopHolder = (WholesalersDetailTopHolder) holder;

            wholesalersDetailTopHolder.etWholesalersTown.addTextChangedListener(townWatcher);
            wholesalersDetailTopHolder.etProductName.addTextChangedListener(productWatcher);
            wholesalersDetailTopHolder.etProductDetail.addTextChangedListener(remarkWatcher);

            if (etFocusPos == holder.getAdapterPosition()) {
                wholesalersDetailTopHolder.etWholesalersTown.requestFocus();
                // setSelection with the text length puts the cursor after the last character; e.g.
                // with 4 characters the cursor goes to index 4.
                wholesalersDetailTopHolder.etWholesalersTown.setSelection(wholesalersDetailTopHolder.etWholesalersTown.getText().length());
            }
        } else if (holder instanceof WholesalersDetailHolder) {
            final WholesalersDetailHolder wholesalersDetailHolder = (WholesalersDetailHolder) holder;

            wholesalersDetailHolder.etPublishContent.addTextChangedListener(textWatcher);

            if (etFocusPos == holder.getAdapterPosition()) {
                wholesalersDetailHolder.etPublishContent.requestFocus();
                wholesalersDetailHolder.etPublishContent.setSelection(wholesalersDetailHolder.etPublishContent.getText().length());
            }
        }
    }

    /**
     * Each of the three header watchers writes one field of agentPublishListBean from the whole
     * current text. Unlike textWatcher they need no position, since there is only one header bean.
     */
    private TextWatcher townWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            agentPublishListBean.setTowns(s.toString());
        }
    };

    private TextWatcher productWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            agentPublishListBean.setProductName(s.toString());
        }
    };

    private TextWatcher remarkWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            agentPublishListBean.setRemark(s.toString());
        }
    };

    /**
     * Product row holder: the views are looked up once here and used by onBindViewHolder and the
     * attach and detach handlers.
     */
    class WholesalersDetailHolder extends RecyclerView.ViewHolder {
        private EditText etPublishContent;
        private TextView tvTime;
        private TextView tvPublishUploadPhotoText;
        private TextView tvPublish;
        private TextView tvPublishTotop;
        private NoScrollGridView nsgPublishPhoto;
        private ImageView ivArrow;
        private ImageView ivClose;
        private RelativeLayout rlContent;

        public WholesalersDetailHolder(@NonNull View itemView) {
            super(itemView);

            etPublishContent = itemView.findViewById(R.id.et_publish_content);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvPublishUploadPhotoText = itemView.findViewById(R.id.tv_publish_upload_photo_text);
            tvPublish = itemView.findViewById(R.id.tv_publish);
            tvPublishTotop = itemView.findViewById(R.id.tv_publish_totop);
            nsgPublishPhoto = itemView.findViewById(R.id.nsg_publish_photo);
            ivArrow = itemView.findViewById(R.id.iv_arrow);
            ivClose = itemView.findViewById(R.id.iv_close);
            rlContent = itemView.findViewById(R.id.rl_content);
        }
    }

    /**
     * Header holder for the publication's personal information section, looked up once when the
     * row is created.
     */
    class WholesalersDetailTopHolder extends RecyclerView.ViewHolder {
        private TextView tvPersonInfo;
        private ImageView ivPersonInfoArrow;
        private RelativeLayout rlPersonInfo;
        private LinearLayout flAvator;
        private ImageView ivWholesalers;
        private TextView tvName;
        private TextView tvWholesalerPhone;
        private TextView tvPhone;
        private LinearLayout llWholesalersType;
        private LinearLayout llWholesalersAddress;
        private EditText etProductName;
        private EditText etProductDetail;
        private TextView tvUploadPhotoText;
        private NoScrollGridView nsgPhoto;
        private TextView tvPublish;
        private TextView tvPublishTotop;
        private TextView tvWholesalersTypeWholesalers;
        private TextView tvWholesalersTypeDaiban;
        private TextView tvWholesalersTypeOther;
        private TextView tvWholesalersProvince;
        private TextView tvWholesalersCity;
        private EditText etWholesalersTown;

        public WholesalersDetailTopHolder(@NonNull View itemView) {
            super(itemView);

            tvPersonInfo = itemView.findViewById(R.id.tv_person_info);
            ivPersonInfoArrow = itemView.findViewById(R.id.iv_personinfo_arrow);
            rlPersonInfo = itemView.findViewById(R.id.rl_person_info);
            flAvator = itemView.findViewById(R.id.fl_avator);
            ivWholesalers = itemView.findViewById(R.id.iv_wholesalers);
            tvName = itemView.findViewById(R.id.tv_name);
            tvWholesalerPhone = itemView.findViewById(R.id.tv_wholesaler_phone);
            tvPhone = itemView.findViewById(R.id.tv_phone);
            llWholesalersType = itemView.findViewById(R.id.ll_wholesalers_type);
            llWholesalersAddress = itemView.findViewById(R.id.ll_wholesalers_address);
            etProductName = itemView.findViewById(R.id.et_product_name);
            etProductDetail = itemView.findViewById(R.id.et_product_detail);
            tvUploadPhotoText = itemView.findViewById(R.id.tv_upload_photo_text);
            nsgPhoto = itemView.findViewById(R.id.nsg_photo);
            tvPublish = itemView.findViewById(R.id.tv_publish);
            tvPublishTotop = itemView.findViewById(R.id.tv_publish_totop);
            tvWholesalersTypeWholesalers = itemView.findViewById(R.id.tv_wholesalers_type_wholesalers);
            tvWholesalersTypeDaiban = itemView.findViewById(R.id.tv_wholesalers_type_daiban);
            tvWholesalersTypeOther = itemView.findViewById(R.id.tv_wholesalers_type_other);
            tvWholesalersProvince = itemView.findViewById(R.id.tv_wholesalers_province);
            tvWholesalersCity = itemView.findViewById(R.id.tv_wholesalers_city);
            etWholesalersTown = itemView.findViewById(R.id.et_wholesalers_town);
        }
    }

    /**
     * Builds a province and city picker dialog for the header. Its positive button copies the
     * dialog's current province and city into both the header TextViews and the bean, then
     * dismisses the dialog. The views are set here directly because these two bean fields have no
     * watchers.
     */
    private void pickAddress(final WholesalersDetailTopHolder wholesalersDetailTopHolder) {
        final ProvinceAndCityPickerDialog addressDialog = new ProvinceAndCityPickerDialog(mContext);
        addressDialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wholesalersDetailTopHolder.tvWholesalersProvince.setText(addressDialog.getCurrentProvince());
                wholesalersDetailTopHolder.tvWholesalersCity.setText(addressDialog.getCurrentCity());
                agentPublishListBean.setProvince(addressDialog.getCurrentProvince());
                agentPublishListBean.setCity(addressDialog.getCurrentCity());
                addressDialog.dismiss();
            }
        });
    }

    /**
     * Returns the list the rows are bound to, including content written by textWatcher and the
     * photo lists padded or trimmed during binding.
     */
    public List<AgentProductBean> getAgentProduct() {
        return agentProduct;
    }

    /**
     * Callbacks for the actions the adapter does not complete itself. A bean argument is the same
     * object the adapter edits; for the publish callbacks it has just been updated from the
     * screen.
     */
    public interface OnMyPublishWholesalersDetailListener {
        void onPersonInfoNsgPhotoItemClick(int i, AgentPublishListBean agentPublishListBean);

        void onProductNsgPhotoItemClick(int i, AgentProductBean bean);

        void onPersonInfoPublishClick(AgentPublishListBean agentPublishListBean);

        void onProductPublishClick(AgentProductBean agentProductBean);

        void onPersonInfoPublishAndTopClick(AgentPublishListBean agentPublishListBean);

        void onProductPublishAndTopClick(AgentProductBean agentProductBean);

        /**
         * position is the adapter position, so the product index is position − 1.
         */
        void onProductDeleteClick(int position, String agentProductId);

        void onIvWholesalersClick();
    }
}
