package uts.sdk.modules.xingleNfcIos;

public final class R {
	private R() {}
}
