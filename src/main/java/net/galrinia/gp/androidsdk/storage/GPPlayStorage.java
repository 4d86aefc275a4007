/*
 * Holds game-play data in a single lazily created instance: integer counters keyed by GPPlayI,
 * strings keyed by GPPlayS, one GPItemState per item effect, item and myreco lists, message
 * arrays, a time offset and the current bet count. countRotate and countBonus advance the counters
 * through addInt, and calculations such as getDaiBnsRotS and getSettingNow read them back through
 * getInt. getSettingNow combines the stored setting with the items in use, the bring flag,
 * GPAvatar values and GPInfoStorage flags, then clamps the result to 1..6. Every instance method
 * is synchronized on the instance, and initIns drops the instance so that the next getIns builds a
 * fresh, zeroed one.
 */
package net.galrinia.gp.androidsdk.storage;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import net.galrinia.gp.androidsdk.controller.GPAvatar;
import net.galrinia.gp.androidsdk.controller.GPItem;
import net.galrinia.gp.androidsdk.controller.GPItemState;
import net.galrinia.gp.androidsdk.controller.GPMarqueeMessage;
import net.galrinia.gp.androidsdk.controller.GPMorningParam;
import net.galrinia.gp.androidsdk.controller.GPMyreco;
import net.galrinia.gp.androidsdk.controller.GPOuenMessage;
import net.galrinia.gp.androidsdk.controller.enums.GPAutoPlay;
import net.galrinia.gp.androidsdk.controller.enums.GPAwakening;
import net.galrinia.gp.androidsdk.controller.enums.GPBonus;
import net.galrinia.gp.androidsdk.controller.enums.GPBonusCut;
import net.galrinia.gp.androidsdk.controller.enums.GPEmperor;
import net.galrinia.gp.androidsdk.controller.enums.GPGeneralEffect;
import net.galrinia.gp.androidsdk.controller.enums.GPItemGenre;
import net.galrinia.gp.androidsdk.controller.enums.GPReachCut;
import net.galrinia.gp.androidsdk.controller.enums.GPTripleThree;
import net.galrinia.gp.androidsdk.storage.enums.GPPlayI;
import net.galrinia.gp.androidsdk.storage.enums.GPPlayS;

/** ゲームプレイ中の対局情報データクラス
 * 主にデータの保持を行う
 * シングルトン
 */
public class GPPlayStorage {
	/** プレイ中に更新される整数情報 */
	private Map<GPPlayI, Integer> _playValInt = new EnumMap<GPPlayI, Integer>(GPPlayI.class);

	/** プレイ中に更新される文字列情報 */
	private Map<GPPlayS, String> _playValStr = new EnumMap<GPPlayS, String>(GPPlayS.class);

	/** オートプレイの状態 */
	private GPItemState<GPAutoPlay> _autoPlayState;

	/** ボーナスカットの状態 */
	private GPItemState<GPBonusCut> _bonusCutState;

	/** リーチカットの状態 */
	private GPItemState<GPReachCut> _reachCutState;

	/** 3択の状態 */
	private GPItemState<GPTripleThree> _tripleThreeState;

	/** 設定の状態 */
	private GPItemState<GPGeneralEffect> _settingState;

	/** レートアップの状態 */
	private GPItemState<GPGeneralEffect> _rateupState;

	/** 朝一の状態 */
	private GPItemState<GPGeneralEffect> _morningState;

	/** エンペラーの状態 */
	private GPItemState<GPEmperor> _emperorState;

	/** 覚醒の状態 */
	private GPItemState<GPAwakening> _awakeningState;

	/** 1302系アイテムの状態 */
	private GPItemState<GPGeneralEffect> _item_1302State;

	/** 1303系アイテムの状態 */
	private GPItemState<GPGeneralEffect> _item_1303State;

	/** 所有系アイテム */
	private List<GPItem> _carryItemList;

	/** 使用系アイテム */
	private List<GPItem> _usingItemList;

