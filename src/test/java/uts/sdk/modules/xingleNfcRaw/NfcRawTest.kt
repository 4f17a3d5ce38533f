/*
 * Tests the raw NFC module against tags from standInTag. The shadows of those tags answer READ,
 * WRITE and PWD_AUTH from a page memory kept for each tag. Each test starts from a closed
 * connection, an empty cached UID and a host activity whose intent carries a new tag with NfcA and
 * MifareUltralight. hostWith swaps that intent to try other tag shapes. The tests read module
 * state (gNfcA, gMu, gUidHex) directly to check the timeouts and the cached UID.
 */
package uts.sdk.modules.xingleNfcRaw

import android.app.Activity
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.NfcA
import android.nfc.tech.TagTechnology.MIFARE_ULTRALIGHT
import android.nfc.tech.TagTechnology.NFC_A
import com.velmelia.velmelia.standin.ShadowNfcA
import com.velmelia.velmelia.standin.standInTag
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class NfcRawTest {
	/**
	 * Its uppercase hex, 04112233445566, is what connect and getUid are expected to report.
	 */
	private val uid = byteArrayOf(0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66)

	private fun hostWith(tag: Tag?) {
		val intent = Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
		// A null tag leaves EXTRA_TAG out, which gives the no-tag case.
		if (tag != null) { intent.putExtra(NfcAdapter.EXTRA_TAG, tag) }
		UTSAndroid.hostActivity = Robolectric.buildActivity(Activity::class.java, intent).setup().get()
	}

	private fun options(timeoutMs: Number?, preferNfcA: Boolean?) =
		NfcRawConnectOptionsJSONObject().also { it.timeoutMs = timeoutMs; it.preferNfcA = preferNfcA }

	@Before
	fun reset() {
		// Drops any connection left open by an earlier test before the cached UID is cleared.
		closeQuietly()
		gUidHex = ""
		// memoryOf keys page memory by the Tag instance, so a new tag gives each test zeroed pages
		// and the default password.
		hostWith(standInTag(uid, NFC_A, MIFARE_ULTRALIGHT))
	}

	@Test
	fun connectGivesTechAndUidAndAppliesTimeout() {
		val r = nfcRawConnectByJs()
		assertEquals(listOf(true, "NfcA", "04112233445566"), listOf(r.ok, r.tech, r.uid))
		// Without options the module is expected to pick NfcA with a 2000 ms timeout; preferNfcA
		// false picks MifareUltralight and applies the given 500.
		assertEquals(2000, gNfcA!!.timeout)
		assertEquals("MifareUltralight", nfcRawConnectByJs(options(500, false)).tech)
		assertEquals(500, gMu!!.timeout)
	}

	@Test
	fun closeDisconnectsAndUidStays() {
		nfcRawConnectByJs()
		assertTrue(nfcRawIsConnectedByJs())
		assertTrue(nfcRawCloseByJs().ok)
		assertFalse(nfcRawIsConnectedByJs())
		assertEquals("04112233445566", nfcRawGetUidByJs().uid)
	}

	@Test
	fun writeThenReadPagesAndRawReadGiveWhatWasWritten() {
		// No connect is made first, so the write is expected to connect on its own; 0A is the
		// shadow's WRITE ACK.
		assertEquals("0A", nfcRawWritePageByJs(4, "DEADBEEF").data)
		// READ answers 16 bytes, that is pages 4 to 7: the 8 written hex digits, then 24 zeros.
		assertEquals("DEADBEEF" + "0".repeat(24), nfcRawReadPagesByJs(4).data)
		nfcRawCloseByJs()
		// transceive connects first
		val r = nfcRawTransceiveByJs("3004")
		assertEquals(listOf(true, "NfcA"), listOf(r.ok, r.tech))
		assertEquals("DEADBEEF", r.data!!.substring(0, 8))
	}

	@Test
	fun ultralightReadsAndWritesPages() {
		nfcRawConnectByJs(options(null, false))
		val w = nfcRawWritePageByJs(5, "01020304")
		// Through MifareUltralight the write result carries no data, unlike the 0A returned
		// through NfcA.
		assertEquals(listOf(true, "MifareUltralight", null), listOf(w.ok, w.tech, w.data))
		assertEquals("01020304", nfcRawReadPagesByJs(5).data!!.substring(0, 8))
	}

	@Test
	fun pwdAuthReturnsPackOnlyForTheTagPassword() {
		// Sets the PACK page, so a matching PWD_AUTH returns its first two bytes; a wrong password
		// makes the shadow throw, which is reported as a transceive error.
		nfcRawWritePageByJs(0x2C, "80810000")
		assertEquals("8081", nfcRawPwdAuthByJs("FFFFFFFF").data)
		val wrong = nfcRawPwdAuthByJs("12345678")
		assertFalse(wrong.ok)
		assertTrue(wrong.error!!.startsWith("transceive 异常"))
	}

	@Test
	fun diagnoseReconnectsAndReadsPage4() {
		nfcRawConnectByJs(options(null, false))
		nfcRawWritePageByJs(4, "CAFEF00D")
		// The last connect used MifareUltralight, yet diagnose is expected to report NfcA and read
		// page 4.
		val r = nfcRawDiagnoseByJs()
		assertEquals(listOf(true, "NfcA"), listOf(r.ok, r.tech))
		assertEquals("CAFEF00D", r.data!!.substring(0, 8))
	}

	@Test
	fun hexIsCleanedOfSeparatorsCaseAndOddDigitAndPageWrapsAbove255() {
		// Separators and case are removed ("de:ad-be ef" becomes DEADBEEF), and page 260 wraps to
		// 4, as the reads below check.
		assertTrue(nfcRawWritePageByJs(260, "de:ad-be ef").ok)
		// The odd trailing 5 is dropped, leaving 3004; the shadow accepts a READ of exactly two
		// bytes only.
		assertEquals("DEADBEEF", nfcRawTransceiveByJs("30 04 5").data!!.substring(0, 8))
		assertEquals("DEADBEEF", nfcRawReadPagesByJs(260).data!!.substring(0, 8))
	}

	@Test
	fun lengthChecksAndEmptyCommandFail() {
		// Length is counted in cleaned hex characters: DEADBE has 6.
		assertEquals("写页数据必须是 4 字节 hex（8 字符），实际: 6", nfcRawWritePageByJs(4, "DEADBE").error)
		assertEquals("密码必须是 4 字节 hex（8 字符）", nfcRawPwdAuthByJs("FFFF").error)
		// "zz" has no hex digits, so the cleaned command is empty.
		assertEquals("命令 hex 为空", nfcRawTransceiveByJs("zz").error)
		assertTrue(nfcRawTransceiveByJs("99").error!!.startsWith("transceive 异常"))
	}

	@Implements(NfcA::class)
	class ShortReplyNfcA : ShadowNfcA() {
		@Implementation
		protected fun transceive(data: ByteArray): ByteArray = byteArrayOf(0x0A)
	}

	@Test
	@Config(shadows = [ShortReplyNfcA::class])
	fun tooShortPackFails() {
		assertEquals("PWD_AUTH 应答过短: 0A", nfcRawPwdAuthByJs("FFFFFFFF").error)
	}

	@Test
	fun techChoiceFallsBackAndMissingOrUnsupportedTagFails() {
		// Runs before any connect, with gUidHex emptied by reset.
		assertEquals("无 UID，请先 nfcRawConnect", nfcRawGetUidByJs().error)
		// With only NfcA present, preferNfcA false falls back to NfcA.
		hostWith(standInTag(uid, NFC_A))
		assertEquals("NfcA", nfcRawConnectByJs(options(null, false)).tech)
		hostWith(standInTag(uid))
		assertEquals("标签不支持 NfcA / MifareUltralight", nfcRawConnectByJs().error)
		hostWith(null)
		assertEquals("未从 Intent 获取到 NFC Tag，请保持卡片贴紧后重试", nfcRawReadPagesByJs(4).error)
	}
}
