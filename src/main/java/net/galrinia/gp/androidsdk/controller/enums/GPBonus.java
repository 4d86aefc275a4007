/*
 * Bonus kinds from getGPBonusState; GPInfoView maps BIG, REG and ART to images.
 */
package net.galrinia.gp.androidsdk.controller.enums;

/** ボーナス種別 */
public enum GPBonus {
	NONE, BIG, REG, ART
}
