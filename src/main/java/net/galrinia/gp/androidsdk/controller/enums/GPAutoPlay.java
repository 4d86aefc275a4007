/*
 * Autoplay modes passed to onGPBeginAutoPlay, with OFF as the idle value.
 */
package net.galrinia.gp.androidsdk.controller.enums;

/** オートプレイ */
public enum GPAutoPlay {
	OFF, NORMAL, NONSTOP, MASTER
}
