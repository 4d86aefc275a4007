/*
 * Base type for every network request. It holds the interface id, the listener to notify, the
 * controller, the target URL and, once the exchange ends, the raw response bytes. Subclasses
 * supply the body through getPostData, and the default null marks a request without a body.
 * onRetry returns a shallow clone so a request can be resent without its earlier response.
 */
package net.galrinia.gp.androidsdk.network;

import net.galrinia.gp.androidsdk.controller.GPController;

/**
 * 通信リクエスト基底クラス
 */
public abstract class GPNetworkRequest implements Cloneable {
	/** I/F-ID */
	int _if_id;
	private GPNetwork.ReqType _reqType;
	private GPNetworkListenerIF _listener;
	protected GPController _controller;
	private String _url;
	private byte[] _responseData;

	GPNetworkRequest(int ifId, GPNetworkListenerIF listener, GPController controller, String url) {
		_if_id = ifId;
		_listener = listener;
		_controller = controller;
		_url = url;
	}

	public int getIfId() {
		return _if_id;
	}

	public GPNetwork.ReqType getReqType() {
		return _reqType;
	}

	public void setReqType(GPNetwork.ReqType reqType) {
		_reqType = reqType;
	}

	public GPNetworkListenerIF getListener() {
		return _listener;
	}

	public String getUrl() {
		return _url;
	}

	/** 送信データ(平文JSON)。GETはnull */
	public String getPostData() {
		return null;
	}

	public byte[] getResponseData() {
		return _responseData;
	}

	public void setResponseData(byte[] responseData) {
		_responseData = responseData;
	}

	/** リトライ用のコピー(応答データは持たない、シーケンスは共有) */
	public GPNetworkRequest onRetry() {
		try {
			// Object.clone copies fields shallowly, so the copy shares the listener, the
			// controller and any subclass objects such as the sequence.
			GPNetworkRequest copy = (GPNetworkRequest) clone();
			copy._responseData = null;
			return copy;
		} catch (CloneNotSupportedException e) {
			// Not thrown while the class implements Cloneable; returning this keeps callers from
			// receiving null.
			return this;
		}
	}
}
