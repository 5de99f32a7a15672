/*
 * Shows a text chat with one Easemob user, whose id comes from the "userId" extra. onCreate builds
 * the list, loads the stored conversation and registers a listener for incoming messages. Sent,
 * stored and incoming messages all pass through toMessageDetail, are appended to msgList, notify
 * the adapter and scroll to the last row. Names, phones and addresses come from SPUtil: the
 * SP_RECEIVED_* keys for the other party and the SP_USER_* keys for the signed-in user. The
 * activity is pushed onto EaseUI in onResume and popped in onStop.
 */
package com.zalrinex.easyfarmer.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.easeui.controller.EaseUI;
import com.zalrinex.easyfarmer.Constant;
import com.zalrinex.easyfarmer.ExitApplication;
import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.adapter.MsgDetailAdapter;
import com.zalrinex.easyfarmer.model.MessageDetailModel;
import com.zalrinex.easyfarmer.util.SPUtil;
import com.zalrinex.easyfarmer.util.StringUtil;
import com.zalrinex.easyfarmer.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 留言详情：与某个用户的聊天（环信）
 */
public class ChatActivity extends Activity implements View.OnClickListener {
    private ListView lvChat;
    private EditText etContent;

    private MsgDetailAdapter adapter;
    private List<MessageDetailModel> msgList;

    /** 对方的环信用户名(= 对方loginId) */
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        ExitApplication.getInstance().addActivity(this);
        // Must not be null: loadConversation, toMessageDetail and the listener all call
        // userId.equals.
        userId = getIntent().getStringExtra("userId");

        initWidget();
        loadConversation();
        EMChatManager.getInstance().registerEventListener(newMessageListener);
    }

    private void initWidget() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.btn_chat_send).setOnClickListener(this);
        etContent = (EditText) findViewById(R.id.et_chat_content);
        lvChat = (ListView) findViewById(R.id.lv_chat);

        // 对方的名字、电话、地址(进入前已存入sp)
        ((TextView) findViewById(R.id.tv_chat_username)).setText(SPUtil.get(this, Constant.SP_RECEIVED_USERNAME, "").toString());
        ((TextView) findViewById(R.id.tv_chat_info)).setText("(" + SPUtil.get(this, Constant.SP_RECEIVED_PHONENUMBER, "").toString()
                + " " + SPUtil.get(this, Constant.SP_RECEIVED_ADDRESS, "").toString() + ")");

        msgList = new ArrayList<MessageDetailModel>();
        adapter = new MsgDetailAdapter(this, msgList);
        lvChat.setAdapter(adapter);
    }

    /** 读取与对方的历史消息 */
    private void loadConversation() {
        msgList.clear();
        // Only text messages are shown, so other message types in the stored conversation are left
        // out.
        for (EMMessage message : EMChatManager.getInstance().getConversationMessages(userId)) {
            if (message.getType() == EMMessage.Type.TXT) {
                msgList.add(toMessageDetail(message));
            }
        }
        adapter.notifyDataSetChanged();
        lvChat.setSelection(msgList.size() - 1);
    }

    /** 环信消息转为列表显示的消息：自己发的用自己的手机号，MsgDetailAdapter据此显示为"我" */
    private MessageDetailModel toMessageDetail(EMMessage message) {
        MessageDetailModel md = new MessageDetailModel();
        // The sender decides the profile. A message from userId gets the other party's name, phone
        // and address, and any other message, such as one this user sent, gets the user's own.
        if (userId.equals(message.getFrom())) {
            md.loginName = SPUtil.get(this, Constant.SP_RECEIVED_USERNAME, "").toString();
            md.phoneNum = SPUtil.get(this, Constant.SP_RECEIVED_PHONENUMBER, "").toString();
            md.address = SPUtil.get(this, Constant.SP_RECEIVED_ADDRESS, "").toString();
        } else {
            md.loginName = SPUtil.get(this, Constant.SP_USER_USERNAME, "").toString();
            md.phoneNum = SPUtil.get(this, Constant.SP_USER_PHONENUMBER, "").toString();
            md.address = SPUtil.get(this, Constant.SP_USER_ADDRESS, "").toString();
        }
        md.content = message.getText();
        // Message time is in milliseconds and is formatted with the China locale as year-month-day
        // hours:minutes:seconds.
        md.comDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(message.getMsgTime()));
        return md;
    }

    /** 发送文字留言 */
    private void doSendEvent() {
        String content = etContent.getText().toString();
        if (StringUtil.isNull(content)) {
            ToastUtil.showToast(this, "留言内容不能为空");
            return;
        }
        // A null return counts as failure and keeps the typed text for another try. The input is
        // cleared only after a message object comes back.
        EMMessage message = EMChatManager.getInstance().sendTextMessage(userId, content);
        if (message == null) {
            ToastUtil.showToast(this, "留言发送失败");
            return;
        }
        etContent.setText("");
        msgList.add(toMessageDetail(message));
        adapter.notifyDataSetChanged();
        lvChat.setSelection(msgList.size() - 1);
    }

    /** 即时监听环信聊天服务器接受到的新消息 */
    private EMEventListener newMessageListener = new EMEventListener() {
        @Override
        public void onEvent(EMNotifierEvent event) {
            // Only new-message events are handled, and every other event type is ignored. The list
            // change is posted with runOnUiThread because msgList and the adapter are also changed
            // by UI-thread code.
            switch (event.getEvent()) {
                case EventNewMessage:
                    if (event.getData() instanceof EMMessage) {
                        final EMMessage message = (EMMessage) event.getData();
                        // 只显示对方发来的文字消息
                        if (userId.equals(message.getFrom()) && message.getType() == EMMessage.Type.TXT) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    msgList.add(toMessageDetail(message));
                                    adapter.notifyDataSetChanged();
                                    lvChat.setSelection(msgList.size() - 1);
                                }
                            });
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // 聊天界面在前台时不弹新消息通知
        EaseUI.getInstance().pushActivity(this);
    }

    @Override
    protected void onStop() {
        // Pop comes before super.onStop and pairs with the push in onResume, so the EaseUI
        // registration lasts only while this screen is showing.
        EaseUI.getInstance().popActivity(this);
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // The back button finishes the activity, and the send button runs doSendEvent.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_chat_send:
                doSendEvent();
                break;
        }
    }
}