	/** マイレコ系 */
	private List<GPMyreco> _myrecoList;

	/** カスタマイズ済み候補リスト */
	private ArrayList<Integer> _customData;

	/** マーキーメッセージ */
	private GPMarqueeMessage[] _marqueeMsg;

	/** 応援メッセージ */
	private GPOuenMessage[] _ouenMessage;

	/** 時間補正値 */
	private long _correctionTime;

	/** 賭けたベット数 */
	private int _slotBetCnt;

	/**
	 * volatile is what lets getIns read this field outside the lock. A thread that sees a non-null
	 * value also sees the constructor's writes.
	 */
	static private volatile GPPlayStorage _ins = null;

	/** GPPlayStorageのコンストラクタ。外部からのインスタンス作成を防ぐためprivateとする */
	private GPPlayStorage() {
		// Mapの全項目を0で初期化
		GPPlayI[] allI = GPPlayI.values();
		// Every GPPlayI key gets a 0 entry here, so getInt and addInt can always unbox the stored
		// value. A key without an entry would make them throw on a null Integer.
		for (int i=0; i < allI.length; ++i) {
			_playValInt.put(allI[i], 0);
		}
		// ステータスインスタンス生成
		this._autoPlayState = new GPItemState<GPAutoPlay>(GPAutoPlay.OFF);
		// Every state starts at OFF. The lists, custom data and message arrays stay null until
		// their setters are called.
		this._bonusCutState = new GPItemState<GPBonusCut>(GPBonusCut.OFF);
		this._reachCutState = new GPItemState<GPReachCut>(GPReachCut.OFF);
		this._tripleThreeState = new GPItemState<GPTripleThree>(GPTripleThree.OFF);
		this._settingState = new GPItemState<GPGeneralEffect>(GPGeneralEffect.OFF);
		this._rateupState = new GPItemState<GPGeneralEffect>(GPGeneralEffect.OFF);
		this._morningState = new GPItemState<GPGeneralEffect>(GPGeneralEffect.OFF);
		this._emperorState = new GPItemState<GPEmperor>(GPEmperor.OFF);
		this._awakeningState = new GPItemState<GPAwakening>(GPAwakening.OFF);
		this._item_1302State = new GPItemState<GPGeneralEffect>(GPGeneralEffect.OFF);
		this._item_1303State = new GPItemState<GPGeneralEffect>(GPGeneralEffect.OFF);
		
		// The bet count starts at 0, and setSlotBetCnt caps it at 3.
		_slotBetCnt = 0;
	}

	/** シングルトン用のgetter */
    public static GPPlayStorage getIns() {
        // Double-checked locking. The lock is taken only while the instance is null, and the
        // second check stops two threads that both saw null from each building an instance.
        if(_ins == null){
            //未生成時のみsynchronizedを実行する
            synchronized (GPPlayStorage.class){
                if(_ins == null){
                	_ins = new GPPlayStorage();
                }
            }
        }
        // After initIns, callers that kept the old reference keep using the old instance, and its
        // counters are not reset.
        return _ins;
    }

    /**
     * Discards the current instance so that the next getIns builds a new one, with every counter
     * at 0 and every state at OFF.
     */
    public static void initIns() {
        synchronized (GPPlayStorage.class){
        	// Locks on the same class monitor as getIns, so the reset cannot interleave with the
        	// lock-guarded creation.
        	_ins = null;
        }
    }

	public synchronized void addInt(GPPlayI au_enum, int au_add) {
		// Read-modify-write on the stored Integer. It is atomic only because the method is
		// synchronized. The key must hold an entry, which the constructor provides for every
		// GPPlayI value.
		_playValInt.put(au_enum, _playValInt.get(au_enum) + au_add);
	}

