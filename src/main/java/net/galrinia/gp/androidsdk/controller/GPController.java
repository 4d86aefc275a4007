/*
 * Central SDK controller, created by GPActivity.onCreate. start() launches the network thread and
 * the 12003 thread and queues 11000 and 15000. Game events update GPPlayStorage counters and queue
 * requests. onResponseHook posts each finished request to its listener on the UI thread, where
 * onResponse chains follow-up requests. Slump points, product ids, myreco ids and active items
 * share the controller's monitor, because the 12003 thread drains them through the flush methods.
 * setListenerInstance must be called before responses or machine events arrive, since many paths
 * call _listener directly.
 */
package net.galrinia.gp.androidsdk.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galrinia.gp.androidsdk.GPActivity;
import net.galrinia.gp.androidsdk.R;
import net.galrinia.gp.androidsdk.controller.GPControlReq2003Thread.REQ;
import net.galrinia.gp.androidsdk.controller.enums.GPAutoPlay;
import net.galrinia.gp.androidsdk.controller.enums.GPAwakening;
import net.galrinia.gp.androidsdk.controller.enums.GPBonus;
import net.galrinia.gp.androidsdk.controller.enums.GPBonusCut;
import net.galrinia.gp.androidsdk.controller.enums.GPEmperor;
import net.galrinia.gp.androidsdk.controller.enums.GPGeneralEffect;
import net.galrinia.gp.androidsdk.controller.enums.GPItemGenre;
import net.galrinia.gp.androidsdk.material.GPSettingNewView;
import net.galrinia.gp.androidsdk.network.GPNetwork;
import net.galrinia.gp.androidsdk.network.GPNetwork.ReqType;
import net.galrinia.gp.androidsdk.network.GPNetworkListenerIF;
import net.galrinia.gp.androidsdk.network.GPNetworkRequest;
import net.galrinia.gp.androidsdk.network.GPNetworkRequestSP;
import net.galrinia.gp.androidsdk.network.GPNetworkSP;
import net.galrinia.gp.androidsdk.storage.GPPlayStorage;
import net.galrinia.gp.androidsdk.storage.GPSysStorage;
import net.galrinia.gp.androidsdk.storage.enums.GPPlayI;
import net.galrinia.gp.androidsdk.storage.enums.GPPlayS;
import net.galrinia.gp.androidsdk.util.GPDateUtil;
import net.galrinia.gp.androidsdk.util.LogUtil;

/**
 * SDKコントローラ.
 * 通信スレッドと12003スレッドを動かし、各リクエストを送り、ゲーム側のイベントでプレイ情報を更新する。
 */
public class GPController implements GPNetworkListenerIF {
	private static final String TAG = GPController.class.getSimpleName();
	/** 乱数の数 */
	private static final int RAND_COUNT = 3;

	private GPActivity _activity;
	private GPNetwork _network;
	private GPControlReq2003Thread _req2003;
	private GPControllerListenerIF _listener;
	private GPControllerResponseIF _response;
	/**
	 * One GPRandom per index from 0 to RAND_COUNT-1, filled in the constructor; getRand with any
	 * other index throws.
	 */
	private final GPRandom[] _rand = new GPRandom[RAND_COUNT];

	/** ホールアプリ */
	public final GPHall gpHall = new GPHall();

	/**
	 * Set when the 12001 response arrives and cleared by requestShutdown; it gates 12002 on
	 * resume, and the 12003 thread reads it through isAllow2003Trans.
	 */
	private volatile boolean _allow2003 = false;
	private volatile boolean _regularStart = false;
	private volatile boolean _errorPopup = false;
	/**
	 * NONE outside a bonus. It is set on bonus start and reset on bonus end, and it decides
	 * whether a reel start counts as a normal rotation or sends ROUND_CHANGE.
	 */
	private volatile GPBonus _bonus = GPBonus.NONE;
	/** 入場時の13101の応答待ち(使用中アイテムの効果を始める) */
	private volatile boolean _entryUsingItems = false;
	private long _enterTime;
	/**
	 * The latest save data from the game; each 12003 sends it as app_data.
	 */
	private String _saveData;

