/*
 * Account id and name from a login or user-info answer.
 */
package com.valbebex.core.hema.protect;

/**
 * 登录用户信息
 */
public class SdkHemaSecureBridge_UserData {
    public String accountId;
    public String userName;
}
