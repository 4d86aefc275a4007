/*
 * Runs one background thread that takes server requests from a bounded queue one at a time, sends
 * them over HTTPS and passes each successful response to the controller's onResponseHook. Callers
 * queue work through setRequest, which wakes the thread with notifyAll on this object. The
 * subclass's executeRequest performs each call, with transmit and executeHTTP as the helpers given
 * to it here, and run then classifies the outcome as success, connection, parse or server-response
 * error. Connection and parse errors are retried automatically with growing waits; other failures
 * show an error dialog, whose button choice comes back through onDialogClick, and a retry goes to
 * the front of the queue. Static helpers flatten the JSON replies into key/value lists and maps.
 */
package net.galrinia.gp.androidsdk.network;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.net.ssl.HttpsURLConnection;

import net.galrinia.gp.androidsdk.GPMyDialog;
import net.galrinia.gp.androidsdk.R;
import net.galrinia.gp.androidsdk.controller.GPController;
import net.galrinia.gp.androidsdk.controller.GPSequence;
import net.galrinia.gp.androidsdk.material.GPCustomDialog;
import net.galrinia.gp.androidsdk.storage.GPInfoStorage;
import net.galrinia.gp.androidsdk.storage.GPIniStorage;
import net.galrinia.gp.androidsdk.storage.GPPlayStorage;
import net.galrinia.gp.androidsdk.storage.GPSysStorage;
import net.galrinia.gp.androidsdk.storage.enums.GPPlayS;
import net.galrinia.gp.androidsdk.util.GPDateUtil;
import net.galrinia.gp.androidsdk.util.GPDialogViewRequest;
import net.galrinia.gp.androidsdk.util.GPDialogViewUtil;
import net.galrinia.gp.androidsdk.util.GPFileUtil;
import net.galrinia.gp.androidsdk.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通信管理基底クラス(スレッド)<br/>
 *
 */
public abstract class GPNetwork extends Thread {

	/** IFID:存在しないIFID */
	public static final int IFID_CTL_NONE = -1;
	public static final int IFID_CTL_NOP = 200000;
	/** IFID:存在しないIFID(URI GET用) */
	public static final int IFID_CTL_URI_GET = 100000;

	/**
	 * Checked only in setRequest; addRetryRequest pushes retries without this check, so the queue
	 * can hold more than six entries.
	 */
	private static final int QUEUE_SIZE = 6; // リクエストキュー上限

	/**
	 * Volatile because setRequest, isEndState and isErrorState read it from other threads while
	 * run writes it. END is set in run's finally block, and from then on setRequest refuses every
	 * request.
	 */
	private volatile ProcState _procState; // スレッド状態
	private boolean _transmitting; //通信中フラグ

	//プロパティ
	private LinkedList<GPNetworkRequest> _requestDeque; // リクエストLinkedList
	/**
	 * Volatile because endRequest sets it from another thread; run checks it before each request
	 * and while waiting, and setRequest and isEndState treat it the same as the END state.
	 */
	private volatile boolean _endRequest; //	スレッド全終了リクエストフラグ

	/**
	 * The request run is working on; viewErrorDialog and the dialog requests it builds read it,
	 * and run clears it to null before each dequeue.
	 */
	private GPNetworkRequest _doingRequest; // 実行中リクエスト
	/**
	 * Counts consecutive automatic retries after connection or parse errors; reset to 0 on success
	 * and each time an error dialog is shown.
	 */
	private int _autoRetryCount; // 自動リトライ回数
	/**
	 * Counts error dialogs shown since the last success and is reset only on success;
	 * checkUserRetry stops offering retry once it reaches USER_RETRY_MAX_COUNT.
	 */
	private int _userRetryCount;

	/**
	 * Used only for POST connect and read timeouts in executeHTTP; GET requests set no timeout of
	 * their own.
	 */
	private static final int DEFAULT_TIMEOUT = 5000; // デフォルトタイムアウト

	/**
	 * With three automatic retries waiting 1, 2 and 4 seconds, a request that keeps failing to
	 * connect is tried four times, with about seven seconds of waiting, before the error dialog
	 * appears.
	 */
	private static final int AUTO_RETRY_MAX_COUNT = 3; // 自動リトライ上限回数
	private static final int USER_RETRY_MAX_COUNT = 3; // ユーザーリトライ上限回数

	/**
	 * Starts as null; updated from each accepted response whose header carries a non-empty s_code,
	 * and written into the next outgoing body by replaceScodeOfPostdata.
	 */
	private String _scode; // SERVER引継ぎ用S_CODE(SERVER→CLIENT返却値)
	static final String TMP_SCODE = "@S_CODE@";

	/**
	 * Parses the server's time text in calcCorrectTime.
	 */
	protected SimpleDateFormat _dtFormatter;

	/**
	 * Receives responses and error hooks, and supplies the activity used by dialogs, intents and
	 * file paths.
	 */
	protected GPController _controller;

	/** コンストラクタ */
	public GPNetwork(GPController controller) {
		this._dtFormatter = GPDateUtil.getDateFormatter();
		this._controller = controller;
		this._requestDeque = new LinkedList<GPNetworkRequest>();
		this._procState = ProcState.INIT;
		this._autoRetryCount = 0;
		this._userRetryCount = 0;
		this._transmitting = false;
		this._endRequest = false;
		// Read once here; updateTargetServer rereads it, and executeHTTP uses it to decide whether
		// to verify response hashes.
		this._targetServer = new GPIniStorage().getServer();
		this._netLook = false;
	}


	/**
	 * 送信時フィルター処理
	 * @param sendUnicode 送信内容
	 * @return フィルタ処理後byte列
	 */
	abstract byte[] filterAtSend(String sendUnicode);

	/**
	 * 受信時フィルター処理
	 * @param recvBuf 受信内容(バイト列)
	 * @return フィルタ処理後文字列表記
	 */
	abstract String filterAtRecv(byte[] recvBuf);

	/**
	 * リクエストの実行
	 * @param request リクエスト
	 * @return 成否(true=成功/false=失敗)
	 */
	abstract boolean executeRequest(GPNetworkRequest request);

	/**
	 * リクエストからReqType取得
	 * @param request リクエスト
	 * @return ReqType
	 */
	abstract ReqType getReqType(GPNetworkRequest request);

	/**
	 * リクエストがダイアログを表示すべきタイプか判別
	 * @param request リクエスト
	 * @return リクエストに対応したダイアログ表示要否
	 */
	private boolean isTransmittingDialog(GPNetworkRequest request) {
		// The controller decides per ReqType whether the in-progress dialog is shown, so
		// subclasses affect it only through getReqType.
		return _controller.isTransmittingDialog(getReqType(request));
	}

	/**
	 * サーバー側から返却された時刻とアプリの現時刻の差(サーバー時刻-アプリ時刻)
	 *
	 */
	protected long calcCorrectTime(String respTime) {
		// アプリの現時刻
		long nowTime = System.currentTimeMillis();
		// サーバーからの取得時刻（基準）
		long baseTime = nowTime;

		try {
			// If parsing fails, baseTime keeps the app's own time, so the correction comes out as
			// 0.
			baseTime = GPDateUtil.getDate(respTime, _dtFormatter).getTime();
		} catch (ParseException e) {
			LogUtil.e(getClass().getSimpleName(), "時刻解析エラー発生", e);
		}

		// For example, a server time 5000 ms ahead of the device gives +5000; a negative value
		// means the device clock runs ahead of the server.
		long diff = baseTime - nowTime;
		LogUtil.d(getClass().getSimpleName(), "補正時間(srv-app):" + diff);
		return diff;
	}

	/**
	 * Factory methods like this one are implemented by subclasses; each builds a request that
	 * carries the listener for its response and the caller's parameters, ready to pass to
	 * setRequest.
	 */
	public abstract GPNetworkRequest creGetResourceReq(
			GPNetworkListenerIF listener, String[] paramList);

