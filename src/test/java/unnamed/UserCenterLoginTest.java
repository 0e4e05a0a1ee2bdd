package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drarino.browser.R;
import com.drarino.browser.wxapi.WXEntryActivity;
import com.drarino.servers.AccountServer;
import com.opera.android.AppStart;
import com.opera.android.EventDispatcher;
import com.opera.android.LocalHttp;
import com.opera.android.OperaMainActivity;
import com.opera.android.StartRunner;
import com.opera.android.motivationusercenter.ui.SettingDetailItem;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.CommandLine;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The sign-in page from the bottom bar's "mine" button, with an account server on this machine; its WeChat
 * sign-in through the WeChat SDK stand-in and the installed WeChat app.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCenterLoginTest {
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        server = new AccountServer();
        AppStart.switches("--account-server-url=" + server.url() + " --coin-server-url=" + server.url());
    }

    @After
    public void tearDown() {
        server.stop();
        CommandLine.initFromFile("/nonexistent");
        // The end of the app's process: the main activity's subscribers leave the bus.
        EventDispatcher.clear(EventDispatcher.Group.Main);
    }

    /** Installs the WeChat app; its launcher activity. */
    private static ComponentName installWechat() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        pm.installPackage(wechat);
        ComponentName launcher = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
        return launcher;
    }

    @Test
    public void mineOpensTheLoginPageWhichChecksThePhoneBeforeAskingAndTakesWeChatsAnswerOnlyWithItsState() throws Exception {
        ComponentName launcher = installWechat();

        OperaMainActivity main = AppStart.launch().get();
        main.findViewById(R.id.bottom_navigation_bar_usercenter).performClick();
        NewsServer.settle();
        assertTrue(main.findViewById(R.id.phone_num).isShown());

        // A number that is not eleven digits from 1 is refused on the device; nothing is sent.
        ((EditText) main.findViewById(R.id.phone_num)).setText("2380013800");
        assertTrue(main.findViewById(R.id.request_verify_code).isShown() && main.findViewById(R.id.request_verify_code).getWidth() > 0 && main.findViewById(R.id.request_verify_code).getHeight() > 0);
        main.findViewById(R.id.request_verify_code).performClick();
        NewsServer.settle();
        assertNotNull(NewsFlowTest.findText(ShadowToast.getLatestToast().getView(), main.getString(R.string.user_center_verify_phone_error)));
        assertNull(server.sentCode("2380013800"));
        assertFalse(UserCenterManager.getInstance().isLoggedIn());

        // WeChat's sign-in asks the installed WeChat app.
        assertTrue(main.findViewById(R.id.wechat_login).isShown() && main.findViewById(R.id.wechat_login).getWidth() > 0 && main.findViewById(R.id.wechat_login).getHeight() > 0);
        main.findViewById(R.id.wechat_login).performClick();
        AppStart.idle();
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(launcher, asked.getComponent());
        assertEquals("snsapi_userinfo", asked.getStringExtra("wx_scope"));
        assertNotNull(asked.getStringExtra("wx_state"));

        // An answer that claims success under another state is refused, and nothing is sent.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("wx_errcode", 0)
                .putExtra("wx_code", "c1").putExtra("wx_state", "forged")).setup();
        NewsServer.settle();
        assertNotNull(NewsFlowTest.findText(ShadowToast.getLatestToast().getView(),
                main.getString(R.string.user_center_bind_wechat_failed)));
        assertTrue(server.users().isEmpty());
    }

    @Test
    public void theVerifyCodeRequestTellsTheServerItsBodyIsJson() throws Exception {
        final String[] types = new String[2];
        HttpServer account = LocalHttp.serve(new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getRequestBody().readAllBytes();
                types[0] = exchange.getRequestHeaders().getFirst("Content-Type");
                types[1] = exchange.getRequestHeaders().getFirst("Accept");
                LocalHttp.reply(exchange, 200, "{\"code\":0}".getBytes("UTF-8"));
            }
        });
        try {
            AppStart.switches("--account-server-url=http://127.0.0.1:" + account.getAddress().getPort());
            OperaMainActivity main = AppStart.launch().get();
            main.findViewById(R.id.bottom_navigation_bar_usercenter).performClick();
            NewsServer.settle();
            ((EditText) main.findViewById(R.id.phone_num)).setText(PHONE);
            tap(main.findViewById(R.id.request_verify_code));
            NewsServer.settle();
        } finally {
            account.stop(0);
        }
        assertEquals("application/json;charset=utf-8", types[0]);
        assertEquals("application/json;charset=utf-8", types[1]);
    }

    private static final String PHONE = "13812345678";
    private ActivityController<OperaMainActivity> started;

    private static void tap(View view) {
        assertTrue(view.isShown());
        view.performClick();
    }

    /** Types the phone on the shown sign-in page and the code that the server sent to it. */
    private void typePhoneAndCode(OperaMainActivity main) throws Exception {
        EditText phone = main.findViewById(R.id.phone_num);
        assertTrue(phone.isShown());
        phone.setText(PHONE);
        tap(main.findViewById(R.id.request_verify_code));
        NewsServer.settle();
        String resend = ((TextView) main.findViewById(R.id.resend)).getText().toString();
        assertTrue(resend, resend.matches("Resend in \\d+s")); // the countdown shows its seconds
        EditText code = main.findViewById(R.id.verify_code);
        assertTrue(code.isShown());
        code.setText(server.sentCode(PHONE));
        NewsServer.settle();
    }

    /** Starts the app, opens "mine" and signs in with the code that the server sent to the phone. */
    private OperaMainActivity signIn() throws Exception {
        started = AppStart.launch();
        OperaMainActivity main = started.get();
        tap(main.findViewById(R.id.bottom_navigation_bar_usercenter));
        NewsServer.settle();
        typePhoneAndCode(main);
        return main;
    }

    /** The shown view of this id and type under the root, or null. */
    private static <T extends View> T shownView(View root, int id, Class<T> type) {
        if (root.getId() == id && type.isInstance(root) && root.isShown()) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = shownView(((ViewGroup) root).getChildAt(i), id, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View shownView(OperaMainActivity main, int id) {
        View view = shownView(main.getWindow().getDecorView(), id, View.class);
        assertNotNull(view);
        return view;
    }

    @Test
    public void theCodeSentToThePhoneSignsInAndMineShowsTheAccount() throws Exception {
        OperaMainActivity main = signIn();
        // The new account's reward dialog closes by its control that a finger can tap.
        Dialog reward = ShadowDialog.getLatestDialog();
        assertTrue(reward.isShowing());
        StartRunner.touchable(reward.findViewById(R.id.red_packet_view), "click:red_packet_view").performClick();
        AppStart.idle();
        assertFalse(reward.isShowing());
        TextView name = main.findViewById(R.id.user_name);
        assertTrue(name.isShown());
        assertEquals(server.users().get(0).nickName, name.getText().toString());
        assertEquals(main.getString(R.string.user_center_invitation_code, server.users().get(0).inviteCode),
                ((TextView) main.findViewById(R.id.user_invitaion_code)).getText().toString());
        // The page is drawn over the start page's action bar, not under it.
        ViewGroup frame = main.findViewById(R.id.main_frame);
        assertTrue(frame.indexOfChild(main.findViewById(R.id.fragment_content)) > frame.indexOfChild(main.findViewById(R.id.action_bar_wrapper)));
        // The menu's shade still goes over it.
        assertTrue(frame.indexOfChild(main.findViewById(R.id.main_frame_dimmer)) > frame.indexOfChild(main.findViewById(R.id.fragment_content)));
    }

    @Test
    public void aNicknameChangedOnTheProfileShowsAfterANewStart() throws Exception {
        OperaMainActivity main = signIn();
        tap(shownView(main, R.id.head_img));
        AppStart.idle();
        tap(shownView(main.getWindow().getDecorView(), R.id.user_name, SettingDetailItem.class));
        AppStart.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.dialog_edit)).setText("Traveller");
        tap(dialog.findViewById(R.id.dialog_confirm));
        NewsServer.settle();
        assertEquals("Traveller", server.users().get(0).nickName);

        // A new start: the main activity ends, a new process reads the settings again (no longer
        // a first run) and the launcher starts the app.
        started.pause().stop().destroy();
        AppStart.idle();
        SettingsManager.getInstance().init(RuntimeEnvironment.getApplication());
        main = AppStart.launch().get();
        tap(main.findViewById(R.id.bottom_navigation_bar_usercenter));
        NewsServer.settle();
        TextView name = main.findViewById(R.id.user_name);
        assertTrue(name.isShown());
        assertEquals("Traveller", name.getText().toString());
    }

    @Test
    public void signingOutOnTheProfileReturnsToTheSignInPage() throws Exception {
        OperaMainActivity main = signIn();
        tap(shownView(main, R.id.head_img));
        AppStart.idle();
        tap(shownView(main, R.id.quit_button));
        NewsServer.settle();
        assertTrue(main.findViewById(R.id.phone_num).isShown());
        assertFalse(UserCenterManager.getInstance().isLoggedIn());
    }

    @Test
    public void checkInFromTheRedPacketAddsItsCoinsToTheBalance() throws Exception {
        AccountServer.User user = server.addUser(PHONE);
        OperaMainActivity main = AppStart.launch().get();
        Dialog redPacket = ShadowDialog.getLatestDialog();
        assertTrue(redPacket.isShowing());
        tap(redPacket.findViewById(R.id.red_pack));
        AppStart.idle();
        typePhoneAndCode(main);
        assertEquals(10, user.coins);

        tap(main.findViewById(R.id.bottom_navigation_bar_usercenter));
        NewsServer.settle();
        TextView coins = shownView(main, R.id.gold_coin).findViewById(R.id.main_text);
        assertTrue(coins.isShown());
        assertEquals("10", coins.getText().toString());
    }

    @Test
    public void aSecondCheckInTheSameDayShowsItsToastAndTheAppGoesOn() throws Exception {
        AccountServer.User user = server.addUser(PHONE);
        OperaMainActivity main = AppStart.launch().get();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.red_pack));
        AppStart.idle();
        typePhoneAndCode(main);
        assertEquals(10, user.coins); // today's check-in
        ShadowDialog.getLatestDialog().dismiss();
        // Signed out on the profile.
        tap(main.findViewById(R.id.bottom_navigation_bar_usercenter));
        NewsServer.settle();
        tap(shownView(main, R.id.head_img));
        AppStart.idle();
        tap(shownView(main, R.id.quit_button));
        NewsServer.settle();

        // The red packet's sign-in again the same day. The check-in's answer (checked in already) comes
        // after the sign-in page has closed, its closing animation drawn to the end, as over a real
        // network: the server answers nothing while the test holds it.
        new UserCenterLoginFragment(UserCenterLoginFragment.EntrySource.RED_PACKET).postAddEvent();
        AppStart.idle();
        ((EditText) main.findViewById(R.id.phone_num)).setText(PHONE);
        tap(main.findViewById(R.id.request_verify_code));
        NewsServer.settle();
        ((EditText) main.findViewById(R.id.verify_code)).setText(server.sentCode(PHONE));
        Thread.sleep(500); // the sign-in's answer
        View decor = main.getWindow().getDecorView();
        synchronized (server) {
            for (int i = 0; i < 2; i++) {
                AppStart.idle();
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
        NewsServer.settle();
        assertEquals(10, user.coins);
        assertNotNull(NewsFlowTest.findText(ShadowToast.getLatestToast().getView(), main.getString(R.string.user_center_checkined)));
        tap(main.findViewById(R.id.bottom_navigation_bar_usercenter));
        NewsServer.settle();
        assertEquals(user.nickName, ((TextView) main.findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void aWithdrawalBeyondTheBalanceIsRefusedAndOneWithinItLowersIt() throws Exception {
        installWechat();
        OperaMainActivity main = signIn();
        tap(shownView(main, R.id.withdraw));
        NewsServer.settle();
        tap(shownView(main, R.id.withdraw_cash_button));
        AppStart.idle();
        // A withdrawal goes to the WeChat account: the page asks to bind it first.
        Dialog bind = ShadowDialog.getLatestDialog();
        tap(bind.findViewById(R.id.tip_dialog_confirm));
        AppStart.idle();
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("wx_errcode", 0)
                .putExtra("wx_code", "c1").putExtra("wx_state", asked.getStringExtra("wx_state"))).setup();
        NewsServer.settle();

        // The products read in yuan with their coin prices; 5 yuan costs 50000 coins, a new account has 100.
        AdapterView<?> grid = InviteTest.shown(main, WithdrawFragment.class).getView().findViewById(R.id.grid_item);
        for (String text : new String[] {"1.0元", "10000", "5.0元", "50000", "10.0元", "100000"}) {
            assertTrue(text, NewsFlowTest.findText(grid, text).isShown());
        }
        View five = (View) NewsFlowTest.findText(grid, "5.0元").getParent();
        grid.performItemClick(five, grid.getPositionForView(five), 0);
        tap(shownView(main, R.id.withdraw_cash_button));
        NewsServer.settle();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.earn_money).isShown());
        assertTrue(InviteTest.shown(main, WithdrawFragment.class) != null);
        AccountServer.User user = server.users().get(0);
        assertEquals(100, user.coins);

        user.coins = 60000;
        ShadowDialog.getLatestDialog().dismiss();
        tap(shownView(main, R.id.withdraw_cash_button));
        NewsServer.settle();
        assertEquals(10000, user.coins);
        assertTrue(shownView(main, R.id.apply_money).isShown());
        tap(InviteTest.shown(main, WithdrawSuccessFragment.class).getView().findViewById(R.id.back_button));
        NewsServer.settle();
        TextView coins = shownView(main, R.id.gold_coin).findViewById(R.id.main_text);
        assertEquals("10000", coins.getText().toString());
        // The withdraw page's record details list it.
        View details = recordDetails(main);
        assertTrue(NewsFlowTest.findText(details.findViewById(R.id.detail_list), "Withdraw").isShown());
    }

    @Test
    public void aGridWhoseOptionsAreAllDisabledStillHasASelectedOption() {
        // The withdraw page's grid when the server shows every product as not available (showState false).
        CashOption one = new CashOption("cash1");
        CashOption five = new CashOption("cash5");
        CashGridAdapter adapter = new CashGridAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(one, five));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.getView(i, null, parent);
        }
        // The withdraw button sends the selected option's key.
        assertNotNull(adapter.getSelectedItem());
    }

    @Test
    public void inviteFriendsOnTheMePageOpensTheInvitePageWithTheSession() throws Exception {
        OperaMainActivity main = signIn();
        tap(shownView(main, R.id.invite_friend));
        AppStart.idle();
        WebView page = InviteTest.webViewIn(InviteTest.shown(main, WebPageFragment.class).getView());
        assertTrue(page.isShown());
        assertEquals("http://usercenter.example/invite?token=" + server.users().get(0).token,
                shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aPageOpenedFromTheInvitePageGetsNoUserInfo() throws Exception {
        OperaMainActivity main = signIn();
        tap(shownView(main, R.id.invite_friend));
        AppStart.idle();
        WebView page = InviteTest.webViewIn(InviteTest.shown(main, WebPageFragment.class).getView());
        JsBridge bridge = (JsBridge) shadowOf(page).getJavascriptInterface("DrarinoJsInterface");
        assertTrue(bridge.getUserInfo().contains(server.users().get(0).token));

        page.loadUrl("http://news.example/story.html");
        AppStart.idle();
        assertEquals("", bridge.getUserInfo());
    }

    @Test
    public void messagesOnTheMePageOpensTheirPageWhoseBarShowsItsLoading() throws Exception {
        OperaMainActivity main = signIn();
        tap(shownView(main, R.id.operation_msg_button));
        AppStart.idle();
        View messages = InviteTest.shown(main, WebPageFragment.class).getView();
        WebView page = InviteTest.webViewIn(messages);
        assertEquals("http://usercenter.example/message?token=" + server.users().get(0).token,
                shadowOf(page).getLastLoadedUrl());
        // The renderer reports the load's progress: the page's bar shows it.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 50);
        assertTrue(messages.findViewById(R.id.loading_progressbar).isShown());
        // The load ends: the bar hides and stops redrawing.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertFalse(messages.findViewById(R.id.loading_progressbar).isShown());
    }

    @Test
    public void theWalletAndTodaysIncomeListTheRegisterReward() throws Exception {
        OperaMainActivity main = signIn();
        tap(shownView(main, R.id.gold_coin));
        NewsServer.settle();
        View wallet = InviteTest.shown(main, WalletFragment.class).getView();
        assertTrue(shownView(wallet, R.id.header_count, View.class) != null);
        assertTrue(NewsFlowTest.findText(wallet.findViewById(R.id.income_list), "Register").isShown());
        tap(wallet.findViewById(R.id.back_button));
        AppStart.idle();

        tap(shownView(main, R.id.today_income));
        NewsServer.settle();
        View today = InviteTest.shown(main, TodayIncomeFragment.class).getView();
        assertTrue(NewsFlowTest.findText(today.findViewById(R.id.today_income_list), "Register").isShown());
    }

    /** Me page, withdraw, its record details: gives the details page. */
    private static View recordDetails(OperaMainActivity main) throws Exception {
        tap(shownView(main, R.id.withdraw));
        NewsServer.settle();
        tap(InviteTest.shown(main, WithdrawFragment.class).getView().findViewById(R.id.operation_button));
        NewsServer.settle();
        View details = InviteTest.shown(main, RecordDetailFragment.class).getView();
        return details;
    }

    @Test
    public void recordDetailsWithoutWithdrawalsShowTheEmptyView() throws Exception {
        OperaMainActivity main = signIn();
        View details = recordDetails(main);
        assertTrue(details.findViewById(R.id.without_decord).isShown());
        assertFalse(details.findViewById(R.id.load_failed_button).isShown());
    }

    @Test
    public void anInviteCodeIsSubmittedOnTheTaskPagesCodePage() throws Exception {
        AccountServer.User friend = server.addUser("13900000000");
        OperaMainActivity main = signIn();
        tap(main.findViewById(R.id.bottom_navigation_bar_task));
        AppStart.idle();
        WebView page = InviteTest.webViewIn(InviteTest.shown(main, TaskFragment.class).getView());
        ((InviteJsBridge) shadowOf(page).getJavascriptInterface("DrarinoJsInterface")).writeInviteCode();
        AppStart.idle();
        View codePage = InviteTest.shown(main, InviteCodeFragment.class).getView();
        EditText code = codePage.findViewById(R.id.invite_code);
        assertTrue(code.isShown());
        code.setText(friend.inviteCode);
        tap(codePage.findViewById(R.id.submit));
        NewsServer.settle();
        assertTrue(codePage.findViewById(R.id.invite_award).isShown());
        assertEquals(friend.uid, server.users().get(1).inviter);
    }
}