	/** 12003の6項目以外(GPNetworkRequestSP12003が読む) */
	private String[] _playingParam;
	private boolean _playingBreak;

	/**
	 * Slump points gathered every ten games; flushSendDelaySlumpDataBuf swaps the whole list out
	 * for the 12003 thread.
	 */
	private List<GPSlumpData> _sendDelaySlump = new ArrayList<GPSlumpData>();
	private List<GPSlumpData> _slumpDataList = new ArrayList<GPSlumpData>();
	private StringBuilder _productIds = new StringBuilder();
	private StringBuilder _myrecoIds = new StringBuilder();
	/** 13200送信中のアイテム(シーケンス毎) */
	private Map<GPSequence, GPItem> _useItems = Collections.synchronizedMap(new HashMap<GPSequence, GPItem>());
	/** 効果作動中のアイテムと終了時刻(ms) */
	private Map<GPItem, Long> _activeItems = new HashMap<GPItem, Long>();

	public GPController(GPActivity activity) {
		_activity = activity;
		for (int i = 0; i < RAND_COUNT; i++) {
			// Adding the index keeps the three seeds different even if nanoTime returns the same
			// value twice.
			_rand[i] = new GPRandom(System.nanoTime() + i);
		}
	}

	/** 通信スレッドと12003スレッドを開始し、11000と15000を送る */
	public void start() {
		// Every request method goes through _network, so start must run before any of them, or
		// they fail on a null network.
		_network = new GPNetworkSP(this);
		_network.start();
		_req2003 = new GPControlReq2003Thread(this);
		_req2003.start();
		request(_network.creCertReq(this, null));
		request(_network.creGetAdvDataReq(this, null));
	}

	public GPActivity getActivity() {
		return _activity;
	}

	public GPNetwork getNetwork() {
		return _network;
	}

	private boolean request(GPNetworkRequest req) {
		// The result is whether the network accepted the request; requestShutdown relies on false
		// to end immediately.
		return _network.setRequest(req);
	}

	//-------------------------------------------------------------------------------------- 通信
	/** 15001 リソース */
	public boolean requestTransGetResource(GPNetworkListenerIF listener) {
		return request(_network.creGetResourceReq(listener, null));
	}

	/** 15004 CDNリソース */
	public boolean requestTransGetCDNResource(GPNetworkListenerIF listener) {
		return request(_network.creGetCDNResourceReq(listener, null));
	}

	/** 15005 アイテムアイコンリソース */
	public boolean requestTransGetItemIconResource(GPNetworkListenerIF listener) {
		return request(_network.creGetItemIconResourceReq(listener, null));
	}

	/** GET(IF 100000) */
	public boolean requestTransUriGet(GPNetworkListenerIF listener, String url) {
		return request(_network.creUriGetReq(listener, new String[] {url}));
	}

	/** シミュレータ画面に入った: 12001と15002,13100,13101,16000 */
	public void onSimulatorScene() {
		// Set before 13101 is queued, so its response knows to start the effects of items already
		// in use on entry.
		_entryUsingItems = true;
		request(_network.creGetCaseInfoReq(this, null));
		request(_network.creGetAvatarReq(this, null));
		request(_network.creGetCarryItemListReq(this, null));
		request(_network.creGetUsingItemListReq(this, null));
		request(_network.creGetMyrecoReq(this, null));
	}

	/** アプリが前面に戻った: 台に座っていれば12002 */
	public void onResumeApp() {
		// Only between the 12001 response and shutdown, so resuming on the download screen sends
		// nothing.
		if (_allow2003) {
			request(_network.creResumeReq(this, null));
		}
	}

	/** 台を離れる: 12000、成功または送れなければ終了 */
	public void requestShutdown() {
		// Cleared first, so the 12003 thread and onResumeApp stop sending. The request carries
		// total medals and whole seconds since 12001 answered: 90500 ms gives "90".
		_allow2003 = false;
		if (!request(_network.creShutdownReq(this, new String[] {String.valueOf(getTotalMedal()),
				String.valueOf((System.currentTimeMillis() - _enterTime) / 1000)}))) {
			onEnd();
		}
	}

