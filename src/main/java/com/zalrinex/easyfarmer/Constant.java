/*
 * Gathers the app's shared values in one place: paging sizes, integer request codes for picture
 * and delete actions, the SharedPreferences file name and its keys, cache file names, broadcast
 * actions, screen tags, server base addresses and the server's numeric status codes. A few fields
 * are not final (WHAT_ATY, isNormalProductType, SCREEN_WIDTH, SCREEN_HEIGHT). They act as global
 * state that one part of the app writes and another reads, and they reset to their defaults
 * whenever the process restarts. The picture and delete request codes are grouped by hundreds for
 * each screen (100 to 600, 701 to 703, 801 to 803, 901 to 903), so no two codes share a value.
 */
package com.zalrinex.easyfarmer;

import android.os.Environment;

//常量类
public class Constant {

    //每页显示条数
    public static final int PAGE_SIZE = 15;
    //显示开始的页数
    public static final int START_INDEX = 1;
    //要选择照片的方法
    public static final int TAKE_PICTURE_FROM_GALLERY = 200;
    //要打开图片的路径
    public static final String FILE_PATH = Environment.getExternalStorageDirectory() + "/syscamera.jpg";
    //要拍照的方法
    public static final int TAKE_PICTURE_FROM_CAMERA = 100;
    /**
     * This key differs from SP_WEB_URL further down, so a value stored under one string cannot be
     * read back under the other.
     */
    public static final String WEB_URL = "webUrl";
    //搜索用的key
    public static final String SEARCH_NAME = "search_name";
    /**
     * This is the companion key to SEARCH_NAME, and the two strings must stay distinct so both
     * values can be carried together.
     */
    public static final String SEARCH_REGION = "search_region";

    //共享文件名
    public static final String SHARE_PREFERENCE = "sp_easyfarmer";
    //是否第一次打开app
    public static final String IS_FIRST_OPEN_APP = "is_first_open_app";
    //共享文件中是否第一次打开广告
    public static final String First_AD_FLAG = "first_ad_flag";
    //sp的key: 用户的登录名
    public static final String SP_USER_USERNAME = "sp_user_username";
    //sp的key：用户的电话号码
    public static final String SP_USER_PHONENUMBER = "sp_user_phonenumber";
    //sp的key: 用户的登录密码
    public static final String SP_USER_PASSWORD = "sp_user_password";
    //sp的key: 用户的token
    public static final String SP_USER_TOKEN = "sp_user_token";
    //sp的key: 用户的公司
    public static final String SP_USER_COMPANY = "sp_user_company";
    //sp的key：用户的地址
    public static final String SP_USER_ADDRESS = "sp_user_address";
    //sp的key: 用户的loginId
    public static final String SP_USER_LOGINID = "sp_user_loginId";
    //sp的key: 用户的角色
    public static final String SP_USER_ROLE = "sp_user_role";
    /**
     * doLogout does not reset this key, so its stored value survives a forced logout.
     */
    public static final String SP_USER_TOTALCOUNT = "sp_user_totalcount";
    //sp的key：用户选择的省信息
    public static final String SP_PROVINCE = "sp_province";
    //sp的key：用户选择的市信息
    public static final String SP_CITY = "sp_city";
    //sp的key：采购需求中收件人名字
    public static final String SP_RECEIVED_USERNAME = "sp_received_username";
    //sp的key：采购需求中收件人电话
    public static final String SP_RECEIVED_PHONENUMBER = "sp_received_phonenumber";
    //sp的key：采购需求中收件人地址
    public static final String SP_RECEIVED_ADDRESS = "sp_received_address";
    //sp的key: 广告图片
    public static final String SP_PIC_URL = "sp_pic_url";
    //sp的key：置顶信息
    public static final String SP_TOP_INFO = "sp_top_info";
    //sp的key：VIP信息
    public static final String SP_VIP_INFO = "sp_vip_info";
    //sp的key: 网页链接
    public static final String SP_WEB_URL = "sp_web_url";
    //sp的key： 关于我们：微信公众号信息
    public static final String SP_US_WECHAT = "sp_aboutus_wechat";
    //sp的key: 关于我们：邮箱地址
    public static final String SP_US_EMAIL = "sp_aboutus_email";
    //sp的key:关于我们：服务协议
    public static final String SP_US_SERVICE_PROTOCAL = "sp_aboutus_protocal";
    //sp的key:关于我们：平台内容介绍
    public static final String SP_US_INTRODUCE = "sp_aboutus_introduce";
    //sp的key: SP_US_WECHAT_IMG 二维码图片
    public static final String SP_US_WECHAT_IMG = "sp_aboutus_wechat_img";
    //是否是修改信息，还是发布的拍照与选择
    public static final String IS_PUBLISH = "isPublish";
    //广告文件存储的文件夹名
    public static final String AD_DIR = ".EasyFarmerHide";
    //本地广告文件名字
    public static final String IMG_NAME = "Ad.jpg";

