/*
 * GET request under IFID_CTL_URI_GET. It keeps the inherited null body, so no JSON is posted.
 */
package net.galrinia.gp.androidsdk.network;

import net.galrinia.gp.androidsdk.controller.GPController;

/**
 * GETリクエスト(IF 100000)
 */
public class GPNetworkRequestGet extends GPNetworkRequest {
	public GPNetworkRequestGet(GPNetworkListenerIF listener, GPController controller, String url) {
		super(GPNetwork.IFID_CTL_URI_GET, listener, controller, url);
	}
}
