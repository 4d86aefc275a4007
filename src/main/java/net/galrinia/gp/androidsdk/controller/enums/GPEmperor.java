/*
 * On/off state of the emperor effect passed to onGPBeginEmperor.
 */
package net.galrinia.gp.androidsdk.controller.enums;

/** エンペラー */
public enum GPEmperor {
	OFF, ON
}
