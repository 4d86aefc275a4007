/*
 * Purchase reservation request; the given sequence adds its code, type, value and stat fields to
 * the JSON body.
 */
package net.galrinia.gp.androidsdk.network;

import net.galrinia.gp.androidsdk.controller.GPController;
import net.galrinia.gp.androidsdk.controller.GPSequence;

/**
 * 購入予約(13000)
 */
public class GPNetworkRequestSP13000 extends GPNetworkRequestSP {
	public GPNetworkRequestSP13000(GPNetworkListenerIF listener, GPController controller, GPSequence seq) {
		super(GPNetworkSP.IFID_SP_BUY_RESV, listener, controller, seq);
	}
}
