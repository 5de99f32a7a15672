/*
 * Robolectric tests that drive the app's purchase-requirement screens against the backend
 * replacement returned by server(), using the static helpers of AppRun and SupplyJobsTest. Each
 * test first sets up accounts and data on that server (seller, setRole, publish), logs in where
 * the screen needs a session, then starts a screen with start() and follows each screen it asks
 * for with next() or waitStarted(). The server's state is shared within a test, so a change made
 * there, such as a new role or a published requirement, shows up in what the screens load
 * afterwards.
 */
package com.zalrinex.easyfarmer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalrinex.easyfarmer.ui.AfterPublishRequestListActivity;
import com.zalrinex.easyfarmer.ui.IHavePlantActivity;
import com.zalrinex.easyfarmer.ui.InternationalVipPayActivity;
import com.zalrinex.easyfarmer.ui.MyPublishActivity;
import com.zalrinex.easyfarmer.ui.PublishRequestActivity;
import com.zalrinex.easyfarmer.ui.SearchProductListActivity;
import com.zalrinex.easyfarmer.ui.SearchRequestListActivity;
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

import java.io.File;
import java.util.List;

import static com.zalrinex.easyfarmer.AppRun.*;
import static com.zalrinex.easyfarmer.SupplyJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: the domestic purchase requirement jobs (求购), against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class RequirementJobsTest {

    /**
     * Application context, set in setUp() before each test.
     */
    Context ctx;

    @Rule
    public final TestRule noCleartext = AppRun.noCleartextRequests();

    @Before
    public void setUp() {
        // The backend replacement is fetched before any screen is built, so the first request of
        // every screen has somewhere to go.
        server();
        ctx = RuntimeEnvironment.getApplication();
        // ImageLoader is a process-wide singleton that outlives each test, so it is initialised
        // only on the first test that finds it uninitialised.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(ctx));
        }
    }

    @Test
    public void publishRequirementBehindTheMemberGate() throws Exception {
        storage();
        // This account still has role "1" here, which the member gate below depends on.
        logIn("13900008001", PW);
        Intent from = new Intent(ctx, SearchProductListActivity.class).putExtra("plant_or_raise", "plant");
        SearchProductListActivity search = start(SearchProductListActivity.class, from);
        search.findViewById(R.id.iv_buysearchproductlist_publishrequest).performClick();
        // next(search) returns the screen that the publish icon asked for, which must be the
        // publish form.
        PublishRequestActivity pub = (PublishRequestActivity) next(search);
        assertEquals("确认发布", text(pub, R.id.tv_publish_text));
        // The "plant" extra from the search screen decides that the plant name field is the one
        // shown.
        assertEquals(View.VISIBLE, pub.findViewById(R.id.publish_plant_name).getVisibility());

        // not a member (role "1"): every field leads to the member payment
        touch(pub.findViewById(R.id.publish_plant_name));
        assertEquals(InternationalVipPayActivity.class, startedClass(pub));
        shadowOf(pub).getNextStartedActivity();
        pub.findViewById(R.id.publish_btn_ll).performClick();
        assertEquals(InternationalVipPayActivity.class, startedClass(pub));
        drain();

        // With role "2" the gate no longer applies; logging in again and starting a fresh form
        // makes the new role the one the form sees.
        assertTrue(server().setRole("13900008001", "2"));
        logIn("13900008001", PW);
        pub = start(PublishRequestActivity.class, new Intent(ctx, PublishRequestActivity.class).putExtra("plant_or_raise", "plant"));
        pub.findViewById(R.id.publish_btn_ll).performClick();
        // The name check comes before the amount check, so an empty form reports the missing name
        // first.
        assertEquals("需求的名称不能为空", toast());
        // Switching to raising swaps the visible name field and relabels the region, which the
        // next two asserts check.
        pub.findViewById(R.id.rl_raise).performClick();   // 养的
        assertEquals(View.VISIBLE, pub.findViewById(R.id.publish_raise_name).getVisibility());
        assertEquals("养殖区域", text(pub, R.id.region));
        ((EditText) pub.findViewById(R.id.publish_raise_name)).setText("黄牛");
        pub.findViewById(R.id.publish_btn_ll).performClick();
        // With the name filled in, the next empty field reported is the amount.
        assertEquals("需求的数量不能为空", toast());
        ((EditText) pub.findViewById(R.id.publish_raise_amount)).setText("5");
        // Typing "5" fills the amount list with unit choices; the pause lets that list appear
        // before the "5头" entry is picked.
        settle(200);
        clickItem(pub.findViewById(R.id.lv_number), "5头");
        pub.findViewById(R.id.publish_plant_gain_time).performClick();
        clickInDialog("确定");
        ((EditText) pub.findViewById(R.id.request_remark)).setText("要三岁的");
        pub.findViewById(R.id.btn_upload_img).performClick();
        clickItem(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "拍照");
        takePhoto(pub);
        // The grid count is the one photo taken plus one more cell; the edit test sees 1 after
        // deleting its only photo, which matches that count.
        assertEquals(2, ((GridView) pub.findViewById(R.id.gridview_image)).getAdapter().getCount());

        pub.findViewById(R.id.publish_btn_ll).performClick();
        // Publishing moves to the requirement list, and the intent carries "raise" because of the
        // switch made above, not the "plant" the form was opened with.
        Intent after = waitStarted(pub);
        assertEquals(AfterPublishRequestListActivity.class.getName(), after.getComponent().getClassName());
        assertEquals("raise", after.getStringExtra("plant_or_raise"));
        AfterPublishRequestListActivity list = (AfterPublishRequestListActivity) next(pub);
        assertTrue(texts(list).contains("需求列表"));
        RefreshListView lv = list.findViewById(R.id.rlv_salerpublishlist);
        assertTrue(describe(list), waitFor(() -> count(lv) >= 1));
        // The row's title joins the name and the chosen amount, e.g. "黄牛" and "5头" give "黄牛 5头".
        int cow = find(lv, "黄牛 5头");
        View mine = expand(lv, cow);
        // No region was chosen, so the row shows the unrestricted region text.
        assertTrue(texts(mine).containsAll(List.of("黄牛 5头", "要三岁的", "需  求  人：", "区域不限")));
        assertEquals(1, ((GridView) mine.findViewById(R.id.list_gv_image)).getAdapter().getCount());
        // the row actions on one's own requirement: the contact is free, no message to oneself
        drain();
        mine.findViewById(R.id.list_iv_dial).performClick();
        // Dialling one's own requirement opens the dialler with the account's own number, with no
        // payment step in between.
        assertEquals("tel:13900008001", waitStarted(list).getDataString());
        mine.findViewById(R.id.list_iv_leave_msg).performClick();
        // Leaving a message on one's own row is refused with a toast instead of opening a chat.
        assertTrue(waitFor(() -> "不能给自己留言".equals(toast())));

        // back on the screen, a row tapped before the list is loaded again
        ListAdapter before = lv.getAdapter();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        // The click position is one past the index that find() returned for the row.
        lv.performItemClick(mine, cow + 1, cow + 1);
        // A new adapter instance is the sign that the list was loaded again after the pause and
        // resume.
        assertTrue(waitFor(() -> lv.getAdapter() != before));
        // Only the next getRequireByCondition call gets this refusal with status 10001; later
        // calls are answered normally.
        server().answerNext("getRequireByCondition", "{\"status\":10001,\"message\":\"服务器繁忙\"}");
        pullDown(lv);   // a refused refresh lets the header go
        assertTrue(waitFor(() -> "服务器繁忙".equals(toast())));
        // After the refused refresh the header no longer shows its refreshing text.
        assertFalse(texts(lv).contains("正在刷新..."));
    }

    @Test
    public void editRequirementFromMyPublish() throws Exception {
        // storage() returns the directory in which the photo file for the published requirement is
        // written.
        File sd = storage();
        String[] me = seller("13900009001");
        server().setRole("13900009001", "2");
        // A requirement with one photo and an empty region and remark, published straight to the
        // server before any screen is opened.
        publish(me, "需求", "种", "花生", "2吨", "", "", jpeg(new File(sd, "r.jpg"), 0x00CC66));
        logIn("13900009001", PW);
        MyPublishActivity my = start(MyPublishActivity.class, new Intent());
        my.findViewById(R.id.my_publish_rb_request).performClick();
        RefreshListView mine = my.findViewById(R.id.rlv_mypublishfragment_request);
        // Only the requirement tab's list is checked; exactly one row proves the tab shows this
        // account's single requirement.
        assertTrue(describe(my), waitFor(() -> count(mine) == 1));
        row(mine, 0).findViewById(R.id.my_publish_edit).performClick();
        PublishRequestActivity edit = (PublishRequestActivity) next(my);
        // The same form as publishing, now labelled for editing and filled from the existing
        // requirement.
        assertEquals("确认修改", text(edit, R.id.tv_publish_text));
        assertEquals("花生", text(edit, R.id.publish_plant_name));

        EditText number = edit.findViewById(R.id.publish_plant_amount);
        number.setText("");
        edit.findViewById(R.id.publish_btn_ll).performClick();
        assertEquals("需求发布的数量不能为空", toast());
        number.setText("4吨");
        GridView grid = edit.findViewById(R.id.gridview_image);
        clickGrid(grid, 0);
        // The first grid cell is the existing photo; deleting it on the photo screen and returning
        // leaves only the extra cell, hence the count of 1.
        forResult(edit, del -> del.findViewById(R.id.group_photo_del).performClick());
        assertEquals(1, grid.getAdapter().getCount());
        edit.findViewById(R.id.publish_btn_ll).performClick();
        // The save waits longer than the default, up to 20000 ms, for the success toast.
        assertTrue(waitFor(() -> "修改成功".equals(toast()), 20000));
        assertTrue(edit.isFinishing());
        // The server is asked directly with the stored login id and token for page 1 of this
        // account's requirements, so the checks below prove the change was saved, not only shown;
        // item 0 is the single requirement.
        JsonObject item = json(post("exImMyPublish", "userId", SPUtil.get(ctx, "sp_user_loginId", 0).toString(),
                "token", SPUtil.get(ctx, "sp_user_token", "").toString(), "productSubordinate", "需求",
                "page", "1", "size", "15")).getAsJsonObject("data").getAsJsonArray("publishList").get(0).getAsJsonObject();
        assertEquals("4吨", item.get("count").getAsString());
        assertEquals(0, item.getAsJsonArray("imgList").size());
    }

    @Test
    public void searchRequirements() throws Exception {
        String[] buyer = seller("13900010001");
        server().setRole("13900010001", "2");
        // Two requirements with the same name, 20斤 then 500斤, so the 500斤 one is the newer.
        publish(buyer, "需求", "种", "高山茶青", "20斤", "浙江省", "");
        publish(buyer, "需求", "种", "高山茶青", "500斤", "浙江省", "");
        Intent from = new Intent(ctx, SearchRequestListActivity.class).putExtra("plant_or_raise", "plant");
        SearchRequestListActivity search = start(SearchRequestListActivity.class, from);
        RefreshListView lv = search.findViewById(R.id.rlv_salersearchrequestlist_plant);
        assertTrue(waitFor(() -> !loading() && count(lv) >= 2));
        settle(1500);
        // After the list has settled, the absence of the "all loaded" toast shows that opening
        // fetched page 1 only and asked for no page 2.
        assertNotEquals("数据已经全部加载完成", toast());   // opening loads page 1 once, no page 2 unasked
        search.findViewById(R.id.btn_ok).performClick();
        // Searching with an empty name is refused before any request.
        assertEquals("产品名称不能为空", toast());
        ((EditText) search.findViewById(R.id.et_sort_by_name)).setText("高山茶青");
        search.findViewById(R.id.btn_ok).performClick();
        assertTrue(waitFor(() -> !loading() && count(lv) == 2));
        // The 500斤 requirement was published second, so the default order puts it on top.
        assertTrue(texts(row(lv, 0)).containsAll(List.of("高山茶青 500斤", "需求地点：")));   // newest first
        search.findViewById(R.id.ll_salersearchrequestlist_sortByNumber).performClick();
        // Sorting by number orders the same two rows by amount, 20斤 before 500斤.
        assertTrue(waitFor(() -> !loading() && texts(row(lv, 0)).contains("高山茶青 20斤")
                && texts(row(lv, 1)).contains("高山茶青 500斤")));
        search.findViewById(R.id.ll_salersearchrequestlist_sortByTime).performClick();
        // Sorting by time again brings the newer 500斤 row back to the top.
        assertTrue(waitFor(() -> !loading() && texts(row(lv, 0)).contains("高山茶青 500斤")));
        search.findViewById(R.id.btn_cancel).performClick();
        assertTrue(waitFor(() -> !loading() && count(lv) >= 2));
        // Cancelling reloads the unfiltered list and hides the sort bar.
        assertEquals(View.GONE, search.findViewById(R.id.ll_salersearchrequestlist_sortbywhat).getVisibility());

        ((EditText) search.findViewById(R.id.et_sort_by_name)).setText("没有这种需求");
        search.findViewById(R.id.btn_ok).performClick();
        assertTrue(waitFor(() -> !loading()
                && search.findViewById(R.id.ll_salersearchrequestlist_nodata_show).getVisibility() == View.VISIBLE));
        assertTrue(texts(search).containsAll(List.of("暂时没有您要的内容", "您可以发布产品让需求方来找您")));
        search.findViewById(R.id.iv_warn_publish_product).performClick();
        assertEquals(IHavePlantActivity.class, startedClass(search));
        // Popping the product-publish intent leaves the requirement-publish intent as the next one
        // that waitStarted sees.
        shadowOf(search).getNextStartedActivity();
        search.findViewById(R.id.iv_salersearchrequestlist_i_want_publish).performClick();
        Intent publish = waitStarted(search);
        assertEquals(PublishRequestActivity.class.getName(), publish.getComponent().getClassName());
        // The publish form is opened with the same "plant" extra that the search screen got.
        assertEquals("plant", publish.getStringExtra("plant_or_raise"));
    }
}
