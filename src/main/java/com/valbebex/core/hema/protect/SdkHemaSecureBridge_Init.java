/*
 * Wraps CymeTia for a game. init wires CymeTia's listener into this bridge, and start runs two
 * privacy screens in turn. The login, user, report and recharge calls send forms through
 * CymeTia.request. A successful login stores the account id, token and sub token in the singleton;
 * later user-info, pay and role reports send that token, and logout clears all three without
 * contacting the server. Results go to the callback set by setCallback, which is read without a
 * null check, so setCallback must come first. An ActivityTracker keeps the resumed Activity for
 * the float label and the exit dialog.
 */
package com.valbebex.core.hema.protect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cymetia.CymeTia;
import com.cymetia.CymeTiaPay;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 桥接 SDK（单例），基于平台 SDK CymeTia。
 *
 * start() 先展示本 SDK 的隐私协议，同意后再展示平台的网页隐私协议；两份都同意才算初始化成功。
 * Results go to the callback set with setCallback, on the main thread.
 */
public class SdkHemaSecureBridge_Init {

    private static final String TAG = "SdkHemaSecureBridge";

    private static SdkHemaSecureBridge_Init sInstance;

    private Application application;
    private String gameId;
    private String serverId;
    private int serverType;
    private SdkHemaSecureBridge_Callback callback;
    /**
     * Last resumed Activity, set and cleared only by ActivityTracker; it is null before the first
     * resume.
     */
    private Activity currentActivity;
    /**
     * The one label that showFloat has added, or null when none is shown.
     */
    private TextView floatView;

    private String accountId;
    private String token;
    private String subToken;

    public static synchronized SdkHemaSecureBridge_Init getInstance() {
        if (sInstance == null) sInstance = new SdkHemaSecureBridge_Init();
        return sInstance;
    }

    public void init(Application application, String gameId, String gameKey) {
        // With these defaults every login sends server_id as an empty string and server_type as
        // "0", since only null fields are dropped.
        init(application, gameId, gameKey, "", 0);
    }

    public void init(Application application, String gameId, String gameKey, String serverId, int serverType) {
        // 同一 Application 只注册一次，用于记录当前 Activity
        if (this.application != application) {
            application.registerActivityLifecycleCallbacks(new ActivityTracker());
        }
        this.application = application;
        this.gameId = gameId;
        this.serverId = serverId;
        this.serverType = serverType;
        // Each init hands CymeTia a new listener, replacing any earlier one.
        CymeTia.getInstance().init(application, gameId, gameKey, new CymeTia.Listener() {
            @Override
            public void onPrivacyResult(boolean agree) {
                // 平台隐私协议的结果结束初始化
                finishInit(agree);
            }

            @Override
            public void onRechargeResult(int code, String msg, String orderNo, CymeTiaPay pay) {
                // The order manager hears first, with success meaning code 0, and then the game's
                // callback.
                SdkHemaSecureBridge_PayOrderManager.onChannelPayFinished(code == 0, orderNo, msg);
                // The order is passed back only when it was created as a bridge order; a plain
                // CymeTiaPay gives null.
                callback.onPayFinished(code, msg,
                        pay instanceof SdkHemaSecureBridge_PayOrder ? (SdkHemaSecureBridge_PayOrder) pay : null);
            }
        });
    }

    public void setCallback(SdkHemaSecureBridge_Callback callback) {
        this.callback = callback;
    }