	/** ボーナス回転数をクリア */
	public synchronized void clearBonusRotate() {
		// ボーナス回転数クリア
		setInt(GPPlayI.DAI_BNS_ROT, 0);
		// ユーザープレイの当せん間回転数をクリア
		setInt(GPPlayI.USR_PLY_BNS_ROT, 0);
	}

	/** ゲームベット数をクリア */
	public synchronized void clearSlotBetCnt() {
		// Resets the bet count so that setSlotBetCnt can again accept up to 3 bets.
		_slotBetCnt = 0;
	}

	/** ボーナス回数をカウント */
	public synchronized void countBonus(GPBonus au_type) {
		// BIG and any other bonus type, null included, fall through to the BB counters.
		GPPlayI dai = GPPlayI.DAI_DAY_BB;
		GPPlayI usr = GPPlayI.USR_PLY_BB;
	
		// REGならRB、ARTならAT、それ以外の場合は上記BBのまま
		if (au_type == GPBonus.REG) {
			// REG increments both the daily counter and the user-play RB counter.
			dai = GPPlayI.DAI_DAY_RB;
			usr = GPPlayI.USR_PLY_RB;
		} else if (au_type == GPBonus.ART) {
			// ART uses the AT counters.
			dai = GPPlayI.DAI_DAY_AT;
			usr = GPPlayI.USR_PLY_AT;
		}
	
		// One bonus always counts twice: once in the daily (DAI) counter and once in the user-play
		// (USR) counter.
		this.addInt(dai, 1);
		this.addInt(usr, 1);
	}

	/** 回転数をカウント */
	public synchronized void countRotate(boolean au_isBns) {
		// Total rotation counters advance on every call, whatever au_isBns holds.
		this.addInt(GPPlayI.DAI_DAY_ROT, 1);
		this.addInt(GPPlayI.USR_PLY_ROT, 1);
	
		// The between-bonus rotation counters advance only when au_isBns is true. clearBonusRotate
		// resets the same two keys.
		if (au_isBns == true) {
			// ボーナス回転数インクリメント
			this.addInt(GPPlayI.DAI_BNS_ROT, 1);
			// ユーザープレイの当せん間回転数のインクリメント
			this.addInt(GPPlayI.USR_PLY_BNS_ROT, 1);
		}
	}

	/** オートプレイのステートを取得する */
	public synchronized GPItemState<GPAutoPlay> getAutoPlayState() {
		// Returns the stored reference, not a copy. Changes made through it act directly on this
		// storage's state.
		return _autoPlayState;
	}

	/** 覚醒のステートを取得する */
	public synchronized GPItemState<GPAwakening> getAwakeningState() {
		return _awakeningState;
	}

	/** ボーナスカットのステートを取得する */
	public synchronized GPItemState<GPBonusCut> getBonusCutState() {
		return _bonusCutState;
	}

	/** 持っているアイテムリストを取得する */
	public synchronized List<GPItem> getCarryItemList() {
		return _carryItemList;
	}

	/** 時間補正値を取得する */
	public synchronized long getCorrectionTime() {
		return _correctionTime;
	}

	/**
	 * カスタマイズ済み候補リストのカンマ区切り文字列の生成
	 */
	public synchronized String getCustomJSONData() {
		// Builds a comma-separated list despite the method name. For the list [3, 7, 12] it
		// returns "3,7,12".
		String au_jsonStr = new String();

		// When the myreco flag is off, the result is the empty string. When the flag is on,
		// setCustomList must have been called first, because the loop reads _customData.size().
		if (GPInfoStorage.isUseMyreco == true) {
			for(int i=0; i<_customData.size(); i++) {
				// 最初以外全部コンマ打つ
				if(i != 0) {
					// Adding the separator before every element except the first leaves no
					// trailing comma.
					au_jsonStr += ",";
				}
				au_jsonStr += String.valueOf(_customData.get(i));
			}
		}
		
		return au_jsonStr;
	}

	/** カスタマイズ済み候補リストを取得する */
	public synchronized List<Integer> getCustomList() {
		return _customData;
	}

