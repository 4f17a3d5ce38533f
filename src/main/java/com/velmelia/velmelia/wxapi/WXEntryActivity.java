/*
 * Adds no members, so this callback activity runs entirely on behavior inherited unchanged from
 * its base class.
 */
package com.velmelia.velmelia.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
    
}
