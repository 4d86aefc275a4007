/*
 * Purchase confirmation request; the given sequence adds its code, type, value and stat fields to
 * the JSON body.
 */
package net.galrinia.gp.androidsdk.network;

import net.galrinia.gp.androidsdk.controller.GPController;
import net.galrinia.gp.androidsdk.controller.GPSequence;

/**
 * 購入確定(13001)
 */
public class GPNetworkRequestSP13001 extends GPNetworkRequestSP {
	public GPNetworkRequestSP13001(GPNetworkListenerIF listener, GPController controller, GPSequence seq) {
		super(GPNetworkSP.IFID_SP_BUY_FIX, listener, controller, seq);
	}
}
