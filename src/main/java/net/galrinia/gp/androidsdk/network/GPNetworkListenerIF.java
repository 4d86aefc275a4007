package net.galrinia.gp.androidsdk.network;

/**
 * 通信結果の受け取り
 */
public interface GPNetworkListenerIF {
	/**
	 * 通信成功時にUIスレッドで呼ばれる
	 * @param req 完了したリクエスト
	 * @return 処理済みならtrue
	 */
	boolean onResponse(GPNetworkRequest req);
}
