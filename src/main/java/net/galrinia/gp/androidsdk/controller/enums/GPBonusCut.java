/*
 * Bonus cut states passed to onGPBeginBonusCut, with OFF as the idle value.
 */
package net.galrinia.gp.androidsdk.controller.enums;

/** ボーナスカット */
public enum GPBonusCut {
	OFF, ON, BONUS
}
