/*
 * Shutdown request that posts the caller's total and time strings as its only parameters, with no
 * sequence.
 */
package net.galrinia.gp.androidsdk.network;

import net.galrinia.gp.androidsdk.controller.GPController;

/**
 * 離席(12000)
 */
public class GPNetworkRequestSP12000 extends GPNetworkRequestSP {
	public GPNetworkRequestSP12000(GPNetworkListenerIF listener, GPController controller, String total, String time) {
		super(GPNetworkSP.IFID_SP_SHUTDOWN, listener, controller, null, "total", total, "time", time);
	}
}
