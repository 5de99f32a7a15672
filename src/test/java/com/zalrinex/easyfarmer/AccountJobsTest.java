/*
 * Robolectric tests that walk the account screens from start to finish against the test server
 * that AppRun.server() exposes. They cover signing up with an SMS code, logging in and being sent
 * on, resetting the password, logging out from the personal center's bar, being forced out by a
 * second login, editing the profile and avatar, and cancelling the account. Each test checks its
 * outcome through toast texts, the values SPUtil keeps under the sp_user_ keys, and the chat
 * manager's current user. Server-side setup uses AppRun.post with the action names and fields the
 * app sends. The server's validateCode supplies the code a user would get by SMS.
 */
package com.zalrinex.easyfarmer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.zalrinex.easyfarmer.ui.AlbumOneActivity;
import com.zalrinex.easyfarmer.ui.InternationalPublishProductActivity;
import com.zalrinex.easyfarmer.ui.InternationalVipPayActivity;
import com.zalrinex.easyfarmer.ui.LoginActivity;
import com.zalrinex.easyfarmer.ui.MainActivity;
import com.zalrinex.easyfarmer.ui.MyPublishActivity;
import com.zalrinex.easyfarmer.ui.PayActivity;
import com.zalrinex.easyfarmer.ui.PersonalCenterActivity;
import com.zalrinex.easyfarmer.ui.PersonalInfoActivity;
import com.zalrinex.easyfarmer.ui.RegisterActivity;
import com.zalrinex.easyfarmer.ui.ResetPasswordActivity;
import com.zalrinex.easyfarmer.util.MD5;
import com.zalrinex.easyfarmer.util.SPUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zalrinex.easyfarmer.StartupJobsTest.awaitStarted;
import static com.zalrinex.easyfarmer.StartupJobsTest.forget;
import static com.zalrinex.easyfarmer.StartupJobsTest.icon;
import static com.zalrinex.easyfarmer.StartupJobsTest.open;
import static com.zalrinex.easyfarmer.StartupJobsTest.prepare;
import static com.zalrinex.easyfarmer.StartupJobsTest.started;
import static com.zalrinex.easyfarmer.StartupJobsTest.toast;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8, account and profile: register, log in, reset the password, log out (and forced out), profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * A fresh folder for each test, used as external storage in the avatar test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    @Rule
    public final TestRule noCleartext = AppRun.noCleartextRequests();

    @Before
    public void setUp() {
        // prepare() returns the Application, which SPUtil reads from and whose sent broadcasts are
        // inspected.
        app = prepare();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * The click is wrapped as a Runnable so toast() can run it itself, and one Runnable can be
     * reused across many cases.
     */
    private static Runnable tap(Activity screen, int id) {
        return () -> screen.findViewById(id).performClick();
    }

    private String sp(String key) {
        // String.valueOf makes whatever SPUtil.get returns comparable as text, with "" as the
        // default.
        return String.valueOf(SPUtil.get(app, key, ""));
    }

    private int loginId() {
        // Read with an Integer default of 0, which is the value the tests expect after any logout.
        return (Integer) SPUtil.get(app, "sp_user_loginId", 0);
    }

    private boolean sentLoginBroadcast() {
        // Scans every broadcast the application sent during the test, not only the latest one, so
        // an earlier login broadcast still counts.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (Constant.BROADCAST_IS_LOGIN_ACTION.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** A user who signed up on an earlier visit (the steps RegisterActivity takes), not logged in now. */
    private static void registered(String phone, String password) {
        // Three calls in the order RegisterActivity makes them: ask for a code, confirm it with
        // the server's copy, then register with the MD5 hex of the password, which is also the
        // form the app stores.
        AppRun.post("getValidateCode", "phoneNum", phone);
        AppRun.post("checkValidateCode", "phoneNum", phone, "validateCode", AppRun.server().validateCode(phone));
        AppRun.post("register", "phoneNum", phone, "loginName", "农户", "loginPwd", MD5.hex_md5(password));
    }

    /** PersonalInfoActivity as the personal center's menu opens it. */
    private static PersonalInfoActivity profile() {
        // The profile is reached through the center's my-information row, so it gets the Intent
        // the app builds rather than one made here.
        AppRun.start(PersonalCenterActivity.class, new Intent()).findViewById(R.id.ll_my_information).performClick();
        return open(PersonalInfoActivity.class);
    }

    /** LoginActivity as the base bar's login icon opens it. */
    private LoginActivity loginFromCenter(PersonalCenterActivity center) {
        forget();
        // On a logged-out center, the quit icon opens login instead of asking whether to log out.
        center.findViewById(R.id.collection_quit).performClick();
        return open(LoginActivity.class);
    }

    private static void fillRegister(RegisterActivity reg, String phone, String code, String name, String pw, String again) {
        type(reg, R.id.et_your_phone, phone);
        type(reg, R.id.et_your_authcode, code);
        type(reg, R.id.et_username, name);
        type(reg, R.id.et_password, pw);
        type(reg, R.id.et_password_again, again);
    }

    @Test
    public void registerWithSmsCodeThenLogInBackToTheScreenThatAsked() {
        String phone = "13800000001";
        PersonalCenterActivity center = AppRun.start(PersonalCenterActivity.class, new Intent());
        // The icon tells the two modes apart: selector_collection_login while logged out, and
        // selector_collection_loginout once logged in.
        assertEquals(R.drawable.selector_collection_login, icon(center));
        LoginActivity login = loginFromCenter(center);
        login.findViewById(R.id.btn_register).performClick();
        RegisterActivity reg = open(RegisterActivity.class);

        type(reg, R.id.et_your_phone, phone);
        assertEquals("发送成功", toast(tap(reg, R.id.btn_get_authcode)));
        TextView getCode = reg.findViewById(R.id.btn_get_authcode);
        assertFalse(getCode.isEnabled());
        // Right after the tap, the countdown reads 60 or 59 seconds, depending on whether its
        // first tick has already run.
        assertTrue(getCode.getText().toString(), getCode.getText().toString().matches("重新获取\\((59|60)s\\)"));
        // Idling the main looper for 61 seconds runs the whole countdown. After it, the button
        // shows its first label and is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("获取验证码", getCode.getText().toString());
        assertTrue(getCode.isEnabled());

        // The real code comes from the test server, and both password fields hold the same value.
        fillRegister(reg, phone, AppRun.server().validateCode(phone), "新农户", "secret1", "secret1");
        assertEquals("注册成功", toast(tap(reg, R.id.btn_register)));
        // Sign-up finishes RegisterActivity without storing a token, so the user is still logged
        // out and back on the login screen that opened it.
        assertTrue("back to login", reg.isFinishing());
        assertEquals("", sp("sp_user_token"));

        type(login, R.id.et_username, phone);
        type(login, R.id.et_password, "secret1");
        login.findViewById(R.id.btn_login).performClick();
        // Login finishes asynchronously, so the test polls until the screen finishes rather than
        // asserting right after the click.
        assertTrue(AppRun.waitFor(login::isFinishing));
        assertEquals(phone, sp("sp_user_phonenumber"));
        assertEquals("新农户", sp("sp_user_username"));
        assertEquals(MD5.hex_md5("secret1"), sp("sp_user_password"));
        assertNotEquals("", sp("sp_user_token"));
        assertTrue(loginId() > 0);
        // The chat user is the login id as text, so a loginId of 12 gives "12".
        assertEquals(String.valueOf(loginId()), EMChatManager.getInstance().getCurrentUser());
        assertTrue(sentLoginBroadcast());
        // The icon is checked only after a short settle, because it changes in response to the
        // login rather than on the click.
        AppRun.settle(100);
        assertEquals(R.drawable.selector_collection_loginout, icon(center));
    }

    @Test
    public void registerFromAPaidGateLogsInAndGoesOnToTheMembership() {
        String phone = "13800000002";
        Intent publish = new Intent(app, InternationalPublishProductActivity.class).putExtra("plant_or_raise", "plant");
        InternationalPublishProductActivity gate = AppRun.start(InternationalPublishProductActivity.class, publish);
        // The flag is false once login starts from this row. After sign-up, the app goes on to
        // InternationalVipPayActivity instead of back.
        gate.findViewById(R.id.ll_hide_login).performClick();
        assertFalse(Constant.isNormalProductType);
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.btn_register).performClick();
        RegisterActivity reg = open(RegisterActivity.class);
        type(reg, R.id.et_your_phone, phone);
        assertEquals("发送成功", toast(tap(reg, R.id.btn_get_authcode)));
        fillRegister(reg, phone, AppRun.server().validateCode(phone), "会员户", "secret2", "secret2");
        // Here sign-up logs the user in by itself: no login form is filled, yet the token,
        // password and chat user are all set.
        reg.findViewById(R.id.btn_register).performClick();
        assertFalse(open(InternationalVipPayActivity.class).isFinishing());
        assertTrue(reg.isFinishing());
        assertEquals(phone, sp("sp_user_phonenumber"));
        assertEquals(MD5.hex_md5("secret2"), sp("sp_user_password"));
        assertNotEquals("", sp("sp_user_token"));
        assertEquals(String.valueOf(loginId()), EMChatManager.getInstance().getCurrentUser());
        assertTrue(sentLoginBroadcast());
    }

    @Test
    public void registerChecksEveryFieldAndTheServersAnswers() {
        // The phone is registered first, so the get-code check can report it as taken.
        registered("13800000003", "secret3");
        RegisterActivity reg = AppRun.start(RegisterActivity.class, new Intent());
        Runnable getCode = tap(reg, R.id.btn_get_authcode);
        Runnable register = tap(reg, R.id.btn_register);
        // The get-code checks shown here, in turn: an empty phone, a bad format, and a number
        // already registered.
        assertEquals("手机号码不能为空", toast(getCode));
        type(reg, R.id.et_your_phone, "1380000");
        assertEquals("手机号码格式不正确", toast(getCode));
        type(reg, R.id.et_your_phone, "13800000003");
        assertEquals("当前号码已经注册过", toast(getCode));

        // Each row is phone, code, nickname, password, confirmation, then the expected toast. Each
        // row breaks one rule; for example, the five-character password fails the 6 to 16 length
        // rule. The last row passes every local check and is refused by the server for its code.
        String[][] cases = {
                {"", "1", "n", "secret4", "secret4", "手机号码不能为空"},
                {"1380000", "1", "n", "secret4", "secret4", "手机号码格式不正确"},
                {"13800000004", "", "n", "secret4", "secret4", "验证码不能为空"},
                {"13800000004", "1", "", "secret4", "secret4", "用户昵称不能为空"},
                {"13800000004", "1", "n", "", "", "密码不能为空"},
                {"13800000004", "1", "n", "abc12", "abc12", "密码长度需介于6-16位之间"},
                {"13800000004", "1", "n", "secret4", "secret5", "两次密码不一致"},
                {"13800000004", "000000x", "n", "secret4", "secret4", "验证码错误或已过期"},
        };
        for (String[] c : cases) {
            fillRegister(reg, c[0], c[1], c[2], c[3], c[4]);
            assertEquals(c[5], toast(register));
        }
        // With no active network, the same valid form now gets the network message.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        fillRegister(reg, "13800000004", "1", "n", "secret4", "secret4");
        assertEquals("请连接您的网络", toast(register));
    }

    @Test
    public void logInChecksFieldsUnregisteredPhoneAndWrongPassword() {
        registered("13800000005", "secret5");
        LoginActivity login = loginFromCenter(AppRun.start(PersonalCenterActivity.class, new Intent()));
        Runnable go = tap(login, R.id.btn_login);
        // Rows are phone, password and expected toast. An empty phone gets the format message. The
        // last two rows reach the server: an unknown number and a wrong password.
        String[][] cases = {
                {"", "secret5", "手机号码格式不正确"},
                {"12345", "secret5", "手机号码格式不正确"},
                {"13800000005", "", "用户名或者密码不能为空"},
                {"13800000099", "secret5", "该手机号码尚未注册"},
                {"13800000005", "wrong55", "手机号码或密码错误"},
        };
        for (String[] c : cases) {
            type(login, R.id.et_username, c[0]);
            type(login, R.id.et_password, c[1]);
            assertEquals(c[2], toast(go));
        }
        // None of the failed attempts stored a token.
        assertEquals("", sp("sp_user_token"));
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        type(login, R.id.et_password, "secret5");
        assertEquals("请连接您的网络", toast(go));
        login.findViewById(R.id.iv_back).performClick();
        assertTrue(login.isFinishing());
    }

    @Test
    public void resetThePasswordThenLogInWithIt() {
        String phone = "13800000006";
        registered(phone, "oldpass6");
        LoginActivity login = loginFromCenter(AppRun.start(PersonalCenterActivity.class, new Intent()));
        // Reset checks the phone the other way round from sign-up: an unknown number is refused
        // when asking for a code.
        login.findViewById(R.id.tv_reset_password).performClick();
        ResetPasswordActivity reset = open(ResetPasswordActivity.class);
        type(reset, R.id.et_your_phone, "13800000098");
        assertEquals("该手机号码尚未注册", toast(tap(reset, R.id.btn_get_authcode)));
        type(reset, R.id.et_your_phone, phone);
        assertEquals("发送成功", toast(tap(reset, R.id.btn_get_authcode)));
        assertFalse(reset.findViewById(R.id.btn_get_authcode).isEnabled());
        // A wrong code with a valid new password is refused by the server, and the same form is
        // then retried with the right code.
        type(reset, R.id.et_your_authcode, "000000x");
        type(reset, R.id.et_password, "newpass6");
        type(reset, R.id.et_password_again, "newpass6");
        assertEquals("验证码错误或已过期", toast(tap(reset, R.id.btn_reset_password)));
        type(reset, R.id.et_your_authcode, AppRun.server().validateCode(phone));
        assertEquals("密码重置成功", toast(tap(reset, R.id.btn_reset_password)));
        assertTrue(reset.isFinishing());

        type(login, R.id.et_username, phone);
        type(login, R.id.et_password, "oldpass6");
        // After the reset, the old password no longer works.
        assertEquals("手机号码或密码错误", toast(tap(login, R.id.btn_login)));
        type(login, R.id.et_password, "newpass6");
        login.findViewById(R.id.btn_login).performClick();
        assertTrue(AppRun.waitFor(login::isFinishing));
        assertEquals(MD5.hex_md5("newpass6"), sp("sp_user_password"));
    }

    @Test
    public void logOutFromTheBaseBar() {
        AppRun.logIn("13800000007", "secret7");
        PersonalCenterActivity center = AppRun.start(PersonalCenterActivity.class, new Intent());
        assertEquals(R.drawable.selector_collection_loginout, icon(center));
        center.findViewById(R.id.collection_quit).performClick();
        // Cancelling the confirm dialog keeps the user logged in with the token still stored.
        AppRun.clickInDialog("取消");
        assertNotEquals("", sp("sp_user_token"));
        forget();

        center.findViewById(R.id.collection_quit).performClick();
        AppRun.clickInDialog("退出");
        assertEquals("", sp("sp_user_token"));
        assertEquals("", sp("sp_user_phonenumber"));
        assertEquals(0, loginId());
        assertNull(EMChatManager.getInstance().getCurrentUser());
        assertNotNull(started(MainActivity.class));
        assertNotNull(started(LoginActivity.class));
        assertTrue(Constant.isNormalProductType);
        // Logout sends the same BROADCAST_IS_LOGIN_ACTION that login sends.
        assertTrue(sentLoginBroadcast());
        assertEquals(R.drawable.selector_collection_login, icon(center));
    }

    @Test
    public void aLoginElsewhereForcesTheAppOut() {
        String phone = "13800000008";
        AppRun.logIn(phone, "secret8");
        // The same account logs in again directly on the server. The test then opens My Publish
        // and waits for the app to clear its own token.
        AppRun.post("login", "phoneNum", phone, "loginPwd", MD5.hex_md5("secret8"));
        PersonalCenterActivity center = AppRun.start(PersonalCenterActivity.class, new Intent());
        center.findViewById(R.id.ll_my_publish).performClick();
        MyPublishActivity mine = open(MyPublishActivity.class);
        assertTrue(AppRun.waitFor(() -> "".equals(sp("sp_user_token"))));
        assertEquals("该帐号在别处登录,您被迫下线", ShadowToast.getTextOfLatestToast());
        assertNull(EMChatManager.getInstance().getCurrentUser());
        assertEquals(0, loginId());
        assertNotNull(started(MainActivity.class));
        assertNotNull(started(LoginActivity.class));
        // The forced logout starts MainActivity and LoginActivity but leaves open the screen that
        // was showing.
        assertFalse(mine.isFinishing());
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp") // a phone tall enough to show the services list under the profile
    public void profileShowsUserAndPaidServices_nicknameAndSexChange() {
        String phone = "13800000009";
        AppRun.logIn(phone, "secret9");
        // A membership order is placed and marked paid on the server, so the profile has a service
        // to list. The renew button later passes the same orderType and type values to
        // PayActivity.
        AppRun.post("alipayPayAgent", "userId", String.valueOf(loginId()), "orderType", "2", "agentCount", "1",
                "payFee", "99", "type", "1");
        assertTrue(AppRun.server().markOrderPaid(AppRun.server().lastOrderId(phone)));
        PersonalInfoActivity info = profile();
        TextView name = info.findViewById(R.id.tv_name);
        // The profile loads asynchronously. The test waits for both the name and the membership
        // row, and prints the screen's views if they never appear.
        boolean shown = AppRun.waitFor(() -> name.getText().length() > 0 && AppRun.texts(info).contains("一级经销商会员"));
        assertTrue(AppRun.describe(info), shown);
        assertEquals("用户0009", name.getText().toString());
        assertEquals(phone, ((TextView) info.findViewById(R.id.tv_phone)).getText().toString());
        List<String> texts = AppRun.texts(info);
        assertTrue(texts.toString(), texts.contains("每天一次发布、修改更新信息，使排位靠前"));
        // The service period is shown as start date, a dash, then end date, each as yyyy-MM-dd.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("\\d{4}-\\d\\d-\\d\\d - \\d{4}-\\d\\d-\\d\\d")));
        AppRun.click(info.findViewById(R.id.tv_personal_info_delay));
        Intent renew = awaitStarted(PayActivity.class);
        assertEquals("2", renew.getStringExtra("payOrderType"));
        assertEquals("1", renew.getStringExtra("type"));

        info.findViewById(R.id.tv_change_name).performClick();
        // Confirming an empty nickname is refused, and the old name stays.
        assertEquals("请输入昵称!", toast(() -> AppRun.clickInDialog("确定")));
        assertEquals("用户0009", name.getText().toString());
        info.findViewById(R.id.tv_change_name).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_input)).setText("老张");
        assertEquals("修改成功", toast(() -> AppRun.clickInDialog("确定")));
        assertEquals("老张", name.getText().toString());
        assertEquals("老张", sp("sp_user_username"));

        info.findViewById(R.id.tv_change_sex).performClick();
        // Sex is chosen by clicking the option text in the dialog. The change is then checked in
        // the profile the server stores, not only on screen.
        assertEquals("修改成功", toast(() -> AppRun.clickInDialog("女")));
        assertEquals("女", ((TextView) info.findViewById(R.id.tv_sex)).getText().toString());
        String stored = AppRun.post("showUserInfo", "loginId", String.valueOf(loginId()), "token", sp("sp_user_token"));
        assertTrue(stored, stored.contains("\"loginName\":\"老张\"") && stored.contains("\"sex\":\"女\""));
    }

    @Test
    public void profileNotSentOffersNoChange() {
        PersonalInfoActivity info = profile(); // nobody logged in: the server sends no profile
        // The failed load gives a toast as its only visible sign, so the test waits for any toast.
        assertTrue(AppRun.waitFor(() -> ShadowToast.shownToastCount() > 0));
        info.findViewById(R.id.tv_change_sex).performClick();
        assertNull("no sex choice without a profile", ShadowDialog.getLatestDialog());
    }

    /**
     * Writes a blank 40 by 30 RGB JPEG with desktop ImageIO, creating parent folders first, so the
     * album and camera have a real picture file.
     */
    private static File jpeg(File file) throws IOException {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private String imageUrlOnServer() {
        String shown = AppRun.post("showUserInfo", "loginId", String.valueOf(loginId()), "token", sp("sp_user_token"));
        // 12 is the length of the quoted key with its colon and opening quote, so at is the first
        // character of the value and the next quote ends it. For example,
        // "imageUrl":"upload/a.jpg" gives upload/a.jpg.
        int at = shown.indexOf("\"imageUrl\":\"") + 12;
        return shown.substring(at, shown.indexOf('"', at));
    }

    @Test
    public void profileAvatarFromTheAlbumAndTheCamera() throws IOException {
        File storage = tmp.newFolder("storage", "emulated", "0");
        // External storage points at the temp folder and is marked mounted, so the album lists
        // exactly the one picture written here.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File picture = jpeg(new File(storage, "DCIM/farm.jpg"));
        AppRun.logIn("13800000010", "secret10");
        PersonalInfoActivity info = profile();
        AppRun.waitFor(() -> ((TextView) info.findViewById(R.id.tv_name)).getText().length() > 0);
        assertEquals("", imageUrlOnServer());

        info.findViewById(R.id.tv_change_avator).performClick();
        AppRun.clickInDialog("从相册选择");
        Intent pick = awaitStarted(AlbumOneActivity.class);
        // Before the album opens, WHAT_ATY records which screen asked for it.
        assertEquals("personal_info_activity", Constant.WHAT_ATY);
        AlbumOneActivity album = open(AlbumOneActivity.class);
        GridView grid = album.findViewById(R.id.gv_album);
        assertEquals(1, grid.getAdapter().getCount());
        // Picking the only cell finishes the album with that file's path in the dataList extra.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertTrue(album.isFinishing());
        ArrayList<String> picked = shadowOf(album).getResultIntent().getStringArrayListExtra("dataList");
        assertEquals(picture.getAbsolutePath(), picked.get(0));
        // The album's result is delivered to the profile by hand. The profile uploads the picture,
        // and the server then holds an upload/ path.
        assertEquals("修改成功！", toast(() -> shadowOf(info).receiveResult(pick, Activity.RESULT_OK, shadowOf(album).getResultIntent())));
        String fromAlbum = imageUrlOnServer();
        assertTrue(fromAlbum, fromAlbum.startsWith("upload/"));

        forget();
        info.findViewById(R.id.tv_change_avator).performClick();
        AppRun.clickInDialog("拍照");
        Intent camera = awaitStarted(MediaStore.ACTION_IMAGE_CAPTURE);
        // The test writes a JPEG at the camera intent's output Uri itself, then returns RESULT_OK
        // with an empty Intent.
        jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        assertEquals("修改成功！", toast(() -> shadowOf(info).receiveResult(camera, Activity.RESULT_OK, new Intent())));
        // The camera upload replaces the image URL from the album.
        assertNotEquals(fromAlbum, imageUrlOnServer());

        String shown = "http://farm-api.example/EasyFarmer/" + imageUrlOnServer(); // kept after a nickname change
        info.findViewById(R.id.tv_change_name).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_input)).setText("老李");
        assertEquals("修改成功", toast(() -> AppRun.clickInDialog("确定")));
        // Waits until the image loader's memory cache holds an entry for the full avatar URL after
        // the rename.
        assertTrue(AppRun.waitFor(() -> !MemoryCacheUtils.findCacheKeysForImageUri(shown, ImageLoader.getInstance().getMemoryCache()).isEmpty()));
    }

    @Test
    public void cancelTheAccount() {
        String phone = "13800000011";
        AppRun.logIn(phone, "secret11");
        PersonalInfoActivity info = profile();
        info.findViewById(R.id.tv_remove_accounts).performClick();
        // The cancel confirmation is a PopupWindow rather than a dialog, so it is found through
        // the application's shadow.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.btn_cancel).performClick();
        assertFalse(popup.isShowing());
        assertNotEquals("", sp("sp_user_token"));

        info.findViewById(R.id.tv_remove_accounts).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_sure).performClick();
        assertTrue(AppRun.waitFor(info::isFinishing));
        // Confirming finishes the profile, clears the token and chat user, and sends the login
        // broadcast.
        assertTrue(ShadowToast.showedToast("注销成功"));
        assertEquals("", sp("sp_user_token"));
        assertNull(EMChatManager.getInstance().getCurrentUser());
        assertTrue(sentLoginBroadcast());
        // The server now answers the forgotten-password phone check as not registered, so the
        // account is gone there too.
        assertTrue(AppRun.post("checkPhoneNumForget", "phoneNum", phone).contains("尚未注册"));
    }
}