	/** ボーナス当選時の回転数に該当する値を返します。
	 * ボーナス回転数を100で割った値(最大10)に、ボーナス種別ごとに
	 * 100(BIG)、200(REG)、300(ART)のいずれかが加算されます。
	 * @param au_myBon 当選したボーナスタイプを指定します。
	 * @return ボーナス前回転数と決定したボーナス種別の合算値 */
	public synchronized int getDaiBnsRotS(GPBonus au_myBon) {
		// 当選回転数を100で割って換算します。
		int rot = (getInt(GPPlayI.DAI_BNS_ROT) / 100);
		// ただし最大で10で頭打ちです。
		if (10 < rot) {
			// Caps the hundreds part at 10. For example, 345 rotations give 3, and 1234 rotations
			// give 12, which is capped to 10.
			rot = 10;
		}
		// 当選ボーナス種別を加算します。
		if (au_myBon == GPBonus.BIG) {
			// The type offsets keep the bonus type and the capped rotation bucket in separate
			// digit ranges. For example, REG at 345 rotations gives 200 + 3 = 203.
			rot += 100;
		} else if (au_myBon == GPBonus.REG) {
			rot += 200;
		} else if (au_myBon == GPBonus.ART) {
			// ART
			rot += 300;
		}

		// A bonus type other than BIG, REG or ART, null included, adds nothing, so the result is
		// just the capped rotation bucket.
		return rot;
	}

	/** 現在のDai_morning状態を取得する */
	public synchronized GPMorningParam getDaiMorning() {
		// Builds a new GPMorningParam on every call. The stored string is null if setStr was never
		// called for DAI_MORNING.
		return new GPMorningParam(_playValStr.get(GPPlayS.DAI_MORNING));
	}

	/** 現在のDai_Setting状態を取得する */
	public synchronized int getDaiSetting() {
		return getInt(GPPlayI.SETTING);
	}

	/** エンペラーのステートを取得する */
	public synchronized GPItemState<GPEmperor> getEmperorState() {
		return _emperorState;
	}

	/** playValIntから値を取得する */
	public synchronized int getInt(GPPlayI au_enum) {
		// The cast unboxes the stored Integer. Every key is present from the constructor, and
		// setInt stores only primitive ints, so the value is never null.
		return (int) _playValInt.get(au_enum);
	}

	/** アイテムのステートを取得する */
	public synchronized GPItemState<?> getItemState(GPItemGenre au_genre) {
		GPItemState<?> item = null;
		
		// Each _BRING genre maps to the same state object as its plain genre. Genres with no case
		// here return null.
		switch(au_genre) {
			case SETTING:
				// 設定
				item = _settingState;
				break;
			case MORNING:
				// 朝一
				item = _morningState;
				break;
			case RATEUP:
				// レートアップ
				item = _rateupState;
				break;
			case BONUS_CUT:
			// BONUS_CUT and BONUS_CUT_BRING share one state, so a change made through either genre
			// is seen by both.
			case BONUS_CUT_BRING:
				// ボーナスカット
				item = _bonusCutState;
				break;
			case REACH_CUT:
				// リーチカット
				item = _reachCutState;
				break;
			case AUTO:
			case AUTO_BRING:
				// オートプレイ
				item = _autoPlayState;
				break;
			case TRIPLE_THREE:
			case TRIPLE_THREE_BRING:
				// 3択
				item = _tripleThreeState;
				break;
			case EMPEROR:
			case EMPEROR_BRING:
				// エンペラー
				item = _emperorState;
				break;
			case AWAKENING:
				// 覚醒
				item = _awakeningState;
				break;
			case ITEM_GENRE_1302:
				// 1302系アイテム
				item = _item_1302State;
				break;
			case ITEM_GENRE_1303:
				item = _item_1303State;
			// For ITEM_GENRE_1303, control falls through into this branch after the state is
			// assigned, and the assigned value is what gets returned.
			default:
				break;
		}
		
		return item;
	}

