/*
 * On/off state of the awakening effect passed to onGPBeginAwakening.
 */
package net.galrinia.gp.androidsdk.controller.enums;

/** 覚醒 */
public enum GPAwakening {
	OFF, ON
}
