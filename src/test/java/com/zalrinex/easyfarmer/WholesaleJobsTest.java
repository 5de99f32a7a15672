/*
 * Drives the wholesale-dealer screens end to end under Robolectric against the backend
 * replacement. Each test seeds users, dealer cards and posts by posting straight to the server
 * with post and buy, then works the real activities through clicks and text entry. It checks
 * toasts, started intents, stored preferences and the server's own records. Payment is never
 * finished inside the app: buy and buyThroughPayActivity create an order and then have the server
 * mark it paid, and that paid order is what lets the gated action go through on the next tap.
 * setUp must run first, and the tests share only the server and the app's SPUtil preferences.
 */
package com.zalrinex.easyfarmer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalrinex.easyfarmer.ui.AlbumActivity;
import com.zalrinex.easyfarmer.ui.LoginActivity;
import com.zalrinex.easyfarmer.ui.MainActivity;
import com.zalrinex.easyfarmer.ui.MyPublishActivity;
import com.zalrinex.easyfarmer.ui.MyWholesalersPublishDetailActivity;
import com.zalrinex.easyfarmer.ui.PayActivity;
import com.zalrinex.easyfarmer.ui.PersonalCenterActivity;
import com.zalrinex.easyfarmer.ui.WholesalersActivity;
import com.zalrinex.easyfarmer.ui.WholesalersDetailActivity;
import com.zalrinex.easyfarmer.ui.WholesalersListActivity;
import com.zalrinex.easyfarmer.ui.WholesalersPublishActivity;
import com.zalrinex.easyfarmer.util.MD5;
import com.zalrinex.easyfarmer.util.SPUtil;
import com.zalrinex.easyfarmer.widget.RefreshListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Objects;