	/** 拡張アイテムのステートを取得する */
	public synchronized int getItemStateEx(int au_genre) {
		// Reads the list through the singleton accessor, not through this, so it scans the current
		// instance's list.
		List<GPItem> au_itemList = GPPlayStorage.getIns().getUsingItemList();
		if(au_itemList != null) {
			for(int i=0; i<au_itemList.size(); i++) {
				GPItem itemNow = au_itemList.get(i);
				if(itemNow != null) {
					switch(au_genre) {
						case 1302:
							// 1302アイテム
							if(itemNow.getItemType() == 1302) {
								// Returns the parameter of the first item in use whose type
								// matches the requested genre. If no item matches, or the genre is
								// neither 1302 nor 1303, the method returns 0.
								return itemNow.getParam_s(itemNow.getItemType());
							}
							break;
							
						case 1303:
							// 1303アイテム
							if(itemNow.getItemType() == 1303) {
								return itemNow.getParam_s(itemNow.getItemType());
							}
							break;
					}
				}
			}
		}
		
		return 0;
	}

	/** マーキーメッセージを取得する */
	public synchronized GPMarqueeMessage[] getMarqueeMsg() {
		return _marqueeMsg;
	}

	/** 朝一のステートを取得する */
	public synchronized GPItemState<GPGeneralEffect> getMorningItemState() {
		return _morningState;
	}

	/** 持っているマイレコリストを取得する */
	public synchronized List<GPMyreco> getMyrecoList() {
		return _myrecoList;
	}

	/** 応援メッセージを取得する */
	public synchronized GPOuenMessage[] getOuenMessage() {
		return _ouenMessage;
	}

	/** レートアップのステートを取得する */
	public synchronized GPItemState<GPGeneralEffect> getRateupState() {
		return _rateupState;
	}

	/** リーチカットのステートを取得する */
	public synchronized GPItemState<GPReachCut> getReachCutState() {
		return _reachCutState;
	}

