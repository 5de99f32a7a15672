/*
 * Personal centre page whose layout is set in initalWidgets, the hook called from
 * CommonBottomAndTopActivity. initWidget tags each of the five menu rows with an operation
 * constant and gives them all one listener. That listener maps the tag, not the view id, to the
 * activity it starts.
 */
package com.zalrinex.easyfarmer.ui;

import android.content.Intent;
import android.view.View;

import com.zalrinex.easyfarmer.Constant;
import com.zalrinex.easyfarmer.ExitApplication;
import com.zalrinex.easyfarmer.R;

/**
 * 个人中心
 */
public class PersonalCenterActivity extends CommonBottomAndTopActivity {

    @Override
    protected void initalWidgets() {
        // 顶部(返回、菜单、登录/退出)和底部(农产品、批发商)由基类处理
        setContentView(R.layout.activity_personal_center);
        // Registered here because the base class calls initalWidgets instead of this class
        // overriding onCreate.
        ExitApplication.getInstance().addActivity(this);
        initWidget();
    }

    private void initWidget() {
        // 我的收藏、我的发布、个人信息、意见反馈、我的留言
        findViewById(R.id.ll_my_collection).setTag(Constant.OP_CLICK_MY_COLLECTION);
        findViewById(R.id.ll_my_publish).setTag(Constant.OP_CLICK_MY_PUBLISH);
        findViewById(R.id.ll_my_information).setTag(Constant.OP_CLICK_MY_INFORMATION);
        findViewById(R.id.ll_my_advice).setTag(Constant.OP_CLICK_MY_ADVICE);
        findViewById(R.id.ll_my_message).setTag(Constant.OP_CLICK_MY_MESSAGE);
        findViewById(R.id.ll_my_collection).setOnClickListener(menuOnClickListener);
        findViewById(R.id.ll_my_publish).setOnClickListener(menuOnClickListener);
        findViewById(R.id.ll_my_information).setOnClickListener(menuOnClickListener);
        findViewById(R.id.ll_my_advice).setOnClickListener(menuOnClickListener);
        findViewById(R.id.ll_my_message).setOnClickListener(menuOnClickListener);
    }

    /**
     * 个人中心菜单点击事件
     */
    private View.OnClickListener menuOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag set in initWidget chooses the target, so moving a row to another view id
            // needs only a new tag.
            int op = (Integer) v.getTag();
            Intent intent = null;
            switch (op) {
                case Constant.OP_CLICK_MY_COLLECTION:
                    intent = new Intent(PersonalCenterActivity.this, MyCollectActivity.class);
                    break;
                case Constant.OP_CLICK_MY_PUBLISH:
                    intent = new Intent(PersonalCenterActivity.this, MyPublishActivity.class);
                    break;
                case Constant.OP_CLICK_MY_INFORMATION:
                    intent = new Intent(PersonalCenterActivity.this, PersonalInfoActivity.class);
                    break;
                case Constant.OP_CLICK_MY_ADVICE:
                    intent = new Intent(PersonalCenterActivity.this, SuggestActivity.class);
                    break;
                case Constant.OP_CLICK_MY_MESSAGE:
                    intent = new Intent(PersonalCenterActivity.this, MessageListActivity.class);
                    break;
            }
            // Each of the five tags set in initWidget has a case, so the intent is filled for
            // every row wired to this listener.
            startActivity(intent);
        }
    };
}