    //普通批发中使用
    public static final int TAKE_COMPANY_PICTURE_FROM_GALLERY = 600;
    //拍照选择的公司
    public static final int TAKE_COMPANY_PICTURE_FROM_CAMERA = 500;
    //普通批发中使用
    public static final int DELETE_IMAGE = 300;
    //删除选择公司的图片
    public static final int DELETE_COMPANY_IMAGE = 400;

    //缓存采购需求列表的文件名：
    public static final String CACHE_BUYER_SEARCH_PRODUCT_LIST = "BuyerSearchProductList";
    //缓存种植发布管理列表的文件名
    public static final String CACHE_I_HAVE_PLANT_LIST = "IHavePlantListActivity";
    //缓存我发布的产品的文件名：
    public static final String CACHE_AFTER_PUBLISH_PRODUCT_LIST = "AfterPublishProductListActivity";
    //缓存我发布的采购需求的文件名：
    public static final String CACHE_AFTER_PUBLISH_REQUEST_LIST = "AfterPublishRequestListActivity";
    //缓存国际采购---种植的购买管理的文件名
    public static final String CACHE_INTERNATIONAL_PLANT_PRODUCT_LIST = "InternationalPlantProductList";
    //缓存国际采购---种植的发布管理的文件名
    public static final String CACHE_INTERNATIONAL_AFTER_PUBLISH_PRODUCT_LIST = "InternationalAfterPublishProductListActivity";
    //缓存国际采购—养殖的购买管理的文件名
    public static final String CACHE_INTERNATIONAL_RAISE_PRODUCT_LIST = "InternationalRaiseProductList";
    //缓存国际采购 -- 我要采购中需求列表
    public static final String CACHE_INTERNATIONAL_SEARCH_PRODUCT_LIST = "InternationalSearchProductList";
    //缓存国际采购发布需求管理的文件名
    public static final String CACHE_INTERNATIONAL_AFTER_PUBLISH_REQUEST_LIST = "InternationalAfterPublishRequestListActivity";
    //缓存国际采购一我要采购的文件名
    public static final String CACHE_INTERNATIONAL_I_WANT_BUY = "InternationalIWantBuy";
    //缓存我要销售中采购需求列表的文件名：
    public static final String CACHE_SALER_SEARCH_REQUEST_LIST = "SalerSearchRequestList";
    //缓存拼团批发的文件名
    public static final String CACHE_WHOLESALERS = "wholesalers";
    //缓存批发的种植的项目
    public static final String CACHE_PLANT = "plant";
    //缓存批发的养殖的项目
    public static final String CACHE_RAISE = "raise";
    //缓存拼团批发列表信息
    public static final String CACHE_WHOLESALERS_LIST = "WholesalersListActivity";
    //缓存我的发布列表信息
    public static final String CACHE_MY_PUBLISH_LIST = "MyPublishFragment";
    //缓存我的收藏列表信息
    public static final String CACHE_MY_COLLECTION_LIST = "MyCollectFragment";
    //缓存养殖发布管理信息
    public static final String CACHE_I_HAVE_RAISE_LIST = "IHaveRaiseListActivity";

