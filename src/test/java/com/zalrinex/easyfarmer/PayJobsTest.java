/*
 * Drives the app's pay screens under Robolectric, opening each from the screen that leads to it
 * and checking both the intent extras and what the server records afterwards. Each test logs in
 * its own phone number, so orders and grants from one test never show up in another test's server
 * queries. payUnpaid and payPaid find the order a tap created by remembering the server's last
 * order id for the phone and waiting for it to change. PayTask.answerPaidForTest switches the app
 * onto its paid branch, and tearDown switches it back off so the next test starts unpaid.
 */
package com.zalrinex.easyfarmer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalrinex.easyfarmer.ui.IHavePlantActivity;
import com.zalrinex.easyfarmer.ui.IHavePlantListActivity;
import com.zalrinex.easyfarmer.ui.InternationalVipPayActivity;
import com.zalrinex.easyfarmer.ui.LoginActivity;
import com.zalrinex.easyfarmer.ui.MainActivity;
import com.zalrinex.easyfarmer.ui.MyPublishActivity;
import com.zalrinex.easyfarmer.ui.PayActivity;
import com.zalrinex.easyfarmer.ui.PayForPackageActivity;
import com.zalrinex.easyfarmer.ui.PayForToTopActivity;
import com.zalrinex.easyfarmer.ui.PersonalInfoActivity;
import com.zalrinex.easyfarmer.ui.PlantOrRaisePublishPayActivity;
import com.zalrinex.easyfarmer.ui.PublishRequestActivity;
import com.zalrinex.easyfarmer.ui.RegisterActivity;
import com.zalrinex.easyfarmer.ui.WholesalersPublishActivity;
import com.zalrinex.easyfarmer.util.SPUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pay screens (jobs.md §8, §3, §5), each reached from the screen that opens it: the stand-ins answer unpaid and
 * nothing is granted; only the test's own calls (Alipay answering paid, the order marked paid) run the paid branch.
 */
