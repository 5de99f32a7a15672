/*
 * Builds a country picker that is ready the moment it is constructed. An inner AlertDialog is
 * shown, its window gets the picker layout, the wheel gets one AddressData per name in the
 * country_names array, and the first name is selected. Callers then hook the OK image with
 * setPositiveButton and read the chosen name with getCurrentCountry. dismiss acts on the inner
 * dialog rather than on this Dialog.
 */
package com.zalrinex.easyfarmer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.wheel.model.AddressData;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.CustomArrayWheelAdapter;

/**
 * One-wheel country picker, shown through an inner AlertDialog as soon as it is built; the
 * countries come from the country_names array.
 */
public class AddressCountryDialog extends Dialog {

	/**
	 * The window actually on screen. dismiss() is routed here.
	 */
	private AlertDialog mAlertDialog;

	/** 国家 */
	private WheelView mViewCountry;

	private Context mContext;

	/**
	 * Only dataName is filled for countries, so dataCode stays null.
	 */
	private List<AddressData> mCountryList = new ArrayList<AddressData>();

	private ImageView ivOk;

	public AddressCountryDialog(Context context) {
		super(context);
		this.mContext = context;
		initWidget();
	}

	private void initWidget() {
		mAlertDialog = new AlertDialog.Builder(mContext).create();
		mAlertDialog.setCancelable(true);
		// The content view is set only after show(), on the window of a dialog that is already
		// showing. This stops AlertDialog's own layout setup from replacing it.
		mAlertDialog.show();
		Window dialogWindow = mAlertDialog.getWindow();
		dialogWindow.setContentView(R.layout.view_dialog_country_picker);
		mViewCountry = (WheelView) dialogWindow.findViewById(R.id.id_country);
		ivOk = (ImageView) dialogWindow.findViewById(R.id.iv_ok);

		// Thirteen rows of the wheel are visible at once.
		mViewCountry.setVisibleItems(13);

		String[] names = mContext.getResources().getStringArray(R.array.country_names);
		for (String name : names) {
			AddressData country = new AddressData();
			country.dataName = name;
			mCountryList.add(country);
		}
		mViewCountry.setViewAdapter(new CustomArrayWheelAdapter(mContext, mCountryList));
		mViewCountry.setCurrentItem(0);
	}

	public void setPositiveButton(View.OnClickListener mOnClickListener) {
		ivOk.setOnClickListener(mOnClickListener);
	}

	/**
	 * Name of the country the wheel shows, "" when the list is empty.
	 */
	public String getCurrentCountry() {
		// The wheel's current index points into mCountryList, because the adapter was built from
		// that same list.
		return ((mCountryList.size() == 0) ? "" : mCountryList.get(mViewCountry
				.getCurrentItem()).dataName);
	}

	@Override
	public void dismiss() {
		mAlertDialog.dismiss();
	}
}
