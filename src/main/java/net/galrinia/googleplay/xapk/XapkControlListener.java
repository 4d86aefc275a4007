package net.galrinia.googleplay.xapk;

/**
 * XapkDownloadManagerの処理経過を受け取るリスナー
 */
public interface XapkControlListener {

	/** 作業ステップの変更 (1:ダウンロード、2:展開、3:チェック) */
	void evWorkStepUp(int step);

	/** リソースファイルがすべて揃っていればtrue (ダウンロード不要) */
	boolean evChkResourcesFile();

	/** XAPKの処理終了 */
	void evXAPK_DownLoadFileEnd();

	/** 展開したファイルの確認 (チェックのみの時は path="", crc32=-1) */
	boolean evChkDownLoadFile(String path, long crc32);

	/** ダウンロード開始時のカウント */
	int getStartDownloadCount();
}
