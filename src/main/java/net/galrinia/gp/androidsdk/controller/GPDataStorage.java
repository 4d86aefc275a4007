/*
 * Eagerly created process-wide singleton, reached through getIns, that holds the current setting
 * value shared with the game.
 */
package net.galrinia.gp.androidsdk.controller;

/**
 * ゲーム側と共有するデータ.
 */
public class GPDataStorage {
	private static GPDataStorage _ins = new GPDataStorage();

	/** 現在の設定値 */
	public int _setting;

	public static GPDataStorage getIns() { return _ins; }
}
