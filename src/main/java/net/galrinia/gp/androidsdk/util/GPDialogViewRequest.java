/*
 * Describes one dialog to show. Subclasses pick the dialog id and fill in the request and the
 * retry flag. dialogID is set once the dialog actually appears, so it can be dismissed later.
 */
package net.galrinia.gp.androidsdk.util;

import android.app.Activity;

import net.galrinia.gp.androidsdk.GPMyDialog;
import net.galrinia.gp.androidsdk.network.GPNetworkRequest;

/**
 * GPDialogViewUtilへのダイアログ表示要求
 */
public abstract class GPDialogViewRequest {
	/** 処理中のリクエスト(createDialogIDで設定) */
	public GPNetworkRequest doingRequest;
	/** リトライボタンを出す(createDialogIDで設定) */
	public boolean userRetry;
	/** 表示されたダイアログのID(表示されるまで0) */
	public volatile int dialogID = 0;

	/** 表示するダイアログのIDを返す */
	public abstract int createDialogID();

	/** ダイアログを閉じる(どのスレッドからでもよい) */
	public void onDismiss(Activity activity) {
		// While the dialog has not yet appeared, dialogID is still 0 and the dismiss is issued
		// with id 0.
		GPMyDialog.onDismissDialog(dialogID);
	}
}
