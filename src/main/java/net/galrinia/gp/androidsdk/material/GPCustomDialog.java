/*
 * Plain Dialog subclass built on a Context, adding no behaviour of its own.
 */
package net.galrinia.gp.androidsdk.material;

import android.app.Dialog;
import android.content.Context;

/**
 * SDKのダイアログ。内容は呼び出し側が設定する(ここでは何も追加しない)
 */
public class GPCustomDialog extends Dialog {
	public GPCustomDialog(Context context) {
		super(context);
	}
}
