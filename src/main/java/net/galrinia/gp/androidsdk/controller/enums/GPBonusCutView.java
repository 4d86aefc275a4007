/*
 * Display styles for the bonus cut setting: NONE, ONOFF or BUTTON3.
 */
package net.galrinia.gp.androidsdk.controller.enums;

/** ボーナスカットの表示方法 */
public enum GPBonusCutView {
	NONE, ONOFF, BUTTON3
}
