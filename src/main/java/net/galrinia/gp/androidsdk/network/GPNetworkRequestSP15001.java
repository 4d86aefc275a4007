/*
 * Resource request with no parameters or sequence; the body is just if_id and s_code.
 */
package net.galrinia.gp.androidsdk.network;

import net.galrinia.gp.androidsdk.controller.GPController;

/**
 * リソース(15001)
 */
public class GPNetworkRequestSP15001 extends GPNetworkRequestSP {
	public GPNetworkRequestSP15001(GPNetworkListenerIF listener, GPController controller) {
		super(GPNetworkSP.IFID_SP_GET_RESOURCE, listener, controller, null);
	}
}
