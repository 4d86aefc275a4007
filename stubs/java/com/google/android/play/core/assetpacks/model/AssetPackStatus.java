// Stand-in for Play Core's com.google.android.play.core.assetpacks.model.AssetPackStatus (the values of the library).
package com.google.android.play.core.assetpacks.model;

/**
 * Lacks Play Core's UNKNOWN, PENDING, TRANSFERRING and NOT_INSTALLED.
 */
public final class AssetPackStatus {
	public static final int DOWNLOADING = 2;
	public static final int COMPLETED = 4;
	public static final int FAILED = 5;
	public static final int CANCELED = 6;
	public static final int WAITING_FOR_WIFI = 7;

	private AssetPackStatus() {
	}
}
