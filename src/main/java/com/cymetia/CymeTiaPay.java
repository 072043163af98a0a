/*
 * Recharge order whose fields createRecharge sends one to one as form fields; null fields are
 * dropped.
 */
package com.cymetia;

/**
 * 充值订单。价格单位是分。
 */
public class CymeTiaPay {
    public String productId;
    public String productName;
    public String productPrice;
    public String serverId;
    public String serverName;
    public String roleId;
    public String roleName;
    public String extInfo;
}
