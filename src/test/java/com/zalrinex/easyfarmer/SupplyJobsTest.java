/*
 * Drives the app's plant and raise supply screens end to end under Robolectric against the backend
 * replacement. Static helpers first create sellers and post multipart supply releases straight to
 * the server, and each test then opens list, publish, edit, search or row-action screens and
 * checks the rows, toasts and started intents. The static ctx, the server reached through server()
 * and post(), and SPUtil entries such as sp_province and the login fields are shared state, and
 * they decide which rows a screen loads. The list helpers assume a RefreshListView with a header
 * at position 0, so data row i sits at list position i + 1. Started activities collect in one
 * queue, so tests call drain() between checks so that a later wait does not read an older intent.
 */
package com.zalrinex.easyfarmer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalrinex.easyfarmer.imagescale.ImagePagerActivity;
import com.zalrinex.easyfarmer.ui.AfterPublishProductListActivity;
import com.zalrinex.easyfarmer.ui.ChatActivity;
import com.zalrinex.easyfarmer.ui.IHavePlantActivity;
import com.zalrinex.easyfarmer.ui.IHavePlantListActivity;
import com.zalrinex.easyfarmer.ui.IHaveRaiseActivity;
import com.zalrinex.easyfarmer.ui.IHaveRaiseListActivity;
import com.zalrinex.easyfarmer.ui.LoginActivity;
import com.zalrinex.easyfarmer.ui.MainActivity;
import com.zalrinex.easyfarmer.ui.MyPublishActivity;
import com.zalrinex.easyfarmer.ui.PayActivity;
import com.zalrinex.easyfarmer.ui.PlantOrRaisePublishPayActivity;
import com.zalrinex.easyfarmer.ui.PublishRequestActivity;
import com.zalrinex.easyfarmer.ui.SearchProductListActivity;
import com.zalrinex.easyfarmer.ui.SearchRequestListActivity;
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

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import static com.zalrinex.easyfarmer.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: the domestic supply jobs (我有种 / 我有养) and the row actions, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class SupplyJobsTest {

    /**
     * Every seller registers and logs in with this password; seller() sends it hashed with
     * MD5.hex_md5, while the tests' logIn calls pass it as it is.
     */
    static final String PW = "pw123456";
    /**
     * Static so that static helpers such as myPublish can read SPUtil entries; setUp assigns it
     * again before every test.
     */
    static Context ctx;

    /**
     * A JUnit rule built by AppRun.noCleartextRequests() is applied around every test method.
     */
    @Rule
    public final TestRule noCleartext = AppRun.noCleartextRequests();

    @Before
    public void setUp() {
        // server() is called before the application context is read, and its return value is
        // dropped here; tests call it again whenever they need the server.
        server();
        ctx = RuntimeEnvironment.getApplication();
        // ImageLoader is a process-wide singleton, and the guard makes sure it is initialised only
        // once across the tests that share it.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(ctx));
        }
    }

    // ------------------------------------------------------------------ helpers (RequirementJobsTest uses them too)

    /** A user registered and logged in on the server by an earlier visit: {loginId, token}. */
    static String[] seller(String phone) {
        // Replays the app's sign-up sequence: request a code, confirm it with the code the server
        // reports for that phone, register, then log in. The login name is built from the phone's
        // digits after index 7, so "13900005001" gives "用户5001", which rowActionsOfSupplyRows
        // later expects to see on a row.
        post("getValidateCode", "phoneNum", phone);
        post("checkValidateCode", "phoneNum", phone, "validateCode", server().validateCode(phone));
        post("register", "phoneNum", phone, "loginName", "用户" + phone.substring(7), "loginPwd", MD5.hex_md5(PW));
        // The login answer's data object supplies loginId and token, returned as elements 0 and 1.
        // publish and the tests pass these as userId and token.
        JsonObject d = json(post("login", "phoneNum", phone, "loginPwd", MD5.hex_md5(PW))).getAsJsonObject("data");
        return new String[] {d.get("loginId").getAsString(), d.get("token").getAsString()};
    }

    /**
     * Parses a whole response body as a JSON object. A body that is not an object makes
     * getAsJsonObject throw, which fails the test.
     */
    static JsonObject json(String s) {
        return JsonParser.parseString(s).getAsJsonObject();
    }

    /** A supply (供给) or requirement (需求) the user published earlier, sent as the app sends it. */
    static String publish(String[] u, String sub, String type, String name, String count, String province,
                          String city, File... photos) throws Exception {
        // Field names and values alternate in kv, so the part loop below reads them in pairs. The
        // maturity time and the remark are fixed, and province and city come from the arguments.
        String[] kv = {"userId", u[0], "token", u[1], "type", type, "productSubordinate", sub, "productName", name,
                "number", count, "mutureTime", "全年", "provinces", province, "citys", city, "mark", "无"};
        // The boundary is made unique per call with System.nanoTime(), so it cannot clash with a
        // value inside the parts.
        String b = "j9" + System.nanoTime();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each even index is a field name and the next index is its value, and each pair becomes
        // one form-data part ended by CRLF. kv must therefore have an even length.
        for (int i = 0; i < kv.length; i += 2) {
            out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\"\r\n\r\n" + kv[i + 1]
                    + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // Every photo becomes a "fileUp" part carrying its file name, followed by the raw file
        // bytes and a CRLF. An empty photos array sends only the text fields.
        for (File f : photos) {
            out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"fileUp\"; filename=\"" + f.getName()
                    + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(Files.readAllBytes(f.toPath()));
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The boundary followed by "--" closes the multipart body, and the server needs it to know
        // the last part has ended.
        out.write(("--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // The base URL comes from the easyfarmer.server system property. sub "供给" posts to
        // supplyRelease, and any other value posts to requireRelease.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("easyfarmer.server") + "/EasyFarmer/"
                + ("供给".equals(sub) ? "supplyRelease" : "requireRelease")).openConnection();
        // setDoOutput(true) lets the connection carry a body, and HttpURLConnection then sends it
        // as a POST instead of the default GET.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        c.getOutputStream().write(out.toByteArray());
        // Reading the input stream is what sends the request and waits for the answer. For HTTP
        // error codes getInputStream throws, so such an answer fails here before the status check.
        String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The JSON status must be 200, and the whole answer becomes the assertion message so that
        // a refusal shows the server's text.
        assertEquals(answer, 200, json(answer).get("status").getAsInt());
        // The new product's id is returned so that a test can act on that entry later, for example
        // topping it.
        return json(answer).getAsJsonObject("data").get("productId").getAsString();
    }

    static String supply(String[] u, String type, String name, String count, String prov, File... f) throws Exception {
        // A supply posted through here has an empty city, so only its province places it.
        return publish(u, "供给", type, name, count, prov, "", f);
    }

    static JsonObject myPublish(String sub) {
        // Asks the server for the logged-in user's own publishes of the given kind, page 1 with 15
        // per page, using the loginId and token the app stored in SPUtil. It returns the first
        // entry only, and an empty list makes get(0) throw.
        return json(post("exImMyPublish", "userId", SPUtil.get(ctx, "sp_user_loginId", 0).toString(), "token",
                SPUtil.get(ctx, "sp_user_token", "").toString(), "productSubordinate", sub, "page", "1", "size", "15"))
                .getAsJsonObject("data").getAsJsonArray("publishList").get(0).getAsJsonObject();
    }

    static int count(AbsListView lv) {
        // Counts data rows only: the list's adapter is a HeaderViewListAdapter, so the wrapped
        // adapter's count leaves out header and footer. Before the first load there is no adapter,
        // and the count is 0.
        ListAdapter a = lv.getAdapter();
        return a == null ? 0 : ((HeaderViewListAdapter) a).getWrappedAdapter().getCount();
    }

    /** The rows' "name count" in list order (other tests' rows without a region show in every province). */
    static List<String> names(AbsListView lv) {
        List<String> out = new java.util.ArrayList<>();
        // Reads data row i at list position i + 1 because of the header. A row named 脐橙16 with
        // count 16吨 yields "脐橙16 16吨".
        for (int i = 0; i < count(lv); i++) {
            com.zalrinex.easyfarmer.model.Product p = (com.zalrinex.easyfarmer.model.Product) lv.getItemAtPosition(i + 1);
            out.add(p.productName + " " + p.count);
        }
        return out;
    }

    static int find(AbsListView lv, String nameAndCount) {
        // Returns the data-row index, not the list position, and fails with every current name
        // listed when the row is missing.
        int i = names(lv).indexOf(nameAndCount);
        assertTrue(nameAndCount + " not in " + names(lv), i >= 0);
        return i;
    }

    /** Row i of a refresh list as the screen shows it (scrolled to). */
    static View row(AbsListView lv, int i) {
        // Scrolls list position i + 1 into view and waits so that the list lays out its children.
        lv.setSelection(i + 1);
        settle(100);
        // A ListView keeps child views only for visible positions, so the child index is taken
        // relative to the first visible one. For example, with i = 20 and first visible position
        // 18, the row is child 3.
        View v = lv.getChildAt(i + 1 - lv.getFirstVisiblePosition());
        assertNotNull("row " + i, v);
        return v;
    }

    /** Row i expanded (a tap on a collapsed row opens it; row 0 starts open), as the screen shows it. */
    static View expand(AbsListView lv, int i) {
        // list_ll_hint being visible marks a row as open, so the tap is sent only when the row is
        // closed.
        if (row(lv, i).findViewById(R.id.list_ll_hint).getVisibility() != View.VISIBLE) {
            lv.performItemClick(row(lv, i), i + 1, i + 1);
        }
        // The row is looked up again after the click because the list may have rebound or moved
        // its children.
        return row(lv, i);
    }

    static void pullUp(RefreshListView lv) {
        // getCount() includes the header and footer, so count − 2 selects the last data row and
        // brings the end of the list into view.
        lv.setSelection(lv.getCount() - 2);
        settle(200);
        // Reporting an idle scroll state by hand stands in for a fling coming to rest, which is
        // when the list checks whether to load the next page.
        lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** A finger scrolling the list back to its top, then pulling it down. */
    static void pullDown(RefreshListView lv) {
        // Scrolls up 200 px per step until the first child is at position 0 with its top at 0. The
        // cap of 50 steps ends the loop if the top is never reached.
        for (int i = 0; i < 50 && (lv.getFirstVisiblePosition() > 0 || lv.getChildAt(0).getTop() < 0); i++) {
            lv.scrollListBy(-200);
        }
        settle(100);
        long t = SystemClock.uptimeMillis();
        // Sends a down at y = 10, moves at y = 60, 160 … 660 (seven moves, each timed y ms after
        // the down), and an up at y = 660 after 700 ms, which is a 650 px drag downward.
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int y = 60; y <= 660; y += 100) {
            lv.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 10, 660, 0));
    }

    /** A finger touching the view (the forms check login, quota and membership on touch). */
    static void touch(View v) {
        // Going through dispatchTouchEvent reaches the view's touch listeners, which performClick
        // would skip because it runs only the click listener.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static void tapWheel(View wheel, String text) {
        // Finds the wheel child that shows the text and fails with every text on the wheel if
        // there is none.
        View row = withText(wheel, text);
        assertNotNull(text + " not on " + texts(wheel), row);
        // Taps the vertical middle of that child in the wheel's own coordinates. For example, a
        // child with top 120 and height 40 is tapped at y = 140, x = 5.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, y, 0));
    }

    /** Waits until the region dialog shown last has loaded its wheels down to that name. */
    static Dialog wheels(String shows) {
        // The dialog is taken once before the wait, so it must already be showing when this is
        // called. Only its contents are waited for.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(shows, waitFor(() -> texts(d.getWindow().getDecorView()).contains(shows)));
        return d;
    }

    static void clickItem(AbsListView lv, String text) {
        // Items are compared by String.valueOf, so any item whose toString equals the text
        // matches, and the first match wins. Positions here have no header offset, so this helper
        // suits plain lists and dialog lists.
        for (int i = 0; i < lv.getCount(); i++) {
            if (text.equals(String.valueOf(lv.getItemAtPosition(i)))) {
                // A fresh view for position i is built with getView(i, null, lv) and handed to the
                // click as the tapped row.
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    static void chooseInList(String text) {
        // Assumes the latest dialog is an AlertDialog with a list. Otherwise the cast fails.
        clickItem(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), text);
    }

    static void clickGrid(GridView grid, int position) {
        // The position is passed as both the position and the id of the click.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    static boolean loading() {
        // Any shown dialog that is still showing and contains the id_tv_loadingmsg view counts as
        // the loading dialog. With no such dialog the answer is false.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.id_tv_loadingmsg) != null) {
                return true;
            }
        }
        return false;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Class<?> startedClass(Activity a) throws Exception {
        // Waits for the activity's next started intent and resolves its explicit component to a
        // class. The message names the activity when nothing was started.
        Intent i = waitStarted(a);
        assertNotNull("nothing started by " + describe(a), i);
        return Class.forName(i.getComponent().getClassName());
    }

    /** Forgets the screens started so far (Robolectric keeps one queue for the whole app). */
    static void drain() {
        // Pops started intents until the queue is empty, so the next wait sees only screens
        // started after this point.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            Thread.yield();
        }
    }

    static String text(Activity a, int id) {
        // The view with that id must be a TextView, or the cast fails.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A mounted external storage whose path has "storage" in it (local pictures are told apart by it). */
    static File storage() throws Exception {
        // The directory lies under the app's cache dir, with "storage" in its path, and is created
        // if missing.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "storage/emulated/0");
        dir.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Camera, read-storage and call-phone permissions are granted up front, so capture, album
        // and dial actions run without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
        return dir;
    }

    static File jpeg(File f, int rgb) throws Exception {
        // Writes a 64×48 RGB JPEG, creating the parent directories first, and returns the same
        // file so that it can be passed straight to supply().
        f.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        img.getGraphics().setColor(new java.awt.Color(rgb));
        img.getGraphics().fillRect(0, 0, 64, 48);
        ImageIO.write(img, "jpg", f);
        return f;
    }

    /** The camera answering the capture the screen asked for, with a picture. */
    static void takePhoto(Activity screen) throws Exception {
        // The screen must have started an IMAGE_CAPTURE intent first. The queue is then drained so
        // that later waits skip it.
        Intent capture = waitStarted(screen);
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
        drain();
        // The picture is written to Constant.FILE_PATH before the result is delivered. The result
        // carries no data intent, so that path is the only place where the picture exists.
        jpeg(new File(Constant.FILE_PATH), 0x3366CC);
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /**
     * The work a test does on a screen opened for a result. The activity handed in is that started
     * screen.
     */
    interface Step {
        void on(Activity opened) throws Exception;
    }

    /** Opens the screen the activity started for a result, lets the step run on it and hands the result back. */
    @SuppressWarnings("unchecked")
    static void forResult(Activity screen, Step step) throws Exception {
        // Starts the class named by the started intent with that same intent, so its extras reach
        // the opened screen.
        Intent i = waitStarted(screen);
        drain();
        Activity opened = start((Class<? extends Activity>) Class.forName(i.getComponent().getClassName()), i);
        step.on(opened);
        // The step must end the opened screen, because only a finishing screen has a final result
        // to hand back.
        assertTrue(opened.isFinishing());
        // The opened screen's result code and intent go back to the caller as onActivityResult
        // would deliver them, and settle(200) gives the caller time to apply them.
        shadowOf(screen).receiveResult(i, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        settle(200);
    }

    /**
     * Deletes the photo shown on the opened viewer screen through its group_photo_del control.
     */
    static final Step DELETE = del -> del.findViewById(R.id.group_photo_del).performClick();

    // ------------------------------------------------------------------ jobs

    @Test
    public void browsePlantSupplyOfMyProvince() throws Exception {
        // This seller's first supply is the one later topped, so it should lead the list even
        // though it is the oldest.
        String[] topSeller = seller("13900001000");
        String topId = supply(topSeller, "种", "脐橙00", "1吨", "江西省");
        // The 16 more sellers each publish one orange supply. For example, i = 5 gives "05", phone
        // "13900001005", name "脐橙05" and count "5吨", so 17 orange rows exist in all.
        for (int i = 1; i <= 16; i++) {
            String n = String.format("%02d", i);
            supply(seller("139000010" + n), "种", "脐橙" + n, i + "吨", "江西省");
        }
        // A raise supply in the same province must stay out of the plant list.
        supply(seller("13900001099"), "养", "土猪", "5头", "江西省");
        // A paid order with productType "0" is created and marked paid before topPublish, so the
        // top request runs with payment in place.
        post("alipayPayRequest", "phoneNum", "13900001000", "totalFee", "1", "countMonth", "1", "productType", "0");
        assertTrue(server().markOrderPaid(server().lastOrderId("13900001000")));
        post("topPublish", "userId", topSeller[0], "token", topSeller[1], "productId", topId);
        // The server's full count of plant supplies for the province, in one page of 99, is what
        // the screen must reach after paging.
        int all = json(post("supplyShowList", "provinces", "江西省", "productType", "种", "page", "1", "size", "99"))
                .getAsJsonObject("data").getAsJsonArray("supplyList").size();
        // The province is stored before any list screen opens, so the lists' requests are for that
        // province.
        SPUtil.put(ctx, "sp_province", "江西省");

        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.ll_i_have_plant).performClick();
        IHavePlantListActivity list = (IHavePlantListActivity) next(main);
        RefreshListView lv = list.findViewById(R.id.rlv_ihaveplantlist);
        // The first page holds 15 rows.
        assertTrue(describe(list), waitFor(() -> count(lv) == 15));
        View ad = list.findViewById(R.id.rl_small_ad);
        assertTrue("small ad", waitFor(() -> ad.getVisibility() == View.VISIBLE));
        list.findViewById(R.id.iv_ad_image).performClick();
        // No user is logged in here, so the ad tap only asks for login.
        assertEquals("请先登录", toast());
        assertEquals(LoginActivity.class, startedClass(list));
        // Pulls up for pages 2 to 8 at most and stops early once the end-of-data toast shows. The
        // wait's own result is not asserted, because the final count check below decides.
        for (int page = 2; page < 9 && !"数据已经全部加载完成".equals(toast()); page++) {
            int shown = count(lv);
            pullUp(lv);
            waitFor(() -> count(lv) > shown || "数据已经全部加载完成".equals(toast()));
        }
        assertEquals(all, count(lv));
        List<String> mine = new java.util.ArrayList<>(names(lv));
        mine.removeIf(n -> !n.startsWith("脐橙"));
        assertEquals("脐橙00 1吨", mine.get(0));   // topped first, then the newest
        assertEquals("脐橙16 16吨", mine.get(1));
        // Index 16 is the last of the 17 orange rows: 脐橙01 is the oldest row that was not topped.
        assertEquals("脐橙01 1吨", mine.get(16));
        assertTrue(texts(row(lv, find(lv, "脐橙16 16吨"))).containsAll(List.of("脐橙16 16吨", "江西省")));
        // Only the next supplyShowList call gets the busy answer, so the second pull-down below
        // gets a normal page.
        server().answerNext("supplyShowList", "{\"status\":10001,\"message\":\"服务器繁忙\"}");
        pullDown(lv);   // a refused refresh lets the header go again
        assertTrue(waitFor(() -> "服务器繁忙".equals(toast())));
        assertFalse(texts(lv).contains("正在刷新..."));
        pullDown(lv);
        assertTrue(waitFor(() -> count(lv) == 15));

        // List position 3 is data row 2, and tapping it must hide the ad.
        lv.performItemClick(row(lv, 2), 3, 3);
        assertEquals(View.GONE, ad.getVisibility());

        // offline: what was loaded comes from the cache
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RefreshListView olv = start(IHavePlantListActivity.class, new Intent()).findViewById(R.id.rlv_ihaveplantlist);
        // The new screen shows the same rows in the same order, so every page loaded earlier was
        // cached.
        assertEquals(names(lv), names(olv));
        // The raise list was never loaded in this test, so offline it has no cached rows and shows
        // only the network toast.
        IHaveRaiseListActivity raise = start(IHaveRaiseListActivity.class, new Intent());
        assertEquals("网络连接异常，请稍候再试...", toast());
        assertEquals(0, count(raise.findViewById(R.id.rlv_ihaveraiselist)));
    }

    @Test
    public void browseAndPublishRaiseSupply() throws Exception {
        storage();
        supply(seller("13900001101"), "养", "湖羊", "30只", "湖北省");
        SPUtil.put(ctx, "sp_province", "湖北省");
        // The viewer is a different user from the seller, so the seller's contact is locked behind
        // the paid service.
        logIn("13900001102", PW);
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.ll_i_have_raise).performClick();
        IHaveRaiseListActivity list = (IHaveRaiseListActivity) next(main);
        RefreshListView lv = list.findViewById(R.id.rlv_ihaveraiselist);
        assertTrue(describe(list), waitFor(() -> count(lv) >= 1));
        // the small ad shows once its picture is loaded (and hides when a row is tapped)
        assertTrue("small ad", waitFor(() -> list.findViewById(R.id.rl_small_ad).getVisibility() == View.VISIBLE));
        int sheep = find(lv, "湖羊 30只");
        assertTrue(texts(expand(lv, sheep)).containsAll(List.of("湖羊 30只", "养  殖  人：", "湖北省")));
        drain();
        list.findViewById(R.id.iv_ad_image).performClick();
        // The ad's webUrl carries the logged-in user's loginId as the userId query value.
        assertEquals("http://seller.example/raise?userId=" + SPUtil.get(ctx, "sp_user_loginId", 0),
                waitStarted(list).getStringExtra("webUrl"));
        drain();
        // The row index comes from find, so the dial tap hits the sheep row even when other tests'
        // rows are present.
        row(lv, sheep).findViewById(R.id.list_iv_dial).performClick();   // the contact needs the paid service ("11")
        assertTrue(waitFor(() -> "开通服务后才能查看联系方式".equals(toast())));
        assertEquals("11", waitStarted(list).getStringExtra("type"));
        drain();

        list.findViewById(R.id.iv_ihaveraiselist_publish).performClick();
        IHaveRaiseActivity pub = (IHaveRaiseActivity) next(list);
        assertTrue(waitFor(() -> !loading()));
        ((EditText) pub.findViewById(R.id.i_raise_name)).setText("奶牛");
        ((EditText) pub.findViewById(R.id.i_raise_number)).setText("3");
        settle(200);
        // Typing 3 fills lv_number with unit choices, and picking "3头" sets both number and unit.
        clickItem(pub.findViewById(R.id.lv_number), "3头");
        pub.findViewById(R.id.ll_raise_region).performClick();
        // Accepting the region dialog without tapping a wheel keeps its first choices, which show
        // up later as 福建省厦门市思明区厦港街道.
        click(wheels("厦港街道").findViewById(R.id.iv_ok));
        pub.findViewById(R.id.i_raise_ll_publish).performClick();
        Intent after = waitStarted(pub);
        // The screen opened after publishing is told which kind was published through
        // plant_or_raise.
        assertEquals("raise", after.getStringExtra("plant_or_raise"));
        AfterPublishProductListActivity mine = (AfterPublishProductListActivity) next(pub);
        RefreshListView alv = mine.findViewById(R.id.rlv_salerpublishlist);
        assertTrue(waitFor(() -> count(alv) >= 1));
        int cow = find(alv, "奶牛 3头");
        assertTrue(texts(expand(alv, cow)).containsAll(List.of("奶牛 3头", "福建省厦门市思明区厦港街道", "全年")));
        drain();
        row(alv, cow).findViewById(R.id.list_iv_dial).performClick();   // one's own contact is free
        // The publisher dials their own row without paying, and the call goes to their own number.
        assertEquals("tel:13900001102", waitStarted(mine).getDataString());

        // back on the screen, a row tapped before the list is loaded again; a refused refresh lets the header go
        View shown = row(alv, cow);
        // A pause and resume makes the screen load its list again, and the old row view is then
        // tapped before the reload ends.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(mine);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(mine);
        alv.performItemClick(shown, cow + 1, cow + 1);
        assertTrue(waitFor(() -> !loading() && count(alv) >= 1));
        // This list refreshes through getSupplyByCondition, so that call is the one made to fail
        // once.
        server().answerNext("getSupplyByCondition", "{\"status\":10001,\"message\":\"服务器繁忙\"}");
        pullDown(alv);
        assertTrue(waitFor(() -> "服务器繁忙".equals(toast())));
        assertFalse(texts(alv).contains("正在刷新..."));
    }

    @Test
    public void publishPlantSupplyWithPhotos() throws Exception {
        File sd = storage();
        jpeg(new File(sd, "DCIM/a.jpg"), 0x00AA00);
        logIn("13900002001", PW);
        IHavePlantListActivity list = start(IHavePlantListActivity.class, new Intent());
        list.findViewById(R.id.iv_ihaveplantlist_publish).performClick();
        IHavePlantActivity pub = (IHavePlantActivity) next(list);
        assertTrue(waitFor(() -> !loading()));
        // The login mask is hidden because the user is logged in.
        assertEquals(View.GONE, pub.findViewById(R.id.ll_hide_login).getVisibility());

        AutoCompleteTextView name = pub.findViewById(R.id.i_plant_name);
        // Touching the field first runs the form's on-touch checks before any text is typed.
        touch(name);
        name.setText("玉");
        // One character gives exactly one suggestion.
        assertTrue("suggestions", waitFor(() -> name.getAdapter().getCount() == 1));
        assertEquals("玉米", name.getAdapter().getItem(0));
        name.setText("玉米");
        ((EditText) pub.findViewById(R.id.i_plant_number)).setText("20");
        settle(200);
        clickItem(pub.findViewById(R.id.lv_number), "20亩");
        pub.findViewById(R.id.i_plant_gain_time).performClick();
        clickInDialog("确定");
        // The harvest time reads as a four-digit year, a two-digit month and a third of the month,
        // e.g. 2024年03月上旬.
        assertTrue(text(pub, R.id.i_plant_gain_time).matches("\\d{4}年\\d{2}月.旬"));
        pub.findViewById(R.id.ll_plant_region).performClick();
        Dialog region = wheels("厦港街道");
        // Picking another city reloads the lower wheels, so the wait is for a town of that city
        // before confirming.
        tapWheel(region.findViewById(R.id.id_city), "福州市");
        wheels("鼓东街道");
        click(region.findViewById(R.id.iv_ok));
        assertEquals("福建省福州市鼓楼区鼓东街道", text(pub, R.id.i_plant_region));
        ((EditText) pub.findViewById(R.id.i_plant_et_remark)).setText("产地直供");

        // photos: one by camera, one from the album, the camera one removed again
        pub.findViewById(R.id.btn_upload_img).performClick();
        chooseInList("拍照");
        takePhoto(pub);
        GridView grid = pub.findViewById(R.id.gridview_image);
        // One captured photo plus the trailing add tile.
        assertEquals(2, grid.getAdapter().getCount());   // the photo and the add tile
        // Position 1 is the add tile, and tapping it offers the photo sources again.
        clickGrid(grid, 1);
        clickInDialog("从相册选择");
        forResult(pub, album -> {
            GridView g = album.findViewById(R.id.gv_album);
            for (int i = 0; i < g.getAdapter().getCount(); i++) {
                // Only album entries whose path ends in a.jpg are picked, which selects the one
                // picture made in DCIM.
                if (String.valueOf(g.getAdapter().getItem(i)).endsWith("a.jpg")) {
                    clickGrid(g, i);
                }
            }
            album.findViewById(R.id.btn_album_ok).performClick();
        });
        // Two photos plus the add tile.
        assertEquals(3, grid.getAdapter().getCount());
        // Position 0 is the camera photo; it opens in a viewer that deletes it, so the album
        // picture moves to the front.
        clickGrid(grid, 0);
        forResult(pub, DELETE);
        assertEquals(2, grid.getAdapter().getCount());
        assertTrue(String.valueOf(grid.getAdapter().getItem(0)).endsWith("DCIM/a.jpg"));

        pub.findViewById(R.id.i_plant_ll_publish).performClick();
        assertEquals(AfterPublishProductListActivity.class, startedClass(pub));
        AfterPublishProductListActivity after = (AfterPublishProductListActivity) next(pub);
        RefreshListView lv = after.findViewById(R.id.rlv_salerpublishlist);
        assertTrue(describe(after), waitFor(() -> count(lv) >= 1));
        int corn = find(lv, "玉米 20亩");
        assertTrue(texts(expand(lv, corn)).containsAll(List.of("玉米 20亩", "产地直供", "福建省福州市鼓楼区鼓东街道")));
        // Only the album photo was uploaded, so the published row shows one picture.
        assertEquals(1, ((GridView) row(lv, corn).findViewById(R.id.list_gv_image)).getAdapter().getCount());

        // its + menu and search lead on
        after.findViewById(R.id.iv_salerpublishlist_i_want_publish).performClick();
        // The + button opens the hidden menu, whose raise entry opens the raise form.
        assertEquals(View.VISIBLE, after.findViewById(R.id.list_ll_hide).getVisibility());
        after.findViewById(R.id.list_i_have_raise).performClick();
        assertEquals(IHaveRaiseActivity.class, startedClass(after));
        drain();
        after.findViewById(R.id.iv_salerpublishlist_search_request).performClick();
        Intent search = waitStarted(after);
        assertEquals(SearchRequestListActivity.class.getName(), search.getComponent().getClassName());
        // The search leads to requirement search for the kind just published.
        assertEquals("plant", search.getStringExtra("plant_or_raise"));
        drain();

        // the free publish of the day is used: the next one leads to paying
        IHavePlantActivity again = start(IHavePlantActivity.class, new Intent());
        assertTrue(waitFor(() -> !loading()));
        touch(again.findViewById(R.id.i_plant_name));
        assertEquals(PlantOrRaisePublishPayActivity.class, startedClass(again));
    }

    @Test
    public void editPublishedSupplyFromMyPublish() throws Exception {
        File sd = storage();
        // The stored photo old.jpg is uploaded with the supply, and the edit form must show it.
        supply(seller("13900003001"), "养", "黄牛", "10头", "广东省", jpeg(new File(sd, "old.jpg"), 0xAA0000));
        // past the free publish of the day the form's fields ask for paying: a paid publish (the test's own grant)
        post("alipayPayRequest", "phoneNum", "13900003001", "totalFee", "5", "countMonth", "1", "productType", "3");
        // Marking the productType "3" order paid unlocks editing past the free daily publish.
        assertTrue(server().markOrderPaid(server().lastOrderId("13900003001")));
        logIn("13900003001", PW);
        MyPublishActivity my = start(MyPublishActivity.class, new Intent());
        my.findViewById(R.id.my_publish_rb_product).performClick();
        RefreshListView mine = my.findViewById(R.id.rlv_mypublishfragment_product);
        assertTrue(describe(my), waitFor(() -> count(mine) == 1));
        row(mine, 0).findViewById(R.id.my_publish_edit).performClick();
        IHaveRaiseActivity edit = (IHaveRaiseActivity) next(my);
        assertTrue(waitFor(() -> !loading()));
        // The form opened from My Publish is in edit mode: its button reads as a confirm-change
        // and the name is filled in.
        assertEquals("确认修改", text(edit, R.id.tv_raise_publish_text));
        assertEquals("黄牛", text(edit, R.id.i_raise_name));

        ((EditText) edit.findViewById(R.id.i_raise_number)).setText("12");
        settle(200);
        clickItem(edit.findViewById(R.id.lv_number), "12头");
        edit.findViewById(R.id.i_raise_gain_time).performClick();
        clickInDialog("全年");
        edit.findViewById(R.id.ll_raise_region).performClick();
        click(wheels("厦港街道").findViewById(R.id.iv_ok));
        ((EditText) edit.findViewById(R.id.i_raise_et_remark)).setText("膘肥体壮");
        GridView grid = edit.findViewById(R.id.gridview_image);
        assertEquals(2, grid.getAdapter().getCount());   // the stored photo and the add tile
        // The stored photo is deleted first. Grid position 0 then becomes the add tile, and
        // tapping it offers the camera.
        clickGrid(grid, 0);
        forResult(edit, DELETE);
        clickGrid(grid, 0);
        clickInDialog("拍照");
        takePhoto(edit);
        // One new photo plus the add tile.
        assertEquals(2, grid.getAdapter().getCount());

        edit.findViewById(R.id.i_raise_ll_publish).performClick();
        // The longer 20 s wait passed to waitFor covers the multipart upload of the edited entry.
        assertTrue(waitFor(() -> "修改成功".equals(toast()), 20000));
        assertTrue(edit.isFinishing());
        MyPublishActivity again = start(MyPublishActivity.class, new Intent());
        again.findViewById(R.id.my_publish_rb_product).performClick();
        RefreshListView lv = again.findViewById(R.id.rlv_mypublishfragment_product);
        assertTrue(waitFor(() -> count(lv) == 1));
        assertTrue(texts(row(lv, 0)).containsAll(List.of("12头", "成熟时间：全年", "膘肥体壮")));
        JsonObject item = myPublish("供给");
        // The region is stored in four fields, and together they must match the region chosen in
        // the dialog.
        assertEquals("福建省厦门市思明区厦港街道", item.get("provinces").getAsString() + item.get("citys").getAsString()
                + item.get("countys").getAsString() + item.get("towns").getAsString());
        assertEquals(1, item.getAsJsonArray("imgList").size());
        // The single image must be the new upload rather than the old stored path.
        assertNotEquals("upload/old.jpg", item.getAsJsonArray("imgList").get(0).getAsString());
    }

    @Test
    public void searchSupplies() throws Exception {
        // Same product in two cities of one province, posted with explicit cities so the region
        // filter can tell them apart.
        publish(seller("13900004001"), "供给", "种", "平和蜜柚", "3吨", "福建省", "厦门市");
        publish(seller("13900004002"), "供给", "种", "平和蜜柚", "50吨", "福建省", "福州市");
        SPUtil.put(ctx, "sp_province", "福建省");
        IHavePlantListActivity list = start(IHavePlantListActivity.class, new Intent());
        list.findViewById(R.id.iv_ihaveplantlist_find_product).performClick();
        SearchProductListActivity search = (SearchProductListActivity) next(list);
        RefreshListView lv = search.findViewById(R.id.rlv_buyersearchproductlist_plant);
        assertTrue(waitFor(() -> !loading() && count(lv) >= 2));
        settle(1500);
        // After 1.5 s without a pull the end-of-data toast must not have appeared, so opening the
        // screen did not request a second page.
        assertNotEquals("数据已经全部加载完成", toast());   // opening loads page 1 once, no page 2 unasked

        search.findViewById(R.id.btn_ok).performClick();
        // An empty name is refused locally with a toast and sends no request.
        assertEquals("产品名称不能为空", toast());
        ((EditText) search.findViewById(R.id.et_sort_by_name)).setText("平和蜜柚");
        search.findViewById(R.id.btn_ok).performClick();
        assertTrue(waitFor(() -> !loading() && count(lv) == 2));
        View sortBar = search.findViewById(R.id.ll_buyersearchproductlist_sortbywhat);
        assertEquals(View.VISIBLE, sortBar.getVisibility());
        assertTrue(texts(row(lv, 0)).contains("平和蜜柚 50吨"));   // newest first
        search.findViewById(R.id.ll_buyersearchproductlist_sortByNumber).performClick();
        // Sorting by number puts the smaller amount first, and sorting by time restores newest
        // first.
        assertTrue(waitFor(() -> !loading() && texts(row(lv, 0)).contains("平和蜜柚 3吨")));
        search.findViewById(R.id.ll_buyersearchproductlist_sortByTime).performClick();
        assertTrue(waitFor(() -> !loading() && texts(row(lv, 0)).contains("平和蜜柚 50吨")));

        search.findViewById(R.id.ll_buyersearchproductlist_sortByRegion).performClick();
        // The city wheel must have loaded 福州市 before it can be tapped.
        Dialog region = wheels("福州市");
        tapWheel(region.findViewById(R.id.id_city), "福州市");
        click(region.findViewById(R.id.iv_ok));
        // Filtering to that city leaves one row.
        assertTrue(waitFor(() -> !loading() && count(lv) == 1));
        assertTrue(texts(row(lv, 0)).contains("平和蜜柚 50吨"));

        search.findViewById(R.id.btn_cancel).performClick();
        assertTrue(waitFor(() -> !loading() && count(lv) >= 2));
        // Cancel clears the name, hides the sort bar and shows the unfiltered list again.
        assertEquals("", text(search, R.id.et_sort_by_name));
        assertEquals(View.GONE, sortBar.getVisibility());

        ((EditText) search.findViewById(R.id.et_sort_by_name)).setText("没有这种东西");
        search.findViewById(R.id.btn_ok).performClick();
        assertTrue(waitFor(() -> !loading() && count(lv) == 0));
        // An empty result shows a prompt to publish a requirement instead.
        assertTrue(texts(search).containsAll(List.of("暂时没有您要的内容", "您可以发布求购让供应方来找您")));
        search.findViewById(R.id.iv_warn_publish_request).performClick();
        Intent request = waitStarted(search);
        assertEquals(PublishRequestActivity.class.getName(), request.getComponent().getClassName());
        // That link opens the requirement form for plants.
        assertEquals("plant", request.getStringExtra("plant_or_raise"));
    }

    @Test
    public void rowActionsOfSupplyRows() throws Exception {
        File sd = storage();
        String[] s = seller("13900005001");
        supply(s, "种", "紫薯", "8吨", "海南省", jpeg(new File(sd, "p.jpg"), 0x663399));
        supply(seller("13900005003"), "种", "芒果", "9吨", "海南省");
        SPUtil.put(ctx, "sp_province", "海南省");
        logIn("13900005002", PW);
        IHavePlantListActivity list = start(IHavePlantListActivity.class, new Intent());
        RefreshListView lv = list.findViewById(R.id.rlv_ihaveplantlist);
        assertTrue(waitFor(() -> count(lv) >= 2));
        int p = find(lv, "紫薯 8吨");
        // The mango supply is newer, so it is row 0 and the sweet potato row comes later.
        assertTrue(p > 0);   // the newer mango first
        // Only row 0 starts open, and opening another row closes row 0.
        assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.list_ll_hint).getVisibility());
        assertEquals(View.GONE, row(lv, p).findViewById(R.id.list_ll_hint).getVisibility());
        lv.performItemClick(row(lv, p), p + 1, p + 1);   // expand it
        assertEquals(View.GONE, row(lv, 0).findViewById(R.id.list_ll_hint).getVisibility());
        View purple = row(lv, p);
        assertEquals(View.VISIBLE, purple.findViewById(R.id.list_ll_hint).getVisibility());
        assertTrue(texts(purple).containsAll(List.of("紫薯 8吨", "用户5001", "13900005001", "海南省", "全年")));

        clickGrid(purple.findViewById(R.id.list_gv_image), 0);
        Intent pager = waitStarted(list);
        assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
        // The pager gets the row's image list, here the one uploaded photo, and starts at index 0.
        assertEquals(1, ((List<?>) pager.getSerializableExtra("image_urls")).size());
        assertEquals(0, pager.getIntExtra("image_index", -1));
        next(list);

        // call: the contact needs the paid service (type "10"); once paid (the test's own grant) it dials
        purple.findViewById(R.id.list_iv_dial).performClick();
        assertTrue(waitFor(() -> "开通服务后才能查看联系方式".equals(toast())));
        // The pay screen is read straight from the queue because its toast was already awaited.
        Intent pay = shadowOf(list).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("40", pay.getStringExtra("payOrderType"));
        assertEquals("10", pay.getStringExtra("type"));
        // Payment is requested with the same order type "40" and service type "10" that the pay
        // intent carried, then marked paid by the server.
        post("alipayPayAgent", "userId", SPUtil.get(ctx, "sp_user_loginId", 0).toString(), "orderType", "40",
                "agentCount", "2", "payFee", "10", "type", "10");
        assertTrue(server().markOrderPaid(server().lastOrderId("13900005002")));
        // The same row view is tapped again, and with the service paid it now starts a call.
        purple.findViewById(R.id.list_iv_dial).performClick();
        Intent call = waitStarted(list);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900005001", call.getDataString());
        drain();

        purple.findViewById(R.id.list_iv_msg).performClick();
        Intent sms = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13900005001", sms.getDataString());
        purple.findViewById(R.id.list_iv_collect).performClick();
        assertTrue(waitFor(() -> "收藏成功".equals(toast())));
        // Collecting the same row twice is refused with an already-collected toast.
        purple.findViewById(R.id.list_iv_collect).performClick();
        assertTrue(waitFor(() -> "该条信息已被收藏".equals(toast())));
        purple.findViewById(R.id.list_iv_leave_msg).performClick();
        Intent chat = waitStarted(list);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(s[0], chat.getStringExtra("userId"));
        // Leaving a message stores the receiver's name, built by seller() from the phone digits.
        assertEquals("用户5001", SPUtil.get(ctx, "sp_received_username", ""));
        drain();
        purple.findViewById(R.id.list_iv_share).performClick();   // WeChat is not there: nothing opens
        // When nothing handles the share, no activity is started.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void loginRulesPhotoLimitAndExpiredSession() throws Exception {
        supply(seller("13900007001"), "种", "青稞", "7吨", "西藏自治区");
        SPUtil.put(ctx, "sp_province", "西藏自治区");
        IHavePlantListActivity list = start(IHavePlantListActivity.class, new Intent());
        RefreshListView lv = list.findViewById(R.id.rlv_ihaveplantlist);
        assertTrue(waitFor(() -> count(lv) >= 1));
        for (int id : new int[] {R.id.list_iv_dial, R.id.list_iv_collect, R.id.list_iv_leave_msg}) {
            // The flag is reset before each tap, so each assertion proves that this particular tap
            // set it to true.
            Constant.isNormalProductType = false;
            row(lv, 0).findViewById(id).performClick();
            assertEquals(LoginActivity.class, startedClass(list));
            assertTrue(Constant.isNormalProductType);
            drain();
        }

        // the publish form behind its login mask
        IHavePlantActivity pub = start(IHavePlantActivity.class, new Intent());
        assertEquals(View.VISIBLE, pub.findViewById(R.id.ll_hide_login).getVisibility());
        touch(pub.findViewById(R.id.i_plant_name));
        assertEquals(LoginActivity.class, startedClass(pub));
        // A field touch on the masked form goes to login with the flag left false, unlike the row
        // actions and the mask tap.
        assertFalse(Constant.isNormalProductType);
        drain();
        pub.findViewById(R.id.i_plant_ll_publish).performClick();
        assertEquals("登录后才能发布", toast());
        drain();
        click(pub.findViewById(R.id.ll_hide_login));
        assertEquals(LoginActivity.class, startedClass(pub));
        assertTrue(Constant.isNormalProductType);
        drain();

        logIn("13900007002", PW);
        assertTrue(waitFor(() -> pub.findViewById(R.id.ll_hide_login).getVisibility() == View.GONE && !loading()));
        // After login the form fills in the user's phone.
        assertEquals("13900007002", text(pub, R.id.i_plant_phone));
        pub.findViewById(R.id.i_plant_ll_publish).performClick();
        // Validation checks name, then number, then region, one toast per press, so each press
        // shows the next missing field.
        assertEquals("产品发布的名称不能为空", toast());
        ((EditText) pub.findViewById(R.id.i_plant_name)).setText("青稞");
        pub.findViewById(R.id.i_plant_ll_publish).performClick();
        assertEquals("产品发布的数量不能为空", toast());
        ((EditText) pub.findViewById(R.id.i_plant_number)).setText("3吨");
        pub.findViewById(R.id.i_plant_ll_publish).performClick();
        assertEquals("产品的种植区域不能为空", toast());

        // five photos at most: the album refuses a sixth, the form then has no add tile
        File sd = storage();
        for (int i = 0; i < 6; i++) {
            // Six pictures of different shades, one more than the limit.
            jpeg(new File(sd, "DCIM/" + i + ".jpg"), 0x101010 * i);
        }
        pub.findViewById(R.id.btn_upload_img).performClick();
        chooseInList("从图库选择");
        forResult(pub, album -> {
            for (int i = 0; i < 6; i++) {
                clickGrid(album.findViewById(R.id.gv_album), i);
            }
            assertEquals("最多只能选择5张图片", toast());
            album.findViewById(R.id.btn_album_ok).performClick();
        });
        GridView grid = pub.findViewById(R.id.gridview_image);
        // Five photos and no add tile, since the limit is reached.
        assertEquals(5, grid.getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            assertNotEquals("camera_default", grid.getAdapter().getItem(i));
        }

        // logged in elsewhere: the old session is refused (10004) and the app logs out
        seller("13900007002");
        row(lv, 0).findViewById(R.id.list_iv_collect).performClick();
        assertTrue(waitFor(() -> "该帐号在别处登录,您被迫下线".equals(toast())));
        // The stored token is cleared to an empty string, and the default "x" tells an empty value
        // apart from a missing one.
        assertEquals("", SPUtil.get(ctx, "sp_user_token", "x"));
        assertEquals(LoginActivity.class, startedClass(list));
    }
}
