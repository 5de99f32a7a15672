/*
 * Shows a fixed grid of courier entries, each an image resource and a phone number, with a back
 * button that finishes the screen. onCreate calls initWidget, which creates mLogisticsList and
 * hands it to a LogisticsAdapter on the GridView. It then calls loadLogisticsData, which adds ten
 * entries to that same list, with no adapter refresh afterwards. initWidget must run first, or the
 * adds would hit a null list.
 */
package com.zalrinex.easyfarmer.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalrinex.easyfarmer.ExitApplication;
import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.adapter.LogisticsAdapter;
import com.zalrinex.easyfarmer.model.LogisticsModel;

import java.util.ArrayList;
import java.util.List;

public class LogisticsActivity extends Activity implements View.OnClickListener {

	private ImageView ivBack;  
	private GridView gvLogistics;         
	private LogisticsAdapter adapter;     
	/**
	 * Handed to the adapter in initWidget and filled only by loadLogisticsData.
	 */
	private List<LogisticsModel> mLogisticsList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logistics);
		ExitApplication.getInstance().addActivity(this);
		
		initWidget();
		loadLogisticsData();
	}
	
	private void initWidget(){
		mLogisticsList = new ArrayList<LogisticsModel>();
		ivBack = (ImageView)findViewById(R.id.iv_back);
		ivBack.setOnClickListener(this);
		gvLogistics = (GridView)findViewById(R.id.gv_logistics);
		adapter = new LogisticsAdapter(this,mLogisticsList);
		gvLogistics.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back :
			finish();
			break;
		}
	}
	
	/**
	 * The entries are hard-coded, not fetched, and the order of the add calls is the order of the
	 * list.
	 */
	private void loadLogisticsData(){
		
		/** 新建对象 */
		LogisticsModel ems = new LogisticsModel();
		ems.imageResId = R.drawable.ems;
		ems.phoneNumber = "11183";
		mLogisticsList.add(ems);
		
		/** 新建对象 */
		LogisticsModel stoExpress = new LogisticsModel();
		stoExpress.imageResId = R.drawable.sto_express;
		stoExpress.phoneNumber = "4008895543";
		mLogisticsList.add(stoExpress);
		
		/** 新建对象 */
		LogisticsModel ytExpress = new LogisticsModel();
		ytExpress.imageResId = R.drawable.yt_express;
		ytExpress.phoneNumber = "95554";
		mLogisticsList.add(ytExpress);
		
		/** 新建对象 */
		LogisticsModel shenghui = new LogisticsModel();
		shenghui.imageResId = R.drawable.shenghui;
		shenghui.phoneNumber = "4008222222";
		mLogisticsList.add(shenghui);
		
		/** 新建对象 */
		LogisticsModel tkExpress = new LogisticsModel();
		tkExpress.imageResId = R.drawable.tk_express;
		tkExpress.phoneNumber = "4001888888";
		mLogisticsList.add(tkExpress);
		
		/** 新建对象 */
		LogisticsModel debang = new LogisticsModel();
		debang.imageResId = R.drawable.debang;
		debang.phoneNumber = "95353";
		mLogisticsList.add(debang);
		
		/** 新建对象 */
		LogisticsModel yundaExpress = new LogisticsModel();
		yundaExpress.imageResId = R.drawable.yunda_express;
		yundaExpress.phoneNumber = "4008216789";
		mLogisticsList.add(yundaExpress);
		
		/** 新建对象 */
		LogisticsModel sfExpress = new LogisticsModel();
		sfExpress.imageResId = R.drawable.sf_express;
		sfExpress.phoneNumber = "95338";
		mLogisticsList.add(sfExpress);
		
		/** 新建对象 */
		LogisticsModel ztoExpress = new LogisticsModel();
		ztoExpress.imageResId = R.drawable.zto_express;
		ztoExpress.phoneNumber = "4008270270";
		mLogisticsList.add(ztoExpress);
		
		/** 新建对象 */
		LogisticsModel bestExpress = new LogisticsModel();
		bestExpress.imageResId = R.drawable.best_express;
		bestExpress.phoneNumber = "4009565656";
		mLogisticsList.add(bestExpress);
		
	}

}
