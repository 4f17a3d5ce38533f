/*
 * Drives raw NFC exchanges with a tag on Android through module-level state. nfcRawConnect reads
 * the Tag from the current activity's Intent and opens NfcA or MifareUltralight. It stores the
 * open handle in gNfcA or gMu, the tech in gTechName and the UID hex in gUidHex. The transceive,
 * page-read, page-write and password functions connect on demand when nothing is connected, then
 * reuse whichever handle is open, with NfcA checked first. Commands and replies travel as
 * uppercase hex strings converted by the helpers below, and the ByJs functions only forward to
 * these.
 */
package uts.sdk.modules.xingleNfcRaw

import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.MifareUltralight
import android.nfc.tech.NfcA
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.charAt
import io.dcloud.uts.indexOf
import io.dcloud.uts.substring
import io.dcloud.uts.toString
import io.dcloud.uts.toUpperCase

/**
 * xingle-nfc-raw — 原始 NFC 控制 (Android)
 *
 *  - 错误统一返回 ok=false 的 NfcRawResult,不 throw 给 JS
 */

// ============== 内部状态 ==============

var gNfcA: NfcA? = null
/**
 * After a successful connect only one of gNfcA and gMu is set, because nfcRawConnect calls
 * closeQuietly before assigning either.
 */
var gMu: MifareUltralight? = null
var gTechName: String = ""
/**
 * closeQuietly does not reset this, so nfcRawGetUid keeps returning the last UID after a close
 * until the next connect overwrites it.
 */
var gUidHex: String = ""

// ============== 工具 ==============

val HEX_CHARS: String = "0123456789ABCDEF"

fun fail(msg: String): NfcRawResult {
	return NfcRawResult(false, msg)
}

/**
 * Empty strings leave the matching field unset instead of storing an empty value.
 */
fun okResult(data: String, tech: String, uid: String): NfcRawResult {
	val r = NfcRawResult(true)
	if (data != "") { r.data = data }
	if (tech != "") { r.tech = tech }
	if (uid != "") { r.uid = uid }
	return r
}

fun okEmpty(): NfcRawResult { return NfcRawResult(true) }

fun isHexChar(ch: String): Boolean {
	val idx = HEX_CHARS.indexOf(ch).toInt()
	return idx >= 0
}

/**
 * Uppercases, then keeps only 0-9 and A-F, so separators drop out: "a2:0f " becomes "A20F".
 */
fun cleanHex(hex: String): String {
	if (hex == "") { return "" }
	val s = hex.toUpperCase()
	val len = s.length
	var out: String = ""
	for (i in 0 until len) {
		val ch = s.charAt(i)
		if (isHexChar(ch)) { out += ch }
	}
	return out
}

/**
 * Returns 0 for a pair shorter than two characters or for any non-hex digit, which is the same
 * value "00" gives.
 */
fun hexPairToInt(pair: String): Int {
	if (pair.length < 2) { return 0 }
	val hi = HEX_CHARS.indexOf(pair.charAt(0)).toInt()
	val lo = HEX_CHARS.indexOf(pair.charAt(1)).toInt()
	if (hi < 0 || lo < 0) { return 0 }
	return hi * 16 + lo
}

/**
 * The byte count truncates, so an odd cleaned length drops the last digit: "ABC" gives one byte,
 * 0xAB. "A2" parses to 162, which is shifted to -94 before toByte.
 */
fun hexToByteArray(hex: String): ByteArray {
	val clean = cleanHex(hex)
	val n = clean.length / 2
	val arr = ByteArray(n)
	for (i in 0 until n) {
		val pair = clean.substring(i * 2, i * 2 + 2)
		var v = hexPairToInt(pair)
		// signedByte: 0-255 → -128..127
		if (v > 127) { v = v - 256 }
		arr[i] = v.toByte()
	}
	return arr
}

/**
 * Reverses the signed storage: byte -94 becomes 162 and prints as "A2". Single digits get a
 * leading zero, so each byte is exactly two characters.
 */