	public abstract GPNetworkRequest creGetAvatarReq(
			GPNetworkListenerIF listener, String[] paramList);

	public abstract GPNetworkRequest creGetCDNResourceReq(
			GPNetworkListenerIF listener, String[] paramList);

	/** プレイ終了リクエスト作成 */
	public abstract GPNetworkRequest creUseItemEndReq(GPNetworkListenerIF listener, String[] paramList);

	/** プレイ清算リクエスト作成 */
	public abstract GPNetworkRequest creUseItemReq(GPNetworkListenerIF listener, String[] paramList);

	/** プレイ清算リクエスト作成(FIX) */
	public abstract GPNetworkRequest creUseItemFixReq(GPNetworkListenerIF listener, String[] paramList, GPSequence paramSequence);

	/** 時代周回確認リクエスト作成 */
	public abstract GPNetworkRequest creGetCaseInfoReq(GPNetworkListenerIF listener, String[] paramList);

	/** 広告情報配信リクエスト作成 */
	public abstract GPNetworkRequest creGetAdvDataReq(GPNetworkListenerIF listener, String[] paramList);

	/** ゲーム開始リクエスト作成 */
	public abstract GPNetworkRequest crePlayingReq(GPNetworkListenerIF listener, String[] paramList);

	/**システム環境作成*/
	public abstract GPNetworkRequest creCertReq(GPNetworkListenerIF listener, String[] paramList);

	/**アプリ終了時のリクエスト作成*/
	public abstract GPNetworkRequest creShutdownReq(GPNetworkListenerIF listener, String[] paramList);

	public abstract GPNetworkRequest creGetItemIconResourceReq(GPNetworkListenerIF listener, String[] paramList);

	public abstract GPNetworkRequest creGetUsingItemListReq(GPNetworkListenerIF listener, String[] params);

	public abstract GPNetworkRequest creGetMyrecoReq(GPNetworkListenerIF listener, String[] params);

	/**
	 * The FIX variants, here and for use-item, also take a GPSequence alongside the parameters.
	 */
	public abstract GPNetworkRequest creBuyFixReq(GPNetworkListenerIF listener, String[] params, GPSequence paramSequence);

	public abstract GPNetworkRequest creBuyReq(GPNetworkListenerIF listener, String[] params);

	/**
	 * setRequest keeps at most one RESUME request waiting in the queue.
	 */
	public abstract GPNetworkRequest creResumeReq(GPNetworkListenerIF listener, String[] params);

	/** GET用リクエスト作成 */
	public GPNetworkRequest creUriGetReq(GPNetworkListenerIF listener, String[] paramList) {
		// Only the first element is read, as the URL; any other parameters are ignored.
		String url = paramList[0];
		GPNetworkRequest req = new GPNetworkRequestGet(listener,_controller, url);
		// The type is set here rather than in a subclass, so this factory always yields a
		// GPNetworkRequestGet of type URI_GET.
		req.setReqType(ReqType.URI_GET);
		return req;
	}

	public abstract GPNetworkRequest creGetCarryItemListReq(GPNetworkListenerIF listener, String[] paramList);

	/**
	 * 現在実行中のリクエストデータのコピーを作成し、キューの先頭に追加する
	 * @param req 実行中リクエスト
	 */
	private synchronized void addRetryRequest(GPNetworkRequest req) {
		// コピー内容の変更
		GPNetworkRequest copyReq = req.onRetry();
		// The request that runs again is whatever onRetry returns. It goes to the front so it runs
		// before anything queued while the original was failing.
		LogUtil.d(getClass().getSimpleName(), "リトライオブジェクト ifid=" + copyReq.getIfId() +"," + copyReq);
		// 一番先頭に追加
		_requestDeque.addFirst(copyReq);
		this.notifyAll();
		return;
	}

	/**
	 * ユーザーリトライ処理込みのエラーダイアログ表示
	 * @param notifyMode
	 * @return
	 */
	private boolean viewErrorDialog(boolean notifyMode) {
		//エラーポップアップ表示時に設定
		_controller.onOpenNetworkErrorPopup("nw_error");
		// まず選択を未選択に
		_dialogSelect = DialogSelect.NONE;
		// ボタンを出すか決める
		final boolean offerRetry = checkUserRetry(_doingRequest, notifyMode);

		// ダイアログ表示
		GPDialogViewRequest dialogRequest = notifyMode ?
				android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
				&& _controller.getActivity().isInPictureInPictureMode() ? new  GPDialogViewRequest(){
			// The four branches differ by mode and picture-in-picture state (API 30 and later). In
			// picture-in-picture the retry button is never offered, whatever checkUserRetry said.
			// Every branch reports dialog ID 8 except a non-notify dialog outside
			// picture-in-picture, which reports 9.
			public int createDialogID() {
				this.doingRequest = _doingRequest;
				this.userRetry = false;
				return 8;
			}
		}:
				new  GPDialogViewRequest(){
			public int createDialogID() {
				this.doingRequest = _doingRequest;
				this.userRetry = offerRetry;
				return 8;
			}
		} :
			android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
			&& _controller.getActivity().isInPictureInPictureMode() ?	new  GPDialogViewRequest(){
				public int createDialogID() {
					this.doingRequest = _doingRequest;
					this.userRetry = false;
					return 8;
				}
				}
				:
					new  GPDialogViewRequest(){
				public int createDialogID() {
					this.doingRequest = _doingRequest;
					this.userRetry = offerRetry;
					return 9;
				}
			};

		// The result is read right after view returns, so it counts as a retry only if
		// onDialogClick has already stored RETRY in _dialogSelect. Any other choice, or none,
		// gives false.
		GPDialogViewUtil.view(dialogRequest, _controller);

		// リトライ選択なら、ここでtrueを返す
		return (_dialogSelect == DialogSelect.RETRY);
	}

	/**
	 * ユーザーリトライ判定
	 * @param request リクエスト
	 * @param notifyMode 通知モード
	 */
	private boolean checkUserRetry(GPNetworkRequest request, boolean notifyMode) {
		// リトライボタン の表示フラグ
		boolean retry = notifyMode;
		if(!retry) {
			// For server-response errors the button is offered only when the header's if_result is
			// 101; notify-mode errors, reached after automatic retries run out, start with it
			// offered.
			String err = getKVmapFromSrvRespdata(request.getResponseData()).get("if_result");
			if(err.equals("101")) {
				retry = true;
			}
		}

		// run increments the counter only after this check, so counts 0, 1 and 2 can still offer
		// retry, and the fourth dialog in a row never does.
		if(_userRetryCount >= USER_RETRY_MAX_COUNT) {
			retry = false;
		}
		return retry;
	}

	/** 一時選択値 */
	private DialogSelect _dialogSelect;
	/** 通信行動時の選択肢 */
	public enum DialogSelect {
		/**
		 * NONE is the reset value viewErrorDialog sets before showing a dialog; the other values
		 * come from the dialog buttons and are acted on in onDialogClick.
		 */
		NONE, RETRY, SITE, SITE_ON_INNER_ERR,EXIT,HALL_START
	}

	/** スレッド終了要求 */
	public synchronized void endRequest() {
		// Checked at the top of the run loop and while waiting for work, which this wakes.
		_endRequest = true;
		this.notifyAll();
	}

	/** 状態種別 */
	private enum ProcState {
		/**
		 * INIT until run starts, NORMAL after a success, ERROR while a failure is being handled,
		 * END once run has exited by any path.
		 */
		INIT,
		NORMAL,
		ERROR,
		END,
	}

	/** HTTP接続先サーバー種別 */
	protected int _targetServer;