	/** メダル購入: 13000の後13001、完了でonGPBuyMedal */
	public boolean requestBuyMedal(String lot, String resvLotId) {
		return request(_network.creBuyReq(this, new String[] {lot, resvLotId}));
	}

	/** アイテム使用: 13200の後13201、完了で効果開始 */
	public boolean requestUseItem(GPItem item) {
		GPNetworkRequest req = _network.creUseItemReq(this,
				new String[] {String.valueOf(item.getId()), String.valueOf(item.getItemType())});
		// The sequence is mapped before queueing, so the 13201 response can find the item however
		// quickly it returns.
		_useItems.put(((GPNetworkRequestSP) req).getSequence(), item);
		return request(req);
	}

	/** 12003(GPControlReq2003Threadから) */
	public synchronized boolean requestTransPlaying(GPNetworkListenerIF listener, int dai_bns_rot_s, String productIds,
			String slump_condition, boolean specialPlay, String dai_bns_history, String myrecoIds) {
		GPPlayStorage s = GPPlayStorage.getIns();
		// Alternating key and value pairs kept for GPNetworkRequestSP12003; the request's own
		// parameters hold only the six counters and the auto-play flag.
		_playingParam = new String[] {"dai_bns_rot_s", String.valueOf(dai_bns_rot_s), "product_ids", productIds,
				"slump_condition", slump_condition, "special_play", specialPlay ? "1" : "0",
				"dai_bns_history", dai_bns_history, "myreco_ids", myrecoIds,
				"usr_custom_data", s.getCustomJSONData(), "app_data", _saveData};
		_playingBreak = specialPlay;
		// Synchronized, so parameters set here are not replaced by a concurrent call before this
		// request is queued.
		return request(_network.crePlayingReq(listener, new String[] {String.valueOf(s.getInt(GPPlayI.USR_PLY_BB)),
				String.valueOf(s.getInt(GPPlayI.USR_PLY_RB)), String.valueOf(s.getInt(GPPlayI.USR_PLY_AT)),
				String.valueOf(s.getInt(GPPlayI.USR_SUM_COIN)), String.valueOf(s.getInt(GPPlayI.USR_PLY_COIN)),
				s.getAutoPlayState().isUsing() ? "1" : "0"}));
	}

	public String[] getPlayingParam() {
		return _playingParam;
	}

	public boolean isPlayingBreak() {
		return _playingBreak;
	}

	/** 完了したリクエストをUIスレッドでリスナーへ渡す */
	public void onResponseHook(final GPNetworkRequest req) {
		final GPNetworkListenerIF listener = req.getListener();
		// Requests without a listener are dropped; listeners, including this controller's
		// onResponse, always run on the UI thread.
		if (listener != null) {
			GPActivity.getHandlerInstance().post(() -> listener.onResponse(req));
		}
	}

