/*
 * On/off state for a general-purpose item effect.
 */
package net.galrinia.gp.androidsdk.controller.enums;

/** 汎用アイテム効果 */
public enum GPGeneralEffect {
	OFF, ON
}