    //广播action
    public static final String BROADCAST_IS_LOGIN_ACTION = "com.zalrinex.easyfarmer.islogin.action";
    /**
     * Its action string is distinct from BROADCAST_IS_LOGIN_ACTION, so a receiver filtering on one
     * does not get the other.
     */
    public static final String BROADCAST_CHANGE_AVATOR = "com.zalrinex.easyfarmer.change.avator";


    //界面中传给手机号填写界面的值
    public static String WHAT_ATY;
    //国际交易发布 通过listview的变化回调来刷新
    public static final String BUYER_PUBLISH_REQUEST_ACTIVITY = "buyer_publish_request_activity";
    /**
     * Each screen tag must keep a unique string value, because code comparing tags by value can
     * only tell the screens apart while they differ.
     */
    public static final String INTERNATIONAL_PUBLISH_PRODUCT_ACTIVITY = "international_publish_product_activity";
    /**
     * This is the request counterpart of the product tag above.
     */
    public static final String INTERNATIONAL_PUBLISH_REQUEST_ACTIVITY = "international_publish_request_activity";
    //用户个人信息
    public static final String PERSONAL_INFO_ACTIVITY = "personal_info_activity";
    //我的发布管理--我要种养界面
    public static final String I_HAVE_PLANT_ACTIVITY = "i_have_plant_activity";
    /**
     * This is the raise counterpart of I_HAVE_PLANT_ACTIVITY.
     */
    public static final String I_HAVE_RAISE_ACTIVITY = "i_have_raise_activity";
    /**
     * Not final and not volatile, and false until first set. turnToLoginActivity writes it just
     * before starting the login screen, with doLogout passing true.
     */
    public static boolean isNormalProductType;

    //屏幕宽度
    public static int SCREEN_WIDTH;
    //屏幕高度
    public static int SCREEN_HEIGHT;

    //全局的url请求地址
    public static final String SERVER_URL = "https://app.example/EasyFarmer/";
    /**
     * Image and notification addresses are kept separate from SERVER_URL, so they can point
     * elsewhere. requestHTTPCheckAgentViewTime builds its address by appending an endpoint name to
     * SERVER_URL, so the API base must end with a slash.
     */
    public static final String IMAGE_SERVER_URL = "http://app.example/EasyFarmer/";
    /**
     * Same base as IMAGE_SERVER_URL, kept as its own constant so the two can change independently.
     */
    public static final String NOTIFY_URL = "http://app.example/EasyFarmer/";

    /**
     * The operation codes run 1 to 5 with no gaps or repeats, so each entry can be told apart by
     * its number.
     */
    public static final int OP_CLICK_MY_COLLECTION = 1;
    /**
     * Next in the 1 to 5 sequence, after the collection entry.
     */
    public static final int OP_CLICK_MY_PUBLISH = 2;
    /**
     * Keep the personal-information code distinct from its neighbours in this sequence.
     */
    public static final int OP_CLICK_MY_INFORMATION = 3;
    /**
     * The advice entry takes code 4.
     */
    public static final int OP_CLICK_MY_ADVICE = 4;
    /**
     * The message entry takes the last code, 5.
     */
    public static final int OP_CLICK_MY_MESSAGE = 5;

    //添加微信支付开始：
    public static final String APP_ID = "YOUR_WECHAT_APP_ID"; // 不同项目这里填的应用id不一样。需要修改！！
    //添加微信支付结束：

