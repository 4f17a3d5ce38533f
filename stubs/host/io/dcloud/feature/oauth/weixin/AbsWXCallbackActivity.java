// Stand-in for the uni-app WeChat SDK's sign-in callback activity: sign-in is not rebuilt here,
// so it only finishes once WeChat has started it.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