	/** コントローラ自身が送ったリクエストの続き */
	@Override
	public boolean onResponse(GPNetworkRequest req) {
		GPPlayStorage storage = GPPlayStorage.getIns();
		switch (req.getIfId()) {
		case GPNetworkSP.IFID_SP_ADV_DATA:
			String url = storage.getStr(GPPlayS.AD_IMAGE_URL);
			// The 15000 response may store an ad image URL; the image is fetched with the generic
			// GET, whose response comes back here as IFID_CTL_URI_GET.
			if (url != null && url.length() > 0) {
				requestTransUriGet(this, url);
			}
			break;
		case GPNetwork.IFID_CTL_URI_GET:
			byte[] data = req.getResponseData();
			// Decoded into the shared bitmap, and also set on the download screen's ad view when
			// that view is in the current layout.
			GPSysStorage.ad_bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// 表示中のダウンロード画面にも出す
			ImageView iv = _activity.findViewById(R.id.startingad_ad);
			if (iv != null) {
				iv.setImageBitmap(GPSysStorage.ad_bitmap);
			}
			break;
		case GPNetworkSP.IFID_SP_GET_CASE_INFO:
			// The 12001 response starts the clock that shutdown's elapsed seconds are measured
			// from, and allows 12003 sending from now on.
			_enterTime = System.currentTimeMillis();
			_allow2003 = true;
			String appData = storage.getStr(GPPlayS.INIT_CASE_APP_DATA);
			// The second argument is true when there is no app data.
			_listener.onGPStartAppData(appData, appData == null || appData.length() == 0);
			// 予約済みで確定していない購入・アイテム使用を確定する
			GPSequence seq = ((GPNetworkRequestSP) req).getSequence();
			// A sequence with stat "1" is a reservation not yet fixed. Type "13000" goes to the
			// purchase fix, and any other type goes to the item-use fix.
			if ("1".equals(seq.getStat())) {
				request("13000".equals(seq.getType()) ? _network.creBuyFixReq(this, null, seq)
						: _network.creUseItemFixReq(this, null, seq));
			}
			break;
		case GPNetworkSP.IFID_SP_BUY_RESV:
			request(_network.creBuyFixReq(this, null, ((GPNetworkRequestSP) req).getSequence()));
			break;
		case GPNetworkSP.IFID_SP_BUY_FIX:
			synchronized (this) {
				// Each fixed purchase's code is appended with commas: codes A then B give "A,B",
				// until the 12003 thread takes it through flushProductIds.
				_productIds.append(_productIds.length() > 0 ? "," : "").append(((GPNetworkRequestSP) req).getSequence().getCode());
			}
			_listener.onGPBuyMedal(true);
			break;
		case GPNetworkSP.IFID_SP_USE_ITEM_RESV:
			request(_network.creUseItemFixReq(this, null, ((GPNetworkRequestSP) req).getSequence()));
			break;
		case GPNetworkSP.IFID_SP_USE_ITEM_FIX:
			// Only items requested in this session through requestUseItem are in the map; a fix
			// resumed from 12001 finds none and only refreshes the lists.
			GPItem item = _useItems.remove(((GPNetworkRequestSP) req).getSequence());
			if (item != null) {
				// 効果の終了時刻は13200のlimit_t(無ければ無期限)
				long end = Long.MAX_VALUE;
				try {
					// Any parsing failure, including a missing limit, leaves end at
					// Long.MAX_VALUE, so the effect never expires by time.
					end = GPDateUtil.getDate(storage.getStr(GPPlayS.ITEM_LIMIT_T), GPDateUtil.getDateFormatter()).getTime();
				} catch (Exception e) {
					LogUtil.d(TAG, "効果期限なし " + item);
				}
				beginItem(item, end);
			}
			// Both item lists are fetched again after every fix, whether or not an item was found.
			request(_network.creGetCarryItemListReq(this, null));
			request(_network.creGetUsingItemListReq(this, null));
			break;
		case GPNetworkSP.IFID_SP_GET_USING_ITEM_LIST:
			// 入場前から使用中のアイテムは、それぞれの期限まで効果を始める
			if (_entryUsingItems) {
				_entryUsingItems = false;
				for (GPItem using : storage.getUsingItemList()) {
					beginItem(using, using.getLimit() == null ? Long.MAX_VALUE : using.getLimit().getTime());
				}
			}
			// 使用中アイテムで設定が変わる
			_listener.onGPChangeSetting(storage.getSettingNow());
			// The same setting is mirrored into GPDataStorage, so both stores agree.
			GPDataStorage.getIns()._setting = storage.getSettingNow();
			break;
		case GPNetworkSP.IFID_SP_SHUTDOWN:
			onEnd();
			break;
		default:
			break;
		}
		return true;
	}

	private void onEnd() {
		// Stops the 12003 thread before notifying the game and finishing the Activity.
		_req2003.interrupt();
		_listener.onGPEndApplication();
		_activity.finish();
	}

