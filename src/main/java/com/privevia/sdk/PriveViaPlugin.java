/*
 * Adapts the host's plugin protocol to SdkHemaSecureProxy. initActivity initializes the proxy with
 * the channel app id and key, registers one callback object and starts the proxy; the callback
 * turns each proxy result into calls on ChannelSdkManager or ChannelListenerContainer. Login, pay,
 * logout, role upload and exit requests are forwarded to the proxy, and their outcomes come back
 * later through that callback. The callback writes the shared fields isInit, mUid, mToken and
 * exitListener, and the request methods read them. initActivity must run before login, because
 * login reads isInit and the activity field that initActivity sets.
 */
package com.privevia.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.valbebex.SdkHemaSecureProxy;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_Callback;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_Init;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_PayOrder;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_RoleData;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_UserData;
import com.shjuhe.sdk.callback.ExitListener;
import com.shjuhe.sdk.config.Configurationer;
import com.shjuhe.sdk.manager.ChannelSdkManager;
import com.shjuhe.sdk.plugin.PluginProtocol;
import com.shjuhe.sdk.wrapper.ChannelListenerContainer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PriveViaPlugin implements PluginProtocol {

    /**
     * Set only by onInitFinished; while it is false, login reports result 2 without reaching the
     * proxy.
     */
    private boolean isInit;

    /**
     * Set in initActivity and used by login(Context, int) to post the proxy login onto the UI
     * thread; null until initActivity runs.
     */
    private Activity activity;

    /**
     * Account id and sub-token are read from the bridge when the login flow completes and cleared
     * on a successful logout; isLogined and getLoginData both depend on them.
     */
    private String mUid;
    private String mToken;
    /**
     * Stored by onExit so that onExitFinished can confirm the exit when the proxy answers.
     */
    private ExitListener exitListener;

    @Override
    public void initApplication(Context application) {

    }

    @Override
    public void initActivity(Context activity_context) {
        initActivity(activity_context, null);
    }

    @Override
    public void initActivity(Context activity_context, Bundle savedInstanceState) {

        // The cast requires an Activity; any other Context type throws ClassCastException here.
        activity = (Activity) activity_context;

        SdkHemaSecureProxy.init(activity, Configurationer.getChannelConf().getAppid(), Configurationer.getChannelConf().getAppkey());

        // Must come after init, because the proxy drops the callback while its bridge is still
        // unset.
        SdkHemaSecureProxy.setCallback(new SdkHemaSecureBridge_Callback() {
            @Override
            public void onInitFinished(int code, String msg) {
                // Only code 0 counts as initialized; any other code leaves login refused.
                isInit = code == 0;
            }


            @Override
            public void onLoginFinished(int code, String msg, final SdkHemaSecureBridge_UserData data) {

                // A failed login reports result 2 right away, while a successful one reports
                // nothing here and waits for onFlowComplete, where the account data is read.
                if (code != 0) {
                    ChannelSdkManager.getInstance().onChannelLogined(2, "login failed", null);
                }
                Log.i("sdkiiiii", "onLoginFinished");
            }

            @Override
            public void onFlowComplete() {
                Log.i("sdkiiiii", "onFlowComplete");

                // The credentials are stored before result 1 is reported, so isLogined and
                // getLoginData already return them when the host handles the success.
                SdkHemaSecureBridge_Init bridge = SdkHemaSecureProxy.getBridge();
                mUid = bridge.getAccountId();
                mToken = bridge.getSubToken();

                ChannelSdkManager.getInstance().onChannelLogined(1, "login success", null);
            }

            @Override
            public void onPayFinished(int code, String result, SdkHemaSecureBridge_PayOrder data) {
                // 处理支付结果
                if (code == 0) {
                    // Code 0 maps to host result 1, code 2 to result 3 (cancel), and every other
                    // code to result 2.
                    ChannelSdkManager.getInstance().onChannelPay(1, "pay success", null);
                } else if (code == 2) {
                    ChannelSdkManager.getInstance().onChannelPay(3, "pay cancel", null);
                } else {
                    ChannelSdkManager.getInstance().onChannelPay(2, "pay failed", null);
                }
            }

            @Override
            public void onLogoutFinished(int code, String msg) {
                // Logout code 0 clears the login state and gives listener result 7. Any other
                // code gives 8.
                if (code == 0) {
                    mUid = null;
                    mToken = null;
                    ChannelListenerContainer.getInstance().onResult(7, null, null);
                } else {
                    ChannelListenerContainer.getInstance().onResult(8, null, null);
                }
            }

            @Override
            public void onUpRoleFinished(int code, String msg) {

            }

            @Override
            public void onExitFinished(int code, String msg) {
                // With no stored listener, or with a nonzero code, the exit result is dropped and
                // the host is not told.
                if (exitListener != null) {
                    if (code == 0) {
                        exitListener.onConfirm();
                    }
                }
            }

            @Override
            public void onProtocolEnd(boolean success) {
                // The host learns the init outcome only here, from the protocol step's success
                // flag, not from onInitFinished.
                ChannelSdkManager.getInstance().onChannelInit(success);
            }
        });

        // 启动SDK
        SdkHemaSecureProxy.start();

    }

    @Override
    public void splashAction(Context app_context) {

    }

    @Override
    public void login(Context activity_context) {
        // Before onInitFinished has reported code 0, login fails at once with result 2 instead of
        // reaching the proxy.
        if (isInit) {
            login(activity_context, 0);
        } else {
            ChannelSdkManager.getInstance().onChannelLogined(2, "login failed", null);
        }

    }

    @Override
    public boolean isLogined() {
        // True only after a completed login flow and until a successful logout clears both values.
        return mUid != null && mToken != null;
    }

    @Override
    public void pay(JSONObject jsonObject) throws JSONException {
        // amount must be a whole-number string and is scaled by 100, so "6" becomes productPrice
        // "600"; a missing key throws JSONException and a non-integer throws NumberFormatException
        // before any order is sent.
        int intAmount = Integer.parseInt(jsonObject.getString("amount"));
        SdkHemaSecureBridge_PayOrder data = new SdkHemaSecureBridge_PayOrder();
        data.productId = jsonObject.getString("product_id");
        data.productName = jsonObject.getString("product_name");
        data.productPrice = String.valueOf(intAmount * 100);
        data.serverId = jsonObject.getString("server_id");
        data.serverName = jsonObject.getString("server_name");
        data.roleId = jsonObject.getString("role_id");
        data.roleName = jsonObject.getString("role_name");
        data.extInfo = jsonObject.getString("extend");
        SdkHemaSecureProxy.createRecharge(data);
    }

    @Override
    public void accountSwitch(Context activity_context) { }

    @Override
    public void logout() {
        SdkHemaSecureProxy.logout();
    }

    @Override
    public void uploadRole(Map role_info) {
        // Any type outside the five mapped ones, including a missing type that falls back to
        // "unknown", returns without uploading.
        String requestType = safelyGet(role_info, "type", "unknown");
        SdkHemaSecureBridge_RoleData.Event type = null;
        // 映射上报类型
        if ("create".equals(requestType)) {
            type = SdkHemaSecureBridge_RoleData.Event.create;
        } else if ("start".equals(requestType)) {
            type = SdkHemaSecureBridge_RoleData.Event.online;
        } else if ("upgrade".equals(requestType)) {
            type = SdkHemaSecureBridge_RoleData.Event.levelUp;
        } else if ("quit".equals(requestType)) {
            type = SdkHemaSecureBridge_RoleData.Event.offline;
        } else if ("pay".equals(requestType)) {
            // Pay reports have no dedicated event and use the generic other event.
            type = SdkHemaSecureBridge_RoleData.Event.other;
        } else {
            return;
        }
        SdkHemaSecureBridge_RoleData roleData = new SdkHemaSecureBridge_RoleData();
        // Missing or empty fields default to "0", except profession and party name, which default
        // to an empty string.
        roleData.roleId = safelyGet(role_info, "role_id", "0");
        roleData.roleName = safelyGet(role_info, "role_name", "0");
        roleData.roleLevel = safelyGet(role_info, "level", "0");
        roleData.serverId = safelyGet(role_info, "server_id", "0");
        roleData.serverName = safelyGet(role_info, "server_name", "0");
        roleData.fightingCapacity = safelyGet(role_info, "power", "0");
        roleData.roleVip = safelyGet(role_info, "vip", "0");
        roleData.profession = safelyGet(role_info, "profession", "");
        roleData.partyName = safelyGet(role_info, "partyname", "");
        roleData.balance = safelyGet(role_info, "balancenum", "0");
        // 处理性别映射
        String genderStr = safelyGet(role_info, "gender", "");
        roleData.gender = mapGender(genderStr);

        roleData.uploadType = type;
        SdkHemaSecureProxy.onUpRole(roleData);
    }

    /**
     * Accepts the English words case-insensitively, the digits 1 and 2, or the Chinese characters;
     * anything else, including the empty default, maps to unknown.
     */
    private SdkHemaSecureBridge_RoleData.Gender mapGender(String genderStr) {
        if ("male".equalsIgnoreCase(genderStr) || "1".equals(genderStr) || "男".equals(genderStr)) {
            return SdkHemaSecureBridge_RoleData.Gender.male;
        } else if ("female".equalsIgnoreCase(genderStr) || "2".equals(genderStr) || "女".equals(genderStr)) {
            return SdkHemaSecureBridge_RoleData.Gender.female;
        } else {
            return SdkHemaSecureBridge_RoleData.Gender.unknown;
        }
    }

    /**
     * 安全获取Map中的值，若为空、null或异常则返回默认值
     */
    private String safelyGet(Map map, String key, String defaultValue) {
        String value = defaultValue;
        try {
            Object obj = map.get(key);
            if (obj != null) {
                String objStr = String.valueOf(obj);
                // A value whose string form is "null" is treated like a missing one, so a stored
                // string "null" also yields the default.
                if (!objStr.equals("") && !objStr.equals("null")) {
                    value = objStr;
                }
            }
        } catch (Exception e) {
            // 静默处理异常，返回默认值
        }
        return value;
    }

    @Override
    public void onDestory(Context app_context) {

    }

    @Override
    public void onExit(ExitListener listener) {
        // The listener is stored before exit is requested so the callback can find it when the
        // proxy answers.
        exitListener = listener;
        SdkHemaSecureProxy.exit();
    }

    @Override
    public HashMap<String, Object> getLoginResult() {
        return null;
    }

    @Override
    public HashMap<String, Object> getLoginExt() {
        HashMap<String, Object> map = new HashMap<>();
        // Both extension maps carry only the channel SDK version from getSdkVersion.
        map.put("channel_sdk_version", getSdkVersion());
        return map;
    }


    @Override
    public void login(Context activity_context, int screen_orientation) {
        // Uses the Activity saved by initActivity, so calling this before initActivity throws
        // NullPointerException; screen_orientation is ignored.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SdkHemaSecureProxy.login();
            }
        });
    }

    @Override
    public JSONObject getLoginData() {
        JSONObject data = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so before login, or after logout,
            // the returned object is empty.
            data.put("uid", mUid);
            data.put("token", mToken);
        } catch (Exception e) {
            Log.e("plugin_youwan2", "getLoginData error");
        }
        return data;
    }

    @Override
    public void loginDataCallback(JSONObject json) {

    }

    @Override
    public HashMap<String, Object> getPayExt() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("channel_sdk_version", getSdkVersion());
        return map;
    }

    @Override
    public HashMap<String, Object> geyPayResult() {
        return null;
    }

    @Override
    public JSONObject getPayData() {
        return null;
    }

    @Override
    public void passPayInfo(Map map) {

    }

    /**
     * 外部登录信息回传
     */
    @Override
    public void ownLogined(JSONObject data) { }

    private String getSdkVersion() {
        // Falls back to "1.0.0" when the channel config lookup throws JSONException.
        String sdkVersion = "1.0.0";
        try {
            sdkVersion = Configurationer.getChannelConf().getValue("channel_sdk_version").toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sdkVersion;
    }


}
