/*
 * Shows the signed-in user's message list, paged from the server, with pull-to-refresh and
 * load-more on a RefreshListView. onResume, pull-down and a new-message event from the
 * EMChatManager listener all reset pageIndex to START_INDEX before calling
 * RequestHTTPGetMessageList; load-more keeps the current page. doRequestMsgList then either
 * replaces or appends to msgList and advances the page. Tapping a row opens ChatActivity for that
 * sender, and the listener registered in onCreate is removed in onDestroy.
 */
package com.zalrinex.easyfarmer.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.zalrinex.easyfarmer.CommonMethod;
import com.zalrinex.easyfarmer.Constant;
import com.zalrinex.easyfarmer.ExitApplication;
import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.adapter.MsgAdapter;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.model.MessageModel;
import com.zalrinex.easyfarmer.util.JsonUtil;
import com.zalrinex.easyfarmer.util.SPUtil;
import com.zalrinex.easyfarmer.util.ToastUtil;
import com.zalrinex.easyfarmer.widget.LoadingDialog;
import com.zalrinex.easyfarmer.widget.OnRefreshListener;
import com.zalrinex.easyfarmer.widget.RefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageListActivity extends Activity implements View.OnClickListener {
    private RefreshListView lvMsg;
    private ImageView ivBack;
    private TextView tvNodata;
    private LoadingDialog loadingDialog;
    private LinearLayout llNodata;

    private MsgAdapter adapter;
    private List<MessageModel> msgList;

    /**
     * Read from the launching intent in onResume. When true, closing opens MainActivity instead of
     * finishing.
     */
    private boolean isNotification;

    private int pageIndex = Constant.START_INDEX;  // 留言列表的页码
    /**
     * The page number before the latest response was processed; doRequestMsgList compares it with
     * pageIndex to decide whether to append.
     */
    private int lastIndex = 0;
    /**
     * Stays true until one short page (fewer than PAGE_SIZE items) has been accepted since the
     * last reset to START_INDEX. After that, a further short page is treated as already loaded.
     */
    private boolean isFirstLack = true;
    private EMEventListener eventListener; //环信新消息监听，界面销毁时注销

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        ExitApplication.getInstance().addActivity(this);

        initWidget();
        huanxinListener();
    }

    /** 即时监听环信聊天服务器接受到的新消息*/
    private void huanxinListener() {
        // Kept in eventListener so that onDestroy can unregister this same instance.
        EMChatManager.getInstance().registerEventListener(eventListener = new EMEventListener() {

            @Override
            public void onEvent(EMNotifierEvent event) {
                switch (event.getEvent()) {

                    case EventNewMessage:
                        {
                            // Any new message reloads from the first page, which replaces the
                            // whole list.
                            pageIndex = Constant.START_INDEX;
                            RequestHTTPGetMessageList(); // 重新获取留言列表
                            break;
                        }

                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EMChatManager.getInstance().unregisterEventListener(eventListener);
    }

    /** 组件的初始化 */
    private void initWidget() {
        msgList = new ArrayList<MessageModel>();
        loadingDialog = new LoadingDialog(this);

        llNodata = (LinearLayout) findViewById(R.id.ll_nodata);
        tvNodata = (TextView) findViewById(R.id.tv_nodata);
        ivBack = (ImageView) findViewById(R.id.iv_back);

        ivBack.setOnClickListener(this);
        lvMsg = (RefreshListView) findViewById(R.id.lv_msg_detail);

        lvMsg.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageIndex = Constant.START_INDEX;
                RequestHTTPGetMessageList();
            }

            @Override
            public void onLoadMoring() {
                // Load-more keeps pageIndex, which doRequestMsgList already advanced after the
                // last accepted page.
                RequestHTTPGetMessageList();
            }
        });

        lvMsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                // List positions are offset by one from msgList, so position 1 opens msgList index
                // 0. The sender's name, phone and address are also saved under the sp_received_*
                // keys.
                startActivity(new Intent(MessageListActivity.this,ChatActivity.class).putExtra("userId",msgList.get(position - 1).comUserId + ""));
                SPUtil.put(MessageListActivity.this,"sp_received_username", msgList.get(position - 1).loginName);
                SPUtil.put(MessageListActivity.this,"sp_received_phonenumber", msgList.get(position - 1).phoneNum);
                SPUtil.put(MessageListActivity.this,"sp_received_address", msgList.get(position - 1).address);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the screen, so the list reloads from the first page each time,
        // with the dialog shown until a response or error arrives.
        loadingDialog.setTitle("数据加载中...");
        loadingDialog.show();
        pageIndex = Constant.START_INDEX;
        RequestHTTPGetMessageList();

        isNotification = false;
        isNotification = getIntent().getBooleanExtra("isNotification", false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                doCloseEvent();
                break;
        }
    }

    @Override
    public void onBackPressed() { // 返回键
        super.onBackPressed();
        doCloseEvent();
    }

    /** 后退键 */
    private void doCloseEvent() {
        if (isNotification) {
            startActivity(new Intent(this,MainActivity.class));
        } else {
            finish();
        }
    }

    /** 访问服务器获取留言列表 */
    private void RequestHTTPGetMessageList() {
        StringRequest request = new StringRequest(Method.POST,
                "https://api.easyfarmer.example/EasyFarmer/msgShowList", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                doRequestMsgList(response);
                // onRefreshFinish is called on both success and error, so the list's refresh or
                // load-more state is ended either way.
                lvMsg.onRefreshFinish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                lvMsg.onRefreshFinish();
                ToastUtil
                        .showToast(MessageListActivity.this, "与服务器连接出现异常");
            }
        }) {
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                // Volley builds these parameters when it sends the request, so pageIndex is its
                // value at send time. userId falls back to 0 and token to an empty string when no
                // login is stored.
                map.put("userId",SPUtil.get(MessageListActivity.this,"sp_user_loginId", 0).toString());
                map.put("page", String.valueOf(pageIndex));
                map.put("size", String.valueOf(Constant.PAGE_SIZE));
                map.put("token",SPUtil.get(MessageListActivity.this, "sp_user_token", "").toString());
                return map;
            }
        };
        RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
    }

    /** 解析并处理留言包含的基本信息 */
    private void doRequestMsgList(String response) {
        try {
            int status = Integer.parseInt(JsonUtil.getJsonValueByKey(response,"status"));
            if (status == Constant.REQUEST_SUCCESS_CODE) {
                String data = JsonUtil.getJsonValueByKey(response, "data");

                List<MessageModel> list = new ArrayList<MessageModel>();
                String comList = JsonUtil.getJsonValueByKey(data, "comList");
                list = JsonUtil.toObjectList(comList, MessageModel.class);

                // A first-page response replaces the list: msgList is cleared and the short-page
                // flag is reset.
                if (pageIndex == Constant.START_INDEX) {
                    msgList.clear();
                    isFirstLack = true; // 第一次不足一页的标志
                }

                if (list.size() == 0) {
                    // An empty first page swaps in the no-data view; an empty later page changes
                    // nothing.
                    if (pageIndex == Constant.START_INDEX) {
                        llNodata.setVisibility(View.VISIBLE);
                        lvMsg.setVisibility(View.GONE);
                        tvNodata.setText("暂无留言数据...");
                    }
                } else {

                    llNodata.setVisibility(View.GONE);
                    lvMsg.setVisibility(View.VISIBLE);

                    lastIndex = pageIndex;
                    // Trace from page p: a full page moves pageIndex to p+1 and is appended. A
                    // first short page advances it once more, clears isFirstLack and is appended.
                    // A later short page leaves pageIndex equal to lastIndex, so its items are
                    // dropped and the all-loaded toast shows.
                    if (list.size() == Constant.PAGE_SIZE) {
                        pageIndex++;
                    } else {
                        if (isFirstLack) {
                            pageIndex++;
                            isFirstLack = false;
                        }
                    }

                    if (lastIndex != pageIndex) {
                        for (MessageModel message : list) {
                            msgList.add(message);
                        }
                    } else {
                        ToastUtil.showToast(this, "已加载全部数据");
                    }
                }

                // Created on the first successful response and afterwards only notified, so it
                // always wraps the same msgList instance.
                if (adapter == null) {
                    adapter = new MsgAdapter(this, msgList);
                    lvMsg.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            } else if (status == Constant.REQUEST_ERROR_TOKEN_CODE) { // 登录失效，退出登录
                // A token error status logs the user out through CommonMethod.doLogout.
                CommonMethod.doLogout(this);
            } else {
                String message = JsonUtil.getJsonValueByKey(response, "message");
                ToastUtil.showToast(this, message);
            }
        } catch (Exception e) {
            // Parse failures, including a non-numeric status, are only printed; onResponse has
            // already dismissed the dialog, and it ends the refresh state once this method
            // returns.
            e.printStackTrace();
        }
    }

}
