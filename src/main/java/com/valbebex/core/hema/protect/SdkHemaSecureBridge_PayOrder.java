package com.valbebex.core.hema.protect;

import com.cymetia.CymeTiaPay;

/**
 * 充值订单，即 CymeTia 的订单，原样交给 CymeTia.createRecharge()。
 */
public class SdkHemaSecureBridge_PayOrder extends CymeTiaPay {
}
