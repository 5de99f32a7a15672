/*
 * Robolectric tests of the app's start-up and home navigation: the first-open privacy dialog, the
 * splash ad, the in-app web page, the home menus and the bar shared by several screens.
 * Robolectric records the screens an activity asks for but does not open them, so started() drains
 * those requests into SEEN, where several lookups can search the same run, and forget() clears
 * them between steps. open() waits for a request, clears the list and then starts that screen
 * itself, so each step begins with an empty list. prepare() runs before each test and ends with
 * forget(), so nothing requested during setup counts.
 */
package com.zalrinex.easyfarmer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.easemob.chat.EMChatManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalrinex.easyfarmer.ui.AdvertiseActivity;
import com.zalrinex.easyfarmer.ui.AgriculturalProductsActivity;
import com.zalrinex.easyfarmer.ui.FlashActivity;
import com.zalrinex.easyfarmer.ui.IHavePlantListActivity;
import com.zalrinex.easyfarmer.ui.IHaveRaiseListActivity;
import com.zalrinex.easyfarmer.ui.InternationalPlantProductListActivity;
import com.zalrinex.easyfarmer.ui.InternationalRaiseProductListActivity;
import com.zalrinex.easyfarmer.ui.LoginActivity;
import com.zalrinex.easyfarmer.ui.LogisticsActivity;
import com.zalrinex.easyfarmer.ui.MainActivity;
import com.zalrinex.easyfarmer.ui.MessageListActivity;
import com.zalrinex.easyfarmer.ui.MyCollectActivity;
import com.zalrinex.easyfarmer.ui.MyPublishActivity;
import com.zalrinex.easyfarmer.ui.PayForPackageActivity;
import com.zalrinex.easyfarmer.ui.PersonalCenterActivity;
import com.zalrinex.easyfarmer.ui.PersonalInfoActivity;
import com.zalrinex.easyfarmer.ui.SuggestActivity;
import com.zalrinex.easyfarmer.ui.WebActivity;
import com.zalrinex.easyfarmer.ui.WholesalersActivity;
import com.zalrinex.easyfarmer.util.SPUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8, start-up and home: privacy dialog, splash ad, WebActivity, the home screens and the base bar. */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {

    /** Screens started since the last forget(), in the order seen. */
    static final List<Intent> SEEN = new ArrayList<>();
    /**
     * Application returned by prepare(), used for shared preferences and intents.
     */
    private Context app;

    @Rule
    public final TestRule noCleartext = AppRun.noCleartextRequests();

    @Before
    public void setUp() {
        app = prepare();
    }

    /** What every job test needs: the backend, the storage permissions, the image loader, nothing started yet. */
    static Application prepare() {
        // Fetching the backend replacement first lets every screen started in a test reach it.
        AppRun.server();
        Application app = RuntimeEnvironment.getApplication();
        // Camera is granted here along with storage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // ImageLoader is a process-wide singleton, so it is initialised only when no earlier test
        // has done it.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        }
        forget();
        return app;
    }

    /** The intent that started a screen of that type (or with that action) since the last forget(), or null. */
    static Intent started(Object typeOrAction) {
        Intent i;
        // getNextStartedActivity removes each intent it returns, so every intent is kept in SEEN;
        // otherwise a second lookup could not find what an earlier one drained.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            SEEN.add(i);
        }
        for (Intent s : SEEN) {
            // An intent without a component is matched by its action, e.g. a dial intent has an
            // action but no class name.
            String name = s.getComponent() != null ? s.getComponent().getClassName() : s.getAction();
            if (typeOrAction instanceof Class ? ((Class<?>) typeOrAction).getName().equals(name) : typeOrAction.equals(name)) {
                // SEEN keeps the order seen, so the earliest matching request is returned.
                return s;
            }
        }
        return null;
    }

    static Intent awaitStarted(Object typeOrAction) {
        assertTrue(typeOrAction + " not started", AppRun.waitFor(() -> started(typeOrAction) != null));
        // The lookup is repeated because waitFor only reports whether the condition came true, not
        // the intent it found.
        return started(typeOrAction);
    }

    static void forget() {
        // The lookup for "" is made only to drain the pending requests into SEEN so that clearing
        // drops them too; the result is ignored.
        started("");
        SEEN.clear();
    }

    /** Starts the screen that the app asked for, once it has. */
    static <T extends Activity> T open(Class<T> type) {
        Intent intent = awaitStarted(type);
        // Clearing before the screen starts keeps its own requests apart from those made before
        // it.
        forget();
        return AppRun.start(type, intent);
    }

    /** Runs the action and returns the toast it leads to (waiting for the server's answer when there is one). */
    static String toast(Runnable action) {
        int before = ShadowToast.shownToastCount();
        action.run();
        // Comparing counts catches a toast with the same text as the previous one, which comparing
        // texts would miss.
        assertTrue("no toast", AppRun.waitFor(() -> ShadowToast.shownToastCount() > before));
        return ShadowToast.getTextOfLatestToast();
    }

    /** The login/logout icon of the base bar. */
    static int icon(Activity screen) {
        // Reports the resource id the icon's drawable was made from, so a test can compare it with
        // R.drawable ids.
        return shadowOf(((ImageView) screen.findViewById(R.id.collection_quit)).getDrawable()).getCreatedFromResId();
    }

    private static View dialogView(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog or the latest one is no longer showing, so a
        // dismissed dialog cannot match.
        return d == null || !d.isShowing() ? null : AppRun.withText(d.getWindow().getDecorView(), text);
    }

    @Test
    public void firstOpenAgreeRunsTheStartUpAndLaterOpensSkipTheDialog() {
        FlashActivity flash = AppRun.start(FlashActivity.class, new Intent());
        assertNotNull(dialogView("温馨提示"));
        AppRun.click(dialogView("点击查看《隐私保护政策》"));
        Intent policy = awaitStarted(WebActivity.class);
        // The policy link opens WebActivity with a URL ending in the policy page, which the
        // backend is then checked to serve.
        assertTrue(policy.getStringExtra("webUrl").endsWith("/EasyFarmer/privacy.jsp"));
        assertTrue(AppRun.post("privacy.jsp").contains("隐私"));
        forget();

        AppRun.clickInDialog("同意");
        // Agreeing stores that the app has been opened, which later opens read to skip the dialog.
        assertFalse((Boolean) SPUtil.get(app, "is_first_open_app", true));
        // The splash screen may move on to either screen, so the wait takes either; the assert
        // after it requires the ad, because the backend offers one.
        AppRun.waitFor(() -> started(AdvertiseActivity.class) != null || started(MainActivity.class) != null);
        assertNotNull("showAD has a splash ad", started(AdvertiseActivity.class));
        assertEquals("ad.png", SPUtil.get(app, "sp_pic_url", ""));
        assertTrue(flash.isFinishing());
        forget();

        int dialogs = ShadowDialog.getShownDialogs().size();
        FlashActivity later = AppRun.start(FlashActivity.class, new Intent());
        // An unchanged number of shown dialogs proves the second open skipped the privacy dialog.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        awaitStarted(AdvertiseActivity.class);
        assertTrue(later.isFinishing());
        List<?> chatListeners = ReflectionHelpers.getField(EMChatManager.getInstance(), "listeners");
        // Two opens leave one chat listener, so the splash screen registers its global listener
        // only once.
        assertEquals("one global chat listener for both opens", 1, chatListeners.size());
    }

    @Test
    public void firstOpenDisagreeOffersThePolicyAgainOrLeaves() {
        FlashActivity flash = AppRun.start(FlashActivity.class, new Intent());
        AppRun.clickInDialog("不同意");
        // Refusing shows a second dialog that offers the policy again or leaving.
        assertNotNull(dialogView("需同意《隐私保护政策》才能继续使用我有种APP"));
        AppRun.clickInDialog("查看政策");
        assertNotNull(dialogView("温馨提示"));
        AppRun.clickInDialog("不同意");
        AppRun.clickInDialog("退出应用");
        assertTrue(flash.isFinishing());
        // Leaving keeps the first-open flag unset, so the next start shows the dialog again.
        assertTrue((Boolean) SPUtil.get(app, "is_first_open_app", true));
        AppRun.settle(1500);
        // After 1500 ms of settling, neither the ad nor home was asked for.
        assertNull(started(AdvertiseActivity.class));
        assertNull(started(MainActivity.class));
    }

    @Test
    public void splashAdShowsThePictureThenHome_skipAndTapOpenTheirWay() {
        // Marking the app as already opened skips the privacy dialog.
        SPUtil.put(app, "is_first_open_app", false);
        AppRun.start(FlashActivity.class, new Intent());
        AdvertiseActivity ad = open(AdvertiseActivity.class);
        ImageView picture = ad.findViewById(R.id.iv_advertise);
        // The picture's click listener is the sign used here that the picture has loaded.
        assertTrue("picture loaded", AppRun.waitFor(picture::hasOnClickListeners));
        assertNotNull(picture.getDrawable());
        picture.performClick();
        Intent web = awaitStarted(WebActivity.class);
        assertEquals(SPUtil.get(app, "sp_web_url", ""), web.getStringExtra("webUrl"));
        assertTrue(web.getStringExtra("webUrl").startsWith("http://seller.example/"));
        // The web page is told it came from the splash ad, and the ad screen finishes.
        assertEquals(1, web.getIntExtra("first_ad_flag", 0));
        assertTrue(ad.isFinishing());
        WebActivity page = open(WebActivity.class);
        page.findViewById(R.id.iv_remove).performClick();
        awaitStarted(MainActivity.class);
        assertTrue(page.isFinishing());
        forget();

        AdvertiseActivity shown = AppRun.start(AdvertiseActivity.class, new Intent());
        assertTrue(AppRun.waitFor(((ImageView) shown.findViewById(R.id.iv_advertise))::hasOnClickListeners));
        // Right after the picture loads home is not yet requested; the wait that follows shows the
        // ad moves on by itself.
        assertNull(started(MainActivity.class));
        awaitStarted(MainActivity.class);
        assertTrue(shown.isFinishing());
        forget();

        AdvertiseActivity left = AppRun.start(AdvertiseActivity.class, new Intent());
        assertTrue(AppRun.waitFor(((ImageView) left.findViewById(R.id.iv_advertise))::hasOnClickListeners));
        left.onBackPressed();
        // Four seconds pass after back, so a timer left running by the ad would already have asked
        // for home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull("back leaves the ad for good", started(MainActivity.class));

        AdvertiseActivity skipped = AppRun.start(AdvertiseActivity.class, new Intent());
        AppRun.clickText(skipped, "跳过，进入首页");
        assertNotNull(started(MainActivity.class));
        assertTrue(skipped.isFinishing());
    }

    @Test
    public void noAdOrNoAnswerGoesStraightHome() throws IOException {
        SPUtil.put(app, "sp_pic_url", "");
        AdvertiseActivity empty = AppRun.start(AdvertiseActivity.class, new Intent());
        // With no stored picture URL, home is requested at once, without waiting.
        assertNotNull(started(MainActivity.class));
        assertTrue(empty.isFinishing());
        forget();

        SPUtil.put(app, "sp_pic_url", "no-such-picture.png");
        AdvertiseActivity broken = AppRun.start(AdvertiseActivity.class, new Intent());
        // A picture the server does not have also ends at home, after the load fails.
        awaitStarted(MainActivity.class);
        assertTrue(broken.isFinishing());
        forget();

        String server = System.getProperty("easyfarmer.server");
        int deadPort;
        // A port taken from a socket that is closed at once, so nothing listens there and the
        // connection fails.
        try (ServerSocket s = new ServerSocket(0)) {
            deadPort = s.getLocalPort();
        }
        // A server that answers 200 with a body that lacks a status field.
        HttpServer noStatus = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noStatus.createContext("/", x -> {
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write("{\"message\":\"busy\"}".getBytes());
            x.close();
        });
        noStatus.start();
        for (int port : new int[] {deadPort, noStatus.getAddress().getPort()}) {
            // Both the connection failure and the answer without a status must send the splash
            // screen straight home with no ad.
            System.setProperty("easyfarmer.server", "http://127.0.0.1:" + port);
            try {
                SPUtil.put(app, "is_first_open_app", false);
                FlashActivity flash = AppRun.start(FlashActivity.class, new Intent());
                awaitStarted(MainActivity.class);
                assertNull(started(AdvertiseActivity.class));
                assertTrue(flash.isFinishing());
                forget();
            } finally {
                // The real backend address is restored even when an assert fails, so later tests
                // still reach it.
                System.setProperty("easyfarmer.server", server);
            }
        }
        noStatus.stop(0);
    }

    @Test
    public void webActivityBrowsesBackForwardRefreshAndCloses() {
        Intent intent = new Intent(app, WebActivity.class).putExtra("webUrl", "http://seller.example/a");
        WebActivity web = AppRun.start(WebActivity.class, intent);
        WebView view = web.findViewById(R.id.web_show);
        ShadowWebView shadow = shadowOf(view);
        assertEquals("http://seller.example/a", view.getUrl());
        // The loading dialog is shown from the start and is dismissed once progress reaches 100.
        assertNotNull(dialogView("加载中,请稍候..."));
        // the page loads (Robolectric's WebView loads nothing: its shadow plays the browser's part)
        shadow.pushEntryToHistory("http://seller.example/a");
        shadow.getWebChromeClient().onProgressChanged(view, 100);
        AppRun.settle(100);
        assertNull(dialogView("加载中,请稍候..."));

        // a link: http(s) stays in the page, other schemes are left alone
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "tel:10086"));
        assertEquals("http://seller.example/a", view.getUrl());
        // An http link returns false after the page itself has loaded it, which the changed URL
        // shows.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "http://seller.example/b"));
        assertEquals("http://seller.example/b", view.getUrl());
        // Both pages are in history, so the back and forward buttons below have somewhere to go.
        shadow.pushEntryToHistory("http://seller.example/b");

        web.findViewById(R.id.iv_previous).performClick();
        assertEquals("http://seller.example/a", view.getUrl());
        web.findViewById(R.id.iv_next).performClick();
        assertEquals("http://seller.example/b", view.getUrl());
        web.findViewById(R.id.iv_refresh).performClick();
        assertEquals(1, shadow.getReloadInvocations());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With history left, back steps back a page and is reported as handled, so the screen
        // stays open.
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("http://seller.example/a", view.getUrl());
        assertFalse(web.isFinishing());
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // With no page left to go back to, back closes the screen.
        assertTrue(web.isFinishing());
        assertNull("opened from the app, it only closes", started(MainActivity.class));

        WebActivity other = AppRun.start(WebActivity.class, new Intent(intent));
        // Without the ad flag, the close button only finishes the page.
        other.findViewById(R.id.iv_remove).performClick();
        assertTrue(other.isFinishing());
        assertNull(started(MainActivity.class));
    }

    private void opens(Activity screen, int id, Class<? extends Activity> target) {
        // Earlier requests are cleared, so open() can only find the screen requested by this
        // click.
        forget();
        AppRun.click(screen.findViewById(id));
        Activity opened = open(target);
        // The screen's simple name is the failure message, so a failing entry is named.
        assertFalse(target.getSimpleName(), opened.isFinishing());
    }

    @Test
    public void homeScreensOpenEachScreenTheyList() {
        MainActivity main = AppRun.start(MainActivity.class, new Intent());
        opens(main, R.id.ll_i_have_plant, IHavePlantListActivity.class);
        opens(main, R.id.ll_i_have_raise, IHaveRaiseListActivity.class);
        opens(main, R.id.ll_pay_for_package, PayForPackageActivity.class);
        opens(main, R.id.ll_agricultural_product, AgriculturalProductsActivity.class);
        opens(main, R.id.ll_wholesalers, WholesalersActivity.class);
        opens(main, R.id.ll_my, PersonalCenterActivity.class);

        AgriculturalProductsActivity products = AppRun.start(AgriculturalProductsActivity.class, new Intent());
        opens(products, R.id.ll_i_have_plant, IHavePlantListActivity.class);
        opens(products, R.id.ll_i_have_raise, IHaveRaiseListActivity.class);
        opens(products, R.id.ll_international_plant, InternationalPlantProductListActivity.class);
        opens(products, R.id.ll_international_raise, InternationalRaiseProductListActivity.class);
        opens(products, R.id.ll_logistics, LogisticsActivity.class);
        opens(products, R.id.ll_my, PersonalCenterActivity.class);
        // The back text finishes the product screen.
        AppRun.clickText(products, "返回");
        assertTrue(products.isFinishing());

        // logged out: the menu entries open as the code has them; their own screens ask the server
        PersonalCenterActivity center = AppRun.start(PersonalCenterActivity.class, new Intent());
        opens(center, R.id.ll_my_collection, MyCollectActivity.class);
        opens(center, R.id.ll_my_publish, MyPublishActivity.class);
        opens(center, R.id.ll_my_information, PersonalInfoActivity.class);
        opens(center, R.id.ll_my_advice, SuggestActivity.class);
        opens(center, R.id.ll_my_message, MessageListActivity.class);
    }

    @Test
    public void baseBarNavigatesAndItsIconShowsTheLoginState() {
        ActivityController<PersonalCenterActivity> covered = Robolectric.buildActivity(PersonalCenterActivity.class).setup();
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        // Pausing and resuming must leave the number of registered receivers unchanged.
        covered.pause().resume(); // a dialog-styled screen came and went: paused, never stopped
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());

        PersonalCenterActivity center = AppRun.start(PersonalCenterActivity.class, new Intent());
        // Logged out, the bar shows the login icon, and tapping it opens the login screen.
        assertEquals(R.drawable.selector_collection_login, icon(center));
        opens(center, R.id.iv_agricultural_product, AgriculturalProductsActivity.class);
        opens(center, R.id.iv_wholesalers, WholesalersActivity.class);
        opens(center, R.id.collection_quit, LoginActivity.class);
        center.findViewById(R.id.collection_menu).performClick();
        // The menu on the personal centre itself does not start another personal centre, and back
        // only finishes it.
        assertNull(started(PersonalCenterActivity.class));
        center.findViewById(R.id.collection_back).performClick();
        assertTrue(center.isFinishing());
        assertNull(started(PersonalCenterActivity.class));

        SuggestActivity suggest = AppRun.start(SuggestActivity.class, new Intent());
        opens(suggest, R.id.collection_menu, PersonalCenterActivity.class);
        // On another screen the menu opens the personal centre and keeps the screen, while back
        // opens it and finishes the screen.
        assertFalse(suggest.isFinishing());
        opens(suggest, R.id.collection_back, PersonalCenterActivity.class);
        assertTrue(suggest.isFinishing());
    }
}