fun byteArrayToHex(bytes: ByteArray): String {
	val n = bytes.size
	if (n <= 0) { return "" }
	var s = ""
	for (i in 0 until n) {
		var v = bytes[i].toInt()
		if (v < 0) { v = v + 256 }
		var h = v.toString(16).toUpperCase()
		if (h.length < 2) { h = "0" + h }
		s += h
	}
	return s
}

/**
 * Each handle is closed in its own try, so a failure on one still lets the other be released. The
 * globals are cleared even when close throws.
 */
fun closeQuietly() {
	try {
		if (gNfcA !== null) {
			val tech = gNfcA
			if (tech!!.isConnected) { tech.close() }
		}
	} catch (e: Throwable) {}
	gNfcA = null

	try {
		if (gMu !== null) {
			val tech = gMu
			if (tech!!.isConnected) { tech.close() }
		}
	} catch (e: Throwable) {}
	gMu = null
	gTechName = ""
}

/**
 * Reads NfcAdapter.EXTRA_TAG from the activity's current Intent and returns null when there is no
 * activity, intent or tag.
 */
@Suppress("DEPRECATION")
fun getTagFromIntent(): Tag? {
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) { return null }
	val intent = activity.getIntent()
	if (intent == null) { return null }

	// 先用带 Class 参数的新签名(API 33+),不可用时回退
	try {
		// The getParcelableExtra overload that takes a Class exists only from API 33. On older
		// devices this throws, and the catch falls back to the deprecated form.
		val cls = Class.forName("android.nfc.Tag")
		val extra = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, cls)
		if (extra == null) { return null }
		return extra as Tag
	} catch (e: Throwable) {
		// 旧版本 getParcelableExtra 取
		try {
			return intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
		} catch (e2: Throwable) {
			return null
		}
	}
}

fun toErrString(e: Any): String {
	try {
		return "" + e.toString(10)
	} catch (e2: Throwable) {
		return "unknown error"
	}
}

/**
 * Clamps negatives to 0 and wraps values above 255 by 256, giving two hex digits: 4 gives "04",
 * and 300 wraps to 44, giving "2C".
 */
fun pageToHex2(page: Int): String {
	var p = page
	if (p < 0) { p = 0 }
	while (p > 255) { p = p - 256 }
	var s = p.toString(16).toUpperCase()
	if (s.length < 2) { s = "0" + s }
	return s
}

// ============== API ==============

fun nfcRawConnect(options: NfcRawConnectOptions? = null): NfcRawResult {
	try {
		// Releases any previous handle first, so a new connect never leaves an older one open.
		closeQuietly()
		val tag = getTagFromIntent()
		if (tag == null) {
			return fail("未从 Intent 获取到 NFC Tag，请保持卡片贴紧后重试")
		}
		val uid = tag.getId()
		// Stored before any tech is opened, so the UID is kept even if the connect below fails.
		gUidHex = byteArrayToHex(uid)

		// Defaults are a 2000 ms timeout and preferNfcA true.
		var timeout = 2000
		if (options !== null && options.timeoutMs !== null) { timeout = options.timeoutMs!!.toInt() }
		val preferNfcA = if (options !== null && options.preferNfcA !== null) { options.preferNfcA!! } else { true }

		if (preferNfcA) {
			val tech = NfcA.get(tag)
			if (tech !== null) {
				tech.connect()
				gNfcA = tech
				tech.setTimeout(timeout)
				gTechName = "NfcA"
				return okResult("", "NfcA", gUidHex)
			}
		}

		// Tried first when preferNfcA is false or the tag has no NfcA. When preferNfcA is false,
		// the NfcA attempt below still covers tags without MifareUltralight.
		val mu = MifareUltralight.get(tag)
		if (mu !== null) {
			mu.connect()
			gMu = mu
			mu.setTimeout(timeout)
			gTechName = "MifareUltralight"
			return okResult("", "MifareUltralight", gUidHex)
		}

		val tech = NfcA.get(tag)
		if (tech !== null) {
			tech.connect()
			gNfcA = tech
			tech.setTimeout(timeout)
			gTechName = "NfcA"
			return okResult("", "NfcA", gUidHex)
		}

		return fail("标签不支持 NfcA / MifareUltralight")
	} catch (e: Throwable) {
		// Releases a handle left half-opened, for example when connect succeeded but setTimeout
		// threw after the global was assigned.
		closeQuietly()
		return fail("nfcRawConnect 失败: " + toErrString(e))
	}
}

