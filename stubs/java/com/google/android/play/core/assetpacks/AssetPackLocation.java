// Stand-in for Play Core's com.google.android.play.core.assetpacks.AssetPackLocation: given only
// for a pack that is on the device (<filesDir>/assetpacks/<pack>).
package com.google.android.play.core.assetpacks;

/**
 * Unlike Play Core's class, it has no path(), assetsPath() or packStorageMethod(); only whether it
 * is null carries meaning.
 */
public class AssetPackLocation {
	AssetPackLocation() {
	}
}
