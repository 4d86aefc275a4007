/*
 * My-best list request with no parameters or sequence; the body is just if_id and s_code.
 */
package net.galrinia.gp.androidsdk.network;

import net.galrinia.gp.androidsdk.controller.GPController;

/**
 * マイベスト一覧(16000)
 */
public class GPNetworkRequestSP16000 extends GPNetworkRequestSP {
	public GPNetworkRequestSP16000(GPNetworkListenerIF listener, GPController controller) {
		super(GPNetworkSP.IFID_SP_GET_MYRECO, listener, controller, null);
	}
}
