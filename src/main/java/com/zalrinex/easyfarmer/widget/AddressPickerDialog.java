/*
 * Builds and immediately shows an AlertDialog holding four cascading wheels for province, city,
 * district and town, filled from a remote address service through Volley POST requests. Loading
 * chains downward: each response parses its list into a field, installs a fresh adapter, selects
 * an item, and then requests the next level with the selected item's dataCode, so one province
 * load fills all four wheels. Wheel listeners restart the chain from the level below whichever
 * wheel the user moved. The getters read the name at each wheel's current position, and dismiss
 * closes the inner AlertDialog rather than this Dialog.
 */
package com.zalrinex.easyfarmer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.http.DataRequest;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.util.JsonUtil;
import com.zalrinex.easyfarmer.wheel.model.AddressData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.CustomArrayWheelAdapter;

/**
 * 地址选择器，包括省市区县乡
 */
public class AddressPickerDialog extends Dialog {

    /**
     * The dialog that is actually displayed; this Dialog subclass only wraps it, so showing and
     * closing act on this object.
     */
    private AlertDialog mAlertDialog;
    private WheelView mViewProvince;
    private WheelView mViewCity;
    private WheelView mViewDistrict;
    private WheelView mViewTown;
    private ImageView ivOk;
    private Context mContext;
    /**
     * Each list is replaced as a whole by its response handler and cleared by the listeners before
     * a refetch; index i of a list matches item i of its wheel's adapter.
     */
    private List<AddressData> mProvinceList = new ArrayList<AddressData>();
    private List<AddressData> mCityList = new ArrayList<AddressData>();
    private List<AddressData> mDistrictList = new ArrayList<AddressData>();
    private List<AddressData> mTownList = new ArrayList<AddressData>();
    /**
     * Saved location read from shared preferences; used only to preselect the province whose name
     * it contains.
     */
    private String locationProvince;

    /**
     * Indexes restored when a load runs with isReadStatus true; in this class only the province
     * index is updated, by the name match in getProvinceList.
     */
    private int mCurrentProvinceItem = 0;
    private int mCurrentCityItem = 0;
    private int mCurrentDistrictItem = 0;
    private int mCurrentTownItem = 0;

    /**
     * Showing happens inside the constructor, so creating the object puts the dialog on screen and
     * starts the province request at once.
     */
    public AddressPickerDialog(Context context) {
        super(context);
        this.mContext = context;
        initWidget();
    }

