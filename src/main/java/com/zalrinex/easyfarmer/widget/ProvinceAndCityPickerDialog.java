package com.zalrinex.easyfarmer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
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
 * Two-wheel province and city picker, shown through an inner AlertDialog as soon as it is built;
 * both lists are fetched from the server.
 */
public class ProvinceAndCityPickerDialog extends Dialog{
	
	private AlertDialog mAlertDialog;
	
	/** 省级 */
	private WheelView mViewProvince;
	
	/** 地级市 */
	private WheelView mViewCity;
	
	private Context mContext;
	
	private List<AddressData> mProvinceList = new ArrayList<AddressData>();

	/** value of current item in province wheel view */
	private int mCurrentProvinceItem;
	
	/** value of current item in city wheel view */
	private int mCurrentCityItem;
	
	private List<AddressData> mCityList = new ArrayList<AddressData>();
	
	private ImageView ivOk;
	
	/** wheel view scrolling flag */
	private boolean isProvinceScrolling;
	
	private String locationProvince;
	
	private String locationCity;
	
	public ProvinceAndCityPickerDialog(Context context) {
		super(context);
		this.mContext = context;
		initWidget();
	}
	
	private void initWidget(){
		// The saved province name preselects the matching province when the list arrives; an empty
		// value leaves the first item selected.
		SharedPreferences preferences = mContext.getSharedPreferences(
				"sp_easyfarmer", Context.MODE_PRIVATE);
		locationProvince = preferences.getString("sp_province", "");
		locationCity = preferences.getString("sp_city", "");
		
		mAlertDialog = new AlertDialog.Builder(mContext).create();
		mAlertDialog.setCancelable(true);
		// Shown before setContentView and findViewById so the window and its views exist.
		mAlertDialog.show();
		Window dialogWindow = mAlertDialog.getWindow();
		dialogWindow.setContentView(R.layout.view_dialog_province_and_city_picker);
		mViewProvince = (WheelView) dialogWindow.findViewById(R.id.id_province);
		mViewCity = (WheelView) dialogWindow.findViewById(R.id.id_city);
		ivOk = (ImageView) dialogWindow.findViewById(R.id.iv_ok);
		
		// Both wheels show 13 rows.
		mViewProvince.setVisibleItems(13);
		mViewCity.setVisibleItems(13);
		
		/**
		 * Request the address data and set up to the wheel view, the flag that 
		 * turn to true means display the province which the usr located.
         */
        getProvinceList(true); 

		mViewProvince.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Changes during a drag are ignored so one city request is sent when scrolling
				// finishes, not one per item passed.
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
				isProvinceScrolling = false;
				
				/** prevent repetitive add city list */
				mCityList.clear();
				// The bounds check keeps an empty or not-yet-loaded province list from throwing.
				if (mViewProvince.getCurrentItem() >= 0 
						&& mViewProvince.getCurrentItem() < mProvinceList.size()) {
					getCityList(mProvinceList.get(mViewProvince.getCurrentItem()).dataCode, false);					
				}
			}
		});
	}
	
	public void setPositiveButton(View.OnClickListener mOnClickListener){
		ivOk.setOnClickListener(mOnClickListener);
	}
	
	/**
	 * Province name followed by city name, with outer whitespace trimmed; either part is "" when
	 * its list is empty.
	 */
	public String getCurrentAddress(){
		/** By using trim() method to remove the space in the String, and return the current address. */
		return (((mProvinceList.size() == 0) ? "" : mProvinceList.get(mViewProvince
				.getCurrentItem()).dataName) + ((mCityList.size() == 0)
				? "" : mCityList.get(mViewCity.getCurrentItem()).dataName))
				.trim();
	}
	
	public String getCurrentProvince(){
		return ((mProvinceList.size() == 0) ? "" : mProvinceList.get(mViewProvince
				.getCurrentItem()).dataName);
	}
	
	public String getCurrentCity(){
		return ((mCityList.size() == 0) ? "" : mCityList
				.get(mViewCity.getCurrentItem()).dataName);
	}

	@Override
	public void dismiss() {
		mAlertDialog.dismiss();
	}
	
	/**
	 * According to the relationship between province and city to show
	 * the data in the wheel view.
	 * @param provinceAddressCode code of the province whose cities are requested
	 * @param isLocationShow flag to select the remembered city item instead of the first one.
	 */
	private void getCityList(final String provinceAddressCode, final boolean isLocationShow){
		String serviceURL = "https://app-server.example/EasyFarmer/queryCitys";
		DataRequest request = new DataRequest(Request.Method.POST,
				serviceURL, new Response.Listener<String>() {
			public void onResponse(String response) {	
				String cityListStr = JsonUtil.getJsonValueByKey(response, "cityList");
				// Assigns a new list, so the clear() done by the listeners only affects the
				// previous one.
				mCityList = JsonUtil.parseCityData(cityListStr);
				
				/** delete the city named "全省" of the data to show */
				for (int i = 0; i < mCityList.size(); i++) {
					// Only the first "全省" entry is removed; the loop stops right after the removal
					// so the shifted indices do not matter.
					if (mCityList.get(i).getDataName().equals("全省")) {
						mCityList.remove(i);
						break;
					}
				}
				
				for (int i = 0; i < mCityList.size(); i++) {
					// The saved location text is matched as for the province; the first hit wins.
					if (locationCity.contains(mCityList.get(i).getDataName())) {
						mCurrentCityItem = i;
						break;
					}
				}
				
				mViewCity.setViewAdapter(new CustomArrayWheelAdapter(mContext, mCityList));
				if (isLocationShow) {
					mViewCity.setCurrentItem(mCurrentCityItem);
				}else {
					mViewCity.setCurrentItem(0);
				}
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				// On failure the city wheel keeps its previous adapter and only a log line is
				// written.
				Log.e("easyfarmer", "queryCitys error:" + error.getMessage());
			}
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> param = new HashMap<String, String>();
				param.put("provincesAddressCode", String.valueOf(provinceAddressCode));
				return param;
			}
		};
		RequestQueueSingleton.getInstance(mContext).addToRequestQueue(request);
	}
	
	/**
	 * Get the provinces info from the server.
	 * @param isReadStatus is a flag to check whether display province which the usr located.
	 */
	private void getProvinceList(final boolean isReadStatus){
		String serviceURL = "https://app-server.example/EasyFarmer/queryProvinces";
		DataRequest request = new DataRequest(Request.Method.POST,
				serviceURL, new Response.Listener<String>() {
			public void onResponse(String response) {	
				String provinceListStr = JsonUtil.getJsonValueByKey(response, "provinceList");
				mProvinceList = JsonUtil.parseProvinceData(provinceListStr);
				mViewProvince.setViewAdapter(new CustomArrayWheelAdapter(mContext,
						mProvinceList));
				
				for (int i = 0; i < mProvinceList.size(); i++) {
					// Matches when the saved location text contains the province name, so a longer
					// saved string still matches; the first hit wins, and if none matches the
					// index stays 0.
					if (locationProvince.contains(mProvinceList.get(i).getDataName())) {
						mCurrentProvinceItem = i;
						break;
					}
				}
				
				if (isReadStatus) {
					mViewProvince.setCurrentItem(mCurrentProvinceItem);
				} else {
					mViewProvince.setCurrentItem(0);
				}
				
				// City lookup uses whatever item the wheel now shows, so the preselected province
				// brings its cities with it.
				if (mProvinceList.size() != 0) {
					getCityList(mProvinceList.get(mViewProvince.getCurrentItem()).dataCode, 
							isReadStatus);
				}
			}
		}, new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				Log.e("easyfarmer", "queryProvinces error:" + error.getMessage());
			}
		});
		RequestQueueSingleton.getInstance(mContext).addToRequestQueue(request);
	}
}
