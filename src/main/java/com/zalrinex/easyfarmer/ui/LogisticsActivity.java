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
	
	private void loadLogisticsData(){
		
		/** 新建对象 */
		LogisticsModel obj = new LogisticsModel();
		obj.imageUrl = R.drawable.ems;
		obj.phoneNumber = "11183";
		mLogisticsList.add(obj);
		
		/** 新建对象 */
		LogisticsModel obj1 = new LogisticsModel();
		obj1.imageUrl = R.drawable.sto_express;
		obj1.phoneNumber = "4008895543";
		mLogisticsList.add(obj1);
		
		/** 新建对象 */
		LogisticsModel obj2 = new LogisticsModel();
		obj2.imageUrl = R.drawable.yt_express;
		obj2.phoneNumber = "95554";
		mLogisticsList.add(obj2);
		
		/** 新建对象 */
		LogisticsModel obj3 = new LogisticsModel();
		obj3.imageUrl = R.drawable.shenghui;
		obj3.phoneNumber = "4008222222";
		mLogisticsList.add(obj3);
		
		/** 新建对象 */
		LogisticsModel obj4 = new LogisticsModel();
		obj4.imageUrl = R.drawable.tk_express;
		obj4.phoneNumber = "4001888888";
		mLogisticsList.add(obj4);
		
		/** 新建对象 */
		LogisticsModel obj5 = new LogisticsModel();
		obj5.imageUrl = R.drawable.debang;
		obj5.phoneNumber = "95353";
		mLogisticsList.add(obj5);
		
		/** 新建对象 */
		LogisticsModel obj6 = new LogisticsModel();
		obj6.imageUrl = R.drawable.yunda_express;
		obj6.phoneNumber = "4008216789";
		mLogisticsList.add(obj6);
		
		/** 新建对象 */
		LogisticsModel obj7 = new LogisticsModel();
		obj7.imageUrl = R.drawable.sf_express;
		obj7.phoneNumber = "95338";
		mLogisticsList.add(obj7);
		
		/** 新建对象 */
		LogisticsModel obj8 = new LogisticsModel();
		obj8.imageUrl = R.drawable.zto_express;
		obj8.phoneNumber = "4008270270";
		mLogisticsList.add(obj8);
		
		/** 新建对象 */
		LogisticsModel obj9 = new LogisticsModel();
		obj9.imageUrl = R.drawable.best_express;
		obj9.phoneNumber = "4009565656";
		mLogisticsList.add(obj9);
		
	}

}
