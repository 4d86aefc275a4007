/*
 * Holds the process-wide list of expansion (OBB) files that the downloader service expects.
 * setObbFiles builds the list from the main file and an optional patch file. Each XapkFile builds
 * its file name from its kind, its version and the package name. The static helpers check delivery
 * through Helpers.doesFileExist, sum the sizes and count the files, all from the same static
 * array, so setObbFiles must run before them.
 */
package net.galrinia.googleplay.xapk;

import android.app.Activity;
import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * OBB(APK拡張ファイル)のダウンロードサービス<br>
 * main/patchのバージョンとサイズはsetObbFilesで受け取り、OBBファイル一覧を作る (GPResourceDownloader.initialize)
 */
public class XapkDownloaderService extends DownloaderService {

	/**
	 * Starts empty, so before setObbFiles runs, expansionFilesDelivered returns true, the total
	 * size is 0 and the progress count is 0.
	 */
	private static XapkFile[] xapkFiles = new XapkFile[0];

	/**
	 * OBBファイル1つ分の情報
	 */
	public static class XapkFile {
		private final boolean mIsMain;
		private final int mFileVersion;
		private final long mFileSize;

		XapkFile(boolean isMain, int fileVersion, long fileSize) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}

		/** main.<version>.<package>.obb / patch.<version>.<package>.obb */
		public String getFileName(Context c) {
			// Example: a main file with version 3 gives "main.3.<package>.obb".
			return (mIsMain ? "main." : "patch.") + mFileVersion + "." + c.getPackageName() + ".obb";
		}

		public long getFileSize() {
			return mFileSize;
		}
	}

	public static void setObbFiles(int mainVer, long mainFileSize, boolean patch, int patchVer, long patchFileSize) {
		XapkFile main = new XapkFile(true, mainVer, mainFileSize);
		// Main is always first; with patch false the array has one entry, so getZipProgressCount
		// returns 1 or 2.
		xapkFiles = patch ? new XapkFile[] { main, new XapkFile(false, patchVer, patchFileSize) } : new XapkFile[] { main };
	}

	/** OBBファイル一覧はsetObbFilesで作成済み */
	public void setup() {
	}

	public static XapkFile[] getXapkFiles() {
		return xapkFiles;
	}

	/** OBBファイルがすべて正しいサイズでOBBフォルダにあればtrue */
	public static boolean expansionFilesDelivered(Activity activity) {
		for (XapkFile xf : xapkFiles) {
			if (!Helpers.doesFileExist(activity, xf.getFileName(activity), xf.getFileSize(), false)) {
				return false;
			}
		}
		return true;
	}

	/** OBBファイルの合計サイズ (byte) */
	public static long getTotalCompressedSize() {
		long total = 0;
		for (XapkFile xf : xapkFiles) {
			total += xf.getFileSize();
		}
		return total;
	}

	/** 展開の進捗に使うカウント (OBBファイル数) */
	public static int getZipProgressCount() {
		return xapkFiles.length;
	}
}
