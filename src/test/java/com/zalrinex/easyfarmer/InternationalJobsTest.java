/*
 * Drives the international trade screens end to end under Robolectric, starting real activities
 * against the backend replacement that AppRun runs. Each test seeds users and listings through
 * direct form posts (seller, member, release), opens a screen with open or by following the intent
 * the previous screen started, works its views by id or text, and polls with waitFor until
 * adapters, toasts or visibilities change. setUp runs before every test: it grants permissions,
 * roots external storage in a temporary folder and re-creates the image loader. The noCleartext
 * rule wraps every test. The helpers at the end read list rows one position past the refresh
 * header and complete camera, album, delete and pager flows by answering startActivityForResult
 * intents by hand.
 */
package com.zalrinex.easyfarmer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalrinex.easyfarmer.imagescale.ImagePagerActivity;
import com.zalrinex.easyfarmer.model.InternationalProduct;
import com.zalrinex.easyfarmer.model.InternationalRequest;
import com.zalrinex.easyfarmer.ui.*;
import com.zalrinex.easyfarmer.util.MD5;
import com.zalrinex.easyfarmer.util.SPUtil;
import com.zalrinex.easyfarmer.widget.RefreshListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import kankan.wheel.widget.WheelView;

import static com.zalrinex.easyfarmer.AppRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: the international trade jobs (国际 / exIm) on the real screens against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class InternationalJobsTest {

    /**
     * One password for every user the tests register. register, seller and the login post send it
     * hashed with MD5.hex_md5, while logIn types it plain into LoginActivity.
     */
    private static final String PWD = "pass1234";

    /**
     * Fresh for each test. setUp roots external storage in its storage/emulated folder, and
     * pickFromAlbum writes its picture beneath that same path.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set in setUp. Used for granting permissions, for system services and as the context for
     * SPUtil reads of what the app stored at login.
     */
    private Application app;

    /**
     * Listens on the app's request queue for the whole test and fails it afterwards if any
     * finished request's URL began with http:.
     */
    @Rule
    public final TestRule noCleartext = AppRun.noCleartextRequests();

    @Before
    public void setUp() throws IOException {
        // Starts the backend replacement, once per JVM, before any post a test makes.
        server();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a finger works the screens
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the camera, album and dial paths run. publishAndEditSupply denies
        // storage reading for a moment and then grants it back.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
        // a phone's storage: pictures taken or picked there count as local files (their path has "storage")
        ShadowEnvironment.setExternalStorageDirectory(tmp.newFolder("storage", "emulated").toPath());
        // newFolder has just created storage/emulated under the temporary root, so picture paths
        // contain "storage"; mounted state lets storage code treat that folder as usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // ImageLoader is a process-wide singleton that outlives a test. Destroying it first keeps
        // init from meeting an already initialised instance, and the new default configuration is
        // bound to this test's application.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void browseSupplyLists_pagesRefreshLoadMoreAdAndCache() {
        // Registered and logged in only through posts, so this device stays logged out for the
        // first part of the test.
        String[] s = seller("13700000001");
        // Sixteen plant supplies is more than the fifteen rows the first page shows, so page 2 has
        // rows to load later on.
        for (int i = 1; i <= 16; i++) {
            release(s, true, "种", "浏览稻" + i, i + "吨", "美国");
        }
        // A raise supply from the same seller. The plant list must not show it, and the raise list
        // checked at the end must.
        release(s, true, "养", "浏览牛", "3头", "巴西");
        Activity plant = open(InternationalPlantProductListActivity.class, null);
        ListView list = plant.findViewById(R.id.rlv_international_plant_list);
        // names reads only product and request items, so the refresh header does not count towards
        // the fifteen.
        assertTrue(waitFor(() -> names(list).size() == 15));
        assertTrue(names(list).stream().allMatch(n -> n.startsWith("浏览稻")));
        // The login name comes from register: "用户" plus phone.substring(7), so "13700000001" gives
        // "用户0001". The company is the fixed one that release posts.
        assertTrue(texts(row(list, 0)).containsAll(Arrays.asList("美国", "远洋公司", "用户0001", "13700000001")));
        // the small ad (adType 1) shows once its picture is loaded; logged out, a tap asks to log in
        View ad = plant.findViewById(R.id.rl_small_ad);
        // The ad appears only after its picture arrives on the image loader's threads, hence the
        // polling.
        assertTrue(waitFor(() -> ad.getVisibility() == View.VISIBLE));
        click(plant, R.id.iv_ad_image);
        assertEquals("请先登录", toast());
        // assertStarted takes the intent off the started list, so later checks see only newer
        // screens.
        assertStarted(plant, LoginActivity.class, null);
        // a refused refresh still ends the pull; pull-down refresh starts again from page 1, newest first
        server().answerNext("exImSupplyShowList", "{\"status\":500,\"message\":\"服务器繁忙\"}");
        pullDown(list);
        awaitToast("服务器繁忙");
        // Seventeen plant supplies now. Page 1 must again hold fifteen rows with this newest one
        // first, proving the refresh restarts from page 1.
        release(s, true, "种", "浏览稻新", "1吨", "美国");
        pullDown(list);
        assertTrue(waitFor(() -> names(list).size() == 15 && names(list).get(0).equals("浏览稻新")));
        // Children exist only for rows on screen, so the child index is the adapter position minus
        // the first visible position. Position 2 is the second product, because position 0 is the
        // header.
        list.performItemClick(list.getChildAt(2 - list.getFirstVisiblePosition()), 2, 2);
        assertEquals(View.GONE, ad.getVisibility()); // a tapped row hides the ad
        // scrolled to its end, the list loads page 2
        waitFor(() -> {
            // Scrolls one list height per poll until the last adapter position is on screen; a
            // timeout just returns false.
            list.scrollListBy(list.getHeight());
            return list.getLastVisiblePosition() == list.getCount() - 1;
        });
        ((RefreshListView) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertTrue(waitFor(() -> names(list).size() > 15));
        // All sixteen original names must be present once page 2 has loaded alongside page 1.
        for (int i = 1; i <= 16; i++) {
            assertTrue(names(list).contains("浏览稻" + i));
        }
        // offline: page 1 comes from the cache; a list never loaded only says so
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored after the offline checks.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // No active network makes the screens take their offline path.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity cached = open(InternationalPlantProductListActivity.class, null);
        // The plant list was loaded earlier in this test, so offline it shows the cached page 1,
        // newest first.
        assertFirst(cached.findViewById(R.id.rlv_international_plant_list), "浏览稻新");
        open(InternationalRaiseProductListActivity.class, null);
        // The raise list was never loaded, so offline there is nothing cached and only the network
        // toast appears.
        assertEquals("网络连接异常，请稍候再试...", toast());
        shadowOf(cm).setActiveNetworkInfo(online);
        Activity raise = open(InternationalRaiseProductListActivity.class, null);
        ListView raiseList = raise.findViewById(R.id.rlv_international_raise_list);
        // Back online, the raise list loads from the server and shows the one raise supply.
        assertTrue(waitFor(() -> names(raiseList).contains("浏览牛")));
        assertTrue(waitFor(() -> raise.findViewById(R.id.rl_small_ad).getVisibility() == View.VISIBLE));
        click(raise, R.id.iv_international_search_product);
        // The search screen opened from the raise list is told which kind through the
        // plant_or_raise extra.
        assertStarted(raise, InternationalSearchProductListActivity.class, "raise");
        click(raise, R.id.iv_menu);
        assertStarted(raise, PersonalCenterActivity.class, null);
    }

    @Test
    public void searchSupplies_nameTimeQuantityCountryCancel() throws InterruptedException {
        // Two supplies share the name 搜索麦 but differ in quantity, country and publish time, so the
        // sort and country checks can tell them apart.
        String[] s = seller("13700000002");
        release(s, true, "种", "搜索豆", "8吨", "中国");
        release(s, true, "种", "搜索麦", "5吨", "日本");
        Thread.sleep(5); // published a little later
        // Published after the 5吨 row, so this row is the newer of the two.
        release(s, true, "种", "搜索麦", "30吨", "美国");
        release(s, true, "养", "搜索羊", "7只", "新西兰");
        Activity plant = open(InternationalPlantProductListActivity.class, null);
        click(plant, R.id.iv_international_search_product);
        // next starts, for real, the screen that the list activity asked for.
        Activity search = next(plant);
        ListView list = search.findViewById(R.id.rlv_internationalsearchproductlist_plant);
        assertTrue(waitFor(() -> names(list).contains("搜索豆")));
        // Half a second of running would be enough for a second, unwanted page load to show its
        // completion toast.
        settle(500);
        assertFalse(ShadowToast.showedToast("数据已经全部加载完成")); // opened, it loads page 1 only, once
        EditText name = search.findViewById(R.id.et_sort_by_name);
        View sortBar = search.findViewById(R.id.ll_internationalsearchproductlist_sortbywhat);
        click(search, R.id.btn_ok);
        // An empty name is refused with a toast before any request goes out.
        assertEquals("产品名称不能为空", toast());
        name.setText("搜索麦");
        click(search, R.id.btn_ok);
        // The name search returns exactly the two 搜索麦 rows, and the sort bar appears only once
        // results are shown.
        assertTrue(waitFor(() -> names(list).equals(Arrays.asList("搜索麦", "搜索麦"))));
        assertEquals(View.VISIBLE, sortBar.getVisibility());
        click(search, R.id.ll_internationalsearchproductlist_sortByNumber);
        // After sorting by quantity the 5吨 row comes first. product reads one position past the
        // header.
        assertTrue(waitFor(() -> names(list).size() == 2 && product(list, 0).count.equals("5吨")));
        click(search, R.id.ll_internationalsearchproductlist_sortByTime);
        // After sorting by time the 30吨 row, published later, comes first.
        assertTrue(waitFor(() -> names(list).size() == 2 && product(list, 0).count.equals("30吨")));
        // the country picker narrows the search to the country on its wheel
        click(search, R.id.ll_internationalsearchproductlist_sortByRegion);
        // The country picker is the dialog shown last.
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The wheel index is looked up in the app's own country_names array, so the test does not
        // depend on where 日本 sits in it.
        List<String> countries = Arrays.asList(search.getResources().getStringArray(R.array.country_names));
        ((WheelView) picker.findViewById(R.id.id_country)).setCurrentItem(countries.indexOf("日本"));
        picker.findViewById(R.id.iv_ok).performClick();
        // Only the row whose country is 日本 is left, and the picker has closed itself.
        assertTrue(waitFor(() -> names(list).size() == 1 && product(list, 0).country.equals("日本")));
        assertFalse(picker.isShowing());
        // cancel drops name and country
        click(search, R.id.btn_cancel);
        // Cancel empties the name field, hides the sort bar and brings back the unfiltered list.
        assertTrue(waitFor(() -> names(list).containsAll(Arrays.asList("搜索豆", "搜索麦"))));
        assertEquals("", name.getText().toString());
        assertEquals(View.GONE, sortBar.getVisibility());
        name.setText("没有这种货");
        click(search, R.id.btn_ok);
        // A name with no match shows both empty-state texts instead of rows.
        assertTrue(waitFor(() -> texts(search).contains("您可以发布求购让供应方来找您")));
        assertTrue(texts(search).contains("暂时没有您要的内容"));
        // Tapping the 养殖 tab text switches to the raise list, which must become visible and show
        // the raise supply.
        clickText(search, "养殖");
        ListView raise = search.findViewById(R.id.rlv_internationalsearchproductlist_raise);
        assertTrue(waitFor(() -> names(raise).contains("搜索羊") && raise.getVisibility() == View.VISIBLE));
    }

    @Test
    public void iWantBuy_browseSearchAndWaysToPublish() {
        String[] s = seller("13700000003");
        // With supply false, release posts to the demand route, so these are 需求 rows.
        release(s, false, "种", "采购豆", "50吨", "泰国");
        release(s, false, "养", "采购猪", "9头", "越南");
        ((MyApplication) app).plantOrRaise = "plant";
        // The plant choice reaches this screen through the application field set just above, not
        // through an extra.
        Activity after = open(InternationalAfterPublishProductActivity.class, null);
        click(after, R.id.iv_salerpublishlist_search_request);
        // The search-request icon leads to the I-want-buy screen.
        Activity buy = next(after);
        ListView list = buy.findViewById(R.id.rlv_salersearchrequestlist_plant);
        assertTrue(waitFor(() -> names(list).contains("采购豆")));
        // Same single-load check as on the supply search screen.
        settle(500);
        assertFalse(ShadowToast.showedToast("数据已经全部加载完成")); // opened, it loads page 1 only, once
        View ad = buy.findViewById(R.id.rl_small_ad);
        assertTrue(waitFor(() -> ad.getVisibility() == View.VISIBLE));
        click(buy, R.id.iv_search_request);
        assertEquals(View.VISIBLE, shown(buy, R.id.ll_search_top));
        // Opening the search bar hides the small ad.
        assertEquals(View.GONE, ad.getVisibility());
        EditText name = buy.findViewById(R.id.et_sort_by_name);
        name.setText("采购豆");
        click(buy, R.id.btn_ok);
        // Once no loading dialog shows, the list holds the answer and can be read without polling.
        loaded();
        assertEquals(Arrays.asList("采购豆"), names(list));
        // Demand rows show the name prefixed with 需求, along with quantity and country.
        assertTrue(texts(row(list, 0)).containsAll(Arrays.asList("需求采购豆", "50吨", "泰国")));
        name.setText("没有这种需求");
        click(buy, R.id.btn_ok);
        // The demand screen's empty state suggests publishing a product, and its button opens the
        // product form for plant.
        assertTrue(waitFor(() -> texts(buy).contains("您可以发布产品让需求方来找您")));
        click(buy, R.id.iv_warn_publish_product);
        assertStarted(buy, InternationalPublishProductActivity.class, "plant");
        click(buy, R.id.btn_cancel);
        // Cancel brings back the full demand list.
        assertTrue(waitFor(() -> names(list).contains("采购豆")));
        clickText(buy, "养殖");
        ListView raise = buy.findViewById(R.id.rlv_salersearchrequestlist_raise);
        assertTrue(waitFor(() -> names(raise).contains("采购猪")));
        click(buy, R.id.iv_salersearchrequestlist_i_want_publish);
        // Publishing from the raise tab passes "raise" to the request form.
        assertStarted(buy, InternationalPublishRequestActivity.class, "raise");
    }

    @Test
    public void publishAndEditSupply_checksPhotosListedPlusMenu() throws IOException {
        // Registers, makes the user a member (role "2") and logs in on this device through
        // LoginActivity.
        member("13700000011");
        Activity plant = open(InternationalPlantProductListActivity.class, null);
        click(plant, R.id.iv_international_publish_product);
        Activity pub = next(plant);
        // For a member the mask over the form is hidden.
        assertEquals(View.GONE, shown(pub, R.id.ll_hide_login));
        // The three arrays line up by index: the toast, the field and the value that makes it
        // pass.
        String[] toasts = {"产品发布的名称不能为空", "产品发布的数量不能为空", "公司名称不能为空", "产品进出口地不能为空"};
        int[] fields = {R.id.international_product_name, R.id.international_product_number,
                R.id.international_company_name, R.id.international_address};
        String[] values = {"出口茶叶", "20吨", "远洋公司", "加拿大"};
        // Each pass clears field i and presses publish. Fields before i were filled on earlier
        // passes, so the refusal names exactly field i; for example, on the pass for the quantity
        // field, the name already holds 出口茶叶.
        for (int i = 0; i < toasts.length; i++) {
            ((EditText) pub.findViewById(fields[i])).setText("");
            click(pub, R.id.publish_btn_ll);
            assertEquals(toasts[i], toast());
            ((EditText) pub.findViewById(fields[i])).setText(values[i]);
        }
        click(pub, R.id.international_gain_time);
        // Confirming the date dialog unchanged writes its text into the field.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_certain).performClick();
        String time = ((TextView) pub.findViewById(R.id.international_gain_time)).getText().toString();
        // A four-digit year, a two-digit month and one character before 旬.
        assertTrue(time, time.matches("\\d{4}年\\d{2}月.旬"));
        // without storage access the album option asks for it instead of opening the album
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        for (int button : new int[] {R.id.btn_upload_cert_img, R.id.btn_upload_company_img}) {
            click(pub, button);
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
            Intent asked = shadowOf(pub).getNextStartedActivity();
            assertEquals("com.yanzhenjie.permission.PermissionActivity", asked.getComponent().getClassName());
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Dropped so that the next read of started activities sees only the camera and album
        // intents.
        shadowOf(pub).clearNextStartedActivities();
        takePhoto(pub, R.id.btn_upload_cert_img);
        // The album intent must carry the request code passed here.
        pickFromAlbum(pub, R.id.btn_upload_company_img, 600);
        // Each grid counts one picture plus its add tile; takePhoto treats the last grid position
        // as that tile.
        assertEquals(2, ((GridView) pub.findViewById(R.id.gridview_cert_image)).getAdapter().getCount());
        assertEquals(2, ((GridView) pub.findViewById(R.id.gridview_company_image)).getAdapter().getCount());
        click(pub, R.id.publish_btn_ll);
        waitStarted(pub);
        // Publishing finishes the form and starts the after-publish list.
        assertTrue(pub.isFinishing());
        Activity after = next(pub);
        assertTrue(after instanceof InternationalAfterPublishProductActivity);
        ListView list = after.findViewById(R.id.rlv_salerpublishlist);
        // The new supply is the first row of the after-publish list.
        assertFirst(list, "出口茶叶");
        // Checks a tap on a row before the reload and a refused refresh, using the route this list
        // loads from.
        tapRowBeforeTheReloadThenRefuseARefresh(after, list, "出口茶叶", "getExImSupplyByCondition");
        assertEquals("加拿大", product(list, 0).country);
        // The date picked in the dialog is stored as the product's mutureDate.
        assertEquals(time, product(list, 0).mutureDate);
        // Publishing saves the company name for the next form.
        assertEquals("远洋公司", SPUtil.get(app, "sp_user_company", ""));
        // the row's product and certificate photos open in the pager
        viewPhoto(after, row(list, 0).findViewById(R.id.gv_company_img), product(list, 0).pImageList.get(0));
        viewPhoto(after, row(list, 0).findViewById(R.id.gv_cert_img), product(list, 0).cImageList.get(0));
        // the + menu
        click(after, R.id.iv_salerpublishlist_i_want_publish);
        // The + menu is shown first, then hides itself once a choice starts a screen.
        assertEquals(View.VISIBLE, shown(after, R.id.list_ll_hide));
        click(after, R.id.list_i_have_raise);
        assertStarted(after, InternationalPublishProductActivity.class, "raise");
        assertEquals(View.GONE, shown(after, R.id.list_ll_hide));
        click(after, R.id.iv_salerpublishlist_search_request);
        assertStarted(after, InternationalIWantBuyActivity.class, "plant");
        // edit it from my publishes: drop the product photo, add a certificate, change the quantity
        Activity edit = editFromMyPublish(R.id.my_publish_rb_product);
        assertTrue(texts(edit).contains("确认修改"));
        // In edit mode the name and the plant or raise choice are locked.
        assertFalse(edit.findViewById(R.id.international_product_name).isFocusable());
        assertFalse(edit.findViewById(R.id.rb_raise).isEnabled());
        EditText number = edit.findViewById(R.id.international_product_number);
        number.setText("");
        click(edit, R.id.publish_btn_ll);
        assertEquals("产品发布的数量不能为空", toast());
        number.setText("12吨");
        // Removes the only product photo and adds a second certificate photo through the grid's
        // add tile.
        deletePhoto(edit, R.id.gridview_company_image);
        takePhoto(edit, R.id.gridview_cert_image);
        click(edit, R.id.publish_btn_ll);
        awaitToast("修改成功");
        assertTrue(edit.isFinishing());
        // Read back from the server by type and name, so the check covers what was actually saved,
        // not what the screen shows.
        JsonObject saved = serverRow("getExImSupplyByCondition", "exImSupplyList", "种", "出口茶叶");
        assertEquals("12吨", saved.get("count").getAsString());
        // The deleted product photo is gone, and the certificate list holds the original plus the
        // new one.
        assertEquals(0, saved.getAsJsonArray("pImageList").size());
        assertEquals(2, saved.getAsJsonArray("cImageList").size());
    }

    @Test
    public void publishAndEditRequest_checksPhotoListed() throws IOException {
        member("13700000014");
        // The request form opened directly for raise.
        Activity pub = open(InternationalPublishRequestActivity.class, "raise");
        assertEquals(View.GONE, shown(pub, R.id.ll_hide_login));
        click(pub, R.id.publish_btn_ll);
        // The first refusal text is matched exactly as the app shows it.
        assertEquals("产皮名称不能为空", toast());
        ((EditText) pub.findViewById(R.id.international_product_name)).setText("进口牛肉");
        click(pub, R.id.publish_btn_ll);
        assertEquals("需求的数量不能为空", toast());
        ((EditText) pub.findViewById(R.id.international_product_number)).setText("6吨");
        // The request form has a single upload button, whose chooser item 0 is the camera.
        takePhoto(pub, R.id.btn_upload_img);
        click(pub, R.id.publish_btn_ll);
        waitStarted(pub);
        Activity after = next(pub);
        assertTrue(after instanceof InternationalAfterPublishRequestActivity);
        // The request variant of the after-publish screen shows its own title.
        assertTrue(texts(after).contains("国际需求列表"));
        ListView list = after.findViewById(R.id.rlv_salerpublishlist);
        assertFirst(list, "进口牛肉");
        // Same row-tap and refused-refresh check, on the demand route.
        tapRowBeforeTheReloadThenRefuseARefresh(after, list, "进口牛肉", "exImGetRequireByCondition");
        // Region and time were never entered here, so the row shows 区域不限 and 全年.
        assertTrue(texts(row(list, 0)).containsAll(Arrays.asList("需求进口牛肉", "6吨", "区域不限", "全年")));
        // request reads the row's item one past the header; its first photo must open in the
        // pager.
        viewPhoto(after, row(list, 0).findViewById(R.id.list_gv_image), request(list, 0).pImageList.get(0));
        Activity edit = editFromMyPublish(R.id.my_publish_rb_request);
        assertTrue(texts(edit).contains("确认修改"));
        ((EditText) edit.findViewById(R.id.international_product_number)).setText("8吨");
        ((EditText) edit.findViewById(R.id.international_address)).setText("澳大利亚");
        // Saving the edit toasts 修改成功, and the server row must hold the new quantity and country.
        click(edit, R.id.publish_btn_ll);
        awaitToast("修改成功");
        JsonObject saved = serverRow("exImGetRequireByCondition", "exImRequirementList", "养", "进口牛肉");
        assertEquals("8吨", saved.get("count").getAsString());
        assertEquals("澳大利亚", saved.get("country").getAsString());
    }

    @Test
    public void rowActions_expandCallSmsCollectMessageShare() {
        // The seller posts from elsewhere; the test then logs in a different buyer on this device.
        String[] s = seller("13700000005");
        release(s, true, "种", "行动稻", "4吨", "荷兰");
        logIn("13700000006", PWD);
        // The buyer's login id as the app stored it, used for the service order and the ad link.
        String me = SPUtil.get(app, "sp_user_loginId", 0).toString();
        // the contact service for intl plant supply (type 13), bought and paid by the test's own call
        post("payRequestAgent", "userId", me, "orderType", "40", "agentCount", "2", "payFee", "1000", "type", "13");
        // Marks the buyer's newest order as paid on the server, so the app treats the service as
        // active.
        assertTrue(server().markOrderPaid(server().lastOrderId("13700000006")));
        Activity plant = open(InternationalPlantProductListActivity.class, null);
        ListView list = plant.findViewById(R.id.rlv_international_plant_list);
        assertFirst(list, "行动稻");
        assertTrue(waitFor(() -> plant.findViewById(R.id.rl_small_ad).getVisibility() == View.VISIBLE));
        click(plant, R.id.iv_ad_image); // logged in, the ad opens the seller's page
        Intent web = shadowOf(plant).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The ad link carries the logged-in user's id.
        assertEquals("http://seller.example/plant?userId=" + me, web.getStringExtra("webUrl"));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.ll_hint).getVisibility());
        // Position 1 is the first product. Each item click toggles its hint panel, first hidden
        // and then shown again.
        list.performItemClick(row(list, 0), 1, 1);
        assertTrue(waitFor(() -> row(list, 0).findViewById(R.id.ll_hint).getVisibility() == View.GONE));
        list.performItemClick(row(list, 0), 1, 1);
        assertTrue(waitFor(() -> row(list, 0).findViewById(R.id.ll_hint).getVisibility() == View.VISIBLE));
        // The row view is held once, so all the actions below act on the same row.
        View r = row(list, 0);
        r.findViewById(R.id.list_iv_dial).performClick();
        // The call intent is awaited, unlike the SMS intent read straight after its click below.
        Intent call = started(plant);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:13700000005"), call.getData());
        r.findViewById(R.id.list_iv_msg).performClick();
        Intent sms = shadowOf(plant).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:13700000005"), sms.getData());
        r.findViewById(R.id.list_iv_collect).performClick();
        awaitToast("收藏成功");
        r.findViewById(R.id.list_iv_leave_msg).performClick();
        Intent chat = started(plant);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat is opened with the seller's login id, and the seller's phone is stored for the
        // chat screen.
        assertEquals(s[0], chat.getStringExtra("userId"));
        assertEquals("13700000005", SPUtil.get(app, "sp_received_phonenumber", ""));
        r.findViewById(R.id.list_iv_share).performClick();
        assertNull(shadowOf(plant).getNextStartedActivity()); // WeChat is not installed: nothing opens
        // a demand row (InternationalRaiseRequestAdapter): collected as 需求, chat
        release(s, false, "养", "行动羊", "2只", "英国");
        // Demand rows are checked on the raise tab of the I-want-buy screen.
        Activity buy = open(InternationalIWantBuyActivity.class, "raise");
        ListView raise = buy.findViewById(R.id.rlv_salersearchrequestlist_raise);
        assertFirst(raise, "行动羊");
        // Cleared so that the wait below cannot match the 收藏成功 toast left from the supply row.
        ShadowToast.reset();
        row(raise, 0).findViewById(R.id.list_iv_collect).performClick();
        awaitToast("收藏成功");
        row(raise, 0).findViewById(R.id.list_iv_leave_msg).performClick();
        // The demand row's chat also goes to the seller's id.
        assertEquals(s[0], started(buy).getStringExtra("userId"));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void memberGate_loginThenVipPayThenOpen() {
        // Nobody is logged in yet, so the publish form shows its mask.
        Activity plant = open(InternationalPlantProductListActivity.class, null);
        click(plant, R.id.iv_international_publish_product);
        Activity pub = next(plant);
        View mask = pub.findViewById(R.id.ll_hide_login);
        assertEquals(View.VISIBLE, mask.getVisibility());
        mask.performClick();
        assertStarted(pub, LoginActivity.class, null);
        // The publish flow has left this shared flag false.
        assertFalse(Constant.isNormalProductType);
        // logged in but not a member: the mask and every gated touch lead to the member payment
        logIn("13700000013", PWD);
        // Lets the login's results reach the screens that are still open before the mask is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Logged in but not a member, the mask stays up.
        assertEquals(View.VISIBLE, mask.getVisibility());
        mask.performClick();
        Activity vip = next(pub);
        assertTrue(vip instanceof InternationalVipPayActivity);
        // The member payment screen shows the logged-in phone number.
        assertTrue(describe(vip), texts(vip).stream().anyMatch(t -> t.contains("13700000013")));
        click(pub, R.id.publish_btn_ll);
        assertStarted(pub, InternationalVipPayActivity.class, null);
        Activity req = open(InternationalPublishRequestActivity.class, "plant");
        assertEquals(View.VISIBLE, shown(req, R.id.ll_hide_login));
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        // A plain touch on a gated field is consumed and leads to the payment screen instead of
        // editing.
        assertTrue(req.findViewById(R.id.international_product_name).dispatchTouchEvent(touch));
        assertStarted(req, InternationalVipPayActivity.class, null);
        click(req, R.id.btn_upload_img);
        assertStarted(req, InternationalVipPayActivity.class, null);
        // The id and token that LoginActivity stored, so the post below acts as this user.
        String[] me = {SPUtil.get(app, "sp_user_loginId", 0).toString(), SPUtil.get(app, "sp_user_token", "").toString()};
        // The server itself refuses publishing for a non-member, independently of the app's masks.
        assertTrue(release(me, true, "种", "非会员货", "1吨", "美国").contains("\"status\":11005")); // the server's rule
        // become a member (the test's own call): the next login lifts both masks
        server().setRole("13700000013", "2");
        logIn("13700000013", PWD);
        // After idling, the already open product and request forms both drop their masks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, mask.getVisibility());
        assertEquals(View.GONE, shown(req, R.id.ll_hide_login));
    }

    @Test
    public void rowRules_loginRequiredNeedPayPerTypeAndTokenExpiry() {
        // One raise supply and one plant demand, so both pay types can be reached.
        String[] s = seller("13700000007");
        release(s, true, "养", "规则牛", "5头", "德国");
        release(s, false, "种", "规则麦", "3吨", "韩国");
        Activity raise = open(InternationalRaiseProductListActivity.class, null);
        ListView list = raise.findViewById(R.id.rlv_international_raise_list);
        assertFirst(list, "规则牛");
        // Logged out, calling, collecting and messaging each send the user to login.
        for (int id : new int[] {R.id.list_iv_dial, R.id.list_iv_collect, R.id.list_iv_leave_msg}) {
            row(list, 0).findViewById(id).performClick(); // logged out
            assertStarted(raise, LoginActivity.class, null);
        }
        logIn("13700000008", PWD);
        // without the contact service a call leads to the pay screen for its type (14 raise supply, 15 demand)
        row(list, 0).findViewById(R.id.list_iv_dial).performClick();
        Intent pay = started(raise);
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("40", pay.getStringExtra("payOrderType"));
        // Type 14 belongs to a raise supply row; a plant demand row gives 15 below.
        assertEquals("14", pay.getStringExtra("type"));
        assertEquals("开通服务后才能查看联系方式", toast());
        Activity buy = open(InternationalIWantBuyActivity.class, "plant");
        ListView demand = buy.findViewById(R.id.rlv_salersearchrequestlist_plant);
        assertFirst(demand, "规则麦");
        row(demand, 0).findViewById(R.id.list_iv_dial).performClick();
        assertEquals("15", started(buy).getStringExtra("type"));
        // Collecting the same row twice gives the already-collected message the second time.
        row(list, 0).findViewById(R.id.list_iv_collect).performClick();
        awaitToast("收藏成功");
        row(list, 0).findViewById(R.id.list_iv_collect).performClick();
        awaitToast("该条信息已被收藏");
        // logged in elsewhere: the old token is refused and the app logs out
        post("login", "phoneNum", "13700000008", "loginPwd", MD5.hex_md5(PWD));
        // Cleared so only intents caused by the refused token remain.
        shadowOf(raise).clearNextStartedActivities();
        row(list, 0).findViewById(R.id.list_iv_leave_msg).performClick();
        awaitToast("该帐号在别处登录,您被迫下线");
        // After being forced off, the stored token is emptied.
        assertEquals("", SPUtil.get(app, "sp_user_token", ""));
    }

    // ------------------------------------------------------------------ helpers

    private static void register(String phone) {
        // Asks for a code, confirms it with the one the backend holds for the phone, then
        // registers with a name built from phone.substring(7).
        post("getValidateCode", "phoneNum", phone);
        post("checkValidateCode", "phoneNum", phone, "validateCode", server().validateCode(phone));
        post("register", "phoneNum", phone, "loginName", "用户" + phone.substring(7), "loginPwd", MD5.hex_md5(PWD));
    }

    /** A member selling from another phone: {loginId, token}. */
    private static String[] seller(String phone) {
        // Made a member through role "2" before logging in, so the returned token belongs to a
        // member.
        register(phone);
        server().setRole(phone, "2");
        // Logged in through a post rather than the app, so this device's stored session is left as
        // it was.
        JsonObject d = JsonParser.parseString(post("login", "phoneNum", phone, "loginPwd", MD5.hex_md5(PWD)))
                .getAsJsonObject().getAsJsonObject("data");
        return new String[] {d.get("loginId").getAsString(), d.get("token").getAsString()};
    }

    /** A member logged in on this phone through LoginActivity. */
    private static void member(String phone) {
        register(phone);
        server().setRole(phone, "2");
        logIn(phone, PWD);
    }

    /**
     * Posts one listing: supply chooses the route and the 供给 or 需求 subordinate, the rest of the
     * fields are fixed, and the server's raw answer is returned for status checks.
     */
    private static String release(String[] s, boolean supply, String type, String name, String count, String country) {
        return post(supply ? "exImSupplyRelease" : "exImRequireRelease", "userId", s[0], "token", s[1],
                "productType", type, "productSubordinate", supply ? "供给" : "需求", "productName", name, "number", count,
                "companyName", "远洋公司", "mutureTime", "全年", "country", country, "remark", "无");
    }

    /**
     * First row of page 1, fifteen rows per page, for that type and name, taken straight from the
     * server's JSON.
     */
    private static JsonObject serverRow(String path, String key, String type, String name) {
        String json = post(path, "productType", type, "productName", name, "page", "1", "size", "15");
        return JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("data").getAsJsonArray(key)
                .get(0).getAsJsonObject();
    }

    /** The screen as the app opens it, with its plant_or_raise extra if any. */
    private <T extends Activity> T open(Class<T> type, String plantOrRaise) {
        // The explicit intent the app itself would build; the extra is added only when a kind is
        // given.
        Intent intent = new Intent(app, type);
        return start(type, plantOrRaise == null ? intent : intent.putExtra("plant_or_raise", plantOrRaise));
    }

    /**
     * Down near the top, a move far down the screen, then cancel: enough for the list to start a
     * refresh, which the refusal check below needs to end.
     */
    private static void pullDown(ListView list) {
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 1, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 2000, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_CANCEL, 10, 2000, 0));
    }

    /**
     * Returns the view's visibility constant, so callers compare it with View.VISIBLE or
     * View.GONE.
     */
    private static int shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * Only the text of the latest toast, so tests that expect one toast after another check them
     * one at a time.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Polls until the latest toast is the expected text; the failure message names that text.
     */
    private static void awaitToast(String text) {
        assertTrue(text, waitFor(() -> text.equals(toast())));
    }

    /**
     * Clicks the view with that id directly, without the climb to a listening parent that
     * AppRun.click makes.
     */
    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    /**
     * Reads the adapter rather than the views, so off-screen rows count and the header is skipped
     * because it is neither item type.
     */
    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        // A missing adapter gives an empty list instead of an exception.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof InternationalProduct) {
                out.add(((InternationalProduct) o).productName);
            } else if (o instanceof InternationalRequest) {
                out.add(((InternationalRequest) o).productName);
            }
        }
        return out;
    }

    /**
     * Polls until the list has items and the given name comes first.
     */
    private static void assertFirst(ListView list, String name) {
        assertTrue(waitFor(() -> !names(list).isEmpty() && names(list).get(0).equals(name)));
    }

    /**
     * Adapter position 0 is the refresh header, so index 0 is adapter position 1.
     */
    private static InternationalProduct product(ListView list, int index) {
        return (InternationalProduct) list.getAdapter().getItem(index + 1); // after the refresh header
    }

    private static InternationalRequest request(ListView list, int index) {
        return (InternationalRequest) list.getAdapter().getItem(index + 1);
    }

    /**
     * Back on the screen, a row is tapped before the list is loaded again; then the server refuses a pulled refresh,
     * which still ends the pull.
     */
    private static void tapRowBeforeTheReloadThenRefuseARefresh(Activity screen, ListView list, String first,
                                                               String route) {
        // The row shown now is held before the pause and resume, so the tap hits it while the list
        // is being reloaded.
        View shown = row(list, 0);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        // Resuming makes the screen load its list again.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        list.performItemClick(shown, 1, 1);
        assertFirst(list, first);
        server().answerNext(route, "{\"status\":500,\"message\":\"服务器繁忙\"}");
        pullDown(list);
        // The refused refresh must end with the server's message and take down the refreshing
        // text.
        awaitToast("服务器繁忙");
        assertFalse(texts(list).contains("正在刷新..."));
    }

    /**
     * Adapter position index + 1 past the header, minus the first visible position, as children
     * exist only for rows on screen; polled until the list has laid it out.
     */
    private static View row(ListView list, int index) {
        waitFor(() -> list.getChildAt(index + 1 - list.getFirstVisiblePosition()) != null);
        return list.getChildAt(index + 1 - list.getFirstVisiblePosition());
    }

    /** Waits until no loading dialog shows: the screen has its answer. */
    private static void loaded() {
        // Loading dialogs are told apart from others by the id_tv_loadingmsg view inside them.
        assertTrue(waitFor(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d.isShowing() && d.findViewById(R.id.id_tv_loadingmsg) != null)));
    }

    /** Waits for the screen the activity opens next and takes it off the list of started screens. */
    private static Intent started(Activity from) {
        // peek leaves the intent in place; the get below then takes it off the list.
        waitStarted(from);
        return shadowOf(from).getNextStartedActivity();
    }

    private static void assertStarted(Activity from, Class<?> type, String plantOrRaise) {
        // A missing intent compares as null with the expected class name, so the failure names the
        // expected screen.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next == null ? null : next.getComponent().getClassName());
        if (plantOrRaise != null) {
            assertEquals(plantOrRaise, next.getStringExtra("plant_or_raise"));
        }
    }

    /**
     * A 40 by 30 JPEG is enough for the app to treat the file as a picture.
     */
    private static void jpeg(File file) throws IOException {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    /** 拍照 from the upload button's chooser (or the grid's add tile): the camera writes where it is asked. */
    private static void takePhoto(Activity screen, int id) throws IOException {
        // A grid's last position is its add tile, whose dialog has a camera button; an upload
        // button opens a chooser whose item 0 is the camera.
        View tap = screen.findViewById(id);
        if (tap instanceof GridView) {
            GridView grid = (GridView) tap;
            grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
            ShadowDialog.getLatestDialog().findViewById(R.id.camera).performClick();
        } else {
            tap.performClick();
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        }
        // The camera request is read for its output URI, and the plain started entry is dropped as
        // well.
        IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).getNextStartedActivity();
        // Writes the picture to the path the app asked the camera to fill, then reports success as
        // the camera would.
        jpeg(new File(((Uri) camera.intent.getParcelableExtra("output")).getPath()));
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    /** 从图库选择 from the upload button's chooser: a picture picked in the app's AlbumActivity. */
    private void pickFromAlbum(Activity screen, int button, int requestCode) throws IOException {
        // Written under the storage root set in setUp, so the album lists it as a local picture.
        File picture = new File(tmp.getRoot(), "storage/emulated/DCIM/field.jpg");
        jpeg(picture);
        click(screen, button);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // The album is requested for a result; the plain started entry is dropped like the
        // camera's.
        IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).getNextStartedActivity();
        assertEquals(requestCode, pick.requestCode);
        // AlbumActivity runs for real with the app's own intent, and the test selects the grid
        // entry whose path matches the picture.
        AlbumActivity album = start(AlbumActivity.class, pick.intent);
        GridView grid = album.findViewById(R.id.gv_album);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (picture.getAbsolutePath().equals(grid.getAdapter().getItem(i))) {
                grid.performItemClick(null, i, i);
            }
        }
        click(album, R.id.btn_album_ok);
        // Hands the album's result intent back to the form as the finished activity would.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(album).getResultIntent());
    }

    /** Taps the grid's first picture and deletes it in ImageDelActivity. */
    private static void deletePhoto(Activity screen, int grid) {
        ((GridView) screen.findViewById(grid)).performItemClick(null, 0, 0);
        // Tapping a picture asks ImageDelActivity for a result; the plain started entry is
        // dropped.
        IntentForResult del = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).getNextStartedActivity();
        Activity viewer = start(ImageDelActivity.class, del.intent);
        click(viewer, R.id.group_photo_del);
        // The deleting screen's result goes back to the form, which then updates its grid.
        shadowOf(screen).receiveResult(del.intent, Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
    }

    /** Taps the grid's first picture: the pager shows the picture the server keeps. */
    private static void viewPhoto(Activity screen, GridView grid, String url) {
        // The intent is checked for the first URL and index 0 before the pager is started from it.
        grid.performItemClick(null, 0, 0);
        Intent intent = shadowOf(screen).peekNextStartedActivity();
        assertEquals(url, ((ArrayList<?>) intent.getSerializableExtra("image_urls")).get(0));
        assertEquals(0, intent.getIntExtra("image_index", -1));
        Activity pager = next(screen);
        assertTrue(pager instanceof ImagePagerActivity);
        ViewGroup pages = pager.findViewById(R.id.vp_image_pager);
        // The pager's first page must hold a loaded drawable, which the image loader provides
        // asynchronously.
        assertTrue(waitFor(() -> pages.getChildCount() > 0 && ((ImageView) pages.getChildAt(0)).getDrawable() != null));
        // One picture means the pager shows 1/1.
        assertTrue(texts(pager).contains("1/1"));
    }

    /** MyPublishActivity's tab, then the 编辑 button of the newest international row. */
    private static Activity editFromMyPublish(int tab) {
        // MyPublishActivity is started on its own, with an empty intent.
        MyPublishActivity my = start(MyPublishActivity.class, new Intent());
        click(my, tab);
        // The 编辑 button appears only once the tab's list has loaded, so it is awaited before
        // clicking.
        assertTrue(waitFor(() -> withText(my.getWindow().getDecorView(), "编辑") != null));
        clickText(my, "编辑");
        // The edit form is the screen that the button started.
        return next(my);
    }
}
