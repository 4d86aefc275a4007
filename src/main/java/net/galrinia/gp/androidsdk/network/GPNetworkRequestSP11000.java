/*
 * Certification request with no sequence and no parameters, so its body holds only if_id and
 * s_code.
 */
package net.galrinia.gp.androidsdk.network;

import net.galrinia.gp.androidsdk.controller.GPController;

/**
 * 認証(11000)
 */
public class GPNetworkRequestSP11000 extends GPNetworkRequestSP {
	public GPNetworkRequestSP11000(GPNetworkListenerIF listener, GPController controller) {
		super(GPNetworkSP.IFID_SP_CERT, listener, controller, null);
	}
}
