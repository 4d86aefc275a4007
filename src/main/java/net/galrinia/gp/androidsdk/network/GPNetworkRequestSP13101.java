/*
 * Request for the list of items in use, sent with no parameters or sequence.
 */
package net.galrinia.gp.androidsdk.network;

import net.galrinia.gp.androidsdk.controller.GPController;

/**
 * 使用中アイテム一覧(13101)
 */
public class GPNetworkRequestSP13101 extends GPNetworkRequestSP {
	public GPNetworkRequestSP13101(GPNetworkListenerIF listener, GPController controller) {
		super(GPNetworkSP.IFID_SP_GET_USING_ITEM_LIST, listener, controller, null);
	}
}