    //对网络返回的状态码：此处为自己定的状态码，和与服务器统一定义的状态码
    //是和服务器交互后，服务器返回的code状态码
    //表示服务器请求成功
    public static final int REQUEST_SUCCESS_CODE = 200;
    //表示服务器端returnValue的值非法
    public static final int REQUEST_NOT_PERMISSION_CODE = 10003;
    //表示服务器端认为登陆的token过期，需要重新登陆
    public static final int REQUEST_ERROR_TOKEN_CODE = 10004;
    //操作失败,一般出现在额度已经用完,返回首页
    public static final int REQUEST_ERROR_OPERATION_FAILURE = 10017;
    //需要付费
    public static final int REQUEST_ERROR_NEED_PAY = 11005;
    /**
     * These status codes are compared with the JSON status parsed in requestHTTPCheckAgentViewTime
     * and are mapped by dealPayMessage. 10004 triggers doLogout, 11005 opens pay kind "2" and
     * 11014 opens pay kind "5".
     */
    public static final int REQUEST_PLANT_RAISE_ERROR_NEED_PAY = 11014;

    //和服务器无关的状态码
    //用户帐号在别处登录
    public static final String ERROR_TOKEN = "该帐号已在其他地方登录";
    //服务器出现异常
    public static final String ERROR_SERVER = "与服务器连接出现异常";
    /**
     * 我要批发拼团中种植的还是养殖的
     */
    public static final String PLANT_OR_RAISE = "plant_or_raise";
    /**
     * Holds the same string as CACHE_PLANT, so the two values are interchangeable wherever either
     * is used.
     */
    public static final String PLANT = "plant";
    /**
     * Holds the same string as CACHE_RAISE.
     */
    public static final String RAISE = "raise";

    /**
     * 供需类型与种养类型
     */
    public static final String SUBORDINATE_PRODUCT = "供给";
    /**
     * These constants hold Chinese text rather than codes, so any comparison against them must use
     * exactly the same characters.
     */
    public static final String SUBORDINATE_REQUEST = "需求";
    /**
     * This is a single-character plant marker, paired with TYPE_RAISE.
     */
    public static final String TYPE_PLANT = "种";
    /**
     * This is the single-character raise marker.
     */
    public static final String TYPE_RAISE = "养";

    //发布批发中的code
    //发布批发中
    //从拍照中获取图片
    public static final int TAKE_PICTURE_FROM_CAMERA_WHOLESALER_PUBLISH = 801;
    //从相册获取图片
    public static final int TAKE_PICTURE_FROM_GALLERY_WHOLESALER_PUBLISH = 802;
    //删除图片
    public static final int DELETE_IMAGE_WHOLESALER_PUBLISH = 803;

    //发布批发中的code
    //详细信息中
    //从拍照中获取图片
    public static final int TAKE_PICTURE_FROM_CAMERA_WHOLESALER_PUBLISH_DETAIL = 901;
    //从相册获取图片
    public static final int TAKE_PICTURE_FROM_GALLERY_WHOLESALER_PUBLISH_DETAIL = 902;
    //删除图片
    public static final int DELETE_IMAGE_WHOLESALER_PUBLISH_DETAIL = 903;

    //个人信息发布批发中的code
    //从拍照中获得图片
    public static final int TAKE_PICTURE_FROM_CAMERA_WHOLESALER_PERSONINFO = 701;
    //从相册获得图片
    public static final int TAKE_PICTURE_FROM_GALLERY_WHOLESALER_PERSONINFO = 702;
    //删除图片
    public static final int DELETE_IMAGE_WHOLESALER_PERSONINFO = 703;

    //发布批发的activity名字
    //个人信息
    public static final String WHOLESALER_PUBLISH_PERSON_INFO_ACTIVITY = "wholesaler_publish_person_info_activity";
    /**
     * This is the publish-screen counterpart of WHOLESALER_PUBLISH_PERSON_INFO_ACTIVITY, and its
     * value must stay distinct from that tag.
     */
    public static final String WHOLESALER_PUBLISH_PUBLISH_ACTIVITY = "wholesaler_publish_publish_activity";
}