	//-------------------------------------------------------------------------------------- アイテム効果
	/** アイテム効果の開始/終了をプレイ情報とゲームへ反映する */
	private synchronized void setEffect(GPItem item, boolean on) {
		GPPlayStorage s = GPPlayStorage.getIns();
		int type = item.getItemType();
		LogUtil.d(TAG, "アイテム効果" + (on ? "開始 " : "終了 ") + item);
		// Each listed type maps to one state in GPPlayStorage and one listener call. Types 1000 to
		// 1009 only change the setting state, with no listener call. Any other type has an effect
		// only if its morning parameters name a bonus.
		switch (type) {
		case 105:
			s.setBonusCutState(new GPItemState<GPBonusCut>(on ? GPBonusCut.ON : GPBonusCut.OFF));
			if (on) _listener.onGPBeginBonusCut(GPBonusCut.ON); else _listener.onGPEndBonusCut();
			break;
		case 106:
			s.setAutoPlayState(new GPItemState<GPAutoPlay>(on ? GPAutoPlay.NONSTOP : GPAutoPlay.OFF));
			if (on) _listener.onGPBeginAutoPlay(GPAutoPlay.NONSTOP); else _listener.onGPEndAutoPlay();
			break;
		case 108:
			s.setAwakeningState(new GPItemState<GPAwakening>(on ? GPAwakening.ON : GPAwakening.OFF));
			if (on) _listener.onGPBeginAwakening(GPAwakening.ON); else _listener.onGPEndAwakening();
			break;
		case 109:
			s.setEmperorState(new GPItemState<GPEmperor>(on ? GPEmperor.ON : GPEmperor.OFF));
			if (on) _listener.onGPBeginEmperor(GPEmperor.ON); else _listener.onGPEndEmperor();
			break;
		case 1302:
		case 1303:
			s.setItemStateEx(type == 1302 ? GPItemGenre.ITEM_GENRE_1302 : GPItemGenre.ITEM_GENRE_1303,
					new GPItemState<GPGeneralEffect>(on ? GPGeneralEffect.ON : GPGeneralEffect.OFF));
			// 1302 and 1303 report their effect number while on and 0 when off.
			_listener.onGPItemUsing(type, on ? item.getEffectN() : 0);
			break;
		default:
			if (1000 <= type && type <= 1009) {
				s.setSettingState(new GPItemState<GPGeneralEffect>(on ? GPGeneralEffect.ON : GPGeneralEffect.OFF));
			} else if (isMorning(item)) {
				s.setMorningState(new GPItemState<GPGeneralEffect>(on ? GPGeneralEffect.ON : GPGeneralEffect.OFF));
				if (on) _listener.onGPMorning(item.getMorning());
			}
			break;
		}
	}

	private static boolean isMorning(GPItem item) {
		GPMorningParam m = item.getMorning();
		return m != null && (m.isBigBonus() || m.isRegBonus() || m.isAtBonus());
	}

	/** 効果開始: end(ms)まで作動中とする */
	private void beginItem(GPItem item, long end) {
		synchronized (this) {
			// The end time is stored under the lock, then setEffect takes the same monitor
			// separately, so the map entry exists before the effect is applied.
			_activeItems.put(item, end);
		}
		setEffect(item, true);
	}

	/** 効果終了: 状態を戻して13202 */
	private void endItem(GPItem item) {
		synchronized (this) {
			_activeItems.remove(item);
		}
		setEffect(item, false);
		// Every ended item sends its own 13202 with parameter "1", even when several end in one
		// endItems pass.
		request(_network.creUseItemEndReq(this, new String[] {"1"}));
	}

	/** 条件に合う作動中アイテムの効果を終了し、使用中一覧を1回取り直す(type 0: 朝一, -1: 期限切れ) */
	private void endItems(int type) {
		Map<GPItem, Long> items;
		synchronized (this) {
			items = new HashMap<GPItem, Long>(_activeItems);
		}
		// Device time plus the storage's correction offset, so expiry is compared against
		// corrected time.
		long now = System.currentTimeMillis() + GPPlayStorage.getIns().getCorrectionTime();
		boolean ended = false;
		for (Map.Entry<GPItem, Long> e : items.entrySet()) {
			GPItem item = e.getKey();
			// type 0 ends morning items, a negative type ends items whose end time has passed, and
			// any other value ends items of exactly that type. Example: with end 1000 and now
			// 1500, the item ends under -1.
			if (type == 0 ? isMorning(item) : type < 0 ? e.getValue() < now : item.getItemType() == type) {
				endItem(item);
				ended = true;
			}
		}
		if (ended) {
			// Sent once per pass, however many items ended.
			request(_network.creGetUsingItemListReq(this, null));
		}
	}

