package com.valbebex.core.hema.protect;

import android.content.Context;
import android.util.Log;

import com.cymetia.CymeTia;
import com.cymetia.CymeTiaPay;
import com.valbebex.SdkHemaSecureProxy.SdkPayCallback;

/**
 * 支付订单管理器
 * 
 * createOrder() 通过 CymeTia.createRecharge() 发起充值，
 * 渠道支付结果经 onChannelPayFinished() 转发给 PayCallback 与 createOrder() 的回调。
 */
public class SdkHemaSecureBridge_PayOrderManager {

    private static final String TAG = "SdkHemaSecureBridge_Pay";

    // 支付成功后返回游戏的回调
    private static PayCallback sPayCallback;

    public interface PayCallback {
        void onReturnToGame(String orderNo);
    }

    /**
     * Only one callback is held. A later call replaces the earlier one, and null stops delivery of
     * successes.
     */
    public static void setPayCallback(PayCallback callback) {
        sPayCallback = callback;
    }

    /**
     * 渠道支付结果回调
     */
    public static void onChannelPayFinished(boolean success, String orderNo, String errorMsg) {
        // PayCallback hears of successful payments only, and a null orderNo reaches it as "".
        // The order callback of createOrder, when set, hears of both.
        if (success) {
            Log.i(TAG, "渠道支付成功, orderNo=" + orderNo);
            if (sPayCallback != null) {
                sPayCallback.onReturnToGame(orderNo != null ? orderNo : "");
            }
            if (sOrderCallback != null) sOrderCallback.onPaySuccess(orderNo);
        } else {
            Log.w(TAG, "渠道支付失败: " + errorMsg);
            if (sOrderCallback != null) sOrderCallback.onPayFailed(errorMsg);
        }
    }

    /**
     * 创建订单 —— 使用 CymeTia 官方支付（CymeTia.createRecharge）
     */
    public static void createOrder(Context context, String goodsId, String goodsName,
                                   double amount, String extData,
                                   Object callback) {
        // callback must be null or an SdkPayCallback. The cast runs before the try, so any other
        // type throws to the caller.
        sOrderCallback = (SdkPayCallback) callback;
        Log.i(TAG, "createOrder: goodsId=" + goodsId + " goodsName=" + goodsName + " amount=" + amount + " extData=" + extData);

        try {
            // amount is in yuan and the price sent is in fen, rounded, so 6.99 gives "699" and 0.1
            // gives "10" despite the floating-point error.
            CymeTiaPay payment = new CymeTiaPay();
            payment.productId = goodsId;
            payment.productName = goodsName;
            // CymeTia 支付金额单位是分（int），需要转换
            payment.productPrice = String.valueOf((int) Math.round(amount * 100));
            payment.serverId = "1";
            payment.serverName = "";
            payment.roleId = "";
            payment.roleName = "";
            // 透传参数（SDK透传 extInfo 字段）
            payment.extInfo = (extData != null ? extData : "{}");

            CymeTia.getInstance().createRecharge(payment);
            Log.i(TAG, "CymeTia.createRecharge() 已调用");

        } catch (Exception e) {
            Log.e(TAG, "CymeTia 支付异常: " + e.getMessage(), e);
            // Errors from building or submitting the order go to the failure path.
            onChannelPayFinished(false, "", "支付异常: " + e.getMessage());
        }
    }

    private static SdkPayCallback sOrderCallback;
}