	/** 現在の設定を取得する */
	public synchronized int getSettingNow() {
		// Starts from the stored SETTING value. Item, bring-flag, avatar and clamp rules are then
		// applied in order, so a later rule can override an earlier one.
		int setting = getInt(GPPlayI.SETTING);
		int itemSetting	= getInt(GPPlayI.ITEM_SETTING);
		boolean useFlg = false;
		int item = -1;
		// The scan stops at the first item whose type is between 1000 and 1009. item then holds
		// that type. If no item matches, item holds the type of the last non-null entry, which
		// lies outside 1000..1009.
		List<GPItem> item_list = GPPlayStorage.getIns().getUsingItemList();
		if(item_list != null) {
			for(int i=0; i<item_list.size(); i++) {
				GPItem au_item = item_list.get(i);
				if(au_item != null) {
					// Types 1006 to 1009 replace itemSetting with 1 to 4. Types 1000 to 1005 only
					// stop the scan and keep ITEM_SETTING.
					item = au_item.getItemType();
					switch(item) {
						case 1006:
							itemSetting = 1;
							useFlg = true;
							break;
						case 1007:
							itemSetting = 2;
							useFlg = true;
							break;
						case 1008:
							itemSetting = 3;
							useFlg = true;
							break;
						case 1009:
							itemSetting = 4;
							useFlg = true;
							break;
						case 1000:
						case 1001:
						case 1002:
						case 1003:
						case 1004:
						case 1005:
							useFlg = true;
							break;
					}
				}
				if(useFlg == true) {
					break;
				}
			}
		}
		
		// A stored ITEM_SETTING replaces the setting only when the matched item is a 1000 to 1005
		// type. For items 1006 to 1009, the value is added later instead.
		if(itemSetting > 0) {
			// 1000-1005のときのみ有効！それ以外のときは無効！
			if((1000 <= item && item <= 1005)) {
				setting = itemSetting;
			}
		}
		
		// Bring flag 4 forces setting 5 and bring flag 5 forces 6. Bring flag 8 forces 6 only
		// while GPInfoStorage.closeEmperor is true.
		int bring_flg = getInt(GPPlayI.BRING_FLG);
		switch(bring_flg) {
			case 4:
				setting = 5;
				break;
			case 8:
				// closeEmperorのときのみ設定6とする
				if(GPInfoStorage.closeEmperor == true) {
					setting = 6;
				}
				break;
			case 5:
				setting = 6;
				break;
		}
		// アバターの設定値が1以外ならそれを優先し、アバターの設定加算値を足す
		int settingVal = GPAvatar.getIns().getSettingVal();
		// An avatar setting value other than 1 overrides everything before it, including the
		// forced values from the bring flag.
		if(settingVal != 1) {
			setting = settingVal;
		}
		// The bring-flag bonuses are added after the avatar rules, so they apply on top of an
		// avatar override.
		setting += GPAvatar.getIns().getSettingPlus();
		// 持ち込みフラグ1,2,3はそれぞれ設定値を+1,+2,+3する
		switch(getInt(GPPlayI.BRING_FLG)) {
			case 1:
				setting += 1;
				break;
			case 2:
				setting += 2;
				break;
			case 3:
				setting += 3;
				break;
			default:
				break;
		}
		// Worked example: SETTING 2, item 1007 in use, bring flag 0, avatar value 1 and plus 0.
		// itemSetting becomes 2, step 445 is skipped, and the result is 2 + 2 = 4.
		if((1006 <= item && item <= 1009)) {
			// 1006-1009のアイテムは設定値を加算する
			setting += itemSetting;
		}
		// Clamping comes last, so the additions may overshoot freely. For example, 5 plus bring
		// flag 3 gives 8, which becomes 6.
		if(setting > 6) {
			// 設定６を越えた状態は６とする
			setting = 6;
		}
		if(setting < 1) {
			// 設定１を下回った状態は１とする
			setting = 1;
		}
		
		return setting;
	}

	/** 設定のステートを取得する */
	public synchronized GPItemState<GPGeneralEffect> getSettingState() {
		return _settingState;
	}

	/** ゲームベット数を取得する。 */
	public synchronized int getSlotBetCnt() {
		return _slotBetCnt;
	}

	/** playValStrから値を取得する */
	public synchronized String getStr(GPPlayS au_enum) {
		return _playValStr.get(au_enum);
	}

	/** 3択のステートを取得する */
	public synchronized GPItemState<GPTripleThree> getTripleThreeState() {
		return _tripleThreeState;
	}

	/** 作動中の効果種類セットを返します。効果が作動中かどうかはisUsing()で判定しています。
	 * @return 作動中のアイテム効果種類セット */
	public synchronized EnumSet<GPItemGenre> getUsingItemFlagSet() {
		// Checks every genre, so when a shared state is in use, both the plain genre and its
		// _BRING variant are added to the set.
		EnumSet<GPItemGenre> set = EnumSet.noneOf(GPItemGenre.class);

		for (GPItemGenre gpItemGenre : GPItemGenre.values()) {
			// Genres that getItemState does not map return null and are skipped.
			GPItemState<?> checkable = getItemState(gpItemGenre);
			if (null == checkable) {
				continue;
			}
			if (checkable.isUsing()) {
				set.add(gpItemGenre);
			}
		}

		return set;
	}

	/** 使用中のアイテムリストを取得する */
	public synchronized List<GPItem> getUsingItemList() {
		return _usingItemList;
	}

	/** オートプレイのステートを設定する */
	public synchronized void setAutoPlayState(GPItemState<GPAutoPlay> au_state) {
		_autoPlayState = au_state;
	}

	/** 覚醒のステートを設定する */
	public synchronized void setAwakeningState(GPItemState<GPAwakening> au_state) {
		_awakeningState = au_state;
	}