@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {

    /**
     * Set anew in setUp; used for SharedPreferences reads, permission grants and the broadcast
     * record that broadcastLogin inspects.
     */
    private Application app;

    @Rule
    public final TestRule noCleartext = AppRun.noCleartextRequests();

    @Before
    public void setUp() {
        // Robolectric builds a fresh Application for each test, so the field must be refreshed
        // here rather than kept from an earlier test.
        app = RuntimeEnvironment.getApplication();
        // The returned server is discarded; the call is made for its effect before any screen
        // starts or any post is sent.
        AppRun.server();
        // The ImageLoader singleton lives as long as the JVM, not a single test, so it is
        // initialized only the first time; screens that show images need it ready.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        }
    }

    @After
    public void tearDown() {
        // Resets the paid answer even when an assertion failed inside payPaid, and after
        // paidAnswerWithoutPaidOrderGrantsNothing, which never resets it itself.
        PayTask.answerPaidForTest(false);
    }

    private String sp(String key) {
        // The default's type depends on the key: 0 for the login id and the total count, an empty
        // string otherwise. String.valueOf turns whatever comes back into text, so a stored count
        // of 32 compares equal to "32".
        return String.valueOf(SPUtil.get(app, key, key.equals("sp_user_loginId") || key.equals("sp_user_totalcount") ? 0 : ""));
    }

    /** A form POST as the logged-in user (userId, token) to the backend replacement. */
    private String asUser(String path, String... more) {
        // userId and token lead, and the extra varargs follow as alternating keys and values, so
        // they must come in pairs; asUser("showUserInfoAgent") sends only the two credentials.
        List<String> kv = new ArrayList<>(List.of("userId", sp("sp_user_loginId"), "token", sp("sp_user_token")));
        // List.of makes an immutable list, so it is copied into the ArrayList above before the
        // extra pairs are appended.
        kv.addAll(List.of(more));
        return AppRun.post(path, kv.toArray(new String[0]));
    }

    private String account(String phone) {
        // Returns the raw response body; callers check substrings such as roleId or totalCount
        // rather than parsing it.
        return AppRun.post("getTotalCount", "phoneNum", phone);
    }

    /** A person's pause between taps (the pay buttons ignore a second tap within 800 ms). */
    private static void pause() {
        // Advancing the main looper's clock by a full second clears the 800 ms guard and runs
        // every task due within that second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps a pay button with the stand-ins answering unpaid: a new order on the server, the screen's not-paid result. */
    private void payUnpaid(Activity screen, View button, String phone, String result) {
        pause();
        // Remembering the last id lets the wait spot the new order even when this phone already
        // has orders from earlier taps in the same test.
        String before = AppRun.server().lastOrderId(phone);
        // Clears toasts so the check below sees only what this tap produced.
        ShadowToast.reset();
        AppRun.click(button);
        // Passes once a new order id exists and, when a result is given, the latest toast equals
        // it; a null result skips the toast check, which the WeChat taps rely on.
        assertTrue(AppRun.waitFor(() -> !Objects.equals(before, AppRun.server().lastOrderId(phone))
                && (result == null || result.equals(ShadowToast.getTextOfLatestToast()))));
        // Leaves the screen time to finish if it were going to, so the next check is not won by a
        // race.
        AppRun.settle(200);
        // An unpaid answer has to leave the pay screen open for another try.
        assertFalse(screen.isFinishing());
    }

    /** Taps a pay button with Alipay answering paid, and marks the app's new order paid before the app reads it. */
    private void payPaid(Activity screen, View button, String phone) throws InterruptedException {
        pause();
        String before = AppRun.server().lastOrderId(phone);
        // Must be set before the click so the app's Alipay call reports paid.
        PayTask.answerPaidForTest(true);
        ShadowToast.reset();
        // Empties the broadcast record so broadcastLogin afterwards sees only what this payment
        // sent.
        shadowOf(app).clearBroadcastIntents();
        AppRun.click(button);
        // The main looper stands still meanwhile: the app gets its order (and asks getTotalCount) only afterwards.
        long end = System.currentTimeMillis() + 15000;
        // Plain Thread.sleep is used instead of a looper-driven wait; the loop gives up after 15
        // seconds, and the assertion below then fails if no new order appeared.
        while (Objects.equals(before, AppRun.server().lastOrderId(phone)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        String order = AppRun.server().lastOrderId(phone);
        assertNotEquals(before, order);
        // The order is marked paid before the main looper runs again, so when the app asks the
        // server about it the order already reads as paid.
        assertTrue(AppRun.server().markOrderPaid(order));
        // Only from here does the looper run, letting the app read its paid order and finish the
        // screen.
        assertTrue(AppRun.waitFor(screen::isFinishing));
        // Reset right away so later taps in the same test go back to the unpaid branch.
        PayTask.answerPaidForTest(false);
        assertTrue(ShadowToast.showedToast("支付成功"));
    }

    /** Waits until the screen has asked again after the payment's broadcast (its loading dialog shown and gone). */
    private static void waitReloaded(Activity screen) {
        assertTrue(AppRun.waitFor(() -> {
            // Takes the newest dialog of any screen; when none exists the context stays null and
            // the check returns false.
            Dialog latest = ShadowDialog.getLatestDialog();
            Context c = latest == null ? null : latest.getContext();
            // A dialog's context is usually a ContextWrapper around the activity, so base contexts
            // are unwrapped until the screen itself or a non-wrapper is reached.
            while (c instanceof ContextWrapper && c != screen) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            // True only when the newest dialog belongs to this screen and has been dismissed, i.e.
            // the screen's reload has run and ended.
            return c == screen && !latest.isShowing();
        }));
    }

    private boolean broadcastLogin() {
        // Matches the login action among every broadcast recorded since the last
        // clearBroadcastIntents.
        return shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.zalrinex.easyfarmer.islogin.action".equals(i.getAction()));
    }

    /** The list's laid-out rows. */
    private static List<View> rows(ListView list) {
        // populateItems makes Robolectric create the rows from the adapter; without it the
        // ListView may report no children.
        shadowOf(list).populateItems();
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(list.getChildAt(i));
        }
        return out;
    }

    /** The first list row that shows the text (any row for null) and has a view of that id, waiting for it. */
    private static View row(ListView list, String text, int id) {
        // A one-element array lets the lambda hand the matching row back to this method.
        View[] found = new View[1];
        AppRun.waitFor(() -> {
            for (View row : rows(list)) {
                // A null text matches any row, but the row must still hold a view of the id, such
                // as the dial icon or the top button.
                if ((text == null || AppRun.withText(row, text) != null) && row.findViewById(id) != null) {
                    found[0] = row;
                    return true;
                }
            }
            return false;
        });
        // The waitFor result is ignored; this assertion is what fails when no row matched, with
        // the text as its message.
        assertNotNull(text, found[0]);
        return found[0];
    }

    private static <T extends Activity> T opened(Activity from, Class<T> type) {
        // waitStarted returns the intent once the screen has started an activity; next turns it
        // into the activity, and the cast fails if a different screen opened.
        assertNotNull(AppRun.waitStarted(from));
        return type.cast(AppRun.next(from));
    }

    private int wechatPayActivity() {
        // A field on MyApplication that the tests read after a WeChat tap; each pay screen leaves
        // its own value there, for example 3 after PayActivity and 0 after PayForPackageActivity.
        return ((MyApplication) app).wechatPayActivity;
    }

    @Test
    public void dealerGate_payActivityAgentMember() throws Exception {
        String phone = "13300000001";
        AppRun.logIn(phone, "secret1");
        WholesalersPublishActivity publish = AppRun.start(WholesalersPublishActivity.class,
                new Intent(app, WholesalersPublishActivity.class).putExtra("type", "1"));
        // Tapped again until the screen has its membership answer (a tap before it only asks again).
        assertTrue(AppRun.waitFor(() -> {
            AppRun.click(publish.findViewById(R.id.tv_wholesalers_province));
            return shadowOf(publish).peekNextStartedActivity() != null;
        }));
        // The dealer gate opens PayActivity with payOrderType "2", whose three options are checked
        // next along with the user's phone.
        PayActivity pay = opened(publish, PayActivity.class);
        assertEquals("2", pay.getIntent().getStringExtra("payOrderType"));
        assertTrue(AppRun.texts(pay).containsAll(List.of("注册用户（" + phone + "）", "1个月", "99元", "3个月", "259元", "6个月", "499元")));

        AppRun.clickText(pay, "3个月");
        payUnpaid(pay, pay.findViewById(R.id.iv_alipay), phone, "支付失败");
        payUnpaid(pay, pay.findViewById(R.id.iv_wechatpay), phone, null);
        // The value this PayActivity leaves after the WeChat tap in the dealer case.
        assertEquals(3, wechatPayActivity());
        // After both unpaid orders the server still reports no dealer membership.
        assertTrue(asUser("agentCollectionMember", "type", "1").contains("\"agentMemberFlag\":\"0\""));

        payPaid(pay, pay.findViewById(R.id.iv_alipay), phone);
        // After the paid order the saved role reads "1" and the login broadcast has gone out.
        assertEquals("1", sp("sp_user_role"));
        assertTrue(broadcastLogin());
        assertTrue(asUser("agentCollectionMember", "type", "1").contains("\"agentMemberFlag\":\"1\""));
        // The publish screen reloads the membership on the broadcast and lets the member pick the region.
        waitReloaded(publish);
        AppRun.click(publish.findViewById(R.id.tv_wholesalers_province));
        AppRun.settle(300);
        // No activity started means the member tap no longer leads to a pay screen; a dialog opens
        // instead.
        assertNull(shadowOf(publish).getNextStartedActivity());
        assertTrue(AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("选择省市"));
    }

    @Test
    public void contactGate_payActivityFarmerContact() throws Exception {
        AppRun.logIn("13300000002", "secret1");
        // A second user publishes a supply entry so the list has a row with a dial icon for the
        // buyer below.
        asUser("supplyRelease", "type", "种", "productName", "玉米", "number", "100斤", "mutureTime", "全年");
        String phone = "13300000003";
        AppRun.logIn(phone, "secret1");
        // Granting CALL_PHONE lets the dial tap after payment send ACTION_CALL instead of asking
        // for the permission.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        IHavePlantListActivity list = AppRun.start(IHavePlantListActivity.class, new Intent(app, IHavePlantListActivity.class));
        View row = row(list.findViewById(R.id.rlv_ihaveplantlist), null, R.id.list_iv_dial);
        View dial = row.findViewById(R.id.list_iv_dial);
        // The seller's number is read off the row to compare with the tel: URI of the call.
        String seller = ((TextView) row.findViewById(R.id.list_tv_telphone)).getText().toString();
        AppRun.click(dial);
        PayActivity pay = opened(list, PayActivity.class);
        assertEquals("开通服务后才能查看联系方式", ShadowToast.getTextOfLatestToast());
        assertEquals("40", pay.getIntent().getStringExtra("payOrderType"));
        assertEquals("10", pay.getIntent().getStringExtra("type"));
        assertTrue(AppRun.texts(pay).containsAll(List.of("2天", "10元", "30天", "130元")));

        AppRun.clickText(pay, "2天");
        payUnpaid(pay, pay.findViewById(R.id.iv_alipay), phone, "支付失败");
        // The server still answers the buyer's view check with 11015 after an unpaid order.
        assertTrue(asUser("checkAgentViewTime", "viewUserId", "0", "type", "10").contains("11015"));

        payPaid(pay, pay.findViewById(R.id.iv_alipay), phone);
        assertEquals("在服务期限内你可以随时联系农产主", ShadowToast.getTextOfLatestToast());
        // The same dial icon now places the call directly instead of opening PayActivity.
        AppRun.click(dial);
        Intent call = AppRun.waitStarted(list);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + seller, call.getDataString());
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp") // a phone tall enough to show the services list under the profile
    public void servicesList_renewOpensPayActivity() {
        String phone = "13300000004";
        AppRun.logIn(phone, "secret1");
        // Bought before (the test's own grant): a dealer membership and a farmer-contact service.
        AppRun.post("alipayPayAgent", "userId", sp("sp_user_loginId"), "type", "2", "orderType", "2", "payFee", "99", "agentCount", "1");
        AppRun.server().markOrderPaid(AppRun.server().lastOrderId(phone));
        AppRun.post("payRequestAgent", "userId", sp("sp_user_loginId"), "type", "10", "orderType", "40", "payFee", "1000", "agentCount", "2");
        AppRun.server().markOrderPaid(AppRun.server().lastOrderId(phone));
        PersonalInfoActivity info = AppRun.start(PersonalInfoActivity.class, new Intent(app, PersonalInfoActivity.class));
        ListView services = info.findViewById(R.id.lv_my_service);
        // Each entry gives the row's service name, then the payOrderType and type its renew button
        // must put on the PayActivity intent.
        String[][] expected = {{"二级经销商会员", "2", "2"}, {"联系农产主（种植供给）", "4", "10"}};
        for (String[] e : expected) {
            AppRun.click(row(services, e[0], R.id.tv_personal_info_delay).findViewById(R.id.tv_personal_info_delay));
            PayActivity pay = opened(info, PayActivity.class);
            assertEquals(e[1], pay.getIntent().getStringExtra("payOrderType"));
            assertEquals(e[2], pay.getIntent().getStringExtra("type"));
        }
    }

    @Test
    public void payActivity_optionsOfEachOrderType_eachMakesAnUnpaidOrder() {
        String phone = "13300000005";
        AppRun.logIn(phone, "secret1");
        // Each row starts with a payOrderType, followed by period and price pairs in display
        // order.
        String[][] options = {{"1", "1次", "5元"}, {"5", "1次", "5元"}, {"2", "1个月", "99元", "3个月", "259元", "6个月", "499元"},
                {"3", "2天", "15元", "5天", "35元", "10天", "59元"}, {"4", "3天", "10元", "1个月", "85元", "6个月", "480元"},
                {"40", "2天", "10元", "30天", "130元"}};
        for (String[] o : options) {
            Intent intent = new Intent(app, PayActivity.class).putExtra("payOrderType", o[0]).putExtra("type", "1");
            PayActivity pay = AppRun.start(PayActivity.class, intent);
            List<String> shown = AppRun.texts(pay);
            assertTrue(o[0] + " " + shown, shown.containsAll(List.of(o).subList(1, o.length)));
            // Counts the shown prices, ignoring texts that contain a slash; for "2" the row has 7
            // entries, so (7 - 1) / 2 = 3 prices are expected.
            assertEquals(o[0], (o.length - 1) / 2, shown.stream().filter(t -> t.endsWith("元") && !t.contains("/")).count());
            // Before any option is picked, both pay buttons only show the toast instead of
            // creating an order.
            for (int id : new int[]{R.id.iv_alipay, R.id.iv_wechatpay}) {
                ShadowToast.reset();
                AppRun.click(pay.findViewById(id));
                assertEquals("请选择服务", ShadowToast.getTextOfLatestToast());
            }
            // Each option's period and price make an order the server takes (it refuses any other pair).
            for (int i = 1; i < o.length; i += 2) {
                AppRun.clickText(pay, o[i]);
                payUnpaid(pay, pay.findViewById(R.id.iv_alipay), phone, "支付失败");
            }
        }
        // None of the unpaid orders changed the role or added any service, member, view time or
        // top entry.
        assertTrue(account(phone).contains("\"roleId\":\"1\""));
        assertTrue(asUser("showUserInfoAgent").contains("\"agentMember\":[],\"viewTimeInfo\":[],\"topInfo\":[]"));
    }

    @Test
    public void needPayCodes_openPayActivityWithTheirOrderType() {
        AppRun.logIn("13300000006", "secret1");
        MainActivity from = AppRun.start(MainActivity.class, new Intent(app, MainActivity.class));
        // Each case is a server code, the type passed in, and the payOrderType that must land on
        // the intent; 11015 gives "4" for type "4" but "40" for "10" and "15".
        Object[][] cases = {{11000, "1", "3"}, {11001, "2", "1"}, {11014, "10", "5"}, {11005, "3", "2"},
                {11015, "4", "4"}, {11015, "10", "40"}, {11015, "15", "40"}};
        for (Object[] c : cases) {
            CommonMethod.dealPayMessage((Integer) c[0], (String) c[1], from);
            Intent intent = shadowOf(from).getNextStartedActivity();
            assertEquals(PayActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(c[2], intent.getStringExtra("payOrderType"));
            assertEquals(c[1], intent.getStringExtra("type"));
        }
        // The four-argument overload also passes the product id on as agentProductId.
        CommonMethod.dealPayMessage(11001, "2", "77", from);
        assertEquals("77", shadowOf(from).getNextStartedActivity().getStringExtra("agentProductId"));
        // Codes 10003 and 200 start no screen, which the null check below covers for both calls.
        CommonMethod.dealPayMessage(10003, "2", from);
        CommonMethod.dealPayMessage(200, "2", "77", from);
        assertNull(shadowOf(from).getNextStartedActivity());
        // Code 10004 sends the user to LoginActivity and clears the saved token.
        CommonMethod.dealPayMessage(10004, "2", from);
        assertEquals(LoginActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", sp("sp_user_token"));
    }

    @Test
    public void homeScreen_payForPackage() throws Exception {
        String phone = "13300000007";
        AppRun.logIn(phone, "secret1");
        MainActivity main = AppRun.start(MainActivity.class, new Intent(app, MainActivity.class));
        AppRun.click(main.findViewById(R.id.ll_pay_for_package));
        PayForPackageActivity pay = opened(main, PayForPackageActivity.class);
        assertTrue(AppRun.texts(pay).containsAll(List.of("一个月", "10元", "三个月", "25元", "六个月", "50元", "确定支付")));
        AppRun.clickText(pay, "三个月");
        payUnpaid(pay, pay.findViewById(R.id.ll_payvip_ok), phone, "支付失败");
        AppRun.clickText(pay, "微信支付");
        payUnpaid(pay, pay.findViewById(R.id.ll_payvip_ok), phone, null);
        // The package screen leaves 0 after its WeChat tap.
        assertEquals(0, wechatPayActivity());
        // The server's total count is unchanged by both unpaid orders.
        assertTrue(account(phone).contains("\"totalCount\":0"));

        AppRun.clickText(pay, "支付宝支付");
        payPaid(pay, pay.findViewById(R.id.ll_payvip_ok), phone);
        // The paid package raises the saved total count and sets the role.
        assertEquals("32", sp("sp_user_totalcount"));
        assertEquals("1", sp("sp_user_role"));
    }

    @Test
    public void myPublications_payForToTop() throws Exception {
        String phone = "13300000008";
        AppRun.logIn(phone, "secret1");
        asUser("supplyRelease", "type", "种", "productName", "玉米", "number", "100斤", "mutureTime", "全年");
        MyPublishActivity mine = AppRun.start(MyPublishActivity.class, new Intent(app, MyPublishActivity.class));
        // Waits for the list's load to end before switching to the product tab.
        waitReloaded(mine);
        AppRun.clickText(mine, "产品");
        // The pause gives the tab switch time to show its rows before the top button is looked up.
        pause();
        AppRun.click(row(mine.findViewById(R.id.rlv_mypublishfragment_product), "玉米", R.id.my_publish_top)
                .findViewById(R.id.my_publish_top));
        PayForToTopActivity pay = opened(mine, PayForToTopActivity.class);
        assertTrue(AppRun.texts(pay).contains("置顶费用：1元"));
        payUnpaid(pay, pay.findViewById(R.id.ll_payvip_ok), phone, "支付失败");
        AppRun.clickText(pay, "微信支付");
        payUnpaid(pay, pay.findViewById(R.id.ll_payvip_ok), phone, null);
        assertEquals(1, wechatPayActivity());
        // The unpaid orders left the entry untopped; after the paid one the server shows it
        // topped.
        assertTrue(asUser("exImMyPublish", "productSubordinate", "供给").contains("\"topMark\":\"0\""));

        AppRun.clickText(pay, "支付宝支付");
        payPaid(pay, pay.findViewById(R.id.ll_payvip_ok), phone);
        assertEquals("置顶成功", ShadowToast.getTextOfLatestToast());
        // The saved total count stays "0" after a to-top payment.
        assertEquals("0", sp("sp_user_totalcount"));
        assertTrue(asUser("exImMyPublish", "productSubordinate", "供给").contains("\"topMark\":\"1\""));
    }

    @Test
    public void publishQuota_plantOrRaisePublishPay() throws Exception {
        String phone = "13300000009";
        AppRun.logIn(phone, "secret1");
        asUser("supplyRelease", "type", "种", "productName", "玉米", "number", "100斤", "mutureTime", "全年");
        IHavePlantActivity plant = AppRun.start(IHavePlantActivity.class, new Intent(app, IHavePlantActivity.class));
        AppRun.click(plant.findViewById(R.id.i_plant_ll_publish));
        PlantOrRaisePublishPayActivity pay = opened(plant, PlantOrRaisePublishPayActivity.class);
        // The screen shows a fixed text plus the user name and phone, then the single option.
        assertTrue(AppRun.texts(pay).containsAll(List.of("您已是注册用户，用户0009" + phone, "1个月", "5元")));
        // Tapping a pay button before picking the option only toasts.
        AppRun.click(pay.findViewById(R.id.iv_wechatpay));
        assertEquals("请选择服务", ShadowToast.getTextOfLatestToast());
        AppRun.click(pay.findViewById(R.id.ll_select_1));
        payUnpaid(pay, pay.findViewById(R.id.iv_alipay), phone, "支付失败");
        payUnpaid(pay, pay.findViewById(R.id.iv_wechatpay), phone, null);
        assertEquals(4, wechatPayActivity());
        // The server still refuses another publication with 11014, the code needPayCodes maps to
        // payOrderType "5".
        assertTrue(asUser("countReleaseAuthority").contains("11014"));

        payPaid(pay, pay.findViewById(R.id.iv_alipay), phone);
        assertTrue(broadcastLogin());
        // The publish screen asks again on the broadcast: publishing goes on to the form's own checks.
        assertTrue(AppRun.waitFor(() -> !(Boolean) ReflectionHelpers.getField(plant, "isPubulishNeedPay")));
        pause();
        AppRun.click(plant.findViewById(R.id.i_plant_ll_publish));
        AppRun.settle(300);
        assertNull(shadowOf(plant).getNextStartedActivity());
        // This toast comes from the form's own checks, which run only because the tap no longer
        // opens a pay screen.
        assertEquals("产品发布的名称不能为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void memberGate_internationalVipPay() throws Exception {
        String phone = "13300000010";
        AppRun.logIn(phone, "secret1");
        PublishRequestActivity publish = AppRun.start(PublishRequestActivity.class,
                new Intent(app, PublishRequestActivity.class).putExtra("plant_or_raise", "plant"));
        AppRun.click(publish.findViewById(R.id.publish_plant_gain_time));
        InternationalVipPayActivity pay = opened(publish, InternationalVipPayActivity.class);
        assertTrue(AppRun.texts(pay).containsAll(List.of("您已是注册用户，用户0010" + phone, "6个月", "150元", "12个月", "400元")));
        AppRun.click(pay.findViewById(R.id.iv_alipay));
        assertEquals("请选择服务", ShadowToast.getTextOfLatestToast());
        AppRun.click(pay.findViewById(R.id.ll_select_1));
        payUnpaid(pay, pay.findViewById(R.id.iv_wechatpay), phone, null);
        // The international screen leaves 2 after its WeChat tap.
        assertEquals(2, wechatPayActivity());
        AppRun.click(pay.findViewById(R.id.ll_select_2));
        payUnpaid(pay, pay.findViewById(R.id.iv_alipay), phone, "支付失败");
        // Neither unpaid order changed the server's role.
        assertTrue(account(phone).contains("\"roleId\":\"1\""));

        payPaid(pay, pay.findViewById(R.id.iv_alipay), phone);
        // The paid order moves the saved role to "2", and the gate then opens its time picker
        // instead of a pay screen.
        assertEquals("2", sp("sp_user_role"));
        assertTrue(broadcastLogin());
        AppRun.click(publish.findViewById(R.id.publish_plant_gain_time));
        AppRun.settle(300);
        assertNull(shadowOf(publish).getNextStartedActivity());
        assertTrue(AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("选择时间"));
    }

    @Test
    public void registerFromMemberGate_opensInternationalVipPay() {
        String phone = "13300000011";
        PublishRequestActivity publish = AppRun.start(PublishRequestActivity.class,
                new Intent(app, PublishRequestActivity.class).putExtra("plant_or_raise", "plant"));
        // Nobody is logged in, so the gated tap opens LoginActivity first.
        AppRun.click(publish.findViewById(R.id.publish_plant_gain_time));
        LoginActivity login = opened(publish, LoginActivity.class);
        AppRun.click(login.findViewById(R.id.btn_register));
        RegisterActivity register = opened(login, RegisterActivity.class);
        ((EditText) register.findViewById(R.id.et_your_phone)).setText(phone);
        AppRun.click(register.findViewById(R.id.btn_get_authcode));
        // The code is issued by the server, so the test waits for it and types the server's value.
        assertTrue(AppRun.waitFor(() -> AppRun.server().validateCode(phone) != null));
        ((EditText) register.findViewById(R.id.et_your_authcode)).setText(AppRun.server().validateCode(phone));
        ((EditText) register.findViewById(R.id.et_username)).setText("新用户");
        ((EditText) register.findViewById(R.id.et_password)).setText("secret1");
        ((EditText) register.findViewById(R.id.et_password_again)).setText("secret1");
        AppRun.click(register.findViewById(R.id.btn_register));
        InternationalVipPayActivity pay = opened(register, InternationalVipPayActivity.class);
        // Registering finishes the register screen and opens the international pay screen for the
        // new user, whose server role is "1".
        assertTrue(register.isFinishing());
        assertTrue(AppRun.texts(pay).contains("您已是注册用户，新用户" + phone));
        assertTrue(account(phone).contains("\"roleId\":\"1\""));
    }

    @Test
    public void paidAnswerWithoutPaidOrderGrantsNothing() {
        // The Alipay stand-in says paid, the order stays unpaid: the app's paid branch runs, the server grants nothing.
        String phone = "13300000012";
        AppRun.logIn(phone, "secret1");
        PublishRequestActivity publish = AppRun.start(PublishRequestActivity.class,
                new Intent(app, PublishRequestActivity.class).putExtra("plant_or_raise", "plant"));
        AppRun.click(publish.findViewById(R.id.publish_plant_gain_time));
        InternationalVipPayActivity pay = opened(publish, InternationalVipPayActivity.class);
        AppRun.click(pay.findViewById(R.id.ll_select_1));
        // The paid answer stays on to the end of this test; tearDown turns it off.
        PayTask.answerPaidForTest(true);
        AppRun.click(pay.findViewById(R.id.iv_alipay));
        assertTrue(AppRun.waitFor(pay::isFinishing));
        assertTrue(ShadowToast.showedToast("支付成功"));
        // The app showed its success toast, yet the saved role stays "1" because the server
        // granted nothing for an unpaid order.
        assertEquals("1", sp("sp_user_role"));
        AppRun.click(publish.findViewById(R.id.publish_plant_gain_time));
        // The gate still treats the user as a non-member and opens the international pay screen
        // again.
        assertEquals(InternationalVipPayActivity.class.getName(), AppRun.waitStarted(publish).getComponent().getClassName());
    }
}
