/*
 * On Android, startIosNfcScanByJs must call only the error callback, once, with the iOS-only
 * message as its single argument.
 */
package uts.sdk.modules.xingleNfcIos

import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Test

class IosNfcScanTest {
	@Test
	fun androidReportsIosOnlyErrorAndNeverSucceeds() {
		val calls = mutableListOf<String>()
		startIosNfcScanByJs(UTSCallback { calls.add("success $it") }, UTSCallback { calls.add("error $it") })
		assertEquals(listOf("error [iOS NFC 物理 UID 扫描功能仅支持 iOS 平台]"), calls)
	}
}