fun nfcRawClose(): NfcRawResult {
	try {
		closeQuietly()
		return okEmpty()
	} catch (e: Throwable) {
		// Resets the tech state even if closeQuietly threw; gUidHex is kept.
		gNfcA = null
		gMu = null
		gTechName = ""
		return fail("nfcRawClose: " + toErrString(e))
	}
}

fun nfcRawIsConnected(): Boolean {
	try {
		if (gNfcA !== null && gNfcA!!.isConnected) { return true }
		if (gMu !== null && gMu!!.isConnected) { return true }
		return false
	} catch (e: Throwable) {
		return false
	}
}

fun nfcRawGetUid(): NfcRawResult {
	if (gUidHex == "") {
		return fail("无 UID，请先 nfcRawConnect")
	}
	return okResult("", gTechName, gUidHex)
}

// 自动补连(没连就 connect,已连用现状)
fun nfcRawTransceive(cmdHex: String, timeoutMs: Number = 800): NfcRawResult {
	try {
		if (!nfcRawIsConnected()) {
			// The caller's timeoutMs doubles as the connect timeout, and NfcA is preferred.
			val c = nfcRawConnect(NfcRawConnectOptions(timeoutMs, true))
			if (!c.ok) { return c }
		}

		val cmd = hexToByteArray(cmdHex)
		// Input with no hex digits, or only one, converts to zero bytes.
		if (cmd.size == 0) {
			return fail("命令 hex 为空")
		}

		val timeout = timeoutMs.toInt()

		// 优先 NfcA
		if (gNfcA !== null && gNfcA!!.isConnected) {
			try {
				// A setTimeout failure is ignored, so the exchange still runs with the timeout set
				// earlier.
				gNfcA!!.setTimeout(timeout)
			} catch (e: Throwable) {}
			val res = gNfcA!!.transceive(cmd)
			if (res === null) {
				return fail("transceive 返回 null")
			}
			val hex = byteArrayToHex(res)
			// An empty reply counts as a failure, so a command that answers with no bytes reports
			// ok=false.
			if (hex == "") {
				return fail("transceive 返回空数据")
			}
			return okResult(hex, gTechName, gUidHex)
		}

		if (gMu !== null && gMu!!.isConnected) {
			try {
				gMu!!.setTimeout(timeout)
			} catch (e: Throwable) {}
			val res = gMu!!.transceive(cmd)
			if (res === null) {
				return fail("transceive 返回 null")
			}
			val hex = byteArrayToHex(res)
			if (hex == "") {
				return fail("transceive 返回空数据")
			}
			return okResult(hex, gTechName, gUidHex)
		}

		return fail("未连接")
	} catch (e: Throwable) {
		return fail("transceive 异常: " + toErrString(e))
	}
}

// readPages 只 Mifare Ultralight 系有,其他卡走"transceive(30PP)"通用读。
//
// 未连接时自动 connect(同 transceive),第二次调用直接复用
fun nfcRawReadPages(page: Number): NfcRawResult {
	try {
		if (!nfcRawIsConnected()) {
			val c = nfcRawConnect(NfcRawConnectOptions(2000, true))
			if (!c.ok) { return c }
		}
		val pg = page.toInt()
		// MifareUltralight.readPages returns four pages (16 bytes) starting at pg. The fallback
		// returns whatever the tag sends back for 30 PP.
		if (gMu !== null && gMu!!.isConnected) {
			val data = gMu!!.readPages(pg)
			return okResult(byteArrayToHex(data), "MifareUltralight", gUidHex)
		}
		// 通用 fallback:走"30 PP"
		return nfcRawTransceive("30" + pageToHex2(pg), 800)
	} catch (e: Throwable) {
		return fail("readPages 异常: " + toErrString(e))
	}
}

