/*
 * A background thread that sends play-time transmissions through the controller one at a time.
 * Callers enqueue typed requests with the synchronized request(), and run() takes them off the
 * queue in order. When the queue is empty and the scheduled time has passed, run() makes a
 * periodic REGULAR request instead. On its first attempt, each request collects the latest slump
 * data, product IDs and myreco IDs from the controller and keeps them, so a retry sends the same
 * payload. A failed send is retried after 500 ms, and a successful one moves the next regular send
 * 25 to 45 s ahead. The queue is guarded by the thread's own monitor, and request() wakes the
 * waiting loop with notifyAll.
 */
package net.galrinia.gp.androidsdk.controller;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.galrinia.gp.androidsdk.controller.enums.GPBonus;
import net.galrinia.gp.androidsdk.network.GPNetwork;
import net.galrinia.gp.androidsdk.network.GPNetworkListenerIF;
import net.galrinia.gp.androidsdk.network.GPNetworkRequest;
import net.galrinia.gp.androidsdk.storage.GPPlayStorage;
import net.galrinia.gp.androidsdk.util.LogUtil;

/**
 * 定期的にリクエスト２００３を送信したり、リクエストを随時送信するためのスレッドです。
 */
public class GPControlReq2003Thread extends Thread implements GPNetworkListenerIF {

	// 通信リトライインターバル(msec)
	private static final int RETRY_INTERVAL = 500;
	// 最小ラウンド変更データ送信間隔(msec)
	private static final int ROUND_CHANGE_INTERVAL = 15 * 1000;
	// 空ループインターバル
	private static final int LOOP_INTERVAL = 1000;

	// リクエストタイプ
	public enum REQ {
		REGULAR,		// 定期通信
		BONUS_DECISION,	// ボーナス当選決定
		BONUS_START,	// ボーナス開始
		BONUS_END,		// ボーナス終了
		ROUND_CHANGE,	// ラウンド開始
		NET_LOOK,		// 通信見え王
		BREAK_TIME,		// 中断解除時
		ART_START,		// ART開始
		ART_END,		// ART終了
	};

	// リクエスト
	private class Req2003 {
		// リクエストタイプ
		REQ reqtype;
		// ボーナス回転数
		int dai_bns_rot_s;
		// スランプ情報
		GPSlumpData slumpData;
		// ボーナス履歴
		String dai_bns_history;
		// リスナ
		GPNetworkListenerIF listener;
		// 送信するスランプ・購入ID・マイレコID(初回の送信で取り出し、再送でも同じものを送る)
		String slump_condition;
		String product_ids;
		String myreco_ids;

		/**
		 * コンストラクタ
		 * @param reqtype
		 * @param dai_bns_rot_s
		 * @param slumpData
		 * @param dai_bns_history
		 * @param listener
		 */
		Req2003(REQ reqtype, int dai_bns_rot_s, GPSlumpData slumpData,
				String dai_bns_history, GPNetworkListenerIF listener) {
			// slump_condition is left null on purpose: execute() treats null as "payload not
			// prepared yet".
			this.reqtype = reqtype;
			this.dai_bns_rot_s = dai_bns_rot_s;
			this.slumpData = slumpData;
			this.dai_bns_history = dai_bns_history;
			this.listener = listener;
		}
	}

	/** コントローラ */
	private GPController _controller = null;
	/** ネットワーク制御 */
	private GPNetwork _network = null;
	/** 2003リクエストキュー */
	private LinkedList<Req2003> _requestQueue = null;
	/** 次に定期通信を行う時間（msec）*/
	private long _nextRegularReqTime;
	/** 最終遊技回データ送信時刻（msec）*/
	private long _lastRoundChangeTime;

	/**
	 * コンストラクタ
	 *
	 * @param controller
	 */
	GPControlReq2003Thread(GPController controller) {
		_controller = controller;
		_network = controller.getNetwork();
		_requestQueue = new LinkedList<Req2003>();
		// Zero makes the first regular send due as soon as the other conditions checked in run()
		// hold.
		_nextRegularReqTime = 0;
		// Zero lets the very first ROUND_CHANGE pass the minimum-interval check.
		_lastRoundChangeTime = 0;
	}

