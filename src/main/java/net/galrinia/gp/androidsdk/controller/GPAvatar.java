/*
 * Process-wide singleton holding avatar effect values; nothing here changes them from setting 1
 * and plus 0.
 */
package net.galrinia.gp.androidsdk.controller;

/**
 * アバター効果.
 * 設定値1は「上書きなし」、加算値0は「加算なし」。
 */
public class GPAvatar {
	private static GPAvatar _ins = new GPAvatar();

	private int _settingVal = 1;
	private int _settingPlus = 0;

	public static GPAvatar getIns() { return _ins; }

	public int getSettingVal() { return _settingVal; }
	public int getSettingPlus() { return _settingPlus; }
}