	/** ボーナスアイテム(朝一)がヒットした */
	public void onBonusItemHit() {
		endItems(0);
	}

	/** 1302/1303アイテムがヒットした */
	public void onItemHit(int itemType) {
		endItems(itemType);
	}

	//-------------------------------------------------------------------------------------- 台のイベント
	public void onMachineBet(int bet) {
		GPPlayStorage s = GPPlayStorage.getIns();
		// setSlotBetCnt gives the count n; medals, play coin and total coin drop by n and the
		// machine's day-in rises by n.
		int n = s.setSlotBetCnt(bet);
		s.addInt(GPPlayI.USR_COIN, -n);
		s.addInt(GPPlayI.USR_PLY_COIN, -n);
		s.addInt(GPPlayI.USR_SUM_COIN, -n);
		s.addInt(GPPlayI.DAI_DAY_IN, n);
	}

	public void onMachineReelStart(boolean replay, String saveData) {
		GPPlayStorage s = GPPlayStorage.getIns();
		_saveData = saveData;
		s.clearSlotBetCnt();
		// Passes whether this is a normal game, so rotations during a bonus are counted
		// separately.
		s.countRotate(_bonus == GPBonus.NONE);
		s.addInt(GPPlayI.USR_SUM_ROT, 1);
		if (_bonus != GPBonus.NONE) {
			// During a bonus every reel start sends ROUND_CHANGE with the current bonus rotation
			// count.
			_req2003.request(REQ.ROUND_CHANGE, s.getDaiBnsRotS(_bonus), null, "", null);
		}
	}

	public void onMachineReelStop(int pay, boolean replay, String saveData) {
		GPPlayStorage s = GPPlayStorage.getIns();
		_saveData = saveData;
		s.addInt(GPPlayI.USR_COIN, pay);
		s.addInt(GPPlayI.USR_PLY_COIN, pay);
		s.addInt(GPPlayI.USR_SUM_COIN, pay);
		s.addInt(GPPlayI.DAI_DAY_OUT, pay);
		// 10ゲーム毎にスランプを記録
		if (s.getInt(GPPlayI.USR_PLY_ROT) % 10 == 0) {
			synchronized (this) {
				_sendDelaySlump.add(new GPSlumpData(s.getInt(GPPlayI.USR_PLY_ROT), s.getInt(GPPlayI.USR_PLY_COIN)));
			}
		}
		// Each reel stop also ends items whose time limit has passed.
		endItems(-1);
	}

	public void onMachineBonusDecision(GPBonus bonus, String saveData) {
		_saveData = saveData;
		_req2003.request(REQ.BONUS_DECISION, GPPlayStorage.getIns().getDaiBnsRotS(bonus), null, "", null);
	}

	public void onMachineBonusStart(GPBonus bonus, String saveData, int bonusOffset) {
		GPPlayStorage s = GPPlayStorage.getIns();
		_saveData = saveData;
		// rotS and the history are read before countBonus and clearBonusRotate reset the rotation
		// counters, so they describe the game that led to this bonus.
		int rotS = s.getDaiBnsRotS(bonus);
		String history = bonus + ":" + s.getInt(GPPlayI.DAI_BNS_ROT);
		s.countBonus(bonus);
		// REG adds to the RB total, ART to the AT total, and any other bonus to the BB total.
		s.addInt(bonus == GPBonus.REG ? GPPlayI.USR_SUM_RB : bonus == GPBonus.ART ? GPPlayI.USR_SUM_AT : GPPlayI.USR_SUM_BB, 1);
		// 台のボーナス履歴(12001の一覧)に今回の遊技分を続ける
		String historys = s.getStr(GPPlayS.DAI_BNS_HISTORYS);
		// Appended with commas: an existing "X:120" becomes "X:120,Y:45".
		s.setStr(GPPlayS.DAI_BNS_HISTORYS, historys == null || historys.length() == 0 ? history : historys + "," + history);
		s.clearBonusRotate();
		_bonus = bonus;
		_req2003.request(REQ.BONUS_START, rotS,
				new GPSlumpData(s.getInt(GPPlayI.USR_PLY_ROT), s.getInt(GPPlayI.USR_PLY_COIN)), history, null);
	}

