/*
 * Item-use end request whose only parameter is the caller's is_notice string, with no sequence.
 */
package net.galrinia.gp.androidsdk.network;

import net.galrinia.gp.androidsdk.controller.GPController;

/**
 * アイテム使用終了(13202)
 */
public class GPNetworkRequestSP13202 extends GPNetworkRequestSP {
	public GPNetworkRequestSP13202(GPNetworkListenerIF listener, GPController controller, String is_notice) {
		super(GPNetworkSP.IFID_SP_USE_ITEM_END, listener, controller, null, "is_notice", is_notice);
	}
}
