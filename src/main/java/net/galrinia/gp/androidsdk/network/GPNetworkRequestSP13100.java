/*
 * Request for the list of carried items, sent with no parameters or sequence.
 */
package net.galrinia.gp.androidsdk.network;

import net.galrinia.gp.androidsdk.controller.GPController;

/**
 * 所持アイテム一覧(13100)
 */
public class GPNetworkRequestSP13100 extends GPNetworkRequestSP {
	public GPNetworkRequestSP13100(GPNetworkListenerIF listener, GPController controller) {
		super(GPNetworkSP.IFID_SP_GET_CARRY_ITEM_LIST, listener, controller, null);
	}
}
