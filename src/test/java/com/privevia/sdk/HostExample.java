package com.privevia.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cymetia.PrivacyActivity;
import com.cymetia.server.PlatformServer;
import com.shjuhe.sdk.config.Configurationer;
import com.shjuhe.sdk.manager.ChannelSdkManager;
import com.shjuhe.sdk.wrapper.ChannelListenerContainer;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_PrivacyActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: does the aggregator host's part, and no more, under Robolectric (the Android host
 * here). It sets what the host and the device would have, starts the platform server stand-in,
 * takes a plain Activity as the game and calls the plug-in as the aggregator does. Each result
 * that the host stand-in receives is printed as it comes ("host <- ...").
 *
 * Run: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    public static final String APP_ID = "1001";
    public static final String APP_KEY = "demo-key";

    @Test
    public void run() throws Exception {
        PlatformServer server = startHost("1.2.0");
        try {
            ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).create();
            PriveViaPlugin plugin = new PriveViaPlugin();
            plugin.initActivity(game.get());
            answerPrivacy(true, true);
            awaitResult();
            game.start().resume();

            plugin.login(game.get());
            awaitResult();
            System.out.println("host: getLoginData " + plugin.getLoginData());

            Map<String, String> role = new HashMap<>();
            role.put("type", "create");
            role.put("role_id", "r1");
            role.put("role_name", "勇者");
            role.put("server_id", "s1");
            role.put("gender", "女");
            plugin.uploadRole(role);
            await(() -> !server.roleReports.isEmpty());
            System.out.println("host: role report " + server.roleReports.get(0));

            plugin.pay(order("6"));
            awaitResult();

            plugin.logout();
            plugin.onExit(() -> System.out.println("host <- exit confirmed"));
            answerExit(true);
        } finally {
            server.stop();
        }
    }

    /** A pay request as the host hands it to the plug-in, amount in yuan. */
    public static JSONObject order(String amount) throws Exception {
        return new JSONObject().put("amount", amount).put("product_id", "gem60").put("product_name", "60 宝石")
                .put("server_id", "s1").put("server_name", "一区").put("role_id", "r1").put("role_name", "勇者")
                .put("extend", "{}");
    }

    /** Sets the channel config (without channel_sdk_version when null) and ANDROID_ID, and starts the platform. */
    public static PlatformServer startHost(String sdkVersion) throws Exception {
        Configurationer.setChannelConf(new JSONObject().put("appid", APP_ID).put("appkey", APP_KEY)
                .putOpt("channel_sdk_version", sdkVersion));
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ChannelSdkManager.getInstance().results.clear();
        ChannelListenerContainer.getInstance().results.clear();
        return new PlatformServer(APP_ID, APP_KEY);
    }

    /** Taps the bridge's privacy screen, then, after an agree, CymeTia's privacy page, as a player would. */
    public static void answerPrivacy(boolean bridgeAgree, boolean pageAgree) {
        Activity screen = Robolectric.buildActivity(SdkHemaSecureBridge_PrivacyActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        child(screen.findViewById(android.R.id.content), 0, 2, bridgeAgree ? 1 : 0).performClick();
        if (bridgeAgree) {
            PrivacyActivity page = Robolectric.buildActivity(PrivacyActivity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
            PrivacyActivity.SdkPrivacyBridge js = pageScript(page);
            if (pageAgree) js.onPrivacyAgree(); else js.onPrivacyReject();
        }
    }

    public static PrivacyActivity.SdkPrivacyBridge pageScript(PrivacyActivity page) {
        return (PrivacyActivity.SdkPrivacyBridge) shadowOf(pageView(page)).getJavascriptInterface("SDKBridge");
    }

    public static WebView pageView(PrivacyActivity page) {
        return (WebView) child(page.findViewById(android.R.id.content), 0, 0);
    }

    private static View child(View view, int... path) {
        for (int index : path) view = ((ViewGroup) view).getChildAt(index);
        return view;
    }

    /** Taps confirm or cancel on the exit dialog. */
    public static void answerExit(boolean confirm) {
        ShadowAlertDialog.getLatestAlertDialog()
                .getButton(confirm ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next result that ChannelSdkManager receives, and takes it. */
    public static String awaitResult() throws InterruptedException {
        List<String> results = ChannelSdkManager.getInstance().results;
        await(() -> !results.isEmpty());
        return results.remove(0);
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