// writePage 同 readPages 处理:未连接自动 connect,第二次复用
fun nfcRawWritePage(page: Number, dataHex: String): NfcRawResult {
	try {
		if (!nfcRawIsConnected()) {
			val c = nfcRawConnect(NfcRawConnectOptions(2000, true))
			if (!c.ok) { return c }
		}
		val clean = cleanHex(dataHex)
		// Cleaning first lets "01 02 03 04" pass as 8 characters. The check runs after the
		// auto-connect, so a bad value still opens the tag.
		if (clean.length != 8) {
			return fail("写页数据必须是 4 字节 hex（8 字符），实际: " + clean.length)
		}
		val pg = page.toInt()
		val data = hexToByteArray(clean)
		if (gMu !== null && gMu!!.isConnected) {
			gMu!!.writePage(pg, data)
			return okResult("", "MifareUltralight", gUidHex)
		}
		// Fallback write frame is A2, the page byte, then the 4 data bytes: page 5 with 01020304
		// gives "A20501020304".
		val cmdHex = "A2" + pageToHex2(pg) + clean
		val r = nfcRawTransceive(cmdHex, 800)
		if (r.ok) {
			return okResult(r.data ?: "", gTechName, gUidHex)
		}
		return r
	} catch (e: Throwable) {
		return fail("writePage 异常: " + toErrString(e))
	}
}

fun nfcRawPwdAuth(pwdHex: String, timeoutMs: Number = 800): NfcRawResult {
	val clean = cleanHex(pwdHex)
	if (clean.length != 8) {
		return fail("密码必须是 4 字节 hex（8 字符）")
	}
	// The length check above runs before transceive, so a malformed password never triggers a
	// connect.
	val cmdHex = "1B" + clean
	val r = nfcRawTransceive(cmdHex, timeoutMs)
	if (!r.ok) { return r }
	val data = r.data ?: ""
	// Needs at least 2 reply bytes: a reply of "1234AB" yields "1234".
	if (data.length < 4) {
		return fail("PWD_AUTH 应答过短: " + data)
	}
	// 前 2 字节 = PACK,返回前 4 字符(pack hex)
	return okResult(data.substring(0, 4), r.tech ?: gTechName, gUidHex)
}

fun nfcRawDiagnose(): NfcRawResult {
	try {
		// Always reconnects with a 1500 ms timeout, discarding any open handle.
		val c = nfcRawConnect(NfcRawConnectOptions(1500, true))
		if (!c.ok) { return c }
		// 试一笔最简单的读:30 04(Ultralight 读页 4 通用命令)
		return nfcRawTransceive("3004", 800)
	} catch (e: Throwable) {
		return fail("diagnose: " + toErrString(e))
	}
}

// ============== JS 调用入口 ==============
// JS 传入的对象参数先转成 NfcRawConnectOptions,再交给下层处理。

fun nfcRawConnectByJs(options: NfcRawConnectOptionsJSONObject? = null): NfcRawResult {
	// Copies the two fields across; a null options object keeps nfcRawConnect's defaults.
	val typedOpts = if (options !== null) {
		NfcRawConnectOptions(options.timeoutMs, options.preferNfcA)
	} else { null }
	return nfcRawConnect(typedOpts)
}

fun nfcRawCloseByJs(): NfcRawResult = nfcRawClose()

fun nfcRawIsConnectedByJs(): Boolean = nfcRawIsConnected()

fun nfcRawGetUidByJs(): NfcRawResult = nfcRawGetUid()

fun nfcRawTransceiveByJs(cmdHex: String, timeoutMs: Number = 800): NfcRawResult =
	nfcRawTransceive(cmdHex, timeoutMs)

fun nfcRawReadPagesByJs(page: Number): NfcRawResult = nfcRawReadPages(page)

fun nfcRawWritePageByJs(page: Number, dataHex: String): NfcRawResult =
	nfcRawWritePage(page, dataHex)

fun nfcRawPwdAuthByJs(pwdHex: String, timeoutMs: Number = 800): NfcRawResult =
	nfcRawPwdAuth(pwdHex, timeoutMs)

// diagnose 无参,直接转发,名字带 ByJs 后缀以保持命名一致
fun nfcRawDiagnoseByJs(): NfcRawResult = nfcRawDiagnose()
