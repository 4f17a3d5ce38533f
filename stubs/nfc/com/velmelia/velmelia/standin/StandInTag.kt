// Stand-in for an NFC tag, which is a device: Robolectric shadows of the tag technologies that
// answer from a small page memory kept for each tag, as an NTAG21x-style Ultralight would.
// READ (30 PP) gives 16 bytes from page PP, WRITE (A2 PP + 4 bytes) stores them and answers the
// ACK 0A, PWD_AUTH (1B + 4 bytes) answers the PACK when they match the password page; anything
// else fails the transceive with an IOException, as a NAK does.
package com.velmelia.velmelia.standin

import android.nfc.Tag
import android.nfc.tech.MifareUltralight
import android.nfc.tech.NfcA
import android.nfc.tech.TagTechnology
import android.os.Bundle
import java.io.IOException
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBasicTagTechnology

const val PAGE_COUNT = 0x2D
const val PWD_PAGE = 0x2B
const val PACK_PAGE = 0x2C

private val memories = WeakHashMap<Tag, ByteArray>()

/** The page memory of a tag; the password starts as the factory default FFFFFFFF, the PACK as 0000. */
fun memoryOf(tag: Tag): ByteArray = memories.getOrPut(tag) {
	ByteArray(PAGE_COUNT * 4).also { it.fill(0xFF.toByte(), PWD_PAGE * 4, PWD_PAGE * 4 + 4) }
}

/** A tag with the given technologies (TagTechnology.NFC_A, MIFARE_ULTRALIGHT, ...). */
fun standInTag(uid: ByteArray, vararg techs: Int): Tag {
	val extras = Array(techs.size) { i ->
		val b = Bundle()
		if (techs[i] == TagTechnology.NFC_A) {
			b.putShort(NfcA.EXTRA_SAK, 0)
			b.putByteArray(NfcA.EXTRA_ATQA, byteArrayOf(0x44, 0))
		}
		b
	}
	return Tag.createMockTag(uid, techs, extras, 0L)
}

@Implements(className = "android.nfc.tech.BasicTagTechnology")
open class ShadowTagTechnology : ShadowBasicTagTechnology() {
	@RealObject
	private lateinit var realTech: TagTechnology

	protected var timeoutMs = 0

	@Implementation
	protected fun checkConnected() {
		if (!isConnected) throw IllegalStateException("Call connect() first!")
	}

	@Implementation
	protected fun transceive(data: ByteArray, raw: Boolean): ByteArray {
		checkConnected()
		val mem = memoryOf(realTech.tag)
		val cmd = if (data.isEmpty()) -1 else data[0].toInt() and 0xFF
		val page = if (data.size > 1) data[1].toInt() and 0xFF else PAGE_COUNT
		if (cmd == 0x30 && data.size == 2 && page < PAGE_COUNT) {
			// Unlike an NTAG21x, which reads the password and PACK pages as zeros, this stub
			// returns the stored bytes.
			return ByteArray(16) { mem[(page * 4 + it) % mem.size] }
		}
		if (cmd == 0xA2 && data.size == 6 && page < PAGE_COUNT) {
			// Pages 0 to 2, read-only on a real tag, are written here too.
			data.copyInto(mem, page * 4, 2, 6)
			return byteArrayOf(0x0A)
		}
		if (cmd == 0x1B && data.size == 5 && data.copyOfRange(1, 5).contentEquals(mem.copyOfRange(PWD_PAGE * 4, PWD_PAGE * 4 + 4))) {
			return mem.copyOfRange(PACK_PAGE * 4, PACK_PAGE * 4 + 2)
		}
		throw IOException("Transceive failed")
	}
}

@Implements(NfcA::class)
open class ShadowNfcA : ShadowTagTechnology() {
	@Implementation
	protected fun setTimeout(timeout: Int) { timeoutMs = timeout }

	@Implementation
	protected fun getTimeout(): Int = timeoutMs
}

@Implements(MifareUltralight::class)
class ShadowMifareUltralight : ShadowTagTechnology() {
	@Implementation
	protected fun setTimeout(timeout: Int) { timeoutMs = timeout }

	@Implementation
	protected fun getTimeout(): Int = timeoutMs
}
