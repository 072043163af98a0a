/*
 * Declares the calls a channel plug-in answers: lifecycle, login, pay, role upload, exit and
 * queries of login and pay results.
 */
package com.shjuhe.sdk.plugin;

import android.content.Context;
import android.os.Bundle;

import com.shjuhe.sdk.callback.ExitListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the aggregator host: the protocol through which it loads and calls a channel
 * plug-in. Only the methods that the plug-in overrides.
 */
public interface PluginProtocol {
    void initApplication(Context application);
    void initActivity(Context activity_context);
    void initActivity(Context activity_context, Bundle savedInstanceState);
    void splashAction(Context app_context);
    void login(Context activity_context);
    void login(Context activity_context, int screen_orientation);
    boolean isLogined();
    void pay(JSONObject jsonObject) throws JSONException;
    void accountSwitch(Context activity_context);
    void logout();
    void uploadRole(Map role_info);
    void onDestory(Context app_context);
    void onExit(ExitListener listener);
    HashMap<String, Object> getLoginResult();
    HashMap<String, Object> getLoginExt();
    JSONObject getLoginData();
    void loginDataCallback(JSONObject json);
    HashMap<String, Object> getPayExt();
    HashMap<String, Object> geyPayResult();
    JSONObject getPayData();
    void passPayInfo(Map map);
    void ownLogined(JSONObject data);
}
