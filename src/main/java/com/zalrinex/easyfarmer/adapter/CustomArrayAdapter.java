package com.zalrinex.easyfarmer.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.zalrinex.easyfarmer.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Product-name suggestions for the AutoCompleteTextView: type 0 offers plant names, type 1
 * livestock names; the typed text filters them by prefix.
 */
public class CustomArrayAdapter extends ArrayAdapter<String> {

	public CustomArrayAdapter(Context context, int type) {
		// Any type other than 1 gives plant names. The array is copied into an ArrayList because
		// the fixed-size list from Arrays.asList cannot grow or shrink.
		super(context, R.layout.lv_item_number_unit, R.id.tv_number_unit,
				new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(
						type == 1 ? R.array.raise_product_names : R.array.plant_product_names))));
	}
}