	public void onMachineBonusEnd(GPBonus bonus, String saveData) {
		GPPlayStorage s = GPPlayStorage.getIns();
		_bonus = GPBonus.NONE;
		// Save data comes from the listener instead of the saveData parameter, after _bonus is
		// already NONE.
		_saveData = _listener.onGPChangeBonusEndState();
		_req2003.request(REQ.BONUS_END, s.getDaiBnsRotS(GPBonus.NONE),
				new GPSlumpData(s.getInt(GPPlayI.USR_PLY_ROT), s.getInt(GPPlayI.USR_PLY_COIN)), "", null);
	}

	//-------------------------------------------------------------------------------------- ゲームへの値
	/** 確率(1-3: 1300系, 4-14: 1302系の使用中アイテムのパラメータ、無ければ0) */
	public double getProbability(int probID) {
		// Example: probID 2 looks for a 1300 item with effect 2, and probID 5 looks for a 1302
		// item with effect 2; the first match's parameter wins.
		int type = probID <= 3 ? 1300 : 1302;
		int n = probID <= 3 ? probID : probID - 3;
		List<GPItem> list = GPPlayStorage.getIns().getUsingItemList();
		if (list != null) {
			for (GPItem item : list) {
				if (item.getItemType() == type && item.getEffectN() == n) {
					return item.getParam_s(type);
				}
			}
		}
		return 0;
	}

	/** 台のカスタムデータ(キー0はアイテム使用数)の値。無ければnull */
	public synchronized Integer getCustomData(int key) {
		List<Integer> list = GPPlayStorage.getIns().getCustomList();
		// null when the list is missing or the key is past its end; a negative key throws.
		return list != null && key < list.size() ? list.get(key) : null;
	}

	/** 台のカスタムデータ(キー1-47)を記録する。変わったキーはマイベストIDとして12003で送る */
	public synchronized void setCustomData(int key, int value) {
		List<Integer> list = GPPlayStorage.getIns().getCustomList();
		if (list == null) {
			return;
		}
		// Pads with zeros up to the key: size 3 and key 5 add three zeros, giving size 6.
		while (list.size() <= key) {
			list.add(0);
		}
		// The Integer is unboxed, so values are compared. A key is recorded only when its value
		// changes, and a key changed twice before a flush is listed twice.
		if (list.get(key) != value) {
			list.set(key, value);
			_myrecoIds.append(_myrecoIds.length() > 0 ? "," : "").append(key);
		}
	}

	/** 台の準備完了: 保存された環境設定をゲームへ伝える */
	public void onSimulatorReadied(String saveData) {
		_saveData = saveData;
		// Marks that the game has reported ready; the 12003 thread reads this through
		// isRegularStart.
		_regularStart = true;
		GPSettingNewView.applySaved(_activity, _listener);
	}

	public int getSetting() {
		return GPPlayStorage.getIns().getSettingNow();
	}

	public int getTotalMedal() {
		return GPPlayStorage.getIns().getInt(GPPlayI.USR_COIN);
	}

	public int getUserTotalRot() {
		return GPPlayStorage.getIns().getInt(GPPlayI.USR_SUM_ROT);
	}

	public int getUserTotalNowRot() {
		return GPPlayStorage.getIns().getInt(GPPlayI.USR_PLY_ROT);
	}

	/** サウンドパック(11000のsound_pack)の有無 */
	public int getOptionPackState() {
		return "1".equals(GPPlayStorage.getIns().getStr(GPPlayS.SOUND_PACK)) ? 1 : 0;
	}

	public GPBonus getBonusState() {
		return _bonus;
	}

	public GPRandom getRand(int i) {
		return _rand[i];
	}

	public int getRandCount() {
		return RAND_COUNT;
	}

