/*
 * Item-use confirmation request; the given sequence adds its code, type, value and stat fields to
 * the JSON body.
 */
package net.galrinia.gp.androidsdk.network;

import net.galrinia.gp.androidsdk.controller.GPController;
import net.galrinia.gp.androidsdk.controller.GPSequence;

/**
 * アイテム使用確定(13201)
 */
public class GPNetworkRequestSP13201 extends GPNetworkRequestSP {
	public GPNetworkRequestSP13201(GPNetworkListenerIF listener, GPController controller, GPSequence seq) {
		super(GPNetworkSP.IFID_SP_USE_ITEM_FIX, listener, controller, seq);
	}
}
