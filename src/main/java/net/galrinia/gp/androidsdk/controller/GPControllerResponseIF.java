/*
 * Queries the SDK makes of the running game: its GPBonus state, whether play or the reels are
 * moving, and whether an item is unusable now.
 */
package net.galrinia.gp.androidsdk.controller;

import net.galrinia.gp.androidsdk.controller.enums.GPBonus;

/**
 * SDKからゲーム(シミュレータ)の状態への問い合わせ
 */
public interface GPControllerResponseIF {
	boolean isGPBonusItemFlag();

	GPBonus getGPBonusState();

	boolean isGPBonusDecision();

	boolean isGPBonusUnusable(int itemType);

	boolean isQuickMove();

	boolean isGPPlaying();

	boolean isGPReelMove();

	boolean isGPItemUnusable(int itemType, int effectNumber);
}
