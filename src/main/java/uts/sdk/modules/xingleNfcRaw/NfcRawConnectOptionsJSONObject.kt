/*
 * Optional connect settings: a timeout and an NFC-A preference, both null when unset.
 */
package uts.sdk.modules.xingleNfcRaw

import io.dcloud.uts.UTSJSONObject

open class NfcRawConnectOptionsJSONObject: UTSJSONObject() {
	var timeoutMs:Number? = null
	var preferNfcA:Boolean? = null
}
