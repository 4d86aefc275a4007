/*
 * Mutable pair of error type and kind; the constructor and set both assign the two fields
 * together.
 */
package net.galrinia.gp.androidsdk.csres;

/**
 * ダウンロードエラー情報 (種別と詳細、値は GPResourceCDNDownloader の GP_RESDL_ERRTYPE_* / ERRKIND_*)
 */
public class GPResDLErrorInfo {
	public int errorType;
	public int errorKind;

	public GPResDLErrorInfo(int errorType, int errorKind) {
		set(errorType, errorKind);
	}

	public void set(int errorType, int errorKind) {
		this.errorType = errorType;
		this.errorKind = errorKind;
	}
}