	/** ボーナスカットのステートを設定する */
	public synchronized void setBonusCutState(GPItemState<GPBonusCut> au_state) {
		_bonusCutState = au_state;
	}

	/** 持っているアイテムリストを設定する */
	public synchronized void setCarryItemList(ArrayList<GPItem> au_listInfo) {
		_carryItemList = au_listInfo;
	}

	/** 時間補正値を設定する */
	public synchronized void setCorrectionTime(long au_sec) {
		_correctionTime = au_sec;
	}

	/** カスタマイズ済み候補リストを設定する */
	public synchronized void setCustomList(ArrayList<Integer> au_listInfo) {
		_customData = au_listInfo;
	}

	/** エンペラーのステートを設定する */
	public synchronized void setEmperorState(GPItemState<GPEmperor> au_state) {
		_emperorState = au_state;
	}

	/** playValIntに値を設定する */
	public synchronized void setInt(GPPlayI au_enum, int au_val) {
		_playValInt.put(au_enum, au_val);
	}

	/** 拡張アイテムのステートを設定する */
	public synchronized void setItemStateEx(GPItemGenre au_genre, GPItemState<GPGeneralEffect> au_state) {
		switch (au_genre) {
			case ITEM_GENRE_1302:
				// 1302アイテム
				_item_1302State = au_state;
				break;
			case ITEM_GENRE_1303:
				// 1303アイテム
				_item_1303State = au_state;
			default:
				break;
		}
	}

	/** マーキーメッセージを設定する */
	public synchronized void setMarqueeMsg(GPMarqueeMessage[] au_marquee_msg) {
		// Calls end() on every non-null message in the previous array before the reference is
		// replaced. If the same array is passed in again, its messages are ended as well.
		if(_marqueeMsg != null) {
			for (int i=0; i< _marqueeMsg.length; i++) {
				if(_marqueeMsg[i] != null) {
					_marqueeMsg[i].end();
				}
			}
		}
		
		// The array is stored as given. Later changes the caller makes to it are visible here.
		_marqueeMsg = au_marquee_msg;
	}

	/** 朝一のステートを設定する */
	public synchronized void setMorningState(GPItemState<GPGeneralEffect> au_state) {
		_morningState = au_state;
	}

	/** 持っているマイレコリストを設定する */
	public synchronized void setMyrecoList(ArrayList<GPMyreco> au_listInfo) {
		_myrecoList = au_listInfo;
	}

	/** 応援メッセージを設定する */
	public synchronized void setOuenMessage(GPOuenMessage[] au_ouen_msg) {
		if(_ouenMessage != null) {
			for(int i=0; i<_ouenMessage.length; i++) {
				if(_ouenMessage[i] != null) {
					_ouenMessage[i].end();
				}
			}
		}
		
		_ouenMessage = au_ouen_msg;
	}

	/** レートアップのステートを設定する */
	public synchronized void setRateupState(GPItemState<GPGeneralEffect> au_state) {
		_rateupState = au_state;
	}

	/** リーチカットのステートを設定する */
	public synchronized void setReachCutState(GPItemState<GPReachCut> au_state) {
		_reachCutState = au_state;
	}

	/** 設定のステートを設定する */
	public synchronized void setSettingState(GPItemState<GPGeneralEffect> au_state) {
		_settingState = au_state;
	}

	/** ゲームベットの賭け数を設定する。すでに3ベット済みの場合はベットしない。合計が3を超える場合は、ベット数を抑制して賭け、そのベット数を返す。
	 * @param au_betCnt ベット数
	 * @return 実際にベットされたベット数 */
	public synchronized int setSlotBetCnt(int au_betCnt) {
		// A full bet of 3 accepts nothing, and the method returns 0.
		if(_slotBetCnt == 3) {
			au_betCnt = 0;
		} else {
			if(_slotBetCnt + au_betCnt > 3) {
				// Only the remainder up to 3 is accepted. For example, a current count of 2 and a
				// request for 3 returns 1 and leaves the count at 3.
				au_betCnt = 3 - _slotBetCnt;
				_slotBetCnt = 3;
			} else {				
				_slotBetCnt += au_betCnt;
			}
		}
		// The return value is the number of bets actually added, which can be less than the number
		// requested.
		return au_betCnt;
	}

