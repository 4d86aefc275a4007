/*
 * Item icon resource request with no parameters or sequence; the body is just if_id and s_code.
 */
package net.galrinia.gp.androidsdk.network;

import net.galrinia.gp.androidsdk.controller.GPController;

/**
 * アイテムアイコンリソース(15005)
 */
public class GPNetworkRequestSP15005 extends GPNetworkRequestSP {
	public GPNetworkRequestSP15005(GPNetworkListenerIF listener, GPController controller) {
		super(GPNetworkSP.IFID_SP_GET_ITEM_ICON_RESOURCE, listener, controller, null);
	}
}
