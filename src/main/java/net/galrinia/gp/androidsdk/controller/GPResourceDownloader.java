/*
 * Base for downloading resources as OBB expansion files. The configuration setters feed
 * initialize, which registers file versions and sizes with XapkDownloaderService, and resDownload
 * hands the work to an XapkDownloadManager with this object as its listener. Progress is read back
 * from the sizes of the OBB files on disk. The manager's events are forwarded to the download
 * scene, and subclasses decide through checkResources whether the resources are complete.
 */
package net.galrinia.gp.androidsdk.controller;

import java.io.File;

import com.google.android.vending.expansion.downloader.Helpers;

import net.galrinia.gp.androidsdk.GPActivity;
import net.galrinia.gp.androidsdk.screen.GPDownloadScene;
import net.galrinia.googleplay.xapk.XapkControlListener;
import net.galrinia.googleplay.xapk.XapkDownloadManager;
import net.galrinia.googleplay.xapk.XapkDownloaderService;

/**
 * OBB(APK拡張ファイル)によるリソースダウンロードの基底クラス<br>
 * ダウンロードと展開はXapkDownloadManagerが行い、その経過をダウンロード画面へ伝える。
 * カウントはダウンロードがbyte、プログレスがKB単位。
 */
public abstract class GPResourceDownloader implements GPDownloadIF, XapkControlListener {

	// ダウンロード画面 (isResDownloadで設定)
	protected GPDownloadScene _downLoadScene;

	private GPActivity _activity;
	private final XapkDownloadManager _xapk = new XapkDownloadManager();
	// ライセンス確認用の公開鍵
	private String _publicKey;
	private boolean _usePatch;
	private int _mainVersion;
	private int _patchVersion;
	private long _mainSize;
	private long _patchSize;
	// ダウンロード開始時のプログレスカウント
	private int _startProgressCnt;

	/**
	 * コンストラクタ (サブクラスの準備前なので、オーバーライドされるメソッドは呼ばない)
	 */
	public GPResourceDownloader(GPActivity activity) {
		_activity = activity;
	}

	public void setPublicKey(String publicKey) {
		_publicKey = publicKey;
	}

	public void setUsePatch(boolean usePatch) {
		_usePatch = usePatch;
	}

	public void setDownloadType(boolean downloadOnly) {
		_xapk.setDownloadOnly(downloadOnly);
	}

	public void setProgressBarVisible(boolean visible) {
		_xapk.setProgressBar(visible);
	}

	public void setMainVersion(int version) {
		_mainVersion = version;
	}

	public void setPatchVersion(int version) {
		_patchVersion = version;
	}

	public void setMainSize(long size) {
		_mainSize = size;
	}

	public void setPatchSize(long size) {
		_patchSize = size;
	}

	/**
	 * OBBファイルのバージョンとサイズをダウンロードサービスへ渡す
	 */
	public void initialize(GPActivity activity) {
		// Reads the version, size and patch fields as they are at this moment, so all setters must
		// run before this call.
		_activity = activity;
		XapkDownloaderService.setObbFiles(_mainVersion, _mainSize, _usePatch, _patchVersion, _patchSize);
	}

	public abstract int checkResources();

	public abstract String getResFolderPath();

	////////////////////////////////////////////////////////////////////////////////
	// GPDownloadIF実装

	// リソースダウンロード依頼 (OBBはGoogle Playから取得するので、urlは使わない)
	@Override
	public void resDownload(String url) {
		_xapk.initialize(_activity, this, _downLoadScene, getResFolderPath());
		// Recorded before onStart, so it reflects only the OBB bytes already on disk, in KB;
		// getStartDownloadCount returns it.
		_startProgressCnt = getNowProgressCount();
		_xapk.onStart();
		_xapk.downLoadStart();
	}

	@Override
	public long getMaxDownloadCount() {
		// The patch size counts only when usePatch is set, e.g. a main file of 200,000,000 bytes
		// plus a patch of 10,000,000 gives 210,000,000.
		return _mainSize + (_usePatch ? _patchSize : 0);
	}

	// OBBフォルダにあるOBBファイルのサイズ合計
	@Override
	public long getNowDownloadCount() {
		// A missing file has length 0, so partial and absent files are both counted as they stand.
		long size = 0;
		for (XapkDownloaderService.XapkFile xf : XapkDownloaderService.getXapkFiles()) {
			size += new File(Helpers.generateSaveFileName(_activity, xf.getFileName(_activity))).length();
		}
		return size;
	}

	@Override
	public int getMaxProgressCount() {
		// Shifting by 10 turns bytes into KB to match the progress counts, e.g. 210,000,000 bytes
		// gives 205078.
		return (int) (getMaxDownloadCount() >> 10);
	}

	@Override
	public int getNowProgressCount() {
		return (int) (getNowDownloadCount() >> 10);
	}

	@Override
	public int getStartDownloadCount() {
		return _startProgressCnt;
	}

	////////////////////////////////////////////////////////////////////////////////
	// XapkControlListener実装

	public void evWorkStepUp(int step) {
		// These callbacks dereference _downLoadScene, so it must be set before resDownload starts
		// the manager.
		_downLoadScene.evNextStep(step);
	}

	public boolean evChkResourcesFile() {
		// A checkResources result of 0 means the resources are complete.
		return checkResources() == 0;
	}

	public void evXAPK_DownLoadFileEnd() {
		_downLoadScene.endProgressBar();
	}

	// 展開したファイルはXapkDownloadManagerがCRCを確認済み。チェックのみ(path="")の時はリソースを確認する
	public boolean evChkDownLoadFile(String path, long crc32) {
		return !path.equals("") || checkResources() == 0;
	}
}
