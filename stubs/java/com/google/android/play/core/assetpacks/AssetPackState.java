// Stand-in for Play Core's com.google.android.play.core.assetpacks.AssetPackState.
package com.google.android.play.core.assetpacks;

/**
 * Play Core's class also has errorCode() and transferProgressPercentage(), which this one lacks.
 */
public class AssetPackState {
	private final String _name;
	private final int _status;
	private final long _bytesDownloaded;
	private final long _totalBytesToDownload;

	AssetPackState(String name, int status, long bytesDownloaded, long totalBytesToDownload) {
		_name = name;
		_status = status;
		_bytesDownloaded = bytesDownloaded;
		_totalBytesToDownload = totalBytesToDownload;
	}

	public String name() {
		return _name;
	}

	public int status() {
		return _status;
	}

	public long bytesDownloaded() {
		return _bytesDownloaded;
	}

	public long totalBytesToDownload() {
		return _totalBytesToDownload;
	}
}
