package com.shjuhe.sdk.manager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the aggregator host: receives the channel's init, login and pay results, prints
 * each one and keeps it in results for the host to read.
 */
public class ChannelSdkManager {

    private static final ChannelSdkManager sInstance = new ChannelSdkManager();

    public final List<String> results = new ArrayList<>();

    public static ChannelSdkManager getInstance() {
        return sInstance;
    }

    public void onChannelInit(boolean success) {
        keep("init " + success);
    }

    public void onChannelLogined(int code, String msg, JSONObject data) {
        keep("login " + code + " " + msg);
    }

    public void onChannelPay(int code, String msg, JSONObject data) {
        keep("pay " + code + " " + msg);
    }

    private void keep(String result) {
        System.out.println("host <- " + result);
        results.add(result);
    }
}
