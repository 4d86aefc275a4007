/*
 * Bonus cut kinds passed to onGPChangeBonusCutType when the setting changes.
 */
package net.galrinia.gp.androidsdk.controller.enums;

/** ボーナスカットの種類 */
public enum GPBonusCutType {
	OFF, HIGHSPEED, SUPERFAST
}
