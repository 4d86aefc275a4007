/*
 * Contract the download scene drives: decide whether to download, start and finish the download,
 * and read progress counts alongside byte totals for the display.
 */
package net.galrinia.gp.androidsdk.controller;

/**
 * リソースダウンロードのインターフェース(GPDownloadSceneが使用)
 */
public interface GPDownloadIF {
	/** リソースのダウンロードが必要か */
	boolean isResDownload();

	/** ダウンロード開始 */
	void resDownload(String url);

	/** ダウンロード終了時の処理 */
	void endDownload();

	int getNowProgressCount();

	int getMaxProgressCount();

	/** ダウンロード開始時の進捗数 */
	int getStartDownloadCount();

	/** ダウンロード全体のバイト数 */
	long getMaxDownloadCount();

	/** ダウンロード済みのバイト数 */
	long getNowDownloadCount();
}
