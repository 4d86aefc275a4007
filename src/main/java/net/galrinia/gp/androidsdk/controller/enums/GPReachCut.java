/*
 * On/off state of the reach cut passed to onGPBeginReachCut.
 */
package net.galrinia.gp.androidsdk.controller.enums;

/** リーチカット */
public enum GPReachCut {
	OFF, ON
}
