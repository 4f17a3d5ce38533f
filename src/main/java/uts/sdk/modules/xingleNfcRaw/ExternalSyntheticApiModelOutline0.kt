package uts.sdk.modules.xingleNfcRaw

/**
 * Has no members and is not referenced by the shown code.
 */
class ExternalSyntheticApiModelOutline0 {
}
