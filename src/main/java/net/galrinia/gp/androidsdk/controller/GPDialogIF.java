package net.galrinia.gp.androidsdk.controller;

import android.app.Dialog;

import net.galrinia.gp.androidsdk.GPActivity;

/**
 * GPMyDialogで表示するダイアログの持ち主
 */
public interface GPDialogIF {
	/** ダイアログ生成(nullなら表示しない) */
	Dialog onCreateDialogIF(GPActivity activity, int id);

	/** 表示直前 */
	void onPrepareDialogIF(int id, Dialog dialog);

	/** ダイアログが閉じられた */
	void onDismissDialogIF(int id);
}
