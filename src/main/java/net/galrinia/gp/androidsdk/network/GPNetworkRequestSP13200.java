/*
 * Item-use reservation request; the given sequence adds its code, type, value and stat fields to
 * the JSON body.
 */
package net.galrinia.gp.androidsdk.network;

import net.galrinia.gp.androidsdk.controller.GPController;
import net.galrinia.gp.androidsdk.controller.GPSequence;

/**
 * アイテム使用予約(13200)
 */
public class GPNetworkRequestSP13200 extends GPNetworkRequestSP {
	public GPNetworkRequestSP13200(GPNetworkListenerIF listener, GPController controller, GPSequence seq) {
		super(GPNetworkSP.IFID_SP_USE_ITEM_RESV, listener, controller, seq);
	}
}
