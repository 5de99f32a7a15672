/*
 * Drives the app's personal-area screens (my publications, my collections, messages and chat,
 * feedback, logistics) under Robolectric against a local HTTP server reached through AppRun and
 * the system property easyfarmer.server. Each test first creates its own accounts, publications,
 * purchases and collections with direct server posts, or logs in through the app with me(). It
 * then opens a screen the way a user would, through fromCentre or a home screen, and checks rows,
 * started intents, toasts and SharedPreferences values. Helpers share one convention: await, tab
 * and awaitToast poll through AppRun.waitFor, and started takes the next started intent off the
 * shadow's queue, so each launch can be checked only once. Failure cases point easyfarmer.server
 * at a port with nothing listening and always restore it afterwards.
 */
package com.zalrinex.easyfarmer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalrinex.easyfarmer.imagescale.ImagePagerActivity;
import com.zalrinex.easyfarmer.model.AgentPublishListBean;
import com.zalrinex.easyfarmer.model.Requirement;
import com.zalrinex.easyfarmer.model.Supply;
import com.zalrinex.easyfarmer.ui.AgriculturalProductsActivity;
import com.zalrinex.easyfarmer.ui.ChatActivity;
import com.zalrinex.easyfarmer.ui.IHavePlantActivity;
import com.zalrinex.easyfarmer.ui.InternationalPublishProductActivity;
import com.zalrinex.easyfarmer.ui.InternationalPublishRequestActivity;
import com.zalrinex.easyfarmer.ui.LoginActivity;
import com.zalrinex.easyfarmer.ui.LogisticsActivity;
import com.zalrinex.easyfarmer.ui.MainActivity;
import com.zalrinex.easyfarmer.ui.MessageListActivity;
import com.zalrinex.easyfarmer.ui.MyWholesalersPublishDetailActivity;
import com.zalrinex.easyfarmer.ui.PayActivity;
import com.zalrinex.easyfarmer.ui.PayForToTopActivity;
import com.zalrinex.easyfarmer.ui.PersonalCenterActivity;
import com.zalrinex.easyfarmer.ui.PublishRequestActivity;
import com.zalrinex.easyfarmer.ui.SuggestActivity;
import com.zalrinex.easyfarmer.ui.WholesalersDetailActivity;
import com.zalrinex.easyfarmer.util.JsonUtil;
import com.zalrinex.easyfarmer.util.MD5;
import com.zalrinex.easyfarmer.util.SPUtil;
import com.zalrinex.easyfarmer.widget.RefreshListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 12: my publications, my collections, messages and chat, feedback and logistics, opened where the app opens
 * them (personal centre, agricultural products), against the backend replacement. A tall screen keeps the rows
 * of a list on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class PersonalAreaJobsTest {

    /**
     * One password for every account; server-side calls send its MD5 hex, while me() hands the
     * plain text to AppRun.logIn.
     */
    private static final String PW = "pw123456";

    /**
     * Rule supplied by AppRun and applied to every test in the class.
     */
    @Rule
    public final TestRule noCleartext = AppRun.noCleartextRequests();

    @Before
    public void setUp() {
        // Granting CALL_PHONE lets the dial buttons produce the ACTION_CALL intents several tests
        // assert.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The ImageLoader singleton outlives each test in the process, so it is configured only
        // the first time.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        }
    }

    // ------------------------------------------------------------------ helpers

    private static String data(String response, String key) {
        // Replies nest their payload under "data", so two lookups are needed, e.g. a login reply
        // yields data.loginId for key "loginId".
        return JsonUtil.getJsonValueByKey(JsonUtil.getJsonValueByKey(response, "data"), key);
    }

    /** Another person, registered and logged in on the server only: {loginId, token}. */
    private static String[] other(String phone) {
        // Runs the full sign-up sequence the server expects: ask for a code, check it with the
        // code the server issued for that phone, register, then log in.
        AppRun.post("getValidateCode", "phoneNum", phone);
        AppRun.post("checkValidateCode", "phoneNum", phone, "validateCode", AppRun.server().validateCode(phone));
        // The login name is built from the phone's last four digits: "13500000016".substring(7) is
        // "0016", giving "用户0016", the name the tests later look for on screen.
        AppRun.post("register", "phoneNum", phone, "loginName", "用户" + phone.substring(7), "loginPwd", MD5.hex_md5(PW));
        String r = AppRun.post("login", "phoneNum", phone, "loginPwd", MD5.hex_md5(PW));
        return new String[] {data(r, "loginId"), data(r, "token")};
    }

    /** The user of the app, logged in through LoginActivity: {loginId, token}. */
    private static String[] me(String phone) {
        // Logs in through the app's own screen, so the id and token come back from what the app
        // stored in SharedPreferences rather than from a server reply.
        AppRun.logIn(phone, PW);
        Context c = RuntimeEnvironment.getApplication();
        return new String[] {SPUtil.get(c, "sp_user_loginId", 0).toString(), SPUtil.get(c, "sp_user_token", "").toString()};
    }

    /** Publishes as the app's publish screens do (multipart with one photo); returns the new id. */
    private static String publish(String[] u, String path, String type, String name) throws IOException {
        // Name/value pairs alternate, which the loop below walks two at a time; every field used
        // by any of the four publish paths is sent so one body serves domestic and international,
        // supply and demand alike.
        String[] kv = {"userId", u[0], "token", u[1], "type", type, "productType", type, "productName", name,
                "number", "100斤", "mutureTime", "2025年09月上旬", "provinces", "福建省", "citys", "厦门市", "mark", "无",
                "remark", "无", "country", "美国", "companyName", "农场"};
        // Fixed multipart boundary; each part opens with "--" plus it and the body closes with
        // "--" plus it plus "--".
        String b = "j12boundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < kv.length; i += 2) {
            body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\"\r\n\r\n" + kv[i + 1]
                    + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // The single file part is named fileUp and carries an 8x8 RGB JPEG encoded by ImageIO
        // straight into the body.
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"fileUp\"; filename=\"a.jpg\"\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", body);
        body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // Server URL read on each call, e.g. path "supplyRelease" goes to
        // <easyfarmer.server>/EasyFarmer/supplyRelease; tests that swap the property change where
        // this points.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("easyfarmer.server") + "/EasyFarmer/" + path)
                .openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        c.getOutputStream().write(body.toByteArray());
        // Reading the input stream sends the request and waits for the reply.
        String r = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // International paths start with "exIm" and answer with exImProductId; e.g.
        // "exImSupplyRelease" reads exImProductId, while "requireRelease" reads productId.
        return data(r, path.startsWith("exIm") ? "exImProductId" : "productId");
    }

    /** A paid agent service (orderType, count, yuan, type), paid by the test's own call. */
    private static void buy(String phone, String[] u, String orderType, String count, String fee, String type) {
        // The order is created through the app's pay endpoint, then marked paid directly on the
        // server using the newest order id for that phone; the assertion fails if no order was
        // marked.
        AppRun.post("alipayPayAgent", "userId", u[0], "orderType", orderType, "agentCount", count, "payFee", fee, "type", type);
        assertTrue(AppRun.server().markOrderPaid(AppRun.server().lastOrderId(phone)));
    }

    /** A first-level dealer card of the user, membership bought first; returns its agentId. */
    private static String dealer(String phone, String[] u, String products) {
        buy(phone, u, "2", "1", "99", "1");
        // topFlag "0" posts the card without putting it on top; the new agentId is read from the
        // reply.
        return data(AppRun.post("agentInfoRelease", "userId", u[0], "token", u[1], "type", "1", "identity", "1",
                "provinces", "福建省", "citys", "厦门市", "productName", products, "remark", "无", "topFlag", "0"), "agentId");
    }

    /** Chat text from another chat user (the chat stand-in serves both ends in this process). */
    private static void chatFrom(String from, String to, String text) {
        // Login results are not checked, so the callback does nothing.
        EMCallBack ignore = new EMCallBack() {
            public void onSuccess() {
            }

            public void onError(int code, String message) {
            }

            public void onProgress(int progress, String status) {
            }
        };
        // The order matters: log in as the sender to send, then log back in as the recipient so
        // the app's chat session ends up as the recipient again for the screens under test.
        EMChatManager.getInstance().login(from, "x", ignore);
        EMChatManager.getInstance().sendTextMessage(to, text);
        EMChatManager.getInstance().login(to, "x", ignore);
    }

    /**
     * Starts a fresh personal centre, taps the entry text and returns the screen it launched; the
     * entry text is the failure message when nothing opened.
     */
    private static Activity fromCentre(String entry) {
        PersonalCenterActivity centre = AppRun.start(PersonalCenterActivity.class, new Intent());
        AppRun.clickText(centre, entry);
        Activity a = AppRun.next(centre);
        assertNotNull(entry, a);
        return a;
    }

    /**
     * True when any view under root shows exactly findable text through AppRun.withText.
     */
    private static boolean shows(View root, String text) {
        return AppRun.withText(root, text) != null;
    }

    private static boolean shows(Activity a, String text) {
        return shows(a.getWindow().getDecorView(), text);
    }

    /**
     * Fails with a description of the screen when AppRun.waitFor reports the text never appeared.
     */
    private static void await(Activity a, String text) {
        assertTrue("no " + text + " in " + AppRun.describe(a), AppRun.waitFor(() -> shows(a, text)));
    }

    /**
     * Switching tabs starts a load, so the tab is clicked and then the text expected from that
     * load is awaited.
     */
    private static void tab(Activity a, String tab, String text) {
        AppRun.clickText(a, tab);
        await(a, text);
    }

    /** The list row showing the text, or null. */
    private static View row(ListView list, String text) {
        // Only rows currently laid out as children are searched; a row scrolled out of view is not
        // found and null comes back.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The assertion names the missing row before the button inside it is clicked.
     */
    private static void clickInRow(ListView list, String rowText, int id) {
        assertNotNull(rowText, row(list, rowText));
        row(list, rowText).findViewById(id).performClick();
    }

    private static void tapRow(ListView list, String rowText) {
        View r = row(list, rowText);
        assertNotNull(rowText, r);
        // Item clicks go through the list with the row's real position and item id, so the list's
        // OnItemClickListener fires as on a tap; clicking the row view itself would not do that.
        int position = list.getPositionForView(r);
        list.performItemClick(r, position, list.getItemIdAtPosition(position));
    }

    /** Clicks the view with that text in a popup window over the activity. */
    private static void clickInPopup(Activity a, String text) {
        // Popups are separate windows added through the window manager, not part of the activity's
        // decor view, so each added root view is searched in turn.
        ShadowWindowManagerImpl wm = Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            if (shows(v, text)) {
                AppRun.click(AppRun.withText(v, text));
                return;
            }
        }
        throw new AssertionError("no popup with " + text);
    }

    /** The screen started last (consumed), which must be of that type. */
    private static Intent started(Activity a, Class<?> type) {
        // Takes the intent off the queue, so a second call sees the launch after it; a missing
        // launch compares the expected class name with null and fails.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), i == null ? null : i.getComponent().getClassName());
        return i;
    }

    private static Intent awaitStarted(Activity a, Class<?> type) {
        // AppRun.waitStarted leaves the intent queued, which is why started() can still take and
        // check it.
        AppRun.waitStarted(a);
        return started(a, type);
    }

    private static void awaitToast(String text) {
        // The message shows the latest toast text actually seen, to tell a wrong toast from none.
        assertTrue("toast " + ShadowToast.getTextOfLatestToast(),
                AppRun.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    // ------------------------------------------------------------------ my publications

    @Test
    public void myPublicationsShowEachTabEditOpensTheRightScreenAndDeleteRemovesTheRow() throws Exception {
        // Four publications, one per publish path, give both the product tab and the demand tab
        // one domestic and one international row.
        String[] me = me("13500000001");
        AppRun.server().setRole("13500000001", "2");
        publish(me, "supplyRelease", "种", "白菜");
        publish(me, "exImSupplyRelease", "种", "大豆");
        publish(me, "requireRelease", "养", "生猪");
        publish(me, "exImRequireRelease", "种", "小麦");
        Activity a = fromCentre("我的发布");
        await(a, "尚未发布任何产品"); // the dealer tab first
        AppRun.clickText(a, "产品");
        Thread.sleep(1000); // the products arrive after the tab is left
        tab(a, "需求", "生猪");
        assertFalse(shows(a, "白菜"));

        tab(a, "产品", "白菜");
        ListView products = a.findViewById(R.id.rlv_mypublishfragment_product);
        // Domestic rows show the planting area and a top button; international rows show the
        // import/export country and no top button.
        assertTrue(shows(row(products, "白菜"), "种植区域：福建省厦门市") && shows(row(products, "白菜"), "置顶"));
        assertTrue(shows(row(products, "大豆"), "进出口地：美国") && !shows(row(products, "大豆"), "置顶"));
        // Edit chooses the screen by row kind: a domestic supply opens IHavePlantActivity with the
        // Supply extra, an international one opens InternationalPublishProductActivity.
        clickInRow(products, "白菜", R.id.my_publish_edit);
        assertEquals("白菜", ((Supply) started(a, IHavePlantActivity.class).getSerializableExtra("supply")).productName);
        clickInRow(products, "大豆", R.id.my_publish_edit);
        Intent intl = started(a, InternationalPublishProductActivity.class);
        assertEquals("plant", intl.getStringExtra("plant_or_raise"));
        assertEquals("大豆", ((Supply) intl.getSerializableExtra("supply")).productName);

        tab(a, "需求", "生猪");
        ListView demands = a.findViewById(R.id.rlv_mypublishfragment_request);
        assertTrue(shows(row(demands, "生猪"), "养殖区域：福建省厦门市") && shows(row(demands, "小麦"), "进出口地：美国"));
        clickInRow(demands, "生猪", R.id.my_publish_edit);
        Intent request = started(a, PublishRequestActivity.class);
        // plant_or_raise follows the publish type: 生猪 was published as 养 and gives "raise", while
        // 小麦 and 大豆 were 种 and give "plant".
        assertEquals("raise", request.getStringExtra("plant_or_raise"));
        assertEquals("生猪", ((Requirement) request.getSerializableExtra("requirement")).productName);
        clickInRow(demands, "小麦", R.id.my_publish_edit);
        Intent intlRequest = started(a, InternationalPublishRequestActivity.class);
        assertEquals("plant", intlRequest.getStringExtra("plant_or_raise"));
        assertEquals("小麦", ((Requirement) intlRequest.getSerializableExtra("requirement")).productName);

        // Delete asks for confirmation in a popup; only the confirmed row leaves, so 小麦 is still
        // shown afterwards.
        clickInRow(demands, "生猪", R.id.my_publish_delete);
        clickInPopup(a, "删除本条发布");
        awaitToast("删除成功");
        assertTrue(AppRun.waitFor(() -> !shows(a, "生猪")));
        assertTrue(shows(a, "小麦"));
        clickInRow(demands, "小麦", R.id.my_publish_delete);
        clickInPopup(a, "删除本条发布");
        await(a, "尚未发布任何需求");
        // The server is asked directly (page 1, size 15) to confirm both demand rows are gone, not
        // just hidden on screen.
        assertEquals("[]", data(AppRun.post("exImMyPublish", "userId", me[0], "token", me[1],
                "productSubordinate", "需求", "page", "1", "size", "15"), "publishList"));
    }

    @Test
    public void puttingADomesticRowOnTopSpendsACredit() throws IOException {
        // Domestic top with a credit: the credit is spent on the server and locally and no pay
        // screen opens.
        String phone = "13500000003";
        me(phone);
        // Buys a one-month top package and marks it paid on the server.
        AppRun.post("payRequest", "phoneNum", phone, "productType", "0", "countMonth", "1", "total_fee", "1");
        assertTrue(AppRun.server().markOrderPaid(AppRun.server().lastOrderId(phone)));
        String[] me = me(phone); // the credit comes with the next login
        publish(me, "supplyRelease", "种", "番茄");
        Activity a = fromCentre("我的发布");
        // SharedPreferences hold one credit before the tap; the assertion after the toast shows it
        // dropped to zero.
        assertEquals(1, SPUtil.get(a, "sp_user_totalcount", 0));
        await(a, "尚未发布任何产品");
        tab(a, "产品", "番茄");
        clickInRow(a.findViewById(R.id.rlv_mypublishfragment_product), "番茄", R.id.my_publish_top);
        awaitToast("置顶成功");
        assertEquals(0, SPUtil.get(a, "sp_user_totalcount", 0));
        // The server's own list now marks the row as on top.
        assertTrue(AppRun.post("exImMyPublish", "userId", me[0], "token", me[1], "productSubordinate", "供给",
                "page", "1", "size", "15").contains("\"topMark\":\"1\""));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void topRulesNoCreditOrAStaleOneGoesToPayOnceAndATopRowSaysSo() throws IOException {
        String phone = "13500000004";
        String[] me = me(phone);
        String id = publish(me, "supplyRelease", "种", "茄子");
        Activity a = fromCentre("我的发布");
        await(a, "尚未发布任何产品");
        tab(a, "产品", "茄子");
        ListView products = a.findViewById(R.id.rlv_mypublishfragment_product);
        // Top rules: with no credit the top button leads to payment once per quick tap; a local
        // credit the server refuses also leads to payment; a row already on top only gets a toast.
        clickInRow(products, "茄子", R.id.my_publish_top);
        clickInRow(products, "茄子", R.id.my_publish_top); // a second tap at once is ignored
        // The pay screen receives the row's product id as an int, parsed here from the id string
        // publish() returned.
        assertEquals(Integer.parseInt(id), awaitStarted(a, PayForToTopActivity.class).getIntExtra("productId", 0));
        // After settling, an empty queue proves the second tap started nothing.
        AppRun.settle(500);
        assertNull(shadowOf(a).getNextStartedActivity());

        SPUtil.put(a, "sp_user_totalcount", 1); // a credit the server no longer has: topPublish answers 10026
        // Each later tap is preceded by a two-second clock jump, so it is not dropped like the
        // second tap above.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        clickInRow(products, "茄子", R.id.my_publish_top);
        awaitStarted(a, PayForToTopActivity.class);

        // A paid credit plus a direct topPublish put the row on top on the server before the app
        // is tapped again.
        AppRun.post("payRequest", "phoneNum", phone, "productType", "0", "countMonth", "1", "total_fee", "1");
        AppRun.server().markOrderPaid(AppRun.server().lastOrderId(phone));
        AppRun.post("topPublish", "userId", me[0], "token", me[1], "productId", id); // on top: checkPlaceTop 10015
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        clickInRow(products, "茄子", R.id.my_publish_top);
        awaitToast("该信息已经置顶");
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void myDealerPostOpensForEditing() {
        // A dealer card of the user's own opens in the edit detail screen with its bean.
        String[] me = me("13500000005");
        dealer("13500000005", me, "化肥 农药");
        Activity a = fromCentre("我的发布");
        await(a, "化肥 农药");
        ListView dealers = a.findViewById(R.id.rlv_mypublishfragment_wholesalers);
        // The owner's name is hidden until the card is expanded by tapping list_ll_item.
        assertFalse(shows(a, "用户0005"));
        row(dealers, "化肥 农药").findViewById(R.id.list_ll_item).performClick();
        assertTrue(AppRun.waitFor(() -> row(dealers, "用户0005") != null));
        row(dealers, "用户0005").findViewById(R.id.rl_content).performClick();
        Activity detail = AppRun.next(a);
        assertTrue(detail instanceof MyWholesalersPublishDetailActivity);
        AgentPublishListBean bean = (AgentPublishListBean) detail.getIntent().getSerializableExtra("agentPublishListBean");
        assertEquals("化肥 农药", bean.getProductName());
        // The detail screen stays open for the owner's card.
        assertFalse(detail.isFinishing());
    }

    // ------------------------------------------------------------------ my collections

    @Test
    public void myCollectionsShowTheRowsWithTheirActionsAndDeleteOne() throws IOException {
        // Another user publishes three products; the app user collects them, and the tests check
        // each row's actions and deleting one.
        String[] seller = other("13500000016");
        AppRun.server().setRole("13500000016", "2");
        String plant = publish(seller, "supplyRelease", "种", "荔枝");
        String intl = publish(seller, "exImSupplyRelease", "养", "三文鱼");
        String demand = publish(seller, "requireRelease", "种", "稻谷");
        String[] me = me("13500000006");
        // Domestic rows are collected by productId, international ones by exImProductId through
        // their own endpoint.
        AppRun.post("addCollection", "userId", me[0], "token", me[1], "productId", plant);
        AppRun.post("addCollectionExIm", "userId", me[0], "token", me[1], "exImProductId", intl);
        AppRun.post("addCollection", "userId", me[0], "token", me[1], "productId", demand);
        Activity a = fromCentre("我的收藏");
        await(a, "尚未收藏任何需求"); // the dealer tab first

        tab(a, "需求", "需求稻谷");
        // Dialling from a demand row without the service leads to PayActivity with these order
        // extras and a toast.
        row(a.findViewById(R.id.rlv_mycollectfragment_request), "需求稻谷").findViewById(R.id.list_iv_dial).performClick();
        Intent pay = awaitStarted(a, PayActivity.class);
        assertEquals("40", pay.getStringExtra("payOrderType"));
        assertEquals("12", pay.getStringExtra("type"));
        awaitToast("开通服务后才能查看联系方式");

        tab(a, "产品", "荔枝 100斤");
        ListView list = a.findViewById(R.id.rlv_mycollectfragment_product);
        View open = row(list, "三文鱼"); // newest first; the first row starts open
        // The open row shows the seller's name, phone and country; the closed 荔枝 row hides the
        // phone.
        assertTrue(shows(open, "用户0016") && shows(open, "13500000016") && shows(open, "美国"));
        assertFalse(shows(row(list, "荔枝 100斤"), "13500000016"));
        ((GridView) open.findViewById(R.id.list_gv_image)).performItemClick(null, 0, 0);
        Intent photos = started(a, ImagePagerActivity.class);
        assertTrue(((List<?>) photos.getSerializableExtra("image_urls")).get(0).toString().startsWith("upload/"));
        open.findViewById(R.id.list_iv_msg).performClick();
        // The message icon starts an SMS to the seller's phone.
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13500000016", sms.getDataString());
        open.findViewById(R.id.list_iv_share).performClick();
        assertNull(shadowOf(a).getNextStartedActivity()); // WeChat is not installed: nothing opens
        // Dialling before the purchase leads to payment with type "14"; after buy() with that type
        // the same tap places a call.
        open.findViewById(R.id.list_iv_dial).performClick();
        assertEquals("14", awaitStarted(a, PayActivity.class).getStringExtra("type"));
        buy("13500000006", me, "40", "2", "10", "14");
        open.findViewById(R.id.list_iv_dial).performClick();
        // waitStarted leaves the call intent queued, so getNextStartedActivity on the next line
        // still returns it.
        Intent call = AppRun.waitStarted(a);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13500000016", shadowOf(a).getNextStartedActivity().getDataString());
        open.findViewById(R.id.list_iv_leave_msg).performClick();
        // Leaving a message opens the chat with the seller's login id and stores the seller's name
        // for the chat title.
        assertEquals(seller[0], awaitStarted(a, ChatActivity.class).getStringExtra("userId"));
        assertEquals("用户0016", SPUtil.get(a, "sp_received_username", ""));

        assertEquals(View.GONE, open.findViewById(R.id.my_collect_delete).getVisibility());
        tapRow(list, "三文鱼"); // closing the open row shows its delete icon
        assertTrue(AppRun.waitFor(() -> row(list, "三文鱼").findViewById(R.id.my_collect_delete).isShown()));
        clickInRow(list, "三文鱼", R.id.my_collect_delete);
        clickInPopup(a, "删除本条收藏");
        awaitToast("删除成功");
        assertTrue(AppRun.waitFor(() -> !shows(a, "三文鱼")));
        assertTrue(shows(a, "荔枝 100斤"));
    }

    @Test
    public void aCollectedDealerOpensAndCanBeDeleted() {
        String[] seller = other("13500000018");
        String agentId = dealer("13500000018", seller, "饲料");
        String[] me = me("13500000008");
        // A purchase is made before collecting the other user's dealer card.
        buy("13500000008", me, "4", "3", "10", "1");
        AppRun.post("addCollectionAgent", "userId", me[0], "token", me[1], "collectAgentId", agentId,
                "collectLoginId", seller[0], "type", "1");
        Activity a = fromCentre("我的收藏");
        await(a, "饲料");
        ListView list = a.findViewById(R.id.rlv_mycollectfragment_wholesaler);
        row(list, "饲料").findViewById(R.id.list_ll_item).performClick();
        assertTrue(AppRun.waitFor(() -> row(list, "用户0018") != null));
        row(list, "用户0018").findViewById(R.id.rl_content).performClick();
        Activity detail = AppRun.next(a);
        assertTrue(detail instanceof WholesalersDetailActivity);
        // The detail screen gets the owner's login id and the card type "1" given at collection
        // time.
        assertEquals(seller[0], detail.getIntent().getStringExtra("userId"));
        assertEquals("1", detail.getIntent().getStringExtra("type"));
        await(detail, "用户0018");

        clickInRow(list, "饲料", R.id.my_collect_delete);
        clickInPopup(a, "删除本条收藏");
        awaitToast("删除成功");
        // With its only card deleted, the dealer tab shows its empty panel, whose text is the one
        // awaited when the screen first opened.
        await(a, "尚未收藏任何需求");
    }

    // ------------------------------------------------------------------ messages and chat

    @Test
    public void messagesListTheConversationsAndOpenTheChat() {
        String[] writer = other("13500000019");
        String[] me = me("13500000009");
        // checkMsg from the writer to the app user creates the conversation row marked 新消息 with
        // the writer's phone.
        AppRun.post("checkMsg", "userId", writer[0], "token", writer[1], "msgUserId", me[0]);
        Activity a = fromCentre("我的留言");
        await(a, "用户0019");
        ListView list = a.findViewById(R.id.lv_msg_detail);
        assertTrue(shows(row(list, "用户0019"), "新消息") && shows(row(list, "用户0019"), "13500000019"));

        String[] second = other("13500000029"); // a new chat message reloads the list
        AppRun.post("checkMsg", "userId", second[0], "token", second[1], "msgUserId", me[0]);
        // The second writer's row is absent until a chat message arrives and reloads the list.
        assertFalse(shows(a, "用户0029"));
        chatFrom(second[0], me[0], "还有货吗");
        await(a, "还有货吗");
        assertTrue(shows(row(list, "还有货吗"), "用户0029") && shows(row(list, "还有货吗"), "新消息"));

        // Tapping a conversation opens the chat with the writer's id; the title shows the name and
        // the phone in parentheses.
        tapRow(list, "用户0019");
        Activity chat = AppRun.next(a);
        assertTrue(chat instanceof ChatActivity);
        assertEquals(writer[0], chat.getIntent().getStringExtra("userId"));
        assertTrue(AppRun.describe(chat), shows(chat, "用户0019") && shows(chat, "(13500000019 )"));
        ((TextView) chat.findViewById(R.id.et_chat_content)).setText("明天有"); // the reply is new for the writer
        chat.findViewById(R.id.btn_chat_send).performClick();
        // Logging in as the writer on the app shows the reply in their own list, marked new.
        me("13500000019");
        Activity theirs = fromCentre("我的留言");
        await(theirs, "明天有");
        assertTrue(shows(row(theirs.findViewById(R.id.lv_msg_detail), "明天有"), "新消息"));
    }

    @Test
    public void openedFromTheNotificationBackLeadsToMain() {
        // From a notification, back leads to MainActivity; opened normally, back only finishes the
        // screen.
        me("13500000010");
        Intent fromNotice = new Intent(RuntimeEnvironment.getApplication(), MessageListActivity.class)
                .putExtra("isNotification", true);
        MessageListActivity a = AppRun.start(MessageListActivity.class, fromNotice);
        await(a, "暂无留言数据...");
        a.onBackPressed();
        started(a, MainActivity.class);

        // The chat manager's listener list is read by reflection and its size compared after
        // destroy, to check the screen unregisters what it added.
        List<?> chatListeners = ReflectionHelpers.getField(EMChatManager.getInstance(), "listeners");
        int before = chatListeners.size();
        ActivityController<MessageListActivity> plain = Robolectric.buildActivity(MessageListActivity.class).setup();
        plain.get().findViewById(R.id.iv_back).performClick();
        assertTrue(plain.get().isFinishing());
        assertNull(shadowOf(plain.get()).getNextStartedActivity());
        plain.destroy();
        assertEquals("the closed list leaves no chat listener", before, chatListeners.size());
    }

    @Test
    public void chatShowsOwnMessagesAsMeSendsAndReceives() {
        String[] friend = other("13500000021");
        String[] me = me("13500000011");
        chatFrom(friend[0], me[0], "早上好");
        AppRun.post("checkMsg", "userId", friend[0], "token", friend[1], "msgUserId", me[0]);
        Activity messages = fromCentre("我的留言");
        await(messages, "用户0021");
        tapRow(messages.findViewById(R.id.lv_msg_detail), "用户0021");
        Activity chat = AppRun.next(messages);
        ListView lines = chat.findViewById(R.id.lv_chat);
        await(chat, "早上好");
        assertTrue(shows(row(lines, "早上好"), "用户0021"));

        TextView input = chat.findViewById(R.id.et_chat_content);
        chat.findViewById(R.id.btn_chat_send).performClick();
        // An empty input is refused with a toast and nothing is sent.
        assertEquals("留言内容不能为空", ShadowToast.getTextOfLatestToast());
        input.setText("有白菜吗");
        chat.findViewById(R.id.btn_chat_send).performClick();
        await(chat, "有白菜吗");
        // Own lines are labelled 我 and the input is cleared after sending.
        assertTrue(shows(row(lines, "有白菜吗"), "我"));
        assertEquals("", input.getText().toString());

        chatFrom(friend[0], me[0], "有的");
        await(chat, "有的");
        assertTrue(shows(row(lines, "有的"), "用户0021"));
        // A second chat screen with the same intent shows the whole history, both sent and
        // received.
        Activity again = AppRun.start(ChatActivity.class, chat.getIntent());
        await(again, "有的");
        assertTrue(shows(again, "有白菜吗") && shows(again, "早上好"));
    }

    // ------------------------------------------------------------------ feedback and logistics

    @Test
    public void feedbackOpensWithTheBaseBar() {
        // Feedback opens from the centre with the base bar; each bar button is checked for where
        // it leads.
        Activity a = fromCentre("意见反馈");
        assertTrue(a instanceof SuggestActivity);
        assertTrue(shows(a, "意见反馈"));
        a.findViewById(R.id.iv_agricultural_product).performClick();
        started(a, AgriculturalProductsActivity.class);
        a.findViewById(R.id.collection_quit).performClick(); // logged out: the bar offers login
        started(a, LoginActivity.class);
        // Back finishes the screen and also starts the personal centre.
        a.findViewById(R.id.collection_back).performClick();
        assertTrue(a.isFinishing());
        started(a, PersonalCenterActivity.class);
    }

    @Test
    public void logisticsShowsTheHotlinesAndATapCallsOne() {
        AgriculturalProductsActivity home = AppRun.start(AgriculturalProductsActivity.class, new Intent());
        AppRun.clickText(home, "物流");
        Activity a = AppRun.next(home);
        assertTrue(a instanceof LogisticsActivity);
        GridView grid = a.findViewById(R.id.gv_logistics);
        // Ten companies are in the adapter; the wait makes sure all ten are laid out before
        // getChildAt is used.
        assertEquals(10, grid.getAdapter().getCount());
        assertTrue(AppRun.waitFor(() -> grid.getChildCount() == 10));
        ImageView ems = grid.getChildAt(0).findViewById(R.id.iv_grid_image);
        // The first and last cells are identified by the drawable resource they were created from.
        assertEquals(R.drawable.ems, shadowOf(ems.getDrawable()).getCreatedFromResId());
        ImageView best = grid.getChildAt(9).findViewById(R.id.iv_grid_image);
        assertEquals(R.drawable.best_express, shadowOf(best.getDrawable()).getCreatedFromResId());
        ems.performClick();
        started(a, LoginActivity.class); // not logged in yet

        // After login the same taps place calls to each company's hotline.
        me("13500000012");
        ems.performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:11183", call.getDataString());
        best.performClick();
        assertEquals("tel:4009565656", shadowOf(a).getNextStartedActivity().getDataString());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void aSessionTakenElsewhereLogsOutOfEachScreen() {
        String phone = "13500000013";
        // Each screen is checked on a fresh login, then the same phone logs in again on the
        // server, which makes the app's token stale.
        for (String entry : new String[] {"我的发布", "我的收藏", "我的留言"}) {
            me(phone);
            ShadowToast.reset();
            AppRun.post("login", "phoneNum", phone, "loginPwd", MD5.hex_md5(PW)); // another device logs in
            Activity a = fromCentre(entry);
            awaitToast("该帐号在别处登录,您被迫下线");
            // The stale token is cleared; the entry text is the failure message.
            assertEquals(entry, "", SPUtil.get(a, "sp_user_token", ""));
            // Both screens are started on logout, the login screen first and then MainActivity.
            started(a, LoginActivity.class);
            started(a, MainActivity.class);
        }
    }

    @Test
    public void anUnreachableServerShowsThePanelAndATapOnItLoadsAgain() throws IOException {
        String[] me = me("13500000014");
        publish(me, "supplyRelease", "养", "草鱼");
        // The working server URL is kept so it can be restored after each failure.
        String server = System.getProperty("easyfarmer.server");
        for (String entry : new String[] {"我的发布", "我的收藏"}) {
            Activity a = fromCentre(entry);
            // Waits for whichever first-tab text the screen shows; the result is not asserted.
            AppRun.waitFor(() -> shows(a, "尚未发布任何产品") || shows(a, "尚未收藏任何需求"));
            // Port 0 picks a free port; closing the socket leaves nothing listening there, so
            // connections to it are refused.
            try (ServerSocket closed = new ServerSocket(0)) {
                System.setProperty("easyfarmer.server", "http://127.0.0.1:" + closed.getLocalPort());
            }
            try {
                // The tab switch loads from the unreachable port; each screen has its own panel
                // text for the failure.
                tab(a, "产品", entry.equals("我的发布") ? "与服务器连接异常,加载不到我的发布数据" : "与服务器连接异常,加载不到我的收藏数据");
                awaitToast("与服务器连接出现异常");
            } finally {
                System.setProperty("easyfarmer.server", server);
            }
            // A tap on the failure panel reloads: my publications then shows 草鱼, and my
            // collections, having none, shows its empty product text.
            AppRun.click(a.findViewById(entry.equals("我的发布") ? R.id.ll_mypublishfragment_nodata_show
                    : R.id.ll_mycollectfragment_nodata_show));
            await(a, entry.equals("我的发布") ? "草鱼" : "尚未收藏任何产品");
        }
    }

    @Test
    public void theDealerTabOfMyCollectionsLoadsAgainOnATapOnThePanel() throws IOException {
        // The dealer tab's first load fails, and a tap on its panel loads it again once the server
        // is back.
        me("13500000015");
        String server = System.getProperty("easyfarmer.server");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("easyfarmer.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        Activity a;
        try {
            a = fromCentre("我的收藏");
            await(a, "与服务器连接异常,加载不到我的收藏数据");
        } finally {
            System.setProperty("easyfarmer.server", server);
        }
        AppRun.click(a.findViewById(R.id.ll_mycollectfragment_nodata_show));
        await(a, "尚未收藏任何需求");
    }

    @Test
    public void aNextPageThatFailedCanBeAskedForAgain() throws IOException {
        String[] seller = other("13500000017");
        String corn = publish(seller, "supplyRelease", "种", "玉米");
        String[] me = me("13500000007");
        AppRun.post("addCollection", "userId", me[0], "token", me[1], "productId", corn);
        // The app user also publishes 玉米, so both screens have one product row to scroll past.
        publish(me, "supplyRelease", "种", "玉米");
        String server = System.getProperty("easyfarmer.server");
        for (String entry : new String[] {"我的发布", "我的收藏"}) {
            Activity a = fromCentre(entry);
            AppRun.waitFor(() -> shows(a, "尚未发布任何产品") || shows(a, "尚未收藏任何需求"));
            tab(a, "产品", entry.equals("我的发布") ? "玉米" : "玉米 100斤");
            RefreshListView list = a.findViewById(entry.equals("我的发布") ? R.id.rlv_mypublishfragment_product
                    : R.id.rlv_mycollectfragment_product);
            try (ServerSocket closed = new ServerSocket(0)) {
                System.setProperty("easyfarmer.server", "http://127.0.0.1:" + closed.getLocalPort());
            }
            try {
                list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // scrolled to the end
                awaitToast("与服务器连接出现异常");
            } finally {
                System.setProperty("easyfarmer.server", server);
            }
            // With the server restored, the same end-of-list event sends the page request again,
            // and the toast confirms it was answered with no more rows.
            list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            awaitToast("数据已经全部加载完成");
        }
    }
}
