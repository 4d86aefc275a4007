/*
 * CDN resource request with no parameters or sequence; the body is just if_id and s_code.
 */
package net.galrinia.gp.androidsdk.network;

import net.galrinia.gp.androidsdk.controller.GPController;

/**
 * CDNリソース(15004)
 */
public class GPNetworkRequestSP15004 extends GPNetworkRequestSP {
	public GPNetworkRequestSP15004(GPNetworkListenerIF listener, GPController controller) {
		super(GPNetworkSP.IFID_SP_GET_CDNRESOURCE, listener, controller, null);
	}
}