    private void initWidget() {
        // Read before getProvinceList runs, because the province response compares names against
        // it.
        locationProvince = mContext.getSharedPreferences("sp_easyfarmer", Context.MODE_PRIVATE).getString("sp_province", "");
        // Created and shown before the layout is set, since the wheels and OK image are then
        // looked up through this dialog's window.
        mAlertDialog = new AlertDialog.Builder(mContext).create();
        mAlertDialog.setCancelable(true);
        mAlertDialog.show();
        Window window = mAlertDialog.getWindow();
        window.setContentView(R.layout.view_dialog_address_picker);

        mViewProvince = (WheelView) window.findViewById(R.id.id_province);
        mViewCity = (WheelView) window.findViewById(R.id.id_city);
        mViewDistrict = (WheelView) window.findViewById(R.id.id_district);
        mViewTown = (WheelView) window.findViewById(R.id.id_town);
        ivOk = (ImageView) window.findViewById(R.id.iv_ok);

        // Each wheel shows 13 rows at once.
        mViewProvince.setVisibleItems(13);
        mViewCity.setVisibleItems(13);
        mViewDistrict.setVisibleItems(13);
        mViewTown.setVisibleItems(13);

        // Started before the listeners are attached; Volley delivers the response in a later
        // callback, so the listeners are in place by the time the wheels are filled.
        getProvinceList(true);

        mViewProvince.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // During a drag this fires for every item passed, so the flag holds back requests
                // until scrolling ends; a change made without a drag fetches cities for the new
                // item at once, passing false so the lower wheels reset to index 0.
                if (!isProvinceScrolling) {
                    mCityList.clear();
                    getCityList(mProvinceList.get(newValue).dataCode, false);
                }
            }
        });
        mViewProvince.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                isProvinceScrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                // Clears the flag and fetches once for the item the wheel settled on; the bounds
                // check skips the request when that index lies outside the loaded list, for
                // example while the list is still empty.
                isProvinceScrolling = false;
                mCityList.clear();
                if (mViewProvince.getCurrentItem() >= 0 && mViewProvince.getCurrentItem() < mProvinceList.size()) {
                    getCityList(mProvinceList.get(mViewProvince.getCurrentItem()).dataCode, false);
                }
            }
        });
        // Same drag guard one level down: a city change refetches districts, whose response then
        // refetches towns.
        mViewCity.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (!isCityScrolling) {
                    mDistrictList.clear();
                    getDistrictList(mCityList.get(newValue).dataCode, false);
                }
            }
        });
        // Mirrors the province scroll listener for the city wheel.
        mViewCity.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                isCityScrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                isCityScrolling = false;
                mDistrictList.clear();
                if (mViewCity.getCurrentItem() >= 0 && mViewCity.getCurrentItem() < mCityList.size()) {
                    getDistrictList(mCityList.get(mViewCity.getCurrentItem()).dataCode, false);
                }
            }
        });
        // A district change only needs the town list, the last level.
        mViewDistrict.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (!isDistrictScrolling) {
                    mTownList.clear();
                    getTownList(mDistrictList.get(newValue).dataCode, false);
                }
            }
        });
        // Mirrors the province scroll listener for districts; the town wheel gets no listeners
        // because no level depends on it.
        mViewDistrict.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                isDistrictScrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                isDistrictScrolling = false;
                mTownList.clear();
                if (mViewDistrict.getCurrentItem() >= 0 && mViewDistrict.getCurrentItem() < mDistrictList.size()) {
                    getTownList(mDistrictList.get(mViewDistrict.getCurrentItem()).dataCode, false);
                }
            }
        });
    }

    /**
     * Attaches the caller's handler to the OK image; until this is called a tap does nothing, and
     * the dialog stays open unless the handler calls dismiss.
     */
    public void setPositiveButton(View.OnClickListener listener) {
        ivOk.setOnClickListener(listener);
    }

    /**
     * Concatenates the four names with no separator and trims the ends; an empty list contributes
     * "". Example: province "P", city "C", district "D" and an empty town list give "PCD".
     */
    public String getCurrentAddress() {
        return ((mProvinceList.size() == 0 ? "" : mProvinceList.get(mViewProvince.getCurrentItem()).getDataName()) +
                (mCityList.size() == 0 ? "" : mCityList.get(mViewCity.getCurrentItem()).getDataName()) +
                (mDistrictList.size() == 0 ? "" : mDistrictList.get(mViewDistrict.getCurrentItem()).getDataName()) +
                (mTownList.size() == 0 ? "" : mTownList.get(mViewTown.getCurrentItem()).getDataName())
        ).trim();
    }

    /**
     * Each single-level getter returns "" while its list is empty and otherwise reads the name at
     * the wheel's current index.
     */
    public String getCurrentProvince() {
        return mProvinceList.size() == 0 ? "" : mProvinceList.get(mViewProvince.getCurrentItem()).getDataName();
    }

    public String getCurrentCity() {
        return mCityList.size() == 0 ? "" : mCityList.get(mViewCity.getCurrentItem()).getDataName();
    }

    public String getCurrentDistrict() {
        return mDistrictList.size() == 0 ? "" : mDistrictList.get(mViewDistrict.getCurrentItem()).getDataName();
    }

    public String getCurrentTown() {
        return mTownList.size() == 0 ? "" : mTownList.get(mViewTown.getCurrentItem()).getDataName();
    }

    /**
     * Overridden so callers close the AlertDialog that was shown; the wrapping Dialog is not shown
     * by this class.
     */
    @Override
    public void dismiss() {
        mAlertDialog.dismiss();
    }

    /* ********************** 获取省份列表 ********************** */
    private void getProvinceList(final boolean isReadStatus) {
        // The province request sends no form parameters, unlike the three lower levels, which
        // override getParams.
        DataRequest request = new DataRequest(Request.Method.POST,
                "https://address-service.example/EasyFarmer/queryProvinces",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response is a JSON string; the list is taken out by its key and
                        // parsed into AddressData entries.
                        String result = JsonUtil.getJsonValueByKey(response, "provinceList");
                        mProvinceList = JsonUtil.parseProvinceData(result);
                        mViewProvince.setViewAdapter(new CustomArrayWheelAdapter(mContext, mProvinceList));

                        // Picks the first province whose name appears inside the saved location;
                        // with no match mCurrentProvinceItem keeps its previous value, 0 on the
                        // first load. Example: saved "Xsheng Ycity" with "Xsheng" at index 4
                        // selects 4.
                        for (int i = 0; i < mProvinceList.size(); i++) {
                            if (locationProvince.contains(mProvinceList.get(i).getDataName())) {
                                mCurrentProvinceItem = i;
                                break;
                            }
                        }

                        // The call from initWidget passes true, which restores the matched index;
                        // a false value resets the wheel to its first item.
                        if (isReadStatus) {
                            mViewProvince.setCurrentItem(mCurrentProvinceItem);
                        } else {
                            mViewProvince.setCurrentItem(0);
                        }
                        // The next request reads the wheel's current item, not the index computed
                        // above, and passes isReadStatus down so the whole chain restores or
                        // resets together; an empty province list ends the chain here.
                        if (mProvinceList.size() != 0) {
                            getCityList(mProvinceList.get(mViewProvince.getCurrentItem()).dataCode, isReadStatus);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("easyfarmer", "queryProvinces error:" + error.getMessage());
                    }
                });

        // Enqueued on the shared queue; the listeners above run when Volley delivers the result.
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(request);
    }

    /* ********************** 获取城市列表 ********************** */
    private void getCityList(final String provinceCode, final boolean isReadStatus) {
        // Fetches the cities of one province; its response then drives the district wheel.
        DataRequest request = new DataRequest(Request.Method.POST,
                "https://address-service.example/EasyFarmer/queryCitys",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String result = JsonUtil.getJsonValueByKey(response, "cityList");
                        mCityList = JsonUtil.parseCityData(result);
                        //处理全省
                        for (int i = 0; i < mCityList.size(); i++) {
                            // Only the first entry with exactly this name is removed, before the
                            // adapter is built, so wheel indexes match the shortened list.
                            if (mCityList.get(i).getDataName().equals("全省")) {
                                mCityList.remove(i);
                                break;
                            }
                        }
                        mViewCity.setViewAdapter(new CustomArrayWheelAdapter(mContext, mCityList));
                        if (isReadStatus) {
                            mViewCity.setCurrentItem(mCurrentCityItem);
                        } else {
                            mViewCity.setCurrentItem(0);
                        }
                        // Uses the selected city's dataCode; an empty city list stops the chain,
                        // so no district or town request is sent.
                        if (mCityList.size() != 0) {
                            getDistrictList(mCityList.get(mViewCity.getCurrentItem()).dataCode, isReadStatus);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The lower levels still hold the old province's lists, so they are cleared too.
                        mDistrictList.clear();
                        mTownList.clear();
                        Log.e("easyfarmer", "queryCitys error:" + error.getMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // String.valueOf sends a null code as the text "null" rather than throwing.
                params.put("provincesAddressCode", String.valueOf(provinceCode));
                return params;
            }
        };
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(request);

    }

    /* ********************** 获取区县列表 ********************** */
    private void getDistrictList(final String cityCode, final boolean isReadStatus) {
        // Fetches the districts of one city and, when any come back, the towns of the selected
        // district.
        DataRequest request = new DataRequest(Request.Method.POST,
                "https://address-service.example/EasyFarmer/queryDistricts",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String result = JsonUtil.getJsonValueByKey(response, "districtList");
                        mDistrictList = JsonUtil.parseDistrictData(result);
                        mViewDistrict.setViewAdapter(new CustomArrayWheelAdapter(mContext, mDistrictList));
                        // Same restore-or-reset rule as the city wheel, using
                        // mCurrentDistrictItem.
                        if (isReadStatus) {
                            mViewDistrict.setCurrentItem(mCurrentDistrictItem);
                        } else {
                            mViewDistrict.setCurrentItem(0);
                        }
                        if (mDistrictList.size() != 0) {
                            getTownList(mDistrictList.get(mViewDistrict.getCurrentItem()).dataCode, isReadStatus);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only the town level sits below districts, so only its list is cleared.
                        mTownList.clear();
                        Log.e("easyfarmer", "queryDistricts error:" + error.getMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("cityAddressCode", String.valueOf(cityCode));
                return params;
            }
        };
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(request);
    }

    /* ********************** 获取乡镇列表 ********************** */
    private void getTownList(final String districtCode, final boolean isReadStatus) {
        // Last level: the response fills the town wheel and starts no further request.
        DataRequest request = new DataRequest(Request.Method.POST,
                "https://address-service.example/EasyFarmer/queryTowns",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String result = JsonUtil.getJsonValueByKey(response, "townList");
                        mTownList = JsonUtil.parseTownData(result);
                        mViewTown.setViewAdapter(new CustomArrayWheelAdapter(mContext, mTownList));
                        if (isReadStatus) {
                            mViewTown.setCurrentItem(mCurrentTownItem);
                        } else {
                            mViewTown.setCurrentItem(0);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed town load only logs; mTownList keeps whatever it held, which
                        // the district listeners cleared before asking.
                        Log.e("easyfarmer", "queryTowns error:" + error.getMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("districtsAddressCode", String.valueOf(districtCode));
                return params;
            }
        };
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(request);

    }

    /**
     * Declared here but initialized with the other fields before the constructor body runs, so
     * they are false when the listeners are attached; each is true only between a wheel's scroll
     * start and finish.
     */
    private boolean isProvinceScrolling = false;
    private boolean isCityScrolling = false;
    private boolean isDistrictScrolling = false;
}
