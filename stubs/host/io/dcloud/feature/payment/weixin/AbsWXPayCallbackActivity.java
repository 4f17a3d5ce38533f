// Stand-in for the uni-app WeChat SDK's payment callback activity: billing is not rebuilt here,
// so it always answers unpaid (RESULT_CANCELED) and finishes once WeChat has started it.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
