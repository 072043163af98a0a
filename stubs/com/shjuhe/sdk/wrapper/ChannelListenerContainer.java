package com.shjuhe.sdk.wrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the aggregator host: receives the plug-in's listener results (7 logout success,
 * 8 logout failed), prints each one and keeps its code in results for the host to read.
 */
public class ChannelListenerContainer {

    private static final ChannelListenerContainer sInstance = new ChannelListenerContainer();

    public final List<Integer> results = new ArrayList<>();

    public static ChannelListenerContainer getInstance() {
        return sInstance;
    }

    public void onResult(int code, String msg, Object data) {
        System.out.println("host <- result " + code);
        results.add(code);
    }
}
