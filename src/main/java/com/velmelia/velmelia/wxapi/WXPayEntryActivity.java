/*
 * Declares an empty subclass, so every callback behavior here comes unchanged from the inherited
 * pay callback base activity.
 */
package com.velmelia.velmelia.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
    
}
