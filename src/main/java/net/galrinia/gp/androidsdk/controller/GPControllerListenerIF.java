/*
 * Callbacks through which the SDK pushes events into the game: start-up save data, morning flags,
 * changed settings, medal purchase results, item use, and paired begin and end notices for item
 * effects. The one call that returns a value hands back save data.
 */
package net.galrinia.gp.androidsdk.controller;

import net.galrinia.gp.androidsdk.controller.enums.GPAutoPlay;
import net.galrinia.gp.androidsdk.controller.enums.GPAwakening;
import net.galrinia.gp.androidsdk.controller.enums.GPBonusCut;
import net.galrinia.gp.androidsdk.controller.enums.GPBonusCutType;
import net.galrinia.gp.androidsdk.controller.enums.GPEmperor;
import net.galrinia.gp.androidsdk.controller.enums.GPReachCut;
import net.galrinia.gp.androidsdk.controller.enums.GPTripleThree;

/**
 * SDKからゲーム(シミュレータ)への通知
 */
public interface GPControllerListenerIF {
	/** 起動時の台固有データ */
	void onGPStartAppData(String saveData, boolean clearFlag);

	/**
	 * The morning value arrives already decoded into bit flags; test it with isBigBonus,
	 * isRegBonus and the other GPMorningParam getters.
	 */
	void onGPMorning(GPMorningParam param);

	void onGPChangeSetting(int setting);

	void onGPChangeSound(boolean on);

	void onGPChangeSe(boolean on);

	void onGPChangeVibration(boolean on);

	void onGPChangeBackLight(boolean on);

	void onGPChangeZoom(boolean on);

	void onGPChangeBonusCutType(GPBonusCutType type);

	void onGPChangeReel(int reel);

	void onGPBuyMedal(boolean result);

	/** ボーナス終了状態の変更(セーブデータを返す) */
	String onGPChangeBonusEndState();

	/**
	 * From here down, each Begin callback passes the effect's mode as its enum, and the End
	 * callback after it takes no argument.
	 */
	void onGPBeginAutoPlay(GPAutoPlay autoPlay);

	void onGPEndAutoPlay();

	void onGPBeginBonusCut(GPBonusCut bonusCut);

	void onGPEndBonusCut();

	void onGPBeginReachCut(GPReachCut reachCut);

	void onGPEndReachCut();

	void onGPBeginAwakening(GPAwakening awakening);

	void onGPEndAwakening();

	void onGPBeginTripleThree(GPTripleThree tripleThree);

	void onGPEndTripleThree();

	void onGPBeginEmperor(GPEmperor emperor);

	void onGPEndEmperor();

	void onGPEndApplication();

	void onGPItemUsing(int itemType, int itemNumber);
}
