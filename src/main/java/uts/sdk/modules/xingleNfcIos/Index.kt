package uts.sdk.modules.xingleNfcIos

import io.dcloud.uts.UTSCallback

// 物理 UID 扫描只在 iOS 平台提供。
// 此模块保留接口以供 UTS 跨平台编译，Android 端直接回调 error。

fun startIosNfcScan(success: (uid: String) -> Unit, error: (message: String) -> Unit) {
	// On this platform the success callback is never invoked; every call reports the error
	// immediately.
	error("iOS NFC 物理 UID 扫描功能仅支持 iOS 平台")
}

fun startIosNfcScanByJs(success: UTSCallback, error: UTSCallback) {
	// 同一个 JS 回调只包装一次，包装后的函数缓存在 fnJS 上
	val successFn = if (success.fnJS != null) success.fnJS else {
		success.fnJS = fun(uid: String) {
			success.invoke(uid)
		}
		success.fnJS
	}
	val errorFn = if (error.fnJS != null) error.fnJS else {
		error.fnJS = fun(errorMsg: String) {
			error.invoke(errorMsg)
		}
		error.fnJS
	}
	// Casts assume fnJS holds the lambdas assigned above; a fnJS cached with another shape fails
	// here.
	startIosNfcScan(successFn as (uid: String) -> Unit, errorFn as (message: String) -> Unit)
}