	/**
	 * リクエスト実行(GET)
	 */
	protected boolean exeReqUriGet(GPNetworkRequest request) {
		LogUtil.i(getClass().getSimpleName(), "GET通信開始,");
		// No body, file name or headers are passed, so the whole response body comes back as
		// bytes, or null on any HTTP failure.
		byte[] clientRecvBuf = executeHTTP(request.getUrl(), "GET", null, null, null);
		request.setResponseData(clientRecvBuf);		// レスポンスをリクエストにセットし、成否をチェック
		// Success means only that a body arrived; its content is not inspected here.
		return clientRecvBuf != null;

	}

	/**
	 * スレッド本体
	 */
	@Override
	public void run() {
		// Names the thread after the concrete subclass so it can be told apart from other threads.
		this.setName(this.getClass().getSimpleName());
		_procState = ProcState.NORMAL;
		GPNetworkRequest tmpRequest = null;
		GPDialogViewRequest dialogRequest = null; // 通信中ダイアログ表示リクエスト保持
		try {
			// The loop returns when endRequest has been called or a wait is interrupted. It breaks
			// after a successful SHUTDOWN or BREAK, a declined retry or an interrupted retry wait.
			// On every path finally marks the state END.
			while(!Thread.interrupted()){
				if(_endRequest){
					return;
				}
				// リクエストのロック取得とリクエスト取得
				this._doingRequest = null;
				// Dequeues under the same monitor that setRequest uses; wait releases it so
				// callers can add work and notify.
				synchronized(this){
					// リクエストが積まれるまで待つ
					while(this._requestDeque.size() <= 0){
						if(_endRequest){
							return;
						}
						try {
							this.wait();
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							LogUtil.i(getClass().getSimpleName(), "スレッドキャンセル", e);
							return;
						}
					}
					// リクエスト取得
					tmpRequest = this._requestDeque.remove();
					this._doingRequest = tmpRequest;
				}
				// NOPは結果をそのまま返す
				if( tmpRequest.getReqType() == ReqType.NOP ) {
					_controller.onResponseHook(_doingRequest);
					continue;
				}
				// ダイアログ表示
				if( isTransmittingDialog(_doingRequest) && dialogRequest == null ) {
					dialogRequest = viewTransmittingDialog();	// 非同期で表示される
					// ダイアログが表示し終わるまで
					while(dialogRequest.dialogID == 0 ) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							LogUtil.i(getClass().getSimpleName(), "スレッドキャンセル", e);
							return;
						}
					}
				}

				// リクエスト実行
				boolean rcvdSvrData = executeRequest(_doingRequest);

				boolean needRetry = false;
				ResultDetail resultDetail = ResultDetail.RESP_OK;
				// No response bytes gives CONN_ERR. A response whose header if_result is 000 means
				// the transport worked but executeRequest still failed, so PARSE_ERR. Any other
				// response gives RESP_ERR.
				if (!rcvdSvrData) {
					// レスポンス未受信なら、ネットワークエラー
					if (_doingRequest.getResponseData() == null) {
						resultDetail = ResultDetail.CONN_ERR;
					}
					// if_resultが正常なのに失敗した場合は解析エラー
					else if(isIfResultOk(_doingRequest.getResponseData())) {
						resultDetail = ResultDetail.PARSE_ERR;
					}
					else {
						resultDetail = ResultDetail.RESP_ERR;
					}
				}
				// 通信中ダイアログ非表示
				if( dialogRequest != null && (resultDetail != ResultDetail.CONN_ERR || _autoRetryCount >= AUTO_RETRY_MAX_COUNT) ) {
					// USE_ITEMの場合は、ここでダイアログを消さない
					if( getReqType(_doingRequest) != ReqType.USE_ITEM ) {
						// During automatic connection retries the dialog stays open. It is
						// dismissed on any other outcome or once retries run out, except after
						// USE_ITEM, which leaves it open until a later non-USE_ITEM request meets
						// this condition.
						dialogRequest.onDismiss(_controller.getActivity());
						dialogRequest = null;
					}
				}
				// Success resets both retry counters before the response hook runs.
				if(resultDetail == ResultDetail.RESP_OK) {
					//クライアントエラー、サーバーエラー、無し
					_procState = ProcState.NORMAL;
					// 変数クリア
					_autoRetryCount = 0;
					_userRetryCount = 0;

					// 受信レスポンス処理
					_controller.onResponseHook(_doingRequest);

					// スレッド全終了リクエストのチェック
					if (getReqType(_doingRequest) == ReqType.SHUTDOWN || getReqType(_doingRequest) == ReqType.BREAK) {
						// A successful SHUTDOWN or BREAK stops the loop; any requests still queued
						// are not processed.
						LogUtil.d(getClass().getSimpleName(), "終了遷移の通信を検出");
						break;
					}
				}
				else {
					// エラー時リトライ処理
					_procState = ProcState.ERROR;

					// A server-response error goes straight to the error dialog, with no automatic
					// retry.
					if( resultDetail == ResultDetail.RESP_ERR ) {
						needRetry = viewErrorDialog(false);
						_userRetryCount++;
						_autoRetryCount = 0;
					}
					else{
						// Connection and parse errors share this path and are retried
						// automatically up to three times.
						if (_autoRetryCount < AUTO_RETRY_MAX_COUNT) {
							// 自動リトライ間隔
							_autoRetryCount++;
							int waitSeconds = 1 << (_autoRetryCount - 1); // 間隔1秒→2秒→4秒
							try {
								LogUtil.d(getClass().getSimpleName(), "自動リトライ間隔待ち : " + waitSeconds);
								Thread.sleep(waitSeconds * 1000);
								needRetry = true;
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
								LogUtil.i(getClass().getSimpleName(), "スレッドキャンセル", e);
								// Interrupted during the back-off wait: leave the loop without
								// retrying.
								break;
							}
						}
						else {
							// Automatic retries are used up, so show the dialog in notify mode,
							// where retry is offered unless the user limit has been reached.
							needRetry = viewErrorDialog(true);
							_userRetryCount++;
							_autoRetryCount = 0;
						}

					}
					if (needRetry) {
						LogUtil.d(getClass().getSimpleName(), "リトライ実施する auto:" + _autoRetryCount + ", user:" + _userRetryCount);
						// The counters are kept, so a further failure continues the back-off
						// sequence or the user count.
						addRetryRequest(_doingRequest);
						// Only a retry chosen in the dialog, with the automatic counter at 0 and
						// at least one dialog shown, tells the controller that the popup closed;
						// automatic retries leave the counter above 0.
						if(_userRetryCount > 0 && _autoRetryCount == 0 ) {
							_controller.onCloseNetworkErrorPopupByRetry();
						}
					}
					else {
						LogUtil.d(getClass().getSimpleName(), "リトライ実施せず");
						// Ending the loop sets END in finally, after which setRequest refuses new
						// requests.
						break;
					}
				}
			}
		}
		catch(Exception e){
			LogUtil.e(getClass().getSimpleName(), "リクエスト処理で例外発生", e);
			// With log saving enabled, the exception text is written to error999.txt in the app's
			// external Documents directory, replacing any earlier file; failures while writing are
			// ignored.
			if(GPInfoStorage.isLogSave ) {	// logファイル出力時は無条件で実施
				GPIniStorage gpIniStorage = new GPIniStorage();
				File file999 = new File("");
				String path = _controller.getActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() +"/error999.txt";
				file999 = new File(path);
				try {
					// ファイル出力ストリーム
					FileOutputStream fileOutputStream = new FileOutputStream(file999);
					// ストリームライター
					OutputStreamWriter outputstreamwriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
					// テキストライター
					BufferedWriter bw = new BufferedWriter(outputstreamwriter );
					// 書き込み
					bw.write(this.getClass().getSimpleName() + " リクエスト処理で例外発生 :" + e);
					bw.flush();
					bw.close();

				} catch (Exception ex) {
				}
			}

			// Any unexpected exception ends the thread and asks the controller to show its
			// internal error dialog.
			_controller.viewInternalErrorDialog(true);

		}
		finally{
			// Thread.interrupted also clears the interrupt flag as it checks it.
			if(Thread.interrupted()){
				LogUtil.i(getClass().getSimpleName(), "スレッドキャンセル");
			}
			_procState = ProcState.END;
			LogUtil.d(getClass().getSimpleName(), "スレッド終了");
		}
	}

	/** リクエスト種別 */
	public enum ReqType {
		/** システム環境設定 */
		CERTIFICATE,
		/** 時代情報取得 */
		GET_CASE_INFO,
		/** 広告データ取得 */
		GET_ADV_DATA,
		/** URIGETリクエスト */
		URI_GET,
		/** シャットダウンリクエスト */
		SHUTDOWN,
		/** プレイ開始 */
		PLAYING,
		/** プレイ終了 */
		BREAK,
		/** 使用中リスト取得 */
		GET_USING_ITEM_LIST,
		/** 所持アイテムリスト取得 */
		GET_CARRY_ITEM_LIST,
		/** アイテム使用処理 */
		USE_ITEM,
		/** アイテム使用処理(FIX) */
		USE_ITEM_FIX,
		/** アイテム使用終了処理 */
		USE_ITEM_END,
		/** 購入 */
		BUY,
		/** 購入(FIX) */
		BUY_FIX,
		/** レジューム */
		RESUME,
		/** リソース取得 */
		GET_RESOURCE,
		/** AVATAR取得 */
		GET_AVATAR,
		/** CDNリソース取得 */
		GET_CDNRESOURCE,
		/** アイテムアイコンリソース取得  */
		GET_ITEM_ICON_RESOURCE,
		/** アプリ内コンテンツ取得 **/
		GET_MYRECO,
		/** クライアント側のみで行う処理 */
		NOP
	}

	/** マルチキュー又はリクエストの追加 */
	public boolean setRequest(GPNetworkRequest request) {
		// Null is rejected. The end-state check below runs before the lock is taken, and it
		// refuses requests once the thread has ended or an end has been requested.
		if(request == null) {
			return false;
		}
		// 通信不可
		if( _procState == ProcState.END || _endRequest ) {
			LogUtil.d(GPNetwork.class.getSimpleName(), "ネットワークスレッドは終了しています. "+request);
			return false;
		}
		LogUtil.d("イベント","リクエストの設定:" + request._if_id);
		synchronized(this) {
			// キューサイズをチェック
			if(_requestDeque.size() >= QUEUE_SIZE) {
				// With six requests already queued, new ones are rejected with false rather than
				// waiting for space.
				LogUtil.e(GPNetwork.class.getSimpleName(), "リクエストキューが一杯のためリクエストを拒否. "+request);
				return false;
			}
			// Only one RESUME may wait in the queue; a RESUME that is already running is not
			// counted.
			if( request.getReqType() == ReqType.RESUME ) {
				// RESUMEリクエストは1つしか貯めない
				Iterator<GPNetworkRequest> iter = _requestDeque.iterator();
				while (iter.hasNext()) {
					GPNetworkRequest check = iter.next();
					if( check.getReqType() == ReqType.RESUME ) {
						LogUtil.d(GPNetwork.class.getSimpleName(), "レジューム通信要求済み");
						return false;
					}
				}
			}
			_requestDeque.add(request);
			// Wakes run if it is blocked waiting for work.
			this.notifyAll();
		}
		return true;
	}

	protected String replaceScodeOfPostdata(String postData){
		int sCodeIdx = postData.indexOf("\"s_code\":" + "\"" + TMP_SCODE +"\"" );
		if(sCodeIdx != -1) {
			// 送信データに含まれるs_codeを置換
			StringBuffer repPostData = new StringBuffer();
			repPostData.append(postData.substring(0, sCodeIdx))
			.append("\"s_code" + "\":" + "\"")
			.append(_scode + "\"")
			.append(postData.substring(sCodeIdx + ("\"s_code\":" + "\"" + GPNetwork.TMP_SCODE +"\"").length()));
			return repPostData.toString();
		}
		else {
			return postData;
		}
	}
	/**
	 * SERVER間通信
	 * @param url
	 * @return
	 */
	protected byte[] transmit(String url, String sendData) {

		// 特定文字列を_scodeに置換
		sendData = replaceScodeOfPostdata(sendData);
		LogUtil.i(getClass().getSimpleName(), "-- SERVER REQUEST DATA --");
		LogUtil.i(getClass().getSimpleName(), sendData);

		// -------------------------------------------------------------------------------------------
		// 送信
		// -------------------------------------------------------------------------------------------
		byte[] sendBuf = filterAtSend(sendData);
		// A null from filterAtSend aborts before any connection is opened.
		if(sendBuf == null) {
			LogUtil.e(getClass().getSimpleName(), "送信時フィルター処理失敗エラー");
			return null;
		}

		byte[] clientRecvBuf = null;

		String serverRecvCode = null;
		boolean respError = false;
		String sCode = null;
		String hash;
		try {
			// The hash is taken over the substituted plain text, not the filtered bytes that are
			// sent, and travels in the X-GPA-HASH header; if hashing throws, the call returns
			// null.
			hash = GPNetworkCrypt.hash(sendData) ;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		Pair hashHeader = new Pair("X-GPA-HASH", hash);

		Pair[] headers = new Pair[1];
		headers[0] = hashHeader;

		// executeHTTP already returns null for a non-200 status, a short read or a hash mismatch,
		// so null here covers every transport failure.
		clientRecvBuf = executeHTTP(url, "POST", sendBuf, null, headers);
		if(clientRecvBuf != null) {
			String recvText = filterAtRecv(clientRecvBuf);
			if(recvText == null) {
				LogUtil.e(getClass().getSimpleName(), "受信時フィルター処理失敗エラー");
				return null;
			}
			// The filtered text is turned back into bytes with the platform default charset; these
			// bytes are what the caller and the header parsers see.
			clientRecvBuf = recvText.getBytes();
			serverRecvCode = getHeaderValueFromSrvRespdata("if_result",clientRecvBuf);
			sCode = getHeaderValueFromSrvRespdata("s_code", clientRecvBuf);
			// Both if_result and s_code are required, with one exception: an error reply whose
			// if_result is present and not 000, and whose s_code key is absent, is passed through.
			// For example, if_result 102 without s_code is returned, while if_result 000 without
			// s_code, or any reply without if_result, gives null.
			if(serverRecvCode == null ||serverRecvCode.length() == 0 || sCode == null || sCode.length() == 0) {
				LogUtil.e(getClass().getSimpleName(), "簡易受信エラー");
				// エラーのif_resultがあってs_codeが無い場合は、レスポンスをそのまま返却する
				if(serverRecvCode!= null && serverRecvCode.length() > 0 && !serverRecvCode.equals("000") && sCode == null) {
					LogUtil.d(getClass().getSimpleName(), "if_result有り（サーバエラー）, s_code送信なし");
				}
				else {
					respError = true;
				}
			}
		}
		else {
			LogUtil.e(getClass().getSimpleName(), "buf null");
			respError = true;
		}

		LogUtil.i(getClass().getSimpleName(), "-- SERVER RESPONSE DATA --");
		if(clientRecvBuf != null) {
			// Every flattened pair is logged, even when the response is about to be rejected.
			ArrayList<String[]> result = getKVlistFromSrvRespdata(clientRecvBuf);
			for(String [] str : result) {
				StringBuffer outMsg = new StringBuffer().append(str[0] + ":" + "[" + str[1] + "]");
				LogUtil.i(this.getClass().getSimpleName(), outMsg.toString());
			}
		}
		if(respError) {
			LogUtil.e(getClass().getSimpleName(), "サーバレスポンス受信エラー");
			return null;
		}
		// _scode changes only for a non-empty s_code, so a passed-through error reply keeps the
		// previous value for the next request.
		if(sCode != null && sCode.length() > 0) {
			_scode = sCode;
		}
		return clientRecvBuf;
	}

	/**
	 * Performs one HTTPS request and returns the body, or null on any failure or exception. When a
	 * GET has a fileName, the body goes to that file and a 4-byte size is returned instead.
	 * _transmitting is true for the duration of the call.
	 */
	protected byte[] executeHTTP(String url, String method, byte[] postData, String fileName, Pair<String, String>[] headers) {

		HttpsURLConnection conn = null;
		byte[] ret = null;
		try {
			LogUtil.i(getClass().getSimpleName(), "HTTP START(" + method +")" + url);
			_transmitting = true;
			// Plain http URLs are upgraded to https, which the cast to HttpsURLConnection depends
			// on.
			String sslUrl = url.replace("http://", "https://");
			URL urlObj = new URL(sslUrl);
			conn = (HttpsURLConnection)urlObj.openConnection();
			// Caller headers are applied first, so the fixed Accept, Content-Type and User-Agent
			// values set below replace any caller value with the same name.
			if(headers != null) {
				for(Pair<String, String> header : headers) {
					conn.setRequestProperty(header.first, header.second);
					LogUtil.d(getClass().getSimpleName(), "Request header:" + header.first+ " = " +header.second);
				}
			}
			if ("GET".equals(method)) {
				conn.setRequestMethod("GET");
				conn.setRequestProperty("User-Agent", GPSysStorage.userAgent);
			} else {
				// POST
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Accept", "application/json");
				conn.setRequestProperty("Content-Type", "application/json");
				// POST uses DEFAULT_TIMEOUT (5000 ms) for both connect and read.
				conn.setConnectTimeout(DEFAULT_TIMEOUT);
				conn.setReadTimeout(DEFAULT_TIMEOUT);
			}
			conn.connect();

			// HTTP送信処理
			if ("POST".equals(method)) {
				// POST requires non-null postData, since ByteArrayInputStream throws on null and
				// the catch then turns the call into a null result.
				ByteArrayInputStream bais = new ByteArrayInputStream(postData);
				int writeLen = GPFileUtil.writeOutputStream(bais, conn.getOutputStream());
				LogUtil.d(getClass().getSimpleName(), "sent postdata:"+ writeLen);
			}

			// HTTP受信
			int statusCode = conn.getResponseCode();
			int length = 0;
			int readLen = 0;
			// Any status other than 200 leaves ret null, so redirects and partial content count as
			// failures.
			if (statusCode != HttpURLConnection.HTTP_OK) {
				LogUtil.e(getClass().getSimpleName(), " HTTPステータスコードNG:"+statusCode);
			}
			else {
				length = conn.getContentLength();
				LogUtil.d(getClass().getSimpleName(), "receiving data:" + length);

				if ("GET".equals(method) && fileName != null && fileName.length() > 0) {
					// The byte count is packed little-endian into four bytes; for example, 300
					// bytes (0x12C) become {0x2C, 0x01, 0x00, 0x00}.
					readLen = GPFileUtil.openFileOutput(fileName, conn.getInputStream(), _controller.getActivity());
					// 戻り値として受信サイズを入れる
					ret = new byte[]{ (byte)((readLen      ) & 0xff),
							(byte)((readLen >>  8) & 0xff),
							(byte)((readLen >> 16) & 0xff),
							(byte)((readLen >> 24) & 0xff)};
				} else {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					readLen = GPFileUtil.writeOutputStream(conn.getInputStream(), baos);
					ret = baos.toByteArray();
					if ("POST".equals(method)) {
						// Only POST bodies are hash-checked: the body, decoded as UTF-8, goes
						// through GPNetworkCrypt.hash and is compared with the server's X-GPA-HASH
						// header, and a missing or different value rejects it. Target servers 4
						// and 5 skip the check.
						if(_targetServer == 4 ||
								_targetServer == 5) {
							// スタブ接続時はハッシュ値をチェックしない
							LogUtil.d(getClass().getSimpleName(), "スタブの為未チェック");
						}
						else {
							// ハッシュ値チェック
							String serverHash = conn.getHeaderField("X-GPA-HASH");
							if(serverHash == null) {
								LogUtil.e(getClass().getSimpleName(), "ハッシュ値取得不可 result:" + filterAtRecv(ret));
								ret = null;
							}
							else {
								if(ret != null) {
									String utf8 = new String(ret,"UTF-8");
									String clientHash = GPNetworkCrypt.hash(utf8) ;
									if(clientHash.equals(serverHash)) {
										LogUtil.d(getClass().getSimpleName(), "ハッシュ値一致！！！！！");
									}
									else {
										LogUtil.e(getClass().getSimpleName(), "ハッシュ値不一致");
										LogUtil.e(getClass().getSimpleName(), "Hash(server):" + serverHash);
										LogUtil.e(getClass().getSimpleName(), "Hash(client):" + clientHash);
										ret = null;
									}
								}
							}
						}
					}
				}
			}
			conn.disconnect();
			// A known Content-Length larger than the bytes read also rejects the result; a length
			// of -1 (unknown) or 0 skips this check.
			if(ret == null || (length > 0 && readLen < length)) {
				ret = null;
			}
		} catch(Exception e) {
			LogUtil.e(getClass().getSimpleName(), "HTTP通信実行時に例外発生", e);
			ret = null;
		}
		finally {
			// Reset on every exit path, so an exception cannot leave isTransmitting reporting
			// true.
			_transmitting = false;
			if(conn != null) {
				try {	conn.disconnect();	} catch(Exception e) {	}
			}
		}
		return ret;
	}

	/**
	 * Rereads the target server from GPIniStorage so later POST hash checks follow the new
	 * setting.
	 */
	public void updateTargetServer() {
		this._targetServer = new GPIniStorage().getServer();
	}

	public void setNetLook(boolean netLook) {
		this._netLook = netLook;
	}

	public boolean isNetLook() {
		return _netLook;
	}

	protected boolean _netLook;		// eNET使用フラグ

	/**
	 * Becomes true as soon as endRequest is called, even while run is still finishing its current
	 * request.
	 */
	public boolean isEndState() {
		return (_procState == ProcState.END || _endRequest);
	}

	/**
	 * ERROR lasts from a failure until the next success or the end of the thread.
	 */
	public boolean isErrorState() {
		return (_procState == ProcState.ERROR);
	}

	/**
	 * Covers only the time spent inside executeHTTP, not dialogs or retry waits.
	 */
	public boolean isTransmitting() {
		return _transmitting;
	}

	// ダイアログ選択肢がセットされる
	public void onDialogClick(DialogSelect sel, final String url) {
		// The choice is stored first so viewErrorDialog can read it afterwards; RETRY needs
		// nothing more.
		_dialogSelect = sel;
		LogUtil.d(getClass().getSimpleName(), "ダイアログ選択値：" + _dialogSelect);
		switch(_dialogSelect) {
		case RETRY:
			break;
		case SITE:
			// SITE opens the URL in an external viewer and then finishes the activity.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			_controller.getActivity().startActivity(intent);
			_controller.getActivity().finish();
			break;
		case SITE_ON_INNER_ERR:
			// SITE_ON_INNER_ERR and HALL_START both start the hall with an empty argument; the url
			// is not used for them.
			_controller.gpHall.startHall(_controller.getActivity(), "");
			break;
		case HALL_START:
			_controller.gpHall.startHall(_controller.getActivity(), "");
			break;
		case EXIT:
		default:
			// EXIT, NONE and any other value finish the activity.
			_controller.getActivity().finish();
			break;
		}
	}

	/**
	 * Shows the in-progress dialog without blocking and returns the request, so run can poll its
	 * dialogID and later dismiss it; createDialogID returns 7.
	 */
	private GPDialogViewRequest viewTransmittingDialog() {
		GPDialogViewRequest dialogRequest = new  GPDialogViewRequest(){
			public int createDialogID() {
				return 7;
			}
		};
		GPDialogViewUtil.viewNonBlock(dialogRequest, _controller);
		return dialogRequest;
	}

	/**
	 * Builds the connection error dialog; every button passes id to GPMyDialog.onDismissDialog
	 * after recording its choice. The displayed error code is 402 when retry is offered and 403
	 * otherwise.
	 */
	public Dialog createConnErrorDialog(final boolean viewRetry,final int id) {
		StringBuffer sb = new StringBuffer();

		sb.append("エラーコード：");
		if(viewRetry) {
			//疎通テスト失敗のエラーメッセージ表示とリトライボタンを出す
			sb.append(String.valueOf(402));
		}
		else {
			// リトライボタンなし
			sb.append(String.valueOf(403));
		}

		sb.append("\n")
		.append("通信に失敗しました。電波の良いところで再度実行していただけますようお願いいたします。");

		final Dialog dialog = new GPCustomDialog(_controller.getActivity());

		// UIの拡大比率
		DisplayMetrics dm = new DisplayMetrics();
		_controller.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// All sizes are scaled against a 750-pixel-wide layout. For example, a 1080-pixel screen
		// gives 1.44, so a 15-pixel margin becomes 21 pixels and the dialog becomes 1080 pixels
		// wide.
		float ratio = dm.widthPixels / 750f;

		View titleView = _controller.getActivity().getLayoutInflater().inflate(R.layout.gpsdk_titleimage_dialog_view, null);
		Bitmap alertImage = BitmapFactory.decodeResource(_controller.getActivity().getResources(), R.drawable.gpsdk_14_211);
		LinearLayout.LayoutParams alertImageLP = new LinearLayout.LayoutParams((int)(alertImage.getWidth() * ratio),
				(int)(alertImage.getHeight() * ratio));
		alertImageLP.gravity = Gravity.CENTER;

		ImageView dialogTitle = (ImageView) titleView.findViewById(R.id.dialog_image_title);
		dialogTitle.setImageResource(R.drawable.gpsdk_14_211);
		dialogTitle.setLayoutParams(alertImageLP);

		TextView dialogMessage = (TextView) titleView.findViewById(R.id.dialog_image_msg);
		dialogMessage.setText(sb.toString());
		float baseTextSizeNotice = dialogMessage.getTextSize();
		// In picture-in-picture on API 30 and later the message shrinks to 0.6 of its scaled size;
		// for example, 40 px × 1.44 × 0.6 gives about 34.6 px.
		if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && _controller.getActivity().isInPictureInPictureMode() ) {
			dialogMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSizeNotice * ratio * 0.6f );
		}

		// 画像ボタン
		int buttonCount = 0 ;
		LinearLayout ll = new LinearLayout(_controller.getActivity());
		ll.setOrientation(LinearLayout.VERTICAL);
		if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if( _controller.getActivity().isInPictureInPictureMode())
				ll.setBackgroundResource(R.drawable.gpsdk_14_000_2);
			else
				ll.setBackgroundResource(R.drawable.gpsdk_14_000);
		}
		else {
			ll.setBackgroundResource(R.drawable.gpsdk_14_000);
		}
		ll.addView(titleView);

		LinearLayout btnLl = new LinearLayout(_controller.getActivity());
		btnLl.setOrientation(LinearLayout.HORIZONTAL);
		if(viewRetry) {
			buttonCount++;
			Button nextRetryBtn = new Button(_controller.getActivity());
			nextRetryBtn.setBackgroundResource(R.drawable.gpsdk_14_027);
			nextRetryBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					onDialogClick(DialogSelect.RETRY, null);
					GPMyDialog.onDismissDialog(id);
				}
			});
			Bitmap retryImage = BitmapFactory.decodeResource(_controller.getActivity().getResources(), R.drawable.gpsdk_14_027a);
			LinearLayout.LayoutParams retryLP = new LinearLayout.LayoutParams((int)(retryImage.getWidth() * ratio),
					(int)(retryImage.getHeight() * ratio));
			int padding = (int) (15 * ratio);
			retryLP.setMargins(padding, padding, padding, padding);
			nextRetryBtn.setLayoutParams(retryLP);

			btnLl.addView(nextRetryBtn);
		}

		// The site button appears only when SITE_URL is stored and non-empty. Its choice,
		// SITE_ON_INNER_ERR, starts the hall in onDialogClick rather than opening this URL.
		String siteUrl = GPPlayStorage.getIns().getStr(GPPlayS.SITE_URL);
		if (siteUrl != null && siteUrl.length() > 0) {
			buttonCount++;
			Button siteBtn = new Button(_controller.getActivity());
			siteBtn.setBackgroundResource(R.drawable.gpsdk_14_024);
			siteBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					onDialogClick(DialogSelect.SITE_ON_INNER_ERR, siteUrl);
					GPMyDialog.onDismissDialog(id);
				}
			});
			Bitmap siteImage = BitmapFactory.decodeResource(_controller.getActivity().getResources(), R.drawable.gpsdk_14_024a);
			LinearLayout.LayoutParams siteLP = new LinearLayout.LayoutParams((int)(siteImage.getWidth() * ratio),
					(int)(siteImage.getHeight() * ratio));
			int padding = (int) (15 * ratio);
			siteLP.setMargins(padding, padding, padding, padding);
			siteBtn.setLayoutParams(siteLP);
			btnLl.addView(siteBtn);
		}

		// ボタン：処理終了
		Button exitBtn = new Button(_controller.getActivity());
		exitBtn.setBackgroundResource(R.drawable.gpsdk_14_002);
		exitBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onDialogClick(DialogSelect.EXIT, null);
				GPMyDialog.onDismissDialog(id);
			}
		});
		Bitmap exitImage = BitmapFactory.decodeResource(_controller.getActivity().getResources(), R.drawable.gpsdk_14_002a);
		LinearLayout.LayoutParams exitLP = new LinearLayout.LayoutParams((int)(exitImage.getWidth() * ratio),
				(int)(exitImage.getHeight() * ratio));
		int padding = (int) (15 * ratio);
		exitLP.setMargins(padding, padding, padding, padding);
		exitLP.gravity = Gravity.CENTER;
		exitBtn.setLayoutParams(exitLP);

		LinearLayout.LayoutParams btnLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btnLP.gravity = Gravity.CENTER;
		// With at most one of the retry and site buttons, the exit button shares their row; with
		// both, it goes on its own centred row below.
		if(buttonCount < 2 ) {
			btnLl.addView(exitBtn);
			ll.addView(btnLl,btnLP);
		}
		else {
			ll.addView(btnLl, btnLP);
			ll.addView(exitBtn);
		}

		int dialogPadding = (int) (30 * ratio);
		ll.setPadding(dialogPadding, dialogPadding, dialogPadding, dialogPadding);

		// requestFeature has to be called before setContentView, as Android requires for window
		// features.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(ll, new LinearLayout.LayoutParams((int) (750 * ratio), LayoutParams.WRAP_CONTENT));

		return dialog;
	}

	/**
	 * Outcome categories computed in run: only RESP_OK counts as success, CONN_ERR and PARSE_ERR
	 * share the automatic retry path, and RESP_ERR goes straight to the error dialog.
	 */
	private enum ResultDetail{
		/** サーバーレスポンスが成功レスポンスだった場合 */
		RESP_OK,
		/** サーバーレスポンスエラー */
		RESP_ERR,
		/** ゲームサーバとの接続エラー */
		CONN_ERR,
		/** レスポンス解析エラー */
		PARSE_ERR,
	}



	/**
	 * Builds the dialog for an error reply from the flattened fields if_result, err_title, err_msg
	 * and err_url. Codes 001 and 100 show err_msg alone; other codes are prefixed to it. Buttons
	 * are retry when viewRetry is set, then, if err_url is non-empty, a site button for code 001
	 * or a hall button otherwise, then exit. Exit starts the hall for codes 100 to 102 and
	 * finishes the activity otherwise. Back cannot cancel the dialog.
	 */
	public Dialog createServRespErrorDialog(GPNetworkRequest request, boolean viewRetry, final int id) {
		HashMap<String, String> error = getKVmapFromSrvRespdata(request.getResponseData());
		final String code = error.get("if_result");
		final String title = error.get("err_title");
		String description = error.get("err_msg");
		final String url = error.get("err_url");

		if(!(code.equals("001") || code.equals("100"))) {
			StringBuffer msg = new StringBuffer();
			msg.append("エラーコード：").append(code)
			.append("\n").append(description);
			description = msg.toString();
		}

		final Dialog dialog = new GPCustomDialog(_controller.getActivity());

		// UIの拡大比率
		DisplayMetrics dm = new DisplayMetrics();
		_controller.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		float ratio = dm.widthPixels / 750f;

		View titleView = _controller.getActivity().getLayoutInflater().inflate(R.layout.gpsdk_titleimage_dialog_view, null);
		Bitmap alertImage = BitmapFactory.decodeResource(_controller.getActivity().getResources(), R.drawable.gpsdk_14_215);
		LinearLayout.LayoutParams alertImageLP = new LinearLayout.LayoutParams((int)(alertImage.getWidth() * ratio),
				(int)(alertImage.getHeight() * ratio));
		alertImageLP.gravity = Gravity.CENTER;

		ImageView dialogTitle = (ImageView) titleView.findViewById(R.id.dialog_image_title);
		dialogTitle.setImageResource(R.drawable.gpsdk_14_215);
		dialogTitle.setLayoutParams(alertImageLP);

		TextView dialogMessage = (TextView) titleView.findViewById(R.id.dialog_image_msg);
		dialogMessage.setText(title + "\n" + description);
		float baseTextSizeNotice = dialogMessage.getTextSize();
		if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && _controller.getActivity().isInPictureInPictureMode() ) {
			dialogMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSizeNotice * ratio * 0.6f );
		}

		// 画像ボタン
		LinearLayout ll = new LinearLayout(_controller.getActivity());
		ll.setOrientation(LinearLayout.VERTICAL);
		// Unlike the connection dialog, this one keeps the standard background even in
		// picture-in-picture.
		ll.setBackgroundResource(R.drawable.gpsdk_14_000);
		ll.addView(titleView);

		LinearLayout btnLl = new LinearLayout(_controller.getActivity());
		btnLl.setOrientation(LinearLayout.HORIZONTAL);
		if(viewRetry) {
			// ボタン：リトライ
			Button rtyBtn = new Button(_controller.getActivity());
			rtyBtn.setBackgroundResource(R.drawable.gpsdk_14_027);
			rtyBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					onDialogClick(DialogSelect.RETRY, null);
					GPMyDialog.onDismissDialog(id);
				}
			});
			Bitmap rtyImage = BitmapFactory.decodeResource(_controller.getActivity().getResources(), R.drawable.gpsdk_14_027a);
			LinearLayout.LayoutParams rtyLP = new LinearLayout.LayoutParams((int)(rtyImage.getWidth() * ratio),
					(int)(rtyImage.getHeight() * ratio));
			int padding = (int) (15 * ratio);
			rtyLP.setMargins(padding, padding, padding, padding);
			rtyBtn.setLayoutParams(rtyLP);

			btnLl.addView(rtyBtn);
		}

		if(url != null && url.length() > 0) {
			if(code.equals("001")){
				// コード001、かつ、ＵＲＬがある場合、サイト遷移ボタンを出す
				if(url.length() > 0) {
					Button toSiteBtn = new Button(_controller.getActivity());
					toSiteBtn.setBackgroundResource(R.drawable.gpsdk_14_025);
					toSiteBtn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							onDialogClick(DialogSelect.SITE, url);
							GPMyDialog.onDismissDialog(id);
						}
					});
					Bitmap toSiteImage = BitmapFactory.decodeResource(_controller.getActivity().getResources(), R.drawable.gpsdk_14_025a);
					LinearLayout.LayoutParams toSiteLP = new LinearLayout.LayoutParams((int)(toSiteImage.getWidth() * ratio),
							(int)(toSiteImage.getHeight() * ratio));
					int padding = (int) (15 * ratio);
					toSiteLP.setMargins(padding, padding, padding, padding);
					toSiteBtn.setLayoutParams(toSiteLP);

					btnLl.addView(toSiteBtn);
				}
			}
			else {
				//それ以外はホールへ戻る
				Button toHallBtn = new Button(_controller.getActivity());
				toHallBtn.setBackgroundResource(R.drawable.gpsdk_14_024);
				toHallBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						_controller.gpHall.startHall(_controller.getActivity(), "");
						GPMyDialog.onDismissDialog(id);
					}
				});
				Bitmap toHallImage = BitmapFactory.decodeResource(_controller.getActivity().getResources(), R.drawable.gpsdk_14_024a);
				LinearLayout.LayoutParams toHallLP = new LinearLayout.LayoutParams((int)(toHallImage.getWidth() * ratio),
						(int)(toHallImage.getHeight() * ratio));
				int padding = (int) (15 * ratio);
				toHallLP.setMargins(padding, padding, padding, padding);
				toHallBtn.setLayoutParams(toHallLP);

				btnLl.addView(toHallBtn);
			}
		}

		// ボタン：処理終了
		Button exitBtn = new Button(_controller.getActivity());
		exitBtn.setBackgroundResource(R.drawable.gpsdk_14_002);
		exitBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(code.equals("100") || code.equals("101") || code.equals("102")) {
					onDialogClick(DialogSelect.HALL_START, null);
				}
				else {
					onDialogClick(DialogSelect.EXIT, null);
				}
				GPMyDialog.onDismissDialog(id);
			}
		});
		Bitmap exitImage = BitmapFactory.decodeResource(_controller.getActivity().getResources(), R.drawable.gpsdk_14_002a);
		LinearLayout.LayoutParams exitLP = new LinearLayout.LayoutParams((int)(exitImage.getWidth() * ratio),
				(int)(exitImage.getHeight() * ratio));
		int padding = (int) (15 * ratio);
		exitLP.setMargins(padding, padding, padding, padding);
		exitBtn.setLayoutParams(exitLP);
		btnLl.addView(exitBtn);

		dialog.setCancelable(false);
		LinearLayout.LayoutParams btnLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btnLP.gravity = Gravity.CENTER;
		ll.addView(btnLl,btnLP);

		int dialogPadding = (int) (30 * ratio);
		ll.setPadding(dialogPadding, dialogPadding, dialogPadding, dialogPadding);


		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(ll, new LinearLayout.LayoutParams((int) (750 * ratio), LayoutParams.WRAP_CONTENT));

		return dialog;
	}

	/**
	 * Releases the dialog resources held by GPDialogViewUtil; the queue and thread state are left
	 * untouched.
	 */
	public void onFree() {
		// ダイアログのリソース解放
		GPDialogViewUtil.onFree();
	}

	/**
	 * サーバ側から返却された SRV_RESP_DATAデータの共通ヘッダから任意のkvpairを取得する<br/>
	 * @param tgtKey 取得対象キー
	 * @param srvRespData サーバー返却値データ
	 * @return キーに対応した値を返却(キーが無い場合はnull)
	 */
	public static String getHeaderValueFromSrvRespdata(String tgtKey, byte[] srvRespData) {
		String retVal = null;
		// The bytes are decoded with the platform default charset.
		String jsonText = new String(srvRespData);
		String header = null;
		try {
			JSONObject all = new JSONObject(jsonText);
			Iterator<String> it = all.keys();
			// Only the first "header" key is used. Without one, header stays null and the parse
			// below throws NullPointerException, caught with JSONException.
			while(it.hasNext()) {
				String key = it.next();
				String val = all.getString(key);
				String[] kv = new String[2];
				kv[0] = key; kv[1] = val;
				if(kv[0].equals("header")) {
					header = kv[1];
					break;
				}
			}
			// ヘッダから対象キーの値を取得
				JSONObject info = new JSONObject(header);
				Iterator<String> kvIt= info.keys();
				while(kvIt.hasNext()) {
					String infoKey = kvIt.next();
					String infoVal = info.getString(infoKey);
					String[] kv = new String[2];
					kv[0] = infoKey; kv[1] = infoVal;
					// Values are read with getString, so a JSON number such as 0 comes back as the
					// text "0"; a key missing from the header gives null.
					if(kv[0].equals(tgtKey)) {
						retVal = kv[1];
						break;
					}
				}
		} catch (JSONException | NullPointerException e) {
			Log.e("GPNetwork", "JSONError:" + e.toString());
			// On failure the header text found so far is returned: null when there was no header,
			// or the raw header text when it was found but could not be parsed as an object.
			retVal = header;
		}
		return retVal;
	}

	/**
	 * SRV_RESP_DATAデータをkvのListにして返却(通信時のみ用)
	 * @param srvRespData
	 * @return
	 */
	public static ArrayList<String[]> getKVlistFromSrvRespdata( byte[] srvRespData ) {
		// 戻り値
		ArrayList<String[]> retVal = new ArrayList<String[]>();
		String jsonText = new String(srvRespData);
		try {
			JSONObject all = new JSONObject(jsonText);
			Iterator<String> it = all.keys();
			while(it.hasNext()) {
				String key = it.next();
				String val = all.getString(key);
				String[] kv = new String[2];
				kv[0] = key; kv[1] = val;
				// The literal text null, which getString yields for JSON null, becomes an empty
				// string.
				if(kv[1].equals("null")) {
					kv[1] = "";
				}

				// Arrays under items, marquee or item_list are flattened object by object into
				// consecutive pairs, which is why getValueFromKVlist reads by position; for
				// example, [{"id":"1"},{"id":"2"}] adds (id,1) and then (id,2).
				if( kv[0].equals("items") || kv[0].equals("marquee")
					|| kv[0].equals("item_list") ) {
					JSONArray array = new JSONArray(kv[1]);
					JSONObject obj = null;
					for( int i = 0; i < array.length(); i++ ) {
						obj = array.getJSONObject(i);
						Iterator<String> keys = obj.keys();
						while(keys.hasNext()) {
							String k = keys.next();
							String v = obj.getString(k);
							String[] arr = new String[2];
							arr[0] = k; arr[1] = v;
							if(arr[1].equals("null")) {
								arr[1] = "";
							}
							retVal.add(arr);
						}
					}
				}
				else if( kv[0].equals("item_s") || kv[0].equals("header") ) {
					JSONObject obj = new JSONObject(kv[1]);
					Iterator<String> keys = obj.keys();
					while(keys.hasNext()) {
						String k = keys.next();
						String v = obj.getString(k);
						String[] arr = new String[2];
						arr[0] = k; arr[1] = v;
						if(arr[1].equals("null")) {
							arr[1] = "";
						}
						retVal.add(arr);
					}
				}
				else {
					retVal.add(kv);
				}
			}
		} catch (JSONException e) {
			// On malformed JSON the pairs collected before the error are still returned.
			Log.e("getKVlistFromSrvRespdata", "JSONError:" + e.toString());
		}
		return retVal;
	}

	/**
	 * SRV_RESP_DATAデータをkvのHashMapにして返却<br/>
	 * @param srvRespData サーバレスポンス
	 * @return responseMap	SRV_RESP_DATA(java.lang.String, java.lang.String)
	 */
	public static HashMap<String, String> getKVmapFromSrvRespdata( byte[] srvRespData ) {
		// 戻り値
		HashMap<String, String> retVal = new HashMap<String, String>();

		String jsonText = new String(srvRespData);
		String[] kv = null ;
		try {
			JSONObject all = new JSONObject(jsonText);
			Iterator<String> it = all.keys();
			while(it.hasNext()) {
				kv = null;
				String key = it.next();
				String val = all.getString(key);
				kv = new String[2];
				kv[0] = key; kv[1] = val;
				if(kv[1].equals("null")) {
					kv[1] = "";
				}

				// Objects under these keys are merged into the same map, so inner names can
				// overwrite outer ones and one another. For example,
				// {"header":{"if_result":"000"},"error":{"err_msg":"x"}} yields if_result=000 and
				// err_msg=x, with no header entry.
				if(kv[0].equals("item") ||
					kv[0].equals("error") ||
					kv[0].equals("header")||
					kv[0].equals("url")||
					kv[0].equals("dai") ||
					kv[0].equals("session") ||
					kv[0].equals("sequence") ||
					kv[0].equals("omsg")
					) {
						// ネストしたオブジェクトは展開して格納
						JSONObject obj = new JSONObject(kv[1]);
						Iterator<String> keys = obj.keys();
						while(keys.hasNext()) {
							String k = keys.next();
							String v = obj.getString(k);
							String[] arr = new String[2];
							arr[0] = k; arr[1] = v;
							if(arr[1].equals("null")) {
								arr[1] = "";
							}
							retVal.put(arr[0], arr[1]);
						}
						// Clearing kv keeps the nested object's raw text out of the map.
						kv = null;
				}
				if(kv != null) {
					retVal.put(kv[0], kv[1]);
				}
			}
		} catch (JSONException e) {
			// On malformed JSON the entries gathered before the error are still returned.
			Log.e("getKVmapFromSrvRespdata", "JSONError:" + e.toString());
		}
		return retVal;
	}

	/**
	 * KVリストのidx番目からvalidkeyに対応した値を取得
	 * @param validkey 有効キー
	 * @param items データ（すでにKVリストにして渡すこと）
	 * @return キーに対応した値
	 */
	public static String getValueFromKVlist(String validkey, ArrayList<String[]> items, int idx) {
		String evkey = null;
		// The pair at idx must carry exactly validkey. An index past the end or a different key
		// throws NullPointerException naming both keys, so a caller reading a list by position
		// stops on a layout mismatch.
		if(items != null  && items.size() > idx) {
			String[] data = items.get(idx);
			evkey = data[0];
			if(evkey.equals(validkey)) {
				return data[1];
			}
		}
		throw new NullPointerException("getValueFromKVlist() INVALID ERR : validkey=" + validkey + ", evkey=" + evkey + ", index=" + idx);
	}

	/**
	 * SRV_RESP_DATAデータから取得
	 * @param tgtKey 取得対象キー
	 * @param srvRespData サーバ返却値データ
	 * @return キーに対応する値を返却
	 */
	public static String getValueFromSrvRespdata(String tgtKey, byte[] srvRespData) {
		String retVal = null;
		String jsonText = new String(srvRespData);
		try {
			JSONObject all = new JSONObject(jsonText);
			Iterator<String> it = all.keys();
			while(it.hasNext()) {
				String key = it.next();
				String val = all.getString(key);
				String[] kv = new String[2];
				kv[0] = key; kv[1] = val;
				// Only top-level keys are searched, so a nested object comes back as its JSON text
				// and keys inside header are not found; the result is null if the key is absent or
				// the JSON is malformed.
				if(kv[0].equals(tgtKey)) {
					retVal = kv[1];
					break;
				}
			}
		} catch (JSONException e) {
			Log.e("GPNetwork", "JSONError:" + e.toString());
		}
		return retVal;
	}

	/**
	 * True only when the header's if_result is exactly 000; null data, a missing header or any
	 * other code give false. run uses this to tell parse failures from server errors.
	 */
	public static boolean isIfResultOk(byte[] servRespData){
		if( servRespData != null ) {
			String errCode = getHeaderValueFromSrvRespdata("if_result", servRespData);
			if( errCode != null && errCode.equals("000") ) {
				return true;		// if_resultが正常(000)
			}
		}
		return false;
	}

}
