/*
 * Splash screen that asks for privacy consent on first launch, then sets up the chat SDK and image
 * loader and decides whether to open the advertisement screen or the main screen. onCreate reads
 * the "is_first_open_app" preference: when it is true, the consent dialog runs first and only
 * agreeing moves on; otherwise it goes straight to the storage permission request. Whether the
 * permission is granted or denied, the same initialization runs, and one second later a POST asks
 * the server for an ad. The response stores the image and web URLs in preferences and routes
 * through Handler runnables, with every failure path leading to MainActivity.
 */
package com.zalrinex.easyfarmer.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.easeui.controller.EaseUI;
import com.easemob.easeui.model.EaseNotifier;
import com.easemob.easeui.utils.EaseCommonUtils;
import com.easemob.util.EMLog;
import com.zalrinex.easyfarmer.Constant;
import com.zalrinex.easyfarmer.R;
import com.zalrinex.easyfarmer.http.RequestQueueSingleton;
import com.zalrinex.easyfarmer.util.JsonUtil;
import com.zalrinex.easyfarmer.util.SPUtil;
import com.zalrinex.easyfarmer.util.StringUtil;
import com.zalrinex.easyfarmer.widget.MyAlertFlashDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FlashActivity extends Activity{

    private ImageView ivFlash;
    /**
     * Carries the 100 ms posts of adRunnableRef or mainRunnableRef that perform the final
     * navigation.
     */
    private Handler handler = new Handler() ;
    /**
     * Holds the one-second delayed ad request queued after initialization.
     */
    private Handler incaseHandler = new Handler() ;
    private MyAlertFlashDialog myAlertDialog ;
    /**
     * Static, so it outlives this activity within the process; setGlobalListener skips
     * registration while it is non-null, so the chat listener is registered at most once per
     * process.
     */
    private static EMEventListener globalListener ;   //全局事件监听，每个进程只注册一次

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash) ;
        ivFlash = (ImageView) findViewById(R.id.iv_flash) ;
        ivFlash.setImageResource(R.drawable.flash);

        // SPUtil.get returns an Object that is cast here; the default true makes a fresh install
        // show the consent dialog, and only the dialog's agree button stores false.
        if((boolean)SPUtil.get(this,"is_first_open_app",true)){
            showPersionDialog() ;
        }else{
            requestStoragePermissionAndInit() ;
            //参数true为开启调试模式，false为关闭
            MobclickAgent.setDebugMode(true);
            MobclickAgent.updateOnlineConfig(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing all three runnables keeps a pending delayed post from starting another activity
        // after this one is destroyed, for example when the user leaves during the one-second
        // wait.
        incaseHandler.removeCallbacks(incaseRunnableRef);
        handler.removeCallbacks(adRunnableRef);
        handler.removeCallbacks(mainRunnableRef);
    }

    /**
     * 申请存储权限后初始化环信、图片加载并请求广告
     */
    private void requestStoragePermissionAndInit() {
        // Both permission outcomes run identical setup, so denying storage access never blocks
        // startup; the ad request is always queued 1000 ms after either callback.
        AndPermission.with(this) //定义权限
                .permission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .onGranted(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        EaseUI.getInstance().init(FlashActivity.this);//环信初始化操作
                        initImageLoader(FlashActivity.this.getApplicationContext());

                        initEMChat() ;
                        incaseHandler.postDelayed(incaseRunnableRef, 1000);
                    }
                })
                .onDenied(new Action() {
                    @Override
                    public void onAction(List<String> permissions) {
                        EaseUI.getInstance().init(FlashActivity.this);//环信初始化操作
                        initImageLoader(FlashActivity.this.getApplicationContext());
                        //初始化环信数据
                        initEMChat() ;
                        incaseHandler.postDelayed(incaseRunnableRef, 1000);
                    }
                })
                .start();
    }

    /**
     * Started only from the permission callbacks, so the ad request always follows chat and
     * image-loader initialization.
     */
    private Runnable incaseRunnableRef = new Runnable() {
        @Override
        public void run() {
            //请求广告数据，决定跳转页面
            requestHTTPGetPlantAdvertise() ;
        }
    } ;

    /**
     * 跳转到广告界面
     */
    private void toAdvertiseActivity() {
        // finish() takes the splash off the back stack so Back does not return to it;
        // overridePendingTransition comes right after startActivity/finish so the fade applies to
        // this switch.
        startActivity(new Intent(this, AdvertiseActivity.class));
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * 跳转到主界面
     */
    private void toMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * 获取服务器广告数据
     */
    private void requestHTTPGetPlantAdvertise() {
        // The body is sent as form parameters built in getParams below.
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
            "https://api.example/EasyFarmer/showAD", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The status must parse as an integer equal to REQUEST_SUCCESS_CODE; a missing
                    // or non-numeric status throws and is caught below, which routes to the main
                    // screen.
                    if(Integer.parseInt(JsonUtil.getJsonValueByKey(response,"status")) == Constant.REQUEST_SUCCESS_CODE) {
                        String data = JsonUtil.getJsonValueByKey(response, "data") ;
                        String picUrl = JsonUtil.getJsonValueByKey(data,"imageURL") ;
                        String webUrl = JsonUtil.getJsonValueByKey(data,"sellerURL") ;
                        // Both URLs are written before routing, overwriting earlier values even
                        // when the new ones are empty.
                        SPUtil.put(FlashActivity.this,"sp_pic_url",picUrl) ;
                        SPUtil.put(FlashActivity.this,"sp_web_url",webUrl) ;

                        // A non-empty image URL opens the ad screen, and an empty or null one
                        // opens the main screen, each after 100 ms.
                        if(!StringUtil.isNull(picUrl)){
                            handler.postDelayed(adRunnableRef,100) ;
                        }else{
                            handler.postDelayed(mainRunnableRef,100) ;
                        }
                    }else{
                        handler.postDelayed(mainRunnableRef,100) ;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.postDelayed(mainRunnableRef,100) ;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network or server errors also fall back to the main screen; only the error
                // message is logged.
                handler.postDelayed(mainRunnableRef,100) ;
                Log.e("EasyFarmer", "flash advertise" + volleyError.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError{
                Map<String, String> params = new HashMap<String, String>();
                // City stored under "sp_city", read with an empty default and converted with
                // toString.
                String city = SPUtil.get(FlashActivity.this,"sp_city","").toString() ;
                // When no city is stored, a fixed default address string is sent instead.
                params.put("address", StringUtil.isNull(city)?"福建省厦门市":city);
                // adType is always sent as "0".
                params.put("adType",String.valueOf(0));

                return params;
            }
        };
        // Volley calls the listeners above on the main thread, so posting to the Handlers there is
        // direct.
        RequestQueueSingleton.getInstance(this).addToRequestQueue(stringRequest);
    }

    private Runnable adRunnableRef = new Runnable() {
        @Override
        public void run() {
            toAdvertiseActivity() ;
        }
    } ;

    private Runnable mainRunnableRef = new Runnable() {
        @Override
        public void run() {
            toMainActivity() ;
        }
    } ;

    /**
     * HTML body passed to the consent dialog through setContent.
     */
    private String privacyPolicy = "<p>我有种尊重并保护所有使用服务用户的个人隐私权。为了给您提供更准确、更有个性化的服务，我有种会按照本隐私权政策的规定使用和披露您的个人信息。但我有种将以高度的勤勉、审慎义务对待这些信息。除本隐私权政策另有规定外，在未征得您事先许可的情况下，我有种不会将这些信息对外披露或向第三方提供。我有种会不时更新本隐私权政策。 您在同意我有种服务使用协议之时，即视为您已经同意本隐私权政策全部内容。本隐私权政策属于我有种服务使用协议不可分割的一部分。</p><ol>\n" +
            "<li><p>适用范围<br>a)    在您注册我有种帐号时，您根据我有种要求提供的个人注册信息；<br>b)    在您使用我有种网络服务，或访问我有种平台网页时，我有种自动接收并记录的您的浏览器和计算机上的信息，包括但不限于您的IP地址、浏览器的类型、使用的语言、访问日期和时间、软硬件特征信息及您需求的网页记录等数据；<br>您了解并同意，以下信息不适用本隐私权政策：<br>d)    您在使用我有种平台提供的搜索服务时输入的关键字信息；<br>e)    我有种收集到的您在我有种发布的有关信息数据，包括但不限于参与活动、成交信息及评价详情；<br>f)    违反法律规定或违反我有种规则行为及我有种已对您采取的措施。</p>\n" +
            "</li><li><p>信息使用<br>a)    我有种不会向任何无关第三方提供、出售、出租、分享或交易您的个人信息，除非事先得到您的许可，或该第三方和我有种（含我有种关联公司）单独或共同为您提供服务，且在该服务结束后，其将被禁止访问包括其以前能够访问的所有这些资料。<br>b)    我有种亦不允许任何第三方以任何手段收集、编辑、出售或者无偿传播您的个人信息。任何我有种平台用户如从事上述活动，一经发现，我有种有权立即终止与该用户的服务协议。<br>c)    为服务用户的目的，我有种可能通过使用您的个人信息，向您提供您感兴趣的信息，包括但不限于向您发出产品和服务信息，或者与我有种合作伙伴共享信息以便他们向您发送有关其产品和服务的信息（后者需要您的事先同意）。</p>\n" +
            "</li><li><p>信息披露<br>在如下情况下，我有种将依据您的个人意愿或法律的规定全部或部分的披露您的个人信息：<br>a)    经您事先同意，向第三方披露；<br>b)    为提供您所要求的产品和服务，而必须和第三方分享您的个人信息；<br>c)    根据法律的有关规定，或者行政或司法机构的要求，向第三方或者行政、司法机构披露；<br>d)    如您出现违反中国有关法律、法规或者我有种服务协议或相关规则的情况，需要向第三方披露；<br>e)    如您是适格的知识产权投诉人并已提起投诉，应被投诉人要求，向被投诉人披露，以便双方处理可能的权利纠纷；<br>f)    在我有种平台上创建的某一交易中，如交易任何一方履行或部分履行了交易义务并提出信息披露请求的，我有种有权决定向该用户提供其交易对方的联络方式等必要信息，以促成交易的完成或纠纷的解决。<br>g)    其它我有种根据法律、法规或者网站政策认为合适的披露。</p>\n" +
            "</li><li><p>信息存储和交换<br>我有种收集的有关您的信息和资料将保存在我有种及（或）其关联公司的服务器上，这些信息和资料可能传送至您所在国家、地区或我有种收集信息和资料所在地的境外并在境外被访问、存储和展示。</p>\n" +
            "    \n" +
            "</li><li><p>HealthKit 相关<br>a)    我们不会使用通过使用HealthKit框架获得的信息来进行广告或类似服务。<br>b)      我们不会在任何情况下通过HealthKit获得的任何信息透露给第三方。<br>c)    我们不会将通过HealthKit获得的信息出售给广告平台，数据经纪人或信息经销商。所有数据均保存在本地。</p>\n" +
            "    \n" +
            "\n" +
            "</li><li><p>账号使用权<br>a)    若账号存在对他人的包括但不限于谩骂、诽谤等非法言论，或涉及到非法侵入、拦截、破坏、复制、修改程序，或对我司正常运营造成严重影响的，我们将对其账号给予永久停封的处罚。</p>\n" +
            "\n" +
            "</li><li><p>信息安全<br>a)    我有种帐号均有安全保护功能，请妥善保管您的用户名及密码信息。我有种将通过对用户密码进行加密等安全措施确保您的信息不丢失，不被滥用和变造。尽管有前述安全措施，但同时也请您注意在信息网络上不存在“完善的安全措施”。<br>b)    在使用我有种网络服务进行网上交易时，您不可避免的要向交易对方或潜在的交易对方披露自己的个人信息，如联络方式或者邮政地址。请您妥善保护自己的个人信息，仅在必要的情形下向他人提供。如您发现自己的个人信息泄密，尤其是我有种用户名及密码发生泄露，请您立即联络我有种客服，以便我有种采取相应措施。 </p>\n" +
            "</li></ol>";

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 同意隐私权弹出框
     */
    private void showPersionDialog() {
        // The dialog is shown before its texts and listeners are set; setCancleAble(false) is set
        // so it can't be dismissed without a choice.
        myAlertDialog = new MyAlertFlashDialog(this,true) ;
        myAlertDialog.show();
        myAlertDialog.setLeftText("同意");
        myAlertDialog.setRightText("不同意");
        myAlertDialog.setCancleAble(false);
        myAlertDialog.setTitle("温馨提示");
        myAlertDialog.setContent(privacyPolicy);
        myAlertDialog.setOnPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is saved before initialization so that any later launch skips this
                // dialog and goes straight to the permission request.
                SPUtil.put(FlashActivity.this,"is_first_open_app",false) ;
                requestStoragePermissionAndInit() ;
                //参数true为开启调试模式，false为关闭
                MobclickAgent.setDebugMode( true );
                MobclickAgent.updateOnlineConfig(FlashActivity.this);
                myAlertDialog.dismiss();
            }
        });
        myAlertDialog.setOnNesitiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining does not exit directly; it opens a second dialog that explains the
                // requirement.
                showAlertDialog() ;
                myAlertDialog.dismiss();
            }
        });
    }


    /**
     * Second dialog after declining: "view policy" reopens the consent dialog and "exit" closes
     * the activity, so the user moves between the two dialogs until they either agree or leave.
     */
    void showAlertDialog(){
        final MyAlertFlashDialog alertDialog = new MyAlertFlashDialog(this,true) ;
        alertDialog.show();
        alertDialog.setTitle("需同意《隐私保护政策》才能继续使用我有种APP");
        alertDialog.setContent("如不同意该保护政策，很遗憾，您将无法使用我有种APP");
        alertDialog.setRightText("退出应用");
        alertDialog.setLeftText("查看政策");
        alertDialog.setOnPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPersionDialog() ;
                alertDialog.dismiss();
            }
        });
        alertDialog.setOnNesitiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Leaving here finishes the activity without any SDK setup or ad request having
                // run.
                finish() ;
            }
        });
    }


    /**
     * Configures the global ImageLoader singleton; empty URIs and failed loads show the default
     * avatar, and images are cached both in memory and on disk.
     */
    public void initImageLoader(Context context) {
        DisplayImageOptions options = null ;
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ico_default_avator)
                .showImageOnFail(R.drawable.ico_default_avator)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Disk cache limits: 50 * 1024 * 1024 = 52,428,800 bytes and at most 100 files; three
        // loader threads.
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options)
                .threadPoolSize(3)
                .threadPriority(3)
                .discCacheSize(50 * 1024 * 1024)//50M缓存可用
                .discCacheFileCount(100) // 最多缓存文件-文件数量
                .writeDebugLogs()
        ;

        ImageLoader.getInstance().init(config.build());
    }

    /**
     * Initializes the chat SDK only in the process named after the package, then registers the
     * event listener and the notification provider.
     */
    private void initEMChat() {
        Context context = getApplicationContext();
        // The current pid is matched against the running process list to find this process's name.
        int pid = android.os.Process.myPid();
        String processAppName = getAppName(pid);
        // 只在以包名命名的主进程中初始化环信SDK

        if (processAppName == null || !processAppName.equalsIgnoreCase("com.zalrinex.easyfarmer")) {
            // Any other process returns here, so neither the global listener nor the notification
            // provider is set up there.
            Log.e("FirstArt", "enter the service process!");
            return;
        }

        // 初始化环信SDK,一定要先调用init()
        EMChat.getInstance().init(context);
        // debugmode设为true后，就能看到sdk打印的log了
        EMChat.getInstance().setDebugMode(false);
        setGlobalListener() ;
        setEaseUIProviders() ;
    }

    /**
     * Walks the running processes and returns the name of the one whose pid matches, or null when
     * none does.
     */
    private String getAppName(int pID) {
        String processName = null;
        ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        List processes = am.getRunningAppProcesses();
        Iterator iterator = processes.iterator();
        PackageManager pm = this.getPackageManager();
        while (iterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) (iterator.next());
            try {
                if (info.pid == pID) {
                    // The process name is looked up as a package name; if that lookup throws, the
                    // exception is swallowed, the entry is skipped, and a null result is possible.
                    CharSequence label = pm.getApplicationLabel(pm.getApplicationInfo(info.processName, PackageManager.GET_META_DATA));
                    return info.processName;
                }
            } catch (Exception e) {
            }
        }
        return processName;
    }

    private void setGlobalListener(){
        // Guard that keeps repeated launches in the same process from registering a second
        // listener.
        if (globalListener != null) {
            return;
        }
        // 注册全局事件监听
        EMChatManager.getInstance().registerEventListener(globalListener =
                new EMEventListener() {
                    @Override
                    public void onEvent(EMNotifierEvent event) {
                        EMMessage message = null;
                        // Events whose data is not an EMMessage leave message null.
                        if (event.getData() instanceof EMMessage) {
                            message = (EMMessage) event.getData();
                            EMLog.d("EasyFarmer", "receive the event : " + event.getEvent() + ",id : " + message.getMsgId());
                        }

                        switch (event.getEvent()) {
                            case EventNewMessage: //普通信息
                                //应用在后台，不需要刷新UI,通知栏提示新消息
                                if(!EaseUI.getInstance().hasForegroundActivies()){
                                    EaseUI.getInstance().getNotifier().onNewMsg(message);
                                }
                                break;

                            default:
                                break;
                        }
                    }
                });
    }

    private void setEaseUIProviders() {
        // Notification content: null title and latest text, a small icon of 0, and fixed display
        // text for every message.
        EaseUI.getInstance().getNotifier().setNotificationInfoProvider(new EaseNotifier.EaseNotificationInfoProvider() {
            @Override
            public String getTitle(EMMessage message) {
                return null;
            }

            @Override
            public int getSmallIcon(EMMessage message) {
                return 0;
            }

            @Override
            public String getDisplayedText(EMMessage message) {
                String ticker = EaseCommonUtils.getMessageDigest(message, FlashActivity.this.getApplicationContext());
                if (message.getType() == EMMessage.Type.TXT) {
                    ticker = ticker.replaceAll("\\[.{2,3}\\]", "[表情]");
                }
                return "您有一条新消息";
            }
            @Override
            public String getLatestText(EMMessage message, int fromUsersNum, int messageNum) {
                return null;
            }
            //设置点击通知栏跳转事件
            @Override
            public Intent getLaunchIntent(EMMessage message) {
                // Tapping the notification opens the message list, marked with
                // isNotification=true.
                Intent intent = new Intent(FlashActivity.this.getApplicationContext(), MessageListActivity.class);
                intent.putExtra("isNotification", true);
                return intent;
            }
        });
    }
}
