/*
 * Receives the bridge's results. A successful login calls onLoginFinished and then onFlowComplete,
 * and init reports onInitFinished and then onProtocolEnd.
 */
package com.valbebex.core.hema.protect;

/**
 * Bridge results. Code 0 means success everywhere.
 */
public interface SdkHemaSecureBridge_Callback {
    void onInitFinished(int code, String msg);

    void onLoginFinished(int code, String msg, SdkHemaSecureBridge_UserData data);

    /** 登录流程结束，账号ID与子令牌已可读取 */
    void onFlowComplete();

    void onPayFinished(int code, String result, SdkHemaSecureBridge_PayOrder data);

    void onLogoutFinished(int code, String msg);

    void onUpRoleFinished(int code, String msg);

    void onExitFinished(int code, String msg);

    /** 隐私协议流程结束：两份协议都同意时为 true */
    void onProtocolEnd(boolean success);
}
