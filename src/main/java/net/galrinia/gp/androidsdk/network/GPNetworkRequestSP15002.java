/*
 * Avatar request with no parameters or sequence; the body is just if_id and s_code.
 */
package net.galrinia.gp.androidsdk.network;

import net.galrinia.gp.androidsdk.controller.GPController;

/**
 * アバター(15002)
 */
public class GPNetworkRequestSP15002 extends GPNetworkRequestSP {
	public GPNetworkRequestSP15002(GPNetworkListenerIF listener, GPController controller) {
		super(GPNetworkSP.IFID_SP_GET_AVATAR, listener, controller, null);
	}
}
