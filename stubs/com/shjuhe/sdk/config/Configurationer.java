/*
 * Keeps one shared channel config JSON, empty until setChannelConf replaces it.
 */
package com.shjuhe.sdk.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the aggregator host: the channel config, as JSON that the host sets.
 */
public class Configurationer {

    private static Configurationer sChannelConf = new Configurationer(new JSONObject());

    private final JSONObject conf;

    private Configurationer(JSONObject conf) {
        this.conf = conf;
    }

    public static void setChannelConf(JSONObject conf) {
        sChannelConf = new Configurationer(conf);
    }

    public static Configurationer getChannelConf() {
        return sChannelConf;
    }

    public String getAppid() {
        return conf.optString("appid");
    }

    public String getAppkey() {
        return conf.optString("appkey");
    }

    public Object getValue(String key) throws JSONException {
        return conf.get(key);
    }
}
