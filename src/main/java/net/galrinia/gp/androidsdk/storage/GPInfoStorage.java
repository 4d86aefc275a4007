/*
 * Static holder of app-wide settings and shared objects. fu042001.onCreate assigns some of them,
 * and other classes read them; for example, GPDownLoadSpeed reads its byte counter through
 * downloadIF. The fields are plain statics with no synchronization, so readers see whatever value
 * was last assigned.
 */
package net.galrinia.gp.androidsdk.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import net.galrinia.gp.androidsdk.controller.GPDownloadIF;
import net.galrinia.gp.androidsdk.controller.enums.GPBonusCutView;

/** アプリ全体の設定・情報(static) */
public class GPInfoStorage {
	/** リソースダウンローダー(アプリが設定する) */
	public static GPDownloadIF downloadIF = null;
	/** CDNリソースモード */
	public static boolean isCDNResourceMode = false;
	/** 軽量版リソースあり */
	public static boolean isLight = false;
	/** アプリコード(URL/パスに使用) */
	public static String appCode;
	/** アプリID */
	public static String appID;
	/** コピーライト表記 */
	public static String copyright;
	/** ボーナス履歴画像 */
	public static Bitmap[] bonusImage;
	/** 例外時にログファイルを残す */
	public static boolean isLogSave = false;
	/** マイレコを使う */
	public static boolean isUseMyreco = false;
	/** ボーナスカットの表示方法 */
	public static GPBonusCutView bonusCutViewType = GPBonusCutView.NONE;
	/** チャット使用 */
	public static boolean useChat = false;
	/** シミュレータ画面の幅 */
	public static int simViewWidth;
	/** エンペラー終了 */
	public static boolean closeEmperor = false;
	/** オプションパックの最大値 */
	public static String optionPackMax = "0x0";

	/**
	 * ボーナス履歴画像をbonusImage[index]に読み込む
	 */
	public static void loadHistoryImg(Context context, int index, int resId) {
		// bonusImage must already be allocated with a length above index; this call only fills one
		// slot with the decoded bitmap.
		bonusImage[index] = BitmapFactory.decodeResource(context.getResources(), resId);
	}
}
