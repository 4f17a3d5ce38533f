/*
 * Runs under Robolectric as one walk-through that calls each module entry point the way the host
 * app would and prints the results instead of asserting them. It calls the iOS scan entry first,
 * then brings up both callback activities. Next it sets UTSAndroid.hostActivity to an activity
 * whose intent carries a tag built by standInTag, and runs the NFC raw calls against that tag.
 * Last it places a check-in widget and prints its texts after sync and clear. The order matters:
 * hostActivity must be set before the NFC and widget calls, because getAppContext returns
 * hostActivity's application and is null until then.
 */
package com.velmelia.velmelia

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.tech.TagTechnology.MIFARE_ULTRALIGHT
import android.nfc.tech.TagTechnology.NFC_A
import android.os.Looper
import android.widget.TextView
import com.velmelia.velmelia.standin.standInTag
import com.velmelia.velmelia.wxapi.WXEntryActivity
import com.velmelia.velmelia.wxapi.WXPayEntryActivity
import io.dcloud.plugin.xingle_widget_checkin.CheckinWidgetProvider
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.xingleNfcIos.startIosNfcScanByJs
import uts.sdk.modules.xingleNfcRaw.*
import uts.sdk.modules.xingleWidgetCheckin.R
import uts.sdk.modules.xingleWidgetCheckin.WidgetCheckinResult
import uts.sdk.modules.xingleWidgetCheckin.clearWidgetStatusByJs
import uts.sdk.modules.xingleWidgetCheckin.syncWidgetStatusByJs

/** Plays the uni-app host's part: calls what the host calls and prints what the JS side gets. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
	/**
	 * Prints all five fields, so fields that are absent show as null.
	 */
	private fun show(call: String, r: NfcRawResult) =
		println("$call -> ok=${r.ok} error=${r.error} tech=${r.tech} data=${r.data} uid=${r.uid}")

	@Test
	fun run() {
		startIosNfcScanByJs(UTSCallback { println("startIosNfcScanByJs success -> ${it[0]}") },
			UTSCallback { println("startIosNfcScanByJs error -> ${it[0]}") })

		// WeChat starts its callback activities in the app's wxapi package.
		val login = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
		println("WXEntryActivity finished=${login.isFinishing}")
		val pay = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
		// Only RESULT_OK counts as paid; any other code, RESULT_CANCELED included, prints unpaid.
		val paid = shadowOf(pay).resultCode == Activity.RESULT_OK
		println("WXPayEntryActivity finished=${pay.isFinishing} result=${if (paid) "paid" else "unpaid"}")

		// The system put a tag into the intent of the activity that the app runs in.
		val tag = standInTag(byteArrayOf(0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66), NFC_A, MIFARE_ULTRALIGHT)
		// The NFC calls look for the tag in the host activity's intent under EXTRA_TAG.
		val intent = Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
		UTSAndroid.hostActivity = Robolectric.buildActivity(Activity::class.java, intent).setup().get()
		show("nfcRawConnectByJs()", nfcRawConnectByJs())
		show("nfcRawGetUidByJs()", nfcRawGetUidByJs())
		// Page 4 is written first, so the READ at page 4 and the raw command 3004 (READ, page 04)
		// both show these bytes.
		show("nfcRawWritePageByJs(4, \"DE AD BE EF\")", nfcRawWritePageByJs(4, "DE AD BE EF"))
		show("nfcRawReadPagesByJs(4)", nfcRawReadPagesByJs(4))
		show("nfcRawTransceiveByJs(\"3004\")", nfcRawTransceiveByJs("3004"))
		// Page 0x2C is PACK_PAGE of the tag memory, so PWD_AUTH with the default password FFFFFFFF
		// answers its first two bytes, 8081; the password 12345678 on the next call does not match
		// and fails.
		show("nfcRawWritePageByJs(0x2C, \"80810000\")", nfcRawWritePageByJs(0x2C, "80810000"))
		show("nfcRawPwdAuthByJs(\"FFFFFFFF\")", nfcRawPwdAuthByJs("FFFFFFFF"))
		show("nfcRawPwdAuthByJs(\"12345678\")", nfcRawPwdAuthByJs("12345678"))
		show("nfcRawDiagnoseByJs()", nfcRawDiagnoseByJs())
		show("nfcRawCloseByJs()", nfcRawCloseByJs())
		// This is called after close, so it is expected to print false.
		println("nfcRawIsConnectedByJs() -> ${nfcRawIsConnectedByJs()}")

		// A launcher places the check-in widget.
		val manager = shadowOf(AppWidgetManager.getInstance(UTSAndroid.getAppContext()))
		val widgetId = manager.createWidget(CheckinWidgetProvider::class.java, R.layout.widget_checkin)
		fun showWidget(call: String, r: WidgetCheckinResult) {
			// Drains pending main-thread work, such as a queued broadcast to the provider, before
			// the view is read.
			shadowOf(Looper.getMainLooper()).idle()
			val view = manager.getViewFor(widgetId)
			// The !! makes the call fail at once if the layout lacks either id.
			val texts = listOf(R.id.widget_status_text, R.id.widget_streak_days).map { view.findViewById<TextView>(it)!!.text }
			println("$call -> ok=${r.ok} error=${r.error}; widget shows $texts")
		}
		showWidget("syncWidgetStatusByJs(true, true, 7, \"2026-12-12\", \"小明\")", syncWidgetStatusByJs(true, true, 7, "2026-12-12", "小明"))
		showWidget("clearWidgetStatusByJs()", clearWidgetStatusByJs())
	}
}