	public void setListenerInstance(GPControllerListenerIF listener) {
		_listener = listener;
	}

	public GPControllerListenerIF getListenerInstance() {
		return _listener;
	}

	public void setResponseInstance(GPControllerResponseIF response) {
		_response = response;
	}

	public GPControllerResponseIF getResponseInstance() {
		return _response;
	}

	//-------------------------------------------------------------------------------------- 12003スレッド
	public synchronized List<GPSlumpData> flushSendDelaySlumpDataBuf() {
		// The list is swapped rather than copied, so the 12003 thread owns the returned list while
		// new points go to a fresh one.
		List<GPSlumpData> list = _sendDelaySlump;
		_sendDelaySlump = new ArrayList<GPSlumpData>();
		return list;
	}

	public synchronized void addSlumpDataList(GPSlumpData data) {
		_slumpDataList.add(data);
	}

	public synchronized String flushProductIds() {
		String ids = _productIds.toString();
		_productIds.setLength(0);
		return ids;
	}

	public synchronized String flushMyrecoIds() {
		String ids = _myrecoIds.toString();
		_myrecoIds.setLength(0);
		return ids;
	}

	public boolean isAllow2003Trans() {
		return _allow2003;
	}

	public boolean isPause() {
		// Paused while the Activity is not in front or a network error popup is open, until a
		// retry clears it.
		return !_activity.isCurrent() || _errorPopup;
	}

	public boolean isRegularStart() {
		return _regularStart;
	}

	/** 12003の後 */
	public void showStock() {
		LogUtil.d(TAG, "メダル:" + getTotalMedal() + " 差枚:" + GPPlayStorage.getIns().getInt(GPPlayI.USR_PLY_COIN));
	}

	//-------------------------------------------------------------------------------------- 画面
	public boolean isNetworkAlive() {
		return _network != null && !_network.isEndState();
	}

	public boolean isNetworkError() {
		return _network != null && _network.isErrorState();
	}

	public void onDownloadScene() {
		LogUtil.d(TAG, "ダウンロード画面");
	}

	/** 通信中ダイアログを出すリクエストか */
	public boolean isTransmittingDialog(ReqType type) {
		// Entry, purchase and item-use requests show the transmitting dialog; all other types send
		// silently.
		return type == ReqType.GET_CASE_INFO || type == ReqType.BUY || type == ReqType.BUY_FIX
				|| type == ReqType.USE_ITEM || type == ReqType.USE_ITEM_FIX;
	}

	public void onOpenNetworkErrorPopup(String tag) {
		LogUtil.d(TAG, "エラーポップアップ " + tag);
		_errorPopup = true;
	}

	public void onCloseNetworkErrorPopupByRetry() {
		_errorPopup = false;
	}

	public void doToast(final String msg, final int duration) {
		GPActivity.getHandlerInstance().post(() -> Toast.makeText(_activity, msg, duration).show());
	}

	/** 内部エラー(OKで終了) */
	public void viewInternalErrorDialog(final boolean finish) {
		GPActivity.getHandlerInstance().post(() -> new AlertDialog.Builder(_activity).setMessage("内部エラーが発生しました。")
				.setCancelable(false).setPositiveButton("OK", (d, w) -> {
					if (finish) {
						_activity.finish();
					}
				}).show());
	}

	/** 通信見え王の表示切替(SDKが閉じる時だけ呼ぶ。開く画面は無い) */
	public void viewNetLookDialog(boolean view) {
		LogUtil.d(TAG, "通信見え王 " + view);
	}

	/** ホールアプリ */
	public static class GPHall {
		/** ホールアプリ(HALL_APPLI_URL)へ渡す。応答するアプリが無ければ終了する */
		public void startHall(Activity activity, String arg) {
			try {
				// The URI is HALL_APPLI_URL followed by arg; any exception, such as no app to open
				// it, is logged and finishes the given Activity.
				activity.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(GPPlayStorage.getIns().getStr(GPPlayS.HALL_APPLI_URL) + arg)));
			} catch (Exception e) {
				LogUtil.e(TAG, "ホールアプリ起動失敗", e);
				activity.finish();
			}
		}
	}
}
