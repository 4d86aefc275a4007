/*
 * Resume request with no parameters or sequence; the body is just if_id and s_code.
 */
package net.galrinia.gp.androidsdk.network;

import net.galrinia.gp.androidsdk.controller.GPController;

/**
 * レジューム(12002)
 */
public class GPNetworkRequestSP12002 extends GPNetworkRequestSP {
	public GPNetworkRequestSP12002(GPNetworkListenerIF listener, GPController controller) {
		super(GPNetworkSP.IFID_SP_RESUME, listener, controller, null);
	}
}
