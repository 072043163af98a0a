/*
 * Static facade over one SdkHemaSecureBridge_Init instance held in sBridge. init fetches the
 * bridge singleton and initializes it with the activity's Application. Until that has happened
 * with a non-null Activity, the forwarding methods do nothing and the getters return null. Callers
 * must therefore call init, then setCallback, then start, as PriveViaPlugin does. The version
 * getters return fixed values and do not touch the bridge.
 */
package com.valbebex;

import android.app.Activity;
import android.content.Context;

import com.valbebex.core.hema.protect.SdkHemaSecureBridge_Callback;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_Init;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_PayOrder;
import com.valbebex.core.hema.protect.SdkHemaSecureBridge_RoleData;

public class SdkHemaSecureProxy {
    /**
     * Written only by the init overloads; stays null until one of them runs with a non-null
     * activity.
     */
    private static SdkHemaSecureBridge_Init sBridge;


    // ---------- 回调接口 ----------
    public interface InitCallback {
        void onSuccess();
        void onFailed(String errorMessage);
    }

    public interface LoginCallback {
        void onSuccess(String userId, String token, String openid);
        void onFailed(String errorMessage);
    }

    public interface LogoutCallback {
        void onFinished();
    }

    public interface ExitCallback {
        void onConfirm();
    }

    public interface RoleReportCallback {
        void onSuccess();
        void onFailed(String errorMessage);
    }

    public interface SdkPayCallback {
        void onPaySuccess(String orderId);
        void onPayFailed(String errorMessage);
    }

    // ---------- 便捷调用方法 ----------
    public static void init(Activity activity, String gameId, String gameKey) {
        // A null activity leaves sBridge unset, so every later forwarding call stays a no-op.
        if (activity == null) return;
        sBridge = SdkHemaSecureBridge_Init.getInstance();
        sBridge.init(activity.getApplication(), gameId, gameKey);
    }

    /**
     * Works like the three-argument init but also passes a server id and server type to the
     * bridge.
     */
    public static void init(Activity activity, String gameId, String gameKey, String serverId, int serverType) {
        if (activity == null) return;
        sBridge = SdkHemaSecureBridge_Init.getInstance();
        sBridge.init(activity.getApplication(), gameId, gameKey, serverId, serverType);
    }

    public static void start() {
        if (sBridge != null) sBridge.start();
    }

    public static void login() {
        if (sBridge != null) sBridge.login();
    }

    public static void loginPassword(String username, String password) {
        if (sBridge != null) sBridge.loginPassword(username, password);
    }

    public static void loginSms(String phone, String code) {
        if (sBridge != null) sBridge.loginSms(phone, code);
    }

    public static void sendSmsCode(String phone) {
        // Requests the code only for the "login" purpose; no other purpose can be chosen here.
        if (sBridge != null) sBridge.sendSmsCode(phone,"login");
    }

    public static void getUserInfo() {
        if (sBridge != null) sBridge.getUserInfo(null);
    }

    public static void logout() {
        if (sBridge != null) sBridge.logout();
    }

    public static void exit() {
        if (sBridge != null) sBridge.exit();
    }

    public static void setCallback(SdkHemaSecureBridge_Callback callback) {
        // A callback set before init is dropped, not queued, so it must be set after init.
        if (sBridge != null) sBridge.setCallback(callback);
    }

    public static void payReport(double amount) {
        if (sBridge != null) sBridge.payReport(amount);
    }

    public static void showCustomerService() {
        if (sBridge != null) sBridge.showCustomerService();
    }

    public static void showFloat(boolean visible) {
        if (sBridge != null) sBridge.showFloat(visible);
    }

    public static void createRecharge(SdkHemaSecureBridge_PayOrder data) {
        if (sBridge != null) sBridge.createRecharge(data);
    }

    public static void onUpRole(SdkHemaSecureBridge_RoleData roleData) {
        if (sBridge != null) sBridge.onUpRole(roleData);
    }

    public static String getSdkVersion() {

        // Fixed value, independent of the bridge and of the channel config version that
        // PriveViaPlugin reports.
        return "1.0.0";
    }

    public static int getSdkVersionCode() {

        return 1;
    }

    // ---------- 辅助方法 ----------
    /** 获取当前打开的 Activity */
    public static Activity getCurrentActivity() {
        if (sBridge != null) return sBridge.getCurrentActivity();
        return null;
    }

    /** 获取上下文 */
    public static Context getContext() {
        if (sBridge != null) return sBridge.getContext();
        return null;
    }

    /**
     * Returns null before init; PriveViaPlugin reads the account id and sub-token through it once
     * login completes.
     */
    public static SdkHemaSecureBridge_Init getBridge() {
        return sBridge;
    }

}
