package uts.sdk.modules.xingleNfcRaw

/**
 * Has no members and nothing references it.
 */
class ExternalSyntheticApiModelOutline0 {
}