    /** 展示隐私协议，结果经 onInitFinished 与 onProtocolEnd 返回 */
    public void start() {
        application.startActivity(new Intent(application, SdkHemaSecureBridge_PrivacyActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** 本 SDK 隐私协议的结果：同意后展示平台隐私协议，拒绝则初始化失败 */
    public void onPrivacyResult(boolean agree) {
        if (agree) {
            CymeTia.getInstance().showPrivacy();
        } else {
            finishInit(false);
        }
    }

    private void finishInit(boolean agreed) {
        // Agreement gives code 0 with "init success" and rejection gives code 1; onProtocolEnd
        // follows with the same outcome.
        callback.onInitFinished(agreed ? 0 : 1, agreed ? "init success" : "privacy rejected");
        callback.onProtocolEnd(agreed);
    }

    // ---------- 登录 ----------
    /** 游客登录，以设备 ANDROID_ID 识别 */
    public void login() {
        Map<String, String> fields = loginFields("guest");
        // Identifies the guest by ANDROID_ID, so repeated guest logins on one device send the same
        // value.
        fields.put("device_id", Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID));
        CymeTia.getInstance().request("/api/login", fields, this::onLoginResult);
    }

    public void loginPassword(String username, String password) {
        Map<String, String> fields = loginFields("password");
        fields.put("username", username);
        fields.put("password", password);
        CymeTia.getInstance().request("/api/login", fields, this::onLoginResult);
    }

    public void loginSms(String phone, String code) {
        Map<String, String> fields = loginFields("sms");
        fields.put("phone", phone);
        fields.put("code", code);
        CymeTia.getInstance().request("/api/login", fields, this::onLoginResult);
    }

    public void sendSmsCode(String phone, String purpose) {
        Map<String, String> fields = new HashMap<>();
        fields.put("phone", phone);
        fields.put("purpose", purpose);
        // The answer is only logged, so no callback hears whether the code was sent.
        CymeTia.getInstance().request("/api/sms/send", fields,
                result -> Log.i(TAG, "sendSmsCode: " + result.optString("msg")));
    }

    private Map<String, String> loginFields(String type) {
        Map<String, String> fields = new HashMap<>();
        fields.put("type", type);
        fields.put("server_id", serverId);
        fields.put("server_type", String.valueOf(serverType));
        return fields;
    }

    private void onLoginResult(JSONObject result) {
        int code = result.optInt("code", -1);
        // On failure, including a missing code read as -1, the stored account id and tokens are
        // left as they were.
        if (code != 0) {
            callback.onLoginFinished(code, result.optString("msg"), null);
            return;
        }
        // Stored before the callbacks, so handlers of onLoginFinished and onFlowComplete can
        // already read getAccountId and getSubToken.
        accountId = result.optString("account_id");
        token = result.optString("token");
        subToken = result.optString("sub_token");
        callback.onLoginFinished(0, result.optString("msg"), userData(result));
        callback.onFlowComplete();
    }

    private static SdkHemaSecureBridge_UserData userData(JSONObject result) {
        SdkHemaSecureBridge_UserData data = new SdkHemaSecureBridge_UserData();
        // optString gives an empty string, never null, for a missing key.
        data.accountId = result.optString("account_id");
        data.userName = result.optString("user_name");
        return data;
    }

    /** 查询当前用户，结果经 target（为 null 时用已设置的回调）的 onLoginFinished 返回 */
    public void getUserInfo(SdkHemaSecureBridge_Callback target) {
        // Captured now, so a later setCallback does not redirect this answer.
        final SdkHemaSecureBridge_Callback to = target != null ? target : callback;
        Map<String, String> fields = new HashMap<>();
        // After logout the token is null, so post omits the field and the request carries only the
        // app credentials.
        fields.put("token", token);
        CymeTia.getInstance().request("/api/user/info", fields, result -> {
            int code = result.optInt("code", -1);
            // User data is built only for code 0; other codes pass null.
            to.onLoginFinished(code, result.optString("msg"), code == 0 ? userData(result) : null);
        });
    }

    public void logout() {
        accountId = null;
        token = null;
        subToken = null;
        // Always reports success, with code 0.
        callback.onLogoutFinished(0, "logout success");
    }

    public String getAccountId() {
        return accountId;
    }

    public String getSubToken() {
        return subToken;
    }

    // ---------- 支付与上报 ----------
    public void createRecharge(SdkHemaSecureBridge_PayOrder data) {
        CymeTia.getInstance().createRecharge(data);
    }

    public void payReport(double amount) {
        Map<String, String> fields = new HashMap<>();
        // String.valueOf(double) gives "6.5" for 6.5 and "6.0" for 6.
        fields.put("amount", String.valueOf(amount));
        fields.put("token", token);
        CymeTia.getInstance().request("/api/pay/report", fields,
                result -> Log.i(TAG, "payReport: " + result.optString("msg")));
    }

    public void onUpRole(SdkHemaSecureBridge_RoleData roleData) {
        Map<String, String> fields = new HashMap<>();
        fields.put("role_id", roleData.roleId);
        fields.put("role_name", roleData.roleName);
        fields.put("role_level", roleData.roleLevel);
        fields.put("server_id", roleData.serverId);
        fields.put("server_name", roleData.serverName);
        fields.put("fighting_capacity", roleData.fightingCapacity);
        fields.put("role_vip", roleData.roleVip);
        fields.put("profession", roleData.profession);
        fields.put("party_name", roleData.partyName);
        fields.put("balance", roleData.balance);
        // Enums go by name, e.g. levelUp. A null event or gender is sent as the text "null" rather
        // than left out, because String.valueOf takes it as an Object.
        fields.put("event", String.valueOf(roleData.uploadType));
        fields.put("gender", String.valueOf(roleData.gender));
        fields.put("token", token);
        CymeTia.getInstance().request("/api/role/report", fields,
                result -> callback.onUpRoleFinished(result.optInt("code", -1), result.optString("msg")));
    }

    // ---------- 界面 ----------
    public void showCustomerService() {
        // The page path is appended to CymeTia's base URL, with the game id as app_id.
        Uri uri = Uri.parse(CymeTia.getInstance().getBaseUrl() + "/sdk-h5/service?app_id=" + gameId);
        // NEW_TASK is needed because the start goes through the application context, not an
        // Activity.
        application.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** 在当前 Activity 上显示或移除“客服”悬浮标签，点击打开客服页面 */
    public void showFloat(boolean visible) {
        // Removes any current label first, so repeated showFloat(true) calls leave exactly one.
        if (floatView != null) {
            ((ViewGroup) floatView.getParent()).removeView(floatView);
            floatView = null;
        }
        // With no resumed Activity nothing is shown, and floatView stays null.
        if (visible && currentActivity != null) {
            floatView = new TextView(currentActivity);
            floatView.setText("客服");
            floatView.setTextColor(Color.WHITE);
            floatView.setBackgroundColor(Color.parseColor("#3b82f6"));
            floatView.setPadding(24, 16, 24, 16);
            floatView.setOnClickListener(v -> showCustomerService());
            ViewGroup content = currentActivity.findViewById(android.R.id.content);
            // Sits at the end edge, vertically centred, on top of the Activity's content.
            content.addView(floatView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
        }
    }

    /** 在当前 Activity 上确认退出：确定为 code 0，取消为 1 */
    public void exit() {
        // Needs a resumed Activity for the dialog. Dismissing the dialog without pressing a button
        // sends no callback, as no cancel listener is set.
        new AlertDialog.Builder(currentActivity)
                .setMessage("确定退出游戏吗？")
                .setPositiveButton("退出", (dialog, which) -> callback.onExitFinished(0, "exit"))
                .setNegativeButton("取消", (dialog, which) -> callback.onExitFinished(1, "cancel"))
                .show();
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public Context getContext() {
        return application;
    }

    /**
     * Registered once per Application by init; keeps currentActivity pointing at the last resumed
     * Activity.
     */
    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Clears only when the destroyed Activity is the current one, so destroying an older
            // Activity after a newer one resumes keeps the newer one.
            if (currentActivity == activity) currentActivity = null;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

        @Override
        public void onActivityStarted(Activity activity) { }

        @Override
        public void onActivityPaused(Activity activity) { }

        @Override
        public void onActivityStopped(Activity activity) { }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    }
}