	/**
	 * 通信を行うリクエストを実行する。
	 *
	 * @param req 対象のリクエスト
	 * @return 実行可否
	 */
	private boolean execute(Req2003 req) {
		// Returns whatever requestTransPlaying returns; on false, run() keeps this same object and
		// calls again later.
		boolean ret;

		// 再送では、初回に取り出したものをそのまま送る
		if (req.slump_condition == null) {
			// スランプキューの取得
			List<GPSlumpData> lstSlumpQueue = _controller.flushSendDelaySlumpDataBuf();

			// The caller's slump data is merged into the flushed buffer unless an equal entry is
			// already there, so it is not counted twice.
			if (req.slumpData != null) {
				if (! lstSlumpQueue.contains(req.slumpData)) {
					// 通信用に抽出してきたスランプデータがない場合は、挿入
					lstSlumpQueue.add(req.slumpData);
				}
			}

			// スランプデータを並べ替え、最後のデータを送信対象とする
			Collections.sort(lstSlumpQueue, new GPSlumpDataComparator());

			// Setting an empty string marks the payload as prepared, so a retry skips flushing
			// even when there was no slump data to send.
			req.slump_condition = "";

			if (lstSlumpQueue.size() > 0) {
				// Only the last element after sorting is sent and registered with the controller;
				// the other flushed entries are not sent by this request.
				GPSlumpData data = lstSlumpQueue.get(lstSlumpQueue.size() - 1);

				req.slump_condition = data.toString();

				// コントローラのスランプデータリストに追加
				_controller.addSlumpDataList(data);
			}
			// These are flushed only on the first attempt; a retry reuses the stored strings
			// rather than flushing again.
			req.product_ids = _controller.flushProductIds();
			req.myreco_ids = _controller.flushMyrecoIds();
		}

		// Requests queued without their own listener report to this thread's onResponse.
		GPNetworkListenerIF listener = req.listener != null ? req.listener : this;

		// The special-play flag is true only for BREAK_TIME requests.
		ret = _controller.requestTransPlaying(listener,
				req.dai_bns_rot_s, req.product_ids,
				req.slump_condition, req.reqtype == REQ.BREAK_TIME /* 特殊プレイフラグ */,
				req.dai_bns_history, req.myreco_ids);

		LogUtil.d(getClass().getSimpleName(),
				"プレイ中通信要求結果(" + req.reqtype + "): " + ret);

		// Only a successful send reschedules. Example: a success at time T sets the next regular
		// send to somewhere from T+25000 to T+44999 ms.
		if (ret)
			_nextRegularReqTime =
					System.currentTimeMillis()
					+ 25 * 1000	/* ベース時間は25秒 */
					+ (int)(20 * 1000 * Math.random()); /* 追加時間は最大20秒 */

		return ret;
	}

	/* (非 Javadoc)
	 * @see net.galrinia.gp.androidsdk.network.GPNetworkListenerIF#onResponse(net.galrinia.gp.androidsdk.network.GPNetworkRequest)
	 */
	@Override
	public boolean onResponse(GPNetworkRequest req) {
		// Requests a garbage collection on each response this thread listens for, and always
		// reports the response as handled.
		System.gc();
		return true;
	}

