// Stand-in for Play Core's com.google.android.play.core.assetpacks.AssetPackStates.
package com.google.android.play.core.assetpacks;

import java.util.Map;

/**
 * Play Core's class also has totalBytes(), which this one lacks.
 */
public class AssetPackStates {
	private final Map<String, AssetPackState> _packStates;

	AssetPackStates(Map<String, AssetPackState> packStates) {
		_packStates = packStates;
	}

	/** 不明なパックは含まない */
	public Map<String, AssetPackState> packStates() {
		return _packStates;
	}
}
