/*
 * Shows the network dialogs through GPMyDialog. Id 8 builds a connection-error dialog, id 9 a
 * server-error dialog for the pending request, and any other id a progress dialog that cannot be
 * cancelled. view blocks the calling thread until the dismiss callback fires, while viewNonBlock
 * returns at once. Both register the same callbacks, which also write the shown id back into the
 * request.
 */
package net.galrinia.gp.androidsdk.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import net.galrinia.gp.androidsdk.GPActivity;
import net.galrinia.gp.androidsdk.GPMyDialog;
import net.galrinia.gp.androidsdk.controller.GPController;
import net.galrinia.gp.androidsdk.controller.GPDialogIF;
import net.galrinia.gp.androidsdk.network.GPNetwork;

/**
 * 通信のダイアログ表示(7:通信中 8:通信エラー 9:サーバーエラー)
 */
public class GPDialogViewUtil {

	/**
	 * ダイアログを表示し、閉じられる(戻るキーでのキャンセルを含む)まで待つ
	 */
	public static void view(GPDialogViewRequest req, GPController controller) {
		// The caller waits here until the dismiss callback signals, so it must be a different
		// thread from the one that delivers that callback.
		final Object lock = new Object();
		// A one-element array lets the anonymous Runnable set a flag that this method reads.
		final boolean[] closed = { false };
		show(req, controller, new Runnable() {
			public void run() {
				synchronized (lock) {
					closed[0] = true;
					lock.notifyAll();
				}
			}
		});
		synchronized (lock) {
			// closed is checked under the same lock, so a close that arrives before wait() is not
			// lost, and spurious wakeups loop back.
			while (!closed[0]) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					// Restores the interrupt status and stops waiting; the dialog itself stays
					// open.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/**
	 * ダイアログを表示して戻る。表示されるとreq.dialogIDが設定される
	 */
	public static void viewNonBlock(GPDialogViewRequest req, GPController controller) {
		show(req, controller, null);
	}

	/**
	 * 表示中の通信ダイアログを閉じる
	 */
	public static void onFree() {
		// Dismisses all three network dialog ids, whichever one is showing.
		GPMyDialog.onDismissDialog(7);
		GPMyDialog.onDismissDialog(8);
		GPMyDialog.onDismissDialog(9);
	}

	private static void show(final GPDialogViewRequest req, final GPController controller, final Runnable onClose) {
		// createDialogIDがdoingRequest/userRetryを設定するので先に呼ぶ
		final int id = req.createDialogID();
		GPMyDialog.onSetDialog(id, new GPDialogIF() {
			public Dialog onCreateDialogIF(GPActivity activity, int id) {
				GPNetwork network = (GPNetwork) controller.getNetwork();
				switch (id) {
				case 8:
					return network.createConnErrorDialog(req.userRetry, 8);
				case 9:
					return network.createServRespErrorDialog(req.doingRequest, req.userRetry, 9);
				default:
					ProgressDialog dialog = new ProgressDialog(activity);
					dialog.setMessage("通信中");
					dialog.setCancelable(false);
					return dialog;
				}
			}

			public void onPrepareDialogIF(final int id, Dialog dialog) {
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					public void onShow(DialogInterface d) {
						// Set only when the dialog appears, so a request dismissed before then
						// still holds 0.
						req.dialogID = id;
					}
				});
			}

			public void onDismissDialogIF(int id) {
				// onClose is null for viewNonBlock, so a dismissal there wakes no one.
				if (onClose != null) {
					onClose.run();
				}
			}
		});
	}
}
