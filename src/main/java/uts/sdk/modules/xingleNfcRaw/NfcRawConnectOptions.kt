/*
 * Optional connect settings; null fields fall back to nfcRawConnect defaults.
 */
package uts.sdk.modules.xingleNfcRaw

import io.dcloud.uts.UTSObject

open class NfcRawConnectOptions(
    open var timeoutMs: Number? = null,
    open var preferNfcA: Boolean? = null
) : UTSObject()
