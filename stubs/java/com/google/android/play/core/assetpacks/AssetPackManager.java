// Stand-in for Play Core's com.google.android.play.core.assetpacks.AssetPackManager (the members the app calls).
package com.google.android.play.core.assetpacks;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

import java.util.List;

public interface AssetPackManager {
	Task<AssetPackStates> fetch(List<String> packNames);

	Task<AssetPackStates> getPackStates(List<String> packNames);

	Task<Void> removePack(String packName);

	/** 端末上にないパックはnull */
	AssetPackLocation getPackLocation(String packName);

	void registerListener(AssetPackStateUpdateListener listener);

	Task<Integer> showCellularDataConfirmation(Activity activity);
}