	/** playValStrに値を設定する */
	public synchronized void setStr(GPPlayS au_enum, String au_val) {
		_playValStr.put(au_enum, au_val);
	}

	/** 3択のステートを設定する */
	public synchronized void setTripleThreeState(GPItemState<GPTripleThree> au_state) {
		_tripleThreeState = au_state;
	}

	/** 使用中のアイテムリストを設定する */
	public synchronized void setUsingItemList(ArrayList<GPItem> au_listInfo) {
		_usingItemList = au_listInfo;
	}
	
	/** 指定アイテムを使用した場合の設定を取得する */
	public synchronized int getSettingNow(GPItem au_item) {
		// Applies the same rule chain as the no-argument getSettingNow, but to a single given item
		// instead of the list in use. Types 1000 to 1005 leave itemSetting unchanged here.
		int setting = getInt(GPPlayI.SETTING);
		int itemSetting	= getInt(GPPlayI.ITEM_SETTING);
		int itemType = -1;
		
		// The given item is looked at only when ITEM_SETTING is non-zero. When it is 0, itemType
		// stays -1 and no item rule applies.
		if(au_item != null && itemSetting != 0) {
			itemType = au_item.getItemType();
			switch(itemType) {
				case 1006:
					itemSetting = 1;
					break;
				case 1007:
					itemSetting = 2;
					break;
				case 1008:
					itemSetting = 3;
					break;
				case 1009:
					itemSetting = 4;
					break;
			}
		}
		
		// The setting is replaced only when the given item is a 1000 to 1005 type. For example,
		// SETTING 2, ITEM_SETTING 4 and item type 1003 give a setting of 4 before the bring-flag
		// rules.
		if(itemSetting > 0) {
			// 1000-1005のときのみ有効！それ以外のときは無効！
			if((1000 <= itemType && itemType <= 1005)) {
				setting = itemSetting;
			}
		}
		
		// The bring flag, avatar and clamping rules below match the ones in the no-argument
		// overload, in the same order.
		int bring_flg = getInt(GPPlayI.BRING_FLG);
		switch(bring_flg) {
			case 4:
				setting = 5;
				break;
			case 8:
				// closeEmperorのときのみ設定6とする
				if(GPInfoStorage.closeEmperor == true) {
					setting = 6;
				}
				break;
			case 5:
				setting = 6;
				break;
		}
		// アバターの設定値が1以外ならそれを優先し、アバターの設定加算値を足す
		int settingVal = GPAvatar.getIns().getSettingVal();
		if(settingVal != 1) {
			setting = settingVal;
		}
		setting += GPAvatar.getIns().getSettingPlus();
		// 持ち込みフラグ1,2,3はそれぞれ設定値を+1,+2,+3する
		switch(getInt(GPPlayI.BRING_FLG)) {
			case 1:
				setting += 1;
				break;
			case 2:
				setting += 2;
				break;
			case 3:
				setting += 3;
				break;
			default:
				break;
		}
		// For example, SETTING 3, ITEM_SETTING 1, item 1009, bring flag 2 and avatar value 1 with
		// plus 0 give 3 + 2 + 4 = 9, which clamps to 6.
		if((1006 <= itemType && itemType <= 1009)) {
			// 1006-1009のアイテムは設定値を加算する
			setting += itemSetting;
		}
		if(setting > 6) {
			// 設定６を越えた状態は６とする
			setting = 6;
		}
		if(setting < 1) {
			// 設定１を下回った状態は１とする
			setting = 1;
		}
		
		// The result always lies between 1 and 6 inclusive.
		return setting;
	}
}
