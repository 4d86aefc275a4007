package net.galrinia.googleplay.xapk;

/**
 * XapkDownloadManagerの表示先 (ダウンロード画面)
 */
public interface XapkViewListener {
}
