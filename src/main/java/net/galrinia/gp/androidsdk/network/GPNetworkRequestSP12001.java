/*
 * Request for IFID_SP_GET_CASE_INFO with no parameters or sequence; the body is just if_id and
 * s_code.
 */
package net.galrinia.gp.androidsdk.network;

import net.galrinia.gp.androidsdk.controller.GPController;

/**
 * 台情報(12001)
 */
public class GPNetworkRequestSP12001 extends GPNetworkRequestSP {
	public GPNetworkRequestSP12001(GPNetworkListenerIF listener, GPController controller) {
		super(GPNetworkSP.IFID_SP_GET_CASE_INFO, listener, controller, null);
	}
}
