/*
 * Reuses the CDN row downloader for item icons, rooted at the Icon folder of the app files
 * directory, and routes progress, completion and failure to a GPResourceItemIconDownloader instead
 * of the base owner.
 */
package net.galrinia.gp.androidsdk.controller;

import java.util.ArrayList;

import net.galrinia.gp.androidsdk.GPActivity;
import net.galrinia.gp.androidsdk.csres.GPResCSVInfo;
import net.galrinia.gp.androidsdk.csres.GPResDL_CDN;
import net.galrinia.gp.androidsdk.storage.GPInfoStorage;

/**
 * GPResDL_CDN for the item icon lists: files are stored as Icon/<name> (where the owner checks
 * them), segments resC%05d.bin are unpacked into Icon/common, resU%05d.bin into Icon/<appCode>.
 */
public class GPItemIconResourceDL extends GPResDL_CDN {
	private GPResourceItemIconDownloader _owner;

	public GPItemIconResourceDL(GPActivity activity, GPResourceItemIconDownloader owner, ArrayList<GPResCSVInfo> uniqueResourceList, ArrayList<GPResCSVInfo> remainDownloadList, boolean retry, boolean isRegular, boolean isUnique) {
		// This super constructor never sets the base class's owner, so progress, done and fail
		// must all stay overridden here.
		super(activity, uniqueResourceList, remainDownloadList, activity.getFilesDir().getPath() + "/Icon");
		_owner = owner;
	}

	@Override
	protected String outDir(String segmentName) {
		// Only names starting with resC go to common; resU and plain res segments both go to the
		// app code folder.
		return _dir + "/" + (segmentName.startsWith("resC") ? "common" : GPInfoStorage.appCode);
	}

	@Override
	protected void progress(long size) {
		long now = _owner.get_nowDownloadCnt() + size;
		_owner.set_nowDownloadCnt(now);
		// Bytes are shifted down by 10 to give KB, e.g. 3,000,000 bytes shows as 2929.
		_owner.set_nowProgressCnt((int) (now >> 10));
		_owner.updateProgressBar();
	}

	@Override
	protected void done() {
		_owner.endProgressBar();
	}

	@Override
	protected void fail(GPResCSVInfo info, int kind) {
		// Kinds 0 and 1 (size or CRC mismatch) open dialog 4; a write or unpack failure (kind 2)
		// opens the error dialog instead.
		if (kind < 2) {
			_owner.createDialog(_activity, 4);
		} else {
			_owner.createErrorDialog(_activity, 2, true);
		}
	}
}
