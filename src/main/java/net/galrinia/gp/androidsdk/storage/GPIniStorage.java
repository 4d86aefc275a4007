/*
 * Reads connection settings from the assets file gpsdk.ini when constructed. A system property
 * named gp.<key> overrides the file's value. A missing or unreadable file is only logged and
 * leaves the properties empty, so the defaults apply.
 */
package net.galrinia.gp.androidsdk.storage;

import java.io.InputStream;
import java.util.Properties;

import net.galrinia.gp.androidsdk.GPActivity;
import net.galrinia.gp.androidsdk.util.LogUtil;

/**
 * 接続先設定(assets/gpsdk.ini)。システムプロパティ gp.server / gp.url が優先する
 */
public class GPIniStorage {
	private Properties _props = new Properties();

	public GPIniStorage() {
		try (InputStream in = GPActivity.getIns().getAssets().open("gpsdk.ini")) {
			_props.load(in);
		} catch (Exception e) {
			LogUtil.e(getClass().getSimpleName(), "gpsdk.ini 読み込み失敗", e);
		}
	}

	/** 接続先サーバー種別(4:スタブ 5:ローカルの代替サーバー それ以外:本番) */
	public int getServer() {
		// Without an entry the default 5 is used; the value must parse as an integer after
		// trimming.
		return Integer.parseInt(get("server", "5").trim());
	}

	/** ネットワークを使う種別のベースURL(後ろにIF-IDが付く) */
	public String getUrl() {
		return get("url", "").trim();
	}

	private String get(String key, String def) {
		// For key url, the property gp.url is checked first, then the ini entry, then def.
		return System.getProperty("gp." + key, _props.getProperty(key, def));
	}
}
