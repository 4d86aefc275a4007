/*
 * Playing-state request. Six named values come from the caller, and more name/value pairs are
 * appended from controller.getPlayingParam. The break flag is read from the controller when the
 * request is built.
 */
package net.galrinia.gp.androidsdk.network;

import java.util.Collections;

import net.galrinia.gp.androidsdk.controller.GPController;

/**
 * プレイ中(12003). 6項目以外(ボーナス回転数・スランプ等)と中断フラグはコントローラから受け取る
 */
public class GPNetworkRequestSP12003 extends GPNetworkRequestSP {
	private boolean _isBreak;

	public GPNetworkRequestSP12003(GPNetworkListenerIF listener, GPController controller, String ply_bb, String ply_rb,
			String ply_at, String sum_coin, String stock, String is_auto) {
		super(GPNetworkSP.IFID_SP_PLAYING, listener, controller, null, "ply_bb", ply_bb, "ply_rb", ply_rb,
				"ply_at", ply_at, "sum_coin", sum_coin, "stock", stock, "is_auto", is_auto);
		// Appended after the six pairs, so the controller's array must hold name, value entries in
		// order for getPostData to pair them.
		Collections.addAll(_params, controller.getPlayingParam());
		// Read once here, so a later change in the controller does not affect a built request or
		// its retry copies.
		_isBreak = controller.isPlayingBreak();
	}

	/** 中断(BREAK)として送るか */
	public boolean isBreak() {
		return _isBreak;
	}
}
