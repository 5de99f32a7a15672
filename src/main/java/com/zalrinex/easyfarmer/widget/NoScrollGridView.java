package com.zalrinex.easyfarmer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView that grows to its full content height, for use inside a scrolling parent.
 */
public class NoScrollGridView extends GridView {

	public NoScrollGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

	public NoScrollGridView(Context context) {
		super(context);
		
	}

	public NoScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		/**
		 * Measure with a very large AT_MOST height so the grid takes the full
		 * height of its content instead of scrolling inside a scroll view.
		 */
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
