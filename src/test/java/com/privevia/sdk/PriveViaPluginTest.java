/*
 * Runs PriveViaPlugin end to end under Robolectric against a PlatformServer started fresh for each
 * test. It checks the text results that the host's ChannelSdkManager receives, such as "login 1
 * login success", where 1 is success, 2 failure and 3 cancel. Most tests first agree to both
 * privacy screens and resume the game Activity, since login fails before init and the float and
 * exit UI need a current Activity.
 */
package com.privevia.sdk;

import static com.privevia.sdk.HostExample.APP_ID;
import static com.privevia.sdk.HostExample.answerExit;
import static com.privevia.sdk.HostExample.answerPrivacy;
import static com.privevia.sdk.HostExample.await;
import static com.privevia.sdk.HostExample.awaitResult;
import static com.privevia.sdk.HostExample.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymetia.server.PlatformServer;
import com.shjuhe.sdk.config.Configurationer;
import com.shjuhe.sdk.wrapper.ChannelListenerContainer;
import com.valbebex.SdkHemaSecureProxy;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_Callback;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_PayOrderManager;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_UserData;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The plug-in as the host calls it, through the bridge and CymeTia, against the platform stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PriveViaPluginTest {

    private PlatformServer server;
    private ActivityController<Activity> game;
    /**
     * A fresh plug-in per test; the bridge and CymeTia behind it are singletons shared across
     * tests.
     */
    private final PriveViaPlugin plugin = new PriveViaPlugin();

    @Before
    public void setUp() throws Exception {
        // Sets the channel config with SDK version 2.0.1 and the device's ANDROID_ID, then starts
        // the server; tearDown stops it after each test.
        server = HostExample.startHost("2.0.1");
        game = Robolectric.buildActivity(Activity.class).create();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void initAgreed() throws Exception {
        plugin.initActivity(game.get());
        answerPrivacy(true, true);
        // awaitResult takes results in arrival order, so each assertion consumes exactly one.
        assertEquals("init true", awaitResult());
        // Resuming makes the game Activity the bridge's current Activity.
        game.start().resume();
    }

    private String login() throws Exception {
        plugin.login(game.get());
        assertEquals("login 1 login success", awaitResult());
        // Returns the uid from the plug-in's login data after a successful guest login.
        return plugin.getLoginData().getString("uid");
    }

    @Test
    public void initFailsUnlessBothPrivacyScreensAgreed() throws Exception {
        // Before any init, login is answered as failed.
        plugin.login(game.get());
        assertEquals("login 2 login failed", awaitResult());
        plugin.initActivity(game.get());
        answerPrivacy(false, false);
        assertEquals("init false", awaitResult());
        plugin.initActivity(game.get());
        // Agreeing to the bridge screen but rejecting the platform page still fails init, and
        // login keeps failing.
        answerPrivacy(true, false);
        assertEquals("init false", awaitResult());
        plugin.login(game.get());
        assertEquals("login 2 login failed", awaitResult());
    }

    @Test
    public void loginFillsLoginData() throws Exception {
        initAgreed();
        assertEquals("10001", login());
        // The login data's token is the bridge's sub token, not its main token.
        assertEquals(SdkHemaSecureProxy.getBridge().getSubToken(), plugin.getLoginData().getString("token"));
        // A second guest login with the same ANDROID_ID returns the same account.
        assertEquals("10001", login());
    }

    @Test
    public void passwordLoginMakesAccountThenChecksPassword() throws Exception {
        initAgreed();
        // The first password login for a new name creates the account, the second must return the
        // same uid, and a wrong password must fail.
        SdkHemaSecureProxy.loginPassword("alice", "secret");
        assertEquals("login 1 login success", awaitResult());
        String uid = plugin.getLoginData().getString("uid");
        SdkHemaSecureProxy.loginPassword("alice", "secret");
        assertEquals("login 1 login success", awaitResult());
        assertEquals(uid, plugin.getLoginData().getString("uid"));
        SdkHemaSecureProxy.loginPassword("alice", "wrong");
        assertEquals("login 2 login failed", awaitResult());
    }

    @Test
    public void smsLoginNeedsTheSentCode() throws Exception {
        initAgreed();
        SdkHemaSecureProxy.sendSmsCode("13800000000");
        // The server records the code it sent, so the test can read it back; sending is
        // asynchronous, hence the wait.
        await(() -> server.smsCode("13800000000") != null);
        // Appending a digit makes a code that cannot match the one sent.
        SdkHemaSecureProxy.loginSms("13800000000", server.smsCode("13800000000") + "0");
        assertEquals("login 2 login failed", awaitResult());
        SdkHemaSecureProxy.loginSms("13800000000", server.smsCode("13800000000"));
        assertEquals("login 1 login success", awaitResult());
    }

    @Test
    public void userInfoUntilLogout() throws Exception {
        initAgreed();
        String uid = login();
        List<Object[]> heard = new ArrayList<>();
        // A dynamic proxy records the arguments of whichever callback method is called; for
        // onLoginFinished these are the code, the message and the user data.
        SdkHemaSecureBridge_Callback recorder = (SdkHemaSecureBridge_Callback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {SdkHemaSecureBridge_Callback.class},
                (proxy, method, args) -> heard.add(args));
        SdkHemaSecureProxy.getBridge().getUserInfo(recorder);
        await(() -> !heard.isEmpty());
        assertEquals(0, heard.get(0)[0]);
        assertEquals(uid, ((SdkHemaSecureBridge_UserData) heard.get(0)[2]).accountId);

        plugin.logout();
        // Logout reaches the host listener as 7 at once, without any wait.
        assertEquals(List.of(7), ChannelListenerContainer.getInstance().results);
        assertFalse(plugin.isLogined());
        // With the token cleared, the user-info request fails and reaches the default callback as
        // a failed login.
        SdkHemaSecureProxy.getUserInfo();
        assertEquals("login 2 login failed", awaitResult());
    }

    @Test
    public void payMapsRechargeAnswer() throws Exception {
        initAgreed();
        // Before any answer is set, the recharge is reported as a failure; an amount of 6 yuan
        // reaches the server as product_price 600.
        plugin.pay(order("6"));
        assertEquals("pay 2 pay failed", awaitResult());
        assertEquals("600", server.recharges.get(0).get("product_price"));
        server.setRechargeAnswer(0, "paid");
        plugin.pay(order("6"));
        assertEquals("pay 1 pay success", awaitResult());
        // Code 2 from the server maps to the host's cancel result 3.
        server.setRechargeAnswer(2, "cancelled");
        plugin.pay(order("6"));
        assertEquals("pay 3 pay cancel", awaitResult());
    }

    @Test
    public void createOrderTellsItsCallbacks() throws Exception {
        initAgreed();
        List<String> heard = new ArrayList<>();
        // The order manager's pay callback hears the order number before the SdkPayCallback does,
        // as the final list order shows.
        SdkHemaSecureBridge_PayOrderManager.setPayCallback(orderNo -> heard.add("return " + orderNo));
        SdkHemaSecureProxy.SdkPayCallback callback = new SdkHemaSecureProxy.SdkPayCallback() {
            @Override
            public void onPaySuccess(String orderId) {
                heard.add("success " + orderId);
            }

            @Override
            public void onPayFailed(String errorMessage) {
                heard.add("failed " + errorMessage);
            }
        };
        server.setRechargeAnswer(0, "paid");
        // 6.99 yuan must reach the server as product_price 699.
        SdkHemaSecureBridge_PayOrderManager.createOrder(game.get(), "gem60", "60 宝石", 6.99, null, callback);
        await(() -> heard.size() == 2);
        assertEquals("699", server.recharges.get(0).get("product_price"));
        server.setRechargeAnswer(1, "unpaid");
        // A non-zero answer calls only onPayFailed with the server's message; the pay callback
        // stays silent.
        SdkHemaSecureBridge_PayOrderManager.createOrder(game.get(), "gem60", "60 宝石", 6.99, null, callback);
        await(() -> heard.size() == 3);
        assertEquals(List.of("return NO1", "success NO1", "failed unpaid"), heard);
    }

    @Test
    public void rolesAndPaymentsAreReported() throws Exception {
        initAgreed();
        login();
        // Each row holds the host type, the host gender, the expected event and the expected
        // gender; a null event means the plug-in sends no report.
        String[][] cases = {
                {"create", "MALE", "create", "male"}, {"start", "2", "online", "female"},
                {"upgrade", "男", "levelUp", "male"}, {"quit", "女", "offline", "female"},
                {"nope", "1", null, null}, {"pay", "x", "other", "unknown"}};
        for (String[] c : cases) {
            Map<String, String> role = new HashMap<>();
            role.put("type", c[0]);
            role.put("gender", c[1]);
            plugin.uploadRole(role);
            // Nothing was sent for this row, so there is nothing to wait for.
            if (c[2] == null) continue;
            // Waits for this row's report by count, since reports arrive asynchronously.
            final int reported = server.roleReports.size() + 1;
            await(() -> server.roleReports.size() == reported);
            assertEquals(c[2], server.roleReports.get(reported - 1).get("event"));
            assertEquals(c[3], server.roleReports.get(reported - 1).get("gender"));
        }
        // The "pay" row sent no role id, name or profession, so this fifth report shows the
        // plug-in's defaults.
        Map<String, String> defaults = server.roleReports.get(4);
        assertEquals("0", defaults.get("role_id"));
        assertEquals("0", defaults.get("role_name"));
        assertEquals("", defaults.get("profession"));

        SdkHemaSecureProxy.payReport(6.5);
        await(() -> !server.payReports.isEmpty());
        assertEquals("6.5", server.payReports.get(0).get("amount"));
        // Still five reports, because the unknown type "nope" never produced one.
        assertEquals(5, server.roleReports.size());
    }

    @Test
    public void customerServiceAndFloat() throws Exception {
        initAgreed();
        String page = "http://127.0.0.1:8390/sdk-h5/service?app_id=" + APP_ID;
        SdkHemaSecureProxy.showCustomerService();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(page, opened.getDataString());

        // The game Activity has no content view of its own, so the label becomes child 0.
        ViewGroup content = game.get().findViewById(android.R.id.content);
        SdkHemaSecureProxy.showFloat(true);
        TextView label = (TextView) content.getChildAt(0);
        assertEquals("客服", label.getText().toString());
        label.performClick();
        assertEquals(page, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        SdkHemaSecureProxy.showFloat(false);
        // Hiding removes the label from the content again.
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void extrasCarrySdkVersion() throws Exception {
        assertEquals("2.0.1", plugin.getLoginExt().get("channel_sdk_version"));
        assertEquals("2.0.1", plugin.getPayExt().get("channel_sdk_version"));
        // Without channel_sdk_version in the config, both extras fall back to 1.0.0.
        Configurationer.setChannelConf(new JSONObject());
        assertEquals("1.0.0", plugin.getLoginExt().get("channel_sdk_version"));
        assertEquals("1.0.0", plugin.getPayExt().get("channel_sdk_version"));
    }

    @Test
    public void exitConfirmReachesListenerAndCancelDoesNot() throws Exception {
        initAgreed();
        List<String> confirmed = new ArrayList<>();
        plugin.onExit(() -> confirmed.add("confirm"));
        // Cancelling the exit dialog must not reach the host's exit listener.
        answerExit(false);
        assertEquals(List.of(), confirmed);
        plugin.onExit(() -> confirmed.add("confirm"));
        answerExit(true);
        assertEquals(List.of("confirm"), confirmed);
    }
}
