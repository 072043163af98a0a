/*
 * Holds the platform app id, key and base URL, and turns each call into a form POST on its own
 * background thread. The parsed JSON answer comes back on the main thread through a callback.
 * createRecharge and onPrivacyResult report to the single Listener given to init, so init must run
 * before any other method. request adds app_id and app_key to every form, and post leaves out
 * fields whose value is null. Any failure, from connecting to parsing the answer, becomes an
 * answer with code -1.
 */
package com.cymetia;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 平台 SDK 入口（单例）。
 *
 * 平台服务器地址取自应用 meta-data cymetia_base_url。请求在后台线程以表单 POST 发出，
 * JSON 应答（code 0 为成功）回到主线程；网络失败时 code 为 -1。
 */
public class CymeTia {

    private static final String TAG = "CymeTia";

    /**
     * Created on first getInstance and kept for the process, so a later init replaces the context,
     * ids, base URL and listener for every caller.
     */
    private static CymeTia sInstance;

    private Context context;
    private String appId;
    private String appKey;
    private String baseUrl;
    private Listener listener;

    public interface Listener {
        void onPrivacyResult(boolean agree);

        void onRechargeResult(int code, String msg, String orderNo, CymeTiaPay pay);
    }

    public interface RequestCallback {
        void onResult(JSONObject result);
    }

    public static synchronized CymeTia getInstance() {
        if (sInstance == null) sInstance = new CymeTia();
        return sInstance;
    }

    public void init(Context context, String appId, String appKey, Listener listener) {
        // Keeps the application context, since the singleton outlives any Activity passed in.
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.appKey = appKey;
        this.listener = listener;
        // If the package lookup throws, baseUrl keeps its previous value, which is null before the
        // first successful init.
        try {
            baseUrl = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("cymetia_base_url");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "读取 cymetia_base_url 失败", e);
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getAppId() {
        return appId;
    }

    /** 打开平台隐私协议页面，结果经 onPrivacyResult 交给 listener */
    public void showPrivacy() {
        context.startActivity(new Intent(context, PrivacyActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void onPrivacyResult(boolean agree) {
        listener.onPrivacyResult(agree);
    }

    /** 下单充值，结果（code、msg、order_no）连同订单交给 listener */
    public void createRecharge(final CymeTiaPay pay) {
        Map<String, String> fields = new HashMap<>();
        fields.put("product_id", pay.productId);
        fields.put("product_name", pay.productName);
        fields.put("product_price", pay.productPrice);
        fields.put("server_id", pay.serverId);
        fields.put("server_name", pay.serverName);
        fields.put("role_id", pay.roleId);
        fields.put("role_name", pay.roleName);
        fields.put("ext_info", pay.extInfo);
        // Missing keys fall back to code -1 and an empty order number; after a network failure the
        // listener gets -1, the error text and "".
        request("/api/recharge", fields, result -> listener.onRechargeResult(result.optInt("code", -1),
                result.optString("msg"), result.optString("order_no"), pay));
    }

    /**
     * POSTs the fields, with app_id and app_key, to baseUrl + path. Null values are left out.
     */
    public void request(final String path, Map<String, String> fields, final RequestCallback callback) {
        // The copy leaves the caller's map unchanged, and app_id and app_key overwrite any caller
        // fields of the same name.
        final Map<String, String> form = new HashMap<>(fields);
        form.put("app_id", appId);
        form.put("app_key", appKey);
        // One new thread per call, so answers to concurrent calls may arrive in any order.
        new Thread(() -> {
            JSONObject result;
            try {
                // A server answer that is not JSON also throws here and is reported like a network
                // failure.
                result = new JSONObject(post(baseUrl + path, form));
            } catch (Exception e) {
                Log.e(TAG, "请求失败: " + path, e);
                Map<String, Object> failure = new HashMap<>();
                failure.put("code", -1);
                failure.put("msg", "网络错误: " + e.getMessage());
                result = new JSONObject(failure);
            }
            final JSONObject answer = result;
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(answer));
        }).start();
    }

    private static String post(String url, Map<String, String> form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            // Example: {amount="6.5", token=null, app_id="a1"} gives amount=6.5&app_id=a1 in
            // HashMap order, with no token field; an empty string is still sent as "key=".
            if (field.getValue() == null) continue;
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // getInputStream throws on an HTTP error status, so such answers end up as code -1 in
        // request.
        try (InputStream in = conn.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) answer.write(buffer, 0, n);
        }
        return answer.toString("UTF-8");
    }
}
