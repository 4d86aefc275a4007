/*
 * Shows and dismisses dialogs keyed by an int id. Both calls post to the GPActivity UI handler,
 * where the owner builds and prepares the dialog. The static map tracks each dialog from show
 * until dismissal.
 */
package net.galrinia.gp.androidsdk;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.SparseArray;

import net.galrinia.gp.androidsdk.controller.GPDialogIF;

/**
 * ID付きダイアログの表示・消去(UIスレッドで行う。どのスレッドからでも呼べる)
 */
public class GPMyDialog {
	/** 表示中のダイアログ(UIスレッドでのみ触る) */
	private static final SparseArray<Dialog> _dialogs = new SparseArray<Dialog>();

	/**
	 * ownerの作るダイアログidを表示する。閉じられたらowner.onDismissDialogIF(id)
	 */
	public static void onSetDialog(final int id, final GPDialogIF owner) {
		GPActivity.getHandlerInstance().post(new Runnable() {
			public void run() {
				final Dialog dialog = owner.onCreateDialogIF(GPActivity.getIns(), id);
				// An owner that returns null for an id shows nothing, and nothing is tracked for
				// it.
				if (dialog == null) {
					return;
				}
				owner.onPrepareDialogIF(id, dialog);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface d) {
						// The entry is removed only if it is still this dialog, so a newer dialog
						// shown under the same id stays tracked when the old one closes.
						if (_dialogs.get(id) == dialog) {
							_dialogs.remove(id);
						}
						owner.onDismissDialogIF(id);
					}
				});
				_dialogs.put(id, dialog);
				dialog.show();
			}
		});
	}

	/**
	 * ダイアログidを閉じる
	 */
	public static void onDismissDialog(final int id) {
		GPActivity.getHandlerInstance().post(new Runnable() {
			public void run() {
				Dialog dialog = _dialogs.get(id);
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
	}
}