import static com.zalrinex.easyfarmer.AppRun.click;
import static com.zalrinex.easyfarmer.AppRun.clickInDialog;
import static com.zalrinex.easyfarmer.AppRun.clickText;
import static com.zalrinex.easyfarmer.AppRun.describe;
import static com.zalrinex.easyfarmer.AppRun.logIn;
import static com.zalrinex.easyfarmer.AppRun.next;
import static com.zalrinex.easyfarmer.AppRun.post;
import static com.zalrinex.easyfarmer.AppRun.server;
import static com.zalrinex.easyfarmer.AppRun.start;
import static com.zalrinex.easyfarmer.AppRun.texts;
import static com.zalrinex.easyfarmer.AppRun.waitFor;
import static com.zalrinex.easyfarmer.AppRun.waitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 11: the wholesale jobs (批发商 / 代办), driven through the real screens against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class WholesaleJobsTest {

    /**
     * Plain password every seeded user registers and logs in with; requests posted directly send
     * it hashed through MD5.hex_md5, as the app does.
     */
    private static final String PW = "pw123456";

    /**
     * Rule supplied by AppRun, wrapped around every test in this class.
     */
    @Rule
    public final TestRule noCleartext = AppRun.noCleartextRequests();

    @Before
    public void setUp() {
        // server() is touched before any activity starts, so the backend replacement is in place
        // when the first screen sends a request.
        server();
        // A MainActivity is started here only to have a Context for the image loader
        // configuration.
        Activity any = start(MainActivity.class, new Intent());
        // ImageLoader is a process-wide singleton, so the guard keeps later tests in the same run
        // from initialising it a second time.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(any));
        }
        // Granting on the application shadow lets the screens' runtime permission checks pass
        // without any prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void hubOpensTheLevelsAndMyCentreAndStoresTheCounts() {
        logIn("13600000001", PW);
        // The server is given role "2" for this phone so the hub can read it back and store it.
        server().setRole("13600000001", "2");
        // An order with countMonth 12 is created and then marked paid; the hub later stores that
        // 12 as sp_user_totalcount, which the wait below checks.
        post("alipayPayRequest", "phoneNum", "13600000001", "totalFee", "10", "countMonth", "12", "productType", "0");
        assertTrue(server().markOrderPaid(server().lastOrderId("13600000001")));
        MainActivity main = start(MainActivity.class, new Intent());
        clickText(main, "批发商");
        Activity hub = next(main);
        assertTrue(describe(hub), hub instanceof WholesalersActivity);
        // Polled with waitFor because the hub fetches the role and count asynchronously before
        // writing them to preferences.
        assertTrue(waitFor(() -> "2".equals(SPUtil.get(hub, "sp_user_role", ""))
                && Integer.valueOf(12).equals(SPUtil.get(hub, "sp_user_totalcount", 0))));
        // Labels in order, so the label at index i must open the list with type i + 1; for example
        // "三级经销商" at index 2 gives "3".
        String[] levels = {"一级经销商", "二级经销商", "三级经销商", "四级经销商"};
        for (int i = 0; i < levels.length; i++) {
            clickText(hub, levels[i]);
            // getNextStartedActivity takes the intent off the queue, so each iteration sees only
            // the start its own click caused.
            Intent list = shadowOf(hub).getNextStartedActivity();
            assertEquals(WholesalersListActivity.class.getName(), list.getComponent().getClassName());
            assertEquals(String.valueOf(i + 1), list.getStringExtra("type"));
        }
        clickText(hub, "个人中心");
        assertEquals(PersonalCenterActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dealersOfALevelPageSearchAdTopAndOpen() {
        String top = null;
        // Sixteen level-3 dealers, phones 13600000101 to 13600000116 through %02d; dealers 1 to 3
        // sell "苹果J11-" products, the rest "鲜果J11-", and only dealer 5 is topped.
        for (int i = 1; i <= 16; i++) {
            String id = dealer(String.format("136000001%02d", i), "3", (i <= 3 ? "苹果J11-" : "鲜果J11-") + i, i == 5, false);
            // Keeps the id of dealer 5, the only topped one, so the last assertion can match it.
            top = i == 5 ? id : top;
        }
        Activity list = listOf("3");
        assertTrue(waitFor(() -> list.findViewById(R.id.iv_ad_image).getVisibility() == View.VISIBLE));
        RefreshListView lv = list.findViewById(R.id.rlv_ihaveplantlist);
        // "苹果J11" matches only dealers 1, 2 and 3.
        search(list, "苹果J11");
        assertTrue(waitFor(() -> rows(lv) == 3));
        // "果J11" matches all sixteen, yet only fifteen rows appear; the sixteenth comes only after
        // the load-more below.
        search(list, "果J11");
        assertTrue(waitFor(() -> rows(lv) == 15));
        // The topped dealer 5 sorts first even though it was created fifth; its detail line is
        // "主营：" followed by the product name.
        assertEquals("主营：鲜果J11-5", ((TextView) row(lv, 0).findViewById(R.id.tv_detail)).getText().toString());
        assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.ll_to_top).getVisibility());
        assertEquals(View.INVISIBLE, row(lv, 1).findViewById(R.id.ll_to_top).getVisibility());
        // The next getAgentInfoByCondition reply is replaced by status 500, so the first load-more
        // fails and its message shows as a toast.
        server().answerNext("getAgentInfoByCondition", "{\"status\":500,\"message\":\"服务器忙J11\"}");
        // Scrolls so the last position is visible, then reports an idle scroll by hand, since
        // Robolectric fires no real scroll events; that is what makes RefreshListView ask for the
        // next page.
        lv.setSelection(lv.getCount() - 2);
        // The wait's result is ignored; it only gives layout up to 2000 ms to bring the last row
        // into view.
        waitFor(() -> lv.getLastVisiblePosition() == lv.getCount() - 1, 2000);
        lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(waitFor(() -> "服务器忙J11".equals(ShadowToast.getTextOfLatestToast())));
        // the refused load-more has ended, so the next one goes out
        lv.setSelection(lv.getCount() - 2);
        waitFor(() -> lv.getLastVisiblePosition() == lv.getCount() - 1, 2000);
        lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The retry goes through, adding the sixteenth match to the fifteen already shown.
        assertTrue(waitFor(() -> rows(lv) == 16));

        // Row 0 is the topped dealer, so the detail intent must carry its id and the level "3".
        click(row(lv, 0).findViewById(R.id.tv_name));
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(WholesalersDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("3", open.getStringExtra("type"));
        assertEquals(top, open.getStringExtra("userId"));
    }

    @Test
    public void dealerPageShowsCardAndPostsCollectsCallsAndShares() {
        // Level-1 dealer with two posts; a different user then logs in, so the page is seen as a
        // visitor.
        dealer("13600000201", "1", "大米J11", false, true);
        logIn("13600000202", PW);
        Activity list = listOf("1");
        search(list, "大米J11");
        RefreshListView lv = list.findViewById(R.id.rlv_ihaveplantlist);
        assertTrue(waitFor(() -> rows(lv) == 1));
        click(row(lv, 0).findViewById(R.id.tv_name));
        Activity page = next(list);
        assertTrue(waitFor(() -> texts(page).contains("大米J11的优势")));
        RecyclerView rv = page.findViewById(R.id.rv_wholesaler);
        // Scrolling to position 2 gets the post rows bound, so their texts can be found.
        rv.scrollToPosition(2);
        assertTrue(waitFor(() -> texts(page).contains("大米J11第一条") && texts(page).contains("大米J11第二条")));
        assertEquals("收藏", ((TextView) page.findViewById(R.id.tv_collection)).getText().toString());

        // Before any purchase the phone tap opens PayActivity with payOrderType "4", not a call.
        click(page.findViewById(R.id.ll_phone));
        Intent pay = waitStarted(page);
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("4", pay.getStringExtra("payOrderType"));
        buyThroughPayActivity(page, "13600000202");

        // After the order is marked paid, the same tap places a call to the dealer's number.
        click(page.findViewById(R.id.ll_phone));
        Intent call = waitStarted(page);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13600000201", call.getDataString());
        // Takes the call intent off the queue so the share check below sees only what sharing
        // starts.
        shadowOf(page).getNextStartedActivity();

        click(page.findViewById(R.id.ll_collection));
        assertTrue(waitFor(() -> "已收藏".contentEquals(((TextView) page.findViewById(R.id.tv_collection)).getText())));

        click(page.findViewById(R.id.ll_share));
        // Sharing is expected to start no activity at all.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void publishMyDealerCardAndAProductPost() throws IOException {
        logIn("13600000301", PW);
        // A level-4 list for a user who has no membership yet.
        Activity list = listOf("4");
        click(list.findViewById(R.id.iv_wholesr_list_publish));
        Activity publish = next(list);
        assertTrue(publish instanceof WholesalersPublishActivity);
        // Waiting for the name field shows the form has loaded the user's data before publishing.
        assertTrue(waitFor(() -> "用户0301".contentEquals(((TextView) publish.findViewById(R.id.tv_name)).getText())));
        // Publishing without membership opens the pay screen with payOrderType "2" for level "4".
        clickText(publish, "立即发布");
        Intent gate = waitStarted(publish);
        assertEquals("2", gate.getStringExtra("payOrderType"));
        assertEquals("4", gate.getStringExtra("type"));
        buyThroughPayActivity(publish, "13600000301");

        // A fresh form after the membership order is paid.
        Activity again = start(WholesalersPublishActivity.class, new Intent().putExtra("type", "4"));
        assertTrue(waitFor(() -> "用户0301".contentEquals(((TextView) again.findViewById(R.id.tv_name)).getText())));
        pickRegion(again);
        // pickRegion takes the first province and city in the picker; the city read back from the
        // server below is "厦门市".
        assertEquals("福建省", ((TextView) again.findViewById(R.id.tv_wholesalers_province)).getText().toString());
        // Selects the "代办" identity, which the server must then keep.
        clickText(again, "代办");
        ((EditText) again.findViewById(R.id.et_wholesalers_town)).setText("思明区");
        ((EditText) again.findViewById(R.id.et_product_name)).setText("茶叶J11");
        ((EditText) again.findViewById(R.id.et_product_detail)).setText("货源稳定");
        ((EditText) again.findViewById(R.id.et_publish_content)).setText("新茶上市J11");
        File pic = picture();
        // One photo for the card grid and one for the post grid; the server must report exactly
        // one URL for each.
        pickFromAlbum(again, R.id.nsg_photo, pic);
        pickFromAlbum(again, R.id.nsg_publish_photo, pic);
        clickText(again, "立即发布");
        // The screen finishing is the success signal, with the "发布成功" toast after it.
        assertTrue(waitFor(again::isFinishing));
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

        // Reads the published card back through getAgentProductInfoDetail with an empty
        // loginUserId, independent of the app's own screens.
        JsonObject mine = json(post("getAgentProductInfoDetail", "userId", SPUtil.get(again, "sp_user_loginId", 0).toString(), "type", "4", "loginUserId", ""));
        JsonObject info = mine.getAsJsonObject("data").getAsJsonObject("agentInfo");
        assertEquals("代办", info.get("identity").getAsString());
        assertEquals("厦门市", info.get("city").getAsString());
        assertEquals(1, info.getAsJsonArray("agentInfoUrl").size());
        JsonObject product = mine.getAsJsonObject("data").getAsJsonArray("agentProduct").get(0).getAsJsonObject();
        assertEquals("新茶上市J11", product.get("productContent").getAsString());
        assertEquals(1, product.getAsJsonArray("agentProductUrl").size());

        // an edit with a photo pick, then a republish, keep 代办 and the town
        Activity edit = myDealerPost("茶叶J11");
        // Child 0 of the recycler is the card; post rows follow it.
        View card = ((RecyclerView) edit.findViewById(R.id.rv_wholesaler_my_publish)).getChildAt(0);
        // The arrow opens the card for editing; settle gives the edit fields time to lay out
        // before the photo pick.
        click(card.findViewById(R.id.iv_personinfo_arrow));
        AppRun.settle(100);
        pickFromAlbum(edit, R.id.nsg_photo, pic);
        // The town typed at publish time must still be in the edit field after the photo pick.
        assertEquals("思明区", ((EditText) card.findViewById(R.id.et_wholesalers_town)).getText().toString());
        click(card.findViewById(R.id.tv_publish));
        assertTrue(waitFor(edit::isFinishing));
        // Identity and town are checked on the server after the edit is saved.
        assertEquals("代办", myCard("4").get("identity").getAsString());
        assertEquals("思明区", myCard("4").get("towns").getAsString());
        // Another order for this user and level (orderType "1", count "1", fee "5") is marked paid
        // before the republish.
        buy("13600000301", SPUtil.get(again, "sp_user_loginId", 0).toString(), "4", "1", "1", "5");
        Activity republish = start(WholesalersPublishActivity.class, new Intent().putExtra("type", "4"));
        // The republish form fills from the existing card; waiting for the product name shows the
        // fill is done.
        assertTrue(waitFor(() -> "茶叶J11".contentEquals(((EditText) republish.findViewById(R.id.et_product_name)).getText())));
        ((EditText) republish.findViewById(R.id.et_publish_content)).setText("秋茶J11");
        clickText(republish, "立即发布");
        assertTrue(waitFor(republish::isFinishing));
        // After the republish the server must still hold "代办" and the town, not values reset by
        // the form.
        assertEquals("代办", myCard("4").get("identity").getAsString());
        assertEquals("思明区", myCard("4").get("towns").getAsString());
    }

    @Test
    public void editMyDealerPostFromMyPublish() {
        // The dealer is also the logged-in user, so My publish lists this card and both of its
        // posts.
        dealer("13600000401", "2", "花生J11", false, true);
        logIn("13600000401", PW);
        Activity edit = myDealerPost("花生J11");
        RecyclerView rv = edit.findViewById(R.id.rv_wholesaler_my_publish);
        View card = rv.getChildAt(0);
        // Topping the card first opens the pay screen with payOrderType "3"; the intent is then
        // discarded without paying.
        click(card.findViewById(R.id.tv_publish_totop));
        Intent top = waitStarted(edit);
        assertEquals("3", top.getStringExtra("payOrderType"));
        assertEquals("2", top.getStringExtra("type"));
        shadowOf(edit).getNextStartedActivity();
        ((EditText) card.findViewById(R.id.et_product_name)).setText("花生油J11");
        // Saving the card edit needs no payment and updates productName on the server.
        click(card.findViewById(R.id.tv_publish));
        assertTrue(waitFor(edit::isFinishing));
        assertEquals("花生油J11", myCard("2").get("productName").getAsString());

        edit = myDealerPost("花生油J11");
        // The second post is found by its text, since row positions after the card are not
        // assumed.
        View post = productRow(edit, "花生J11第二条");
        ((EditText) post.findViewById(R.id.et_publish_content)).setText("花生J11第二条改");
        // Saving an edited post opens the pay screen with payOrderType "1" and carries that post's
        // agentProductId.
        click(post.findViewById(R.id.tv_publish));
        Intent pay = waitStarted(edit);
        assertEquals("1", pay.getStringExtra("payOrderType"));
        assertEquals("2", pay.getStringExtra("type"));
        String postId = pay.getStringExtra("agentProductId");
        buyThroughPayActivity(edit, "13600000401");
        // After the order is paid, the same tap saves the edit and closes the screen.
        click(post.findViewById(R.id.tv_publish));
        assertTrue(waitFor(edit::isFinishing));

        // The edited post comes back first in the server's agentProduct list, and its id must
        // equal the one in the pay intent.
        JsonObject edited = myCard("2").getAsJsonArray("agentProduct").get(0).getAsJsonObject();
        assertEquals(postId, edited.get("agentProductId").getAsString());
        assertEquals("花生J11第二条改", edited.get("productContent").getAsString());

        edit = myDealerPost("花生油J11");
        // The close icon opens a popup menu rather than a dialog, so clickInPopup looks through
        // the window manager.
        click(productRow(edit, "花生J11第一条").findViewById(R.id.iv_close));
        clickInPopup(edit, "删除本条发布");
        // A separate effectively-final variable is needed because edit is reassigned and cannot be
        // captured by the lambda.
        Activity shown = edit;
        assertTrue(waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()) && !texts(shown).contains("花生J11第一条")));
        // Only the edited post remains after the delete.
        assertEquals(1, myCard("2").getAsJsonArray("agentProduct").size());
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void signedOutVisitorIsSentToLogInToPublishUseTheAdCollectOrCall() {
        // No logIn here, so every gated action below must send the visitor to LoginActivity with
        // its own toast.
        dealer("13600000501", "1", "绿豆J11", false, false);
        Activity list = listOf("1");
        click(list.findViewById(R.id.iv_wholesr_list_publish));
        assertLogIn(list, "登录后才能发布");
        // The ad image is tapped only once loaded, since a hidden view would not register the tap
        // the same way.
        assertTrue(waitFor(() -> list.findViewById(R.id.iv_ad_image).getVisibility() == View.VISIBLE));
        click(list.findViewById(R.id.iv_ad_image));
        assertLogIn(list, "请先登录");
        search(list, "绿豆J11");
        RefreshListView lv = list.findViewById(R.id.rlv_ihaveplantlist);
        assertTrue(waitFor(() -> rows(lv) == 1));
        click(row(lv, 0).findViewById(R.id.tv_name));
        Activity page = next(list);
        assertTrue(waitFor(() -> texts(page).contains("绿豆J11的优势")));
        click(page.findViewById(R.id.ll_collection));
        assertLogIn(page, "登录后才能收藏");
        click(page.findViewById(R.id.ll_phone));
        assertLogIn(page, "登录后才能电话联系");
    }

    @Test
    public void collectingNeedsTheServiceHappensOnceAndAnOldSessionIsLoggedOut() {
        // A level-2 dealer with one post, viewed by another user.
        String dealer = dealer("13600000601", "2", "黄豆J11", false, false);
        logIn("13600000602", PW);
        Intent open = new Intent().putExtra("userId", dealer).putExtra("type", "2");
        // Opens the detail page directly with the same extras the list sends.
        Activity page = start(WholesalersDetailActivity.class, open);
        assertTrue(waitFor(() -> texts(page).contains("黄豆J11的优势")));
        click(page.findViewById(R.id.ll_collection));
        // Collecting without the service opens the pay screen with payOrderType "4" for level "2".
        Intent pay = waitStarted(page);
        assertEquals("4", pay.getStringExtra("payOrderType"));
        assertEquals("2", pay.getStringExtra("type"));
        buyThroughPayActivity(page, "13600000602");
        click(page.findViewById(R.id.ll_collection));
        TextView label = page.findViewById(R.id.tv_collection);
        assertTrue(waitFor(() -> "已收藏".contentEquals(label.getText())));
        // A new detail page must read the collected state from the server, not from the first
        // page's label.
        Activity again = start(WholesalersDetailActivity.class, open);
        assertTrue(waitFor(() -> "已收藏".contentEquals(((TextView) again.findViewById(R.id.tv_collection)).getText())));
        click(again.findViewById(R.id.ll_collection));
        // Collecting the same dealer again is refused with the "该条信息已被收藏" toast.
        assertEquals("该条信息已被收藏", ShadowToast.getTextOfLatestToast());

        // Logging in again on the server issues a new session, leaving the token the app holds out
        // of date.
        post("login", "phoneNum", "13600000602", "loginPwd", MD5.hex_md5(PW));
        // Any request with the stale token gets the forced-logout toast, and the app must then
        // clear its stored token.
        click(again.findViewById(R.id.ll_phone));
        assertTrue(waitFor(() -> "该帐号在别处登录,您被迫下线".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("", SPUtil.get(again, "sp_user_token", ""));
    }

    @Test
    public void publishChecksTheFieldsPrefillsMyCardAndAsksToPayForMore() {
        // A level-2 member with no card yet, so the form starts empty apart from the name.
        member("13600000701", "2", "用户0701");
        logIn("13600000701", PW);
        Activity form = start(WholesalersPublishActivity.class, new Intent().putExtra("type", "2"));
        assertTrue(waitFor(() -> "用户0701".contentEquals(((TextView) form.findViewById(R.id.tv_name)).getText())));
        // checks and fields line up by index; each publish tap must report the first field still
        // missing, which the loop then fills. For i = 1 the toast is "请输入经营范围！" and the product
        // name becomes "芝麻J11-1".
        String[] checks = {"请选择省份！", "请输入经营范围！", "请输入你的优势！", "请输入产品内容！"};
        // Index 0 holds 0 as a placeholder, because the province is chosen through pickRegion
        // rather than typed.
        int[] fields = {0, R.id.et_product_name, R.id.et_product_detail, R.id.et_publish_content};
        for (int i = 0; i < checks.length; i++) {
            clickText(form, "立即发布");
            assertEquals(checks[i], ShadowToast.getTextOfLatestToast());
            if (i == 0) {
                pickRegion(form);
            } else {
                ((EditText) form.findViewById(fields[i])).setText("芝麻J11-" + i);
            }
        }
        // "发布并置顶" opens the pay screen with payOrderType "3"; the intent is discarded and a plain
        // publish follows.
        clickText(form, "发布并置顶");
        Intent top = waitStarted(form);
        assertEquals("3", top.getStringExtra("payOrderType"));
        assertEquals("2", top.getStringExtra("type"));
        shadowOf(form).getNextStartedActivity();
        clickText(form, "立即发布");
        assertTrue(waitFor(form::isFinishing));

        // With a card on the server, the form fills its fields and hides the personal info block.
        Activity again = start(WholesalersPublishActivity.class, new Intent().putExtra("type", "2"));
        assertTrue(waitFor(() -> "芝麻J11-1".contentEquals(((EditText) again.findViewById(R.id.et_product_name)).getText())));
        assertEquals("芝麻J11-2", ((EditText) again.findViewById(R.id.et_product_detail)).getText().toString());
        assertEquals("厦门市", ((TextView) again.findViewById(R.id.tv_wholesalers_city)).getText().toString());
        assertEquals(View.GONE, again.findViewById(R.id.rl_person_info).getVisibility());
        ((EditText) again.findViewById(R.id.et_publish_content)).setText("芝麻J11第二条");
        clickText(again, "立即发布");
        // A second post on an existing card asks for payment with payOrderType "1".
        Intent more = waitStarted(again);
        assertEquals("1", more.getStringExtra("payOrderType"));
        assertEquals("2", more.getStringExtra("type"));
    }

    // ------------------------------------------------------------------ helpers

    private static void assertLogIn(Activity from, String toast) {
        // The toast is checked first, then the next started activity must be LoginActivity.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps the province, waits for the picker's lists and takes the first province and city. */
    private static void pickRegion(Activity form) {
        click(form.findViewById(R.id.tv_wholesalers_province));
        // The picker is a dialog, so its views are searched in the latest dialog's decor view, not
        // the activity.
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The city list loads asynchronously; "厦门市" appearing shows the lists are filled before
        // confirming.
        assertTrue(waitFor(() -> texts(picker).contains("厦门市")));
        // Confirming without scrolling takes the first province and city.
        click(picker.findViewById(R.id.iv_ok));
    }

    /** My publish, wholesaler tab: taps my card of that business and opens it for editing. */
    private static Activity myDealerPost(String productName) {
        MyPublishActivity mine = start(MyPublishActivity.class, new Intent());
        // My publish loads asynchronously; the card's product name appears once its wholesaler
        // list is filled.
        assertTrue(waitFor(() -> AppRun.withText(mine.getWindow().getDecorView(), productName) != null));
        // Tapping the product name brings the card's content row into view.
        click(AppRun.withText(mine.getWindow().getDecorView(), productName));
        ListView rows = mine.findViewById(R.id.rlv_mypublishfragment_wholesalers);
        // A one-element array lets the lambda hand the found view out.
        View[] card = new View[1];
        assertTrue(waitFor(() -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                View content = rows.getChildAt(i).findViewById(R.id.rl_content);
                // Keeps the last visible rl_content among the children; rows without it, or hidden
                // ones, leave the earlier find unchanged.
                card[0] = content != null && content.getVisibility() == View.VISIBLE ? content : card[0];
            }
            return card[0] != null;
        }));
        click(card[0]);
        Activity edit = next(mine);
        assertTrue(edit instanceof MyWholesalersPublishDetailActivity);
        // Lets the edit screen fetch and bind the card and posts before the caller reads its
        // recycler.
        AppRun.settle(300);
        return edit;
    }

    /** The product post row showing that content, scrolled into view. */
    private static View productRow(Activity edit, String content) {
        RecyclerView rv = edit.findViewById(R.id.rv_wholesaler_my_publish);
        // Starts at 1 because position 0 holds the card, not a post.
        for (int i = 1; i < rv.getAdapter().getItemCount(); i++) {
            // Only bound rows are children, so each position is scrolled into view and the current
            // children are searched after a short settle.
            rv.scrollToPosition(i);
            AppRun.settle(100);
            for (int c = 0; c < rv.getChildCount(); c++) {
                View et = rv.getChildAt(c).findViewById(R.id.et_publish_content);
                if (et != null && content.contentEquals(((EditText) et).getText())) {
                    return rv.getChildAt(c);
                }
            }
        }
        throw new AssertionError("no post " + content + " in " + describe(edit));
    }

    /** My card of that level as the server keeps it, with its posts (asked with the app's session). */
    private static JsonObject myCard(String type) {
        // The app's preferences hold the live session, so the request runs as the logged-in user.
        Context app = RuntimeEnvironment.getApplication();
        for (com.google.gson.JsonElement e : json(post("myPublishAgent", "userId", SPUtil.get(app, "sp_user_loginId", 0).toString(),
                "token", SPUtil.get(app, "sp_user_token", "").toString())).getAsJsonObject("data").getAsJsonArray("agentPublishList")) {
            // Each level has its own entry in agentPublishList, matched by its type field.
            if (type.equals(e.getAsJsonObject().get("type").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        // Null when the user has no card at that level.
        return null;
    }

    private static void clickInPopup(Activity a, String text) {
        // Popup windows are added to the window manager and are not in the activity's view tree,
        // so every view it holds is searched.
        ShadowWindowManagerImpl wm = Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            View found = AppRun.withText(v, text);
            if (found != null) {
                click(found);
                return;
            }
        }
        throw new AssertionError("no popup with " + text);
    }

    /** A dealer made the way its own earlier visits would have: registered, member of the level, card and posts. */
    private static String dealer(String phone, String type, String name, boolean top, boolean twoPosts) {
        // Registers and logs in the dealer with name plus "商行" as login name and buys membership
        // of the level.
        String[] user = member(phone, type, name + "商行");
        String id = user[0], token = user[1];
        // A topped dealer first buys orderType "3" (count "2", fee "15"), and then releases the
        // card with topFlag "1".
        if (top) {
            buy(phone, id, type, "3", "2", "15");
        }
        // The card remark is name plus "的优势", the text tests wait for to know the detail page has
        // loaded.
        post("agentInfoRelease", "userId", id, "token", token, "identity", "1", "type", type, "provinces", "福建省",
                "citys", "厦门市", "towns", "", "productName", name, "remark", name + "的优势", "topFlag", top ? "1" : "", "fileName", "");
        // Every dealer gets a first post, name plus "第一条".
        post("agentProductRelease", "userId", id, "token", token, "productContent", name + "第一条", "topFlag", "", "type", type, "fileName", "");
        if (twoPosts) {
            // Before the second post an orderType "5" order is bought and marked paid.
            buy(phone, id, type, "5", "1", "5");
            post("agentProductRelease", "userId", id, "token", token, "productContent", name + "第二条", "topFlag", "", "type", type, "fileName", "");
        }
        return id;
    }

    /** A registered user, logged in on the server and member of the level: {loginId, token}. */
    private static String[] member(String phone, String type, String name) {
        post("getValidateCode", "phoneNum", phone);
        // Uses the code the server issued for this phone, so registration goes through without an
        // SMS.
        post("checkValidateCode", "phoneNum", phone, "validateCode", server().validateCode(phone));
        post("register", "phoneNum", phone, "loginName", name, "loginPwd", MD5.hex_md5(PW));
        // The login reply carries loginId and token; both are returned for later posts made as
        // this user.
        JsonObject user = json(post("login", "phoneNum", phone, "loginPwd", MD5.hex_md5(PW))).getAsJsonObject("data");
        String id = user.get("loginId").getAsString();
        // Membership of the level is an orderType "2" order of count "1", marked paid at once.
        buy(phone, id, type, "2", "1", "99");
        return new String[] {id, user.get("token").getAsString()};
    }

    private static void buy(String phone, String id, String type, String orderType, String count, String fee) {
        // Creates the order on the server; nothing in the app is involved.
        post("alipayPayAgent", "userId", id, "type", type, "orderType", orderType, "payFee", fee, "agentCount", count);
        // The newest order for the phone is marked paid; the assertion fails if the server cannot
        // mark it.
        assertTrue(server().markOrderPaid(server().lastOrderId(phone)));
    }

    /** In the pay screen the app started: the first option, Alipay; then the test marks the order paid. */
    private static void buyThroughPayActivity(Activity from, String phone) {
        // The previous newest order id lets the wait tell when the pay screen has created a new
        // one.
        String before = server().lastOrderId(phone);
        Activity pay = next(from);
        // First option, then Alipay, as the pay screen offers them.
        click(pay.findViewById(R.id.ll_select_1));
        click(pay.findViewById(R.id.iv_alipay));
        // The Alipay step fails under test with the "支付失败" toast, but the order already exists on
        // the server by then.
        assertTrue(waitFor(() -> !Objects.equals(before, server().lastOrderId(phone))
                && "支付失败".equals(ShadowToast.getTextOfLatestToast())));
        // Marking that new order paid is what unlocks the action on the next tap.
        assertTrue(server().markOrderPaid(server().lastOrderId(phone)));
    }

    private static Activity listOf(String type) {
        WholesalersActivity hub = start(WholesalersActivity.class, new Intent());
        // The level string picks the hub button; for example "3" gives index 2,
        // R.id.ll_wholesalers_3.
        click(hub.findViewById(new int[] {R.id.ll_wholesalers_1, R.id.ll_wholesalers_2, R.id.ll_wholesalers_3,
                R.id.ll_wholesalers_4}[Integer.parseInt(type) - 1]));
        Activity list = next(hub);
        RefreshListView lv = list.findViewById(R.id.rlv_ihaveplantlist);
        // Done once the first page has rows or the no-data view shows, so empty levels do not hang
        // the wait.
        assertTrue(waitFor(() -> rows(lv) > 0 || list.findViewById(R.id.ll_ihaveplantlist_nodata_show).getVisibility() == View.VISIBLE));
        return list;
    }

    private static void search(Activity list, String name) {
        // Opens the search box, types the name and confirms, which reloads the list with that
        // filter.
        click(list.findViewById(R.id.ll_find));
        ((EditText) list.findViewById(R.id.et_sort_by_name)).setText(name);
        click(list.findViewById(R.id.tv_ok));
    }

    private static int rows(RefreshListView lv) {
        // The adapter count includes the RefreshListView's header and footer views, so they are
        // subtracted to count only data rows; a missing adapter counts as 0.
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    /** The row of the list's item at that position, scrolled into view. */
    private static View row(RefreshListView lv, int position) {
        // Positions are offset by the header views; with one header, item 0 sits at list position
        // 1.
        int at = position + lv.getHeaderViewsCount();
        lv.setSelection(at);
        // The wait's result is ignored; it gives the list up to 2000 ms to scroll the row into
        // view.
        waitFor(() -> at >= lv.getFirstVisiblePosition() && at <= lv.getLastVisiblePosition(), 2000);
        // getChildAt is relative to the first visible position, not to the adapter position.
        return lv.getChildAt(at - lv.getFirstVisiblePosition());
    }

    private static File picture() throws IOException {
        // A temporary directory is set as external storage so the app's album finds the test
        // picture there.
        File dir = Files.createTempDirectory("storage").toFile();
        dir.deleteOnExit();
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        File f = new File(dir, "p.jpg");
        f.deleteOnExit();
        // A 40 by 40 bitmap written as JPEG at quality 90, enough for the album to list and load
        // it.
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** Taps the add tile of the grid, 从相册选择, picks the picture in the app's album and hands the result back. */
    private static void pickFromAlbum(Activity screen, int gridId, File pic) {
        GridView grid = screen.findViewById(gridId);
        int last = grid.getChildCount() - 1; // an add tile while there are fewer than five photos
        // The last child is the add tile, so a click on it opens the source choice dialog.
        grid.performItemClick(grid.getChildAt(last), last, last);
        clickInDialog("从相册选择");
        // The album's start intent is kept so its result can be delivered back as the answer to
        // that request.
        Intent albumIntent = waitStarted(screen);
        Activity album = next(screen);
        assertTrue(album instanceof AlbumActivity);
        GridView gv = album.findViewById(R.id.gv_album);
        // Gives the album time to scan the storage directory before its adapter is read.
        AppRun.settle(200);
        int at = -1;
        // Finds the album index whose item equals the picture's absolute path; a later match
        // replaces an earlier one.
        for (int i = 0; i < gv.getAdapter().getCount(); i++) {
            if (pic.getAbsolutePath().equals(gv.getAdapter().getItem(i))) {
                at = i;
            }
        }
        gv.performItemClick(gv.getChildAt(at), at, at);
        click(album.findViewById(R.id.btn_album_ok));
        // Robolectric does not return results on its own, so the album's result intent is handed
        // to the screen as RESULT_OK.
        shadowOf(screen).receiveResult(albumIntent, Activity.RESULT_OK, shadowOf(album).getResultIntent());
    }

    private static JsonObject json(String s) {
        // Every server reply used here is a JSON object, parsed with Gson.
        return JsonParser.parseString(s).getAsJsonObject();
    }
}
