/*
 * Advertisement request with no parameters or sequence; the body is just if_id and s_code.
 */
package net.galrinia.gp.androidsdk.network;

import net.galrinia.gp.androidsdk.controller.GPController;

/**
 * 広告(15000)
 */
public class GPNetworkRequestSP15000 extends GPNetworkRequestSP {
	public GPNetworkRequestSP15000(GPNetworkListenerIF listener, GPController controller) {
		super(GPNetworkSP.IFID_SP_ADV_DATA, listener, controller, null);
	}
}
