package uts.sdk.modules.xingleNfcRaw;

public final class R {
	private R() {}
}
