/*
 * On/off state of the triple-three effect passed to onGPBeginTripleThree.
 */
package net.galrinia.gp.androidsdk.controller.enums;

/** 3択 */
public enum GPTripleThree {
	OFF, ON
}
