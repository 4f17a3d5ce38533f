/*
 * Checks that both callback activities are declared exported and finish as soon as they are set
 * up, and that the payment one leaves RESULT_CANCELED as its result.
 */
package com.velmelia.velmelia.wxapi

import android.app.Activity
import android.content.ComponentName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WXCallbackActivityTest {
	@Test
	fun declaredCallbackActivitiesStartAndFinishAndPaymentIsUnpaid() {
		val app = RuntimeEnvironment.getApplication()
		for (cls in listOf(WXEntryActivity::class.java, WXPayEntryActivity::class.java)) {
			// getActivityInfo throws when the class has no manifest entry, so this also checks
			// that it is declared.
			assertTrue(app.packageManager.getActivityInfo(ComponentName(app, cls), 0).exported)
			assertTrue(Robolectric.buildActivity(cls).setup().get().isFinishing)
		}
		val pay = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).resultCode)
	}
}