	/**
	 * リクエストを追加する。
	 *
	 * @param reqtype リクエストタイプ
	 * @param dai_bns_rot_s ボーナス回転数
	 * @param slumpData 現在のスランプ
	 * @param dai_bns_history ボーナス履歴
	 * @param listener リスナ
	 */
	public synchronized void request(REQ reqtype, int dai_bns_rot_s,
					GPSlumpData slumpData, String dai_bns_history,
					GPNetworkListenerIF listener) {

		// A null type is ignored and nothing is queued.
		if (reqtype == null) {
			return;
		}

		if (reqtype == REQ.BONUS_START) {
			// ボーナス開始時は、ラウンド開始の都度データ送信ができるように０クリア
			_lastRoundChangeTime = 0;
		}

		if (reqtype == REQ.ROUND_CHANGE) {
			// ラウンド開始通信時は、最小インターバルを満たさないと送信しない
			long nowMsec = System.currentTimeMillis();
			// Example: if the last round change was at 100000 ms, one at 115000 is dropped (115000
			// <= 115000) and one at 115001 is queued. Dropped requests are not queued at all.
			if (nowMsec <= _lastRoundChangeTime + ROUND_CHANGE_INTERVAL) {
				LogUtil.d("定期通信", "ラウンド開始通信(間隔が短い為スルーする)");
				return;
			}

			_lastRoundChangeTime = nowMsec;
		}
		else if (reqtype == REQ.NET_LOOK) {
			// For NET_LOOK, the network flag is set and the dialog shown here, on the caller's
			// thread, before the request is queued.
			_network.setNetLook(true);
			_controller.viewNetLookDialog(false);
		}

		_requestQueue.add(new Req2003(reqtype, dai_bns_rot_s, slumpData,
				dai_bns_history, listener));

		// Wakes run() if it is blocked in wait(LOOP_INTERVAL), so the new request goes out without
		// waiting out the full second.
		notifyAll();
	}

	/* (非 Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		Req2003 currentReq = null;
		setName(getClass().getSimpleName());

		// Thread.interrupted() clears the interrupt flag as it checks it.
		while (! Thread.interrupted()) {

			// スレッド単位で終了の判断を行う
			if (_network.isEndState()) {
				LogUtil.d(getClass().getSimpleName(), "スレッド終了");
				return;
			}
			// While the network is in an error state, the loop only sleeps for 1 s and checks
			// again; a pending currentReq is kept.
			if( _network.isErrorState()){
				try {
					Thread.sleep(LOOP_INTERVAL);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					LogUtil.i(getClass().getSimpleName(), "スレッドキャンセル", e);
					return;
				}
				continue;
			}

			// 通信禁止中は、何も行わない
			if (! _controller.isAllow2003Trans()) {
				try {
					Thread.sleep(RETRY_INTERVAL);
				}
				catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					LogUtil.i(getClass().getSimpleName(), "スレッドキャンセル", e);
					return;
				}
				continue;
			}

			// リクエストキューに通信要求があるかを確認
			if (currentReq == null) {
				synchronized (this) {
					if (_requestQueue.size() > 0) {
						currentReq = _requestQueue.remove();
					}
				}
			}

			// 要求がなく、定期通信の時刻を過ぎていれば定期通信を行う
			if (currentReq == null
					&& ! _controller.isPause()
					&& _controller.isRegularStart()
					&& _nextRegularReqTime < System.currentTimeMillis()) {
				// A regular request uses the rotation count stored for GPBonus.NONE, no slump
				// data, an empty history, and this thread as its listener.
				currentReq = new Req2003(REQ.REGULAR,
						GPPlayStorage.getIns().getDaiBnsRotS(GPBonus.NONE),
						null, "", this);
			}

			// 現在のリクエストが通信未実行の場合は、通信を実行する
			if (currentReq != null) {

				// On failure, currentReq stays set and is retried after 500 ms with the payload
				// execute() already prepared.
				if (execute(currentReq)) {
					// 送信完了したので、クリアする
					currentReq = null;
				}
				else {
					try {
						Thread.sleep(RETRY_INTERVAL);
					}
					catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						LogUtil.i(getClass().getSimpleName(), "スレッドキャンセル", e);
						return;
					}
				}
			}
			// The queue is checked again under the lock, so a request() made between dequeue and
			// wait is not missed. The wait is capped at 1 s so the regular-send time and state
			// flags are rechecked.
			if (currentReq == null) {
				// 通信リクエストがない場合は、ロックするが、リクエストがある場合は、そのまま通信へ
				synchronized (this) {
					// ロック中に通信要求がある可能性があるので、再調査のしたうえでスリーブに入る
					if (_requestQueue.size() == 0) {
						try {
							wait(LOOP_INTERVAL);
						}
						catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							LogUtil.i(getClass().getSimpleName(), "スレッドキャンセル", e);
							return;
						}
					}
				}
			}
		}

		if (Thread.interrupted()) {
			LogUtil.i(getClass().getSimpleName(), "スレッドキャンセル");
		}
	}
}
