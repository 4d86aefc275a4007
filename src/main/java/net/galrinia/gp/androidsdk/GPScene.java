/*
 * Abstract screen driven by GPActivity. setScene shows either the layout resource or the View from
 * getView, chosen by existLayoutResource, and then calls onInit. onFree runs when the scene is
 * replaced or the Activity is destroyed. Pause, resume and the back and menu keys are forwarded
 * while the scene is current.
 */
package net.galrinia.gp.androidsdk;

import android.content.Context;
import android.view.View;

/**
 * 画面(シーン)の基底。GPActivity.setSceneで切り替える
 */
public abstract class GPScene {
	protected GPActivity activity;

	public GPScene(GPActivity activity) {
		this.activity = activity;
	}

	public GPActivity getActivity() {
		return activity;
	}

	/** trueならgetLayoutResource()のレイアウトを、falseならgetView()のViewを表示する */
	public abstract boolean existLayoutResource();

	public abstract int getLayoutResource();

	public abstract View getView(Context context);

	/** 表示後の初期化 */
	public abstract void onInit();

	/** 解放 */
	public abstract void onFree();

	public abstract void onPause();

	public abstract void onResume();

	public abstract void onPopupDisable();

	public abstract void onPopupVisible();

	/** 戻るキー(trueなら処理済み) */
	public abstract boolean onBackKeyDown();

	public abstract boolean onBackKeyUp();

	/** メニューキー(trueなら処理済み) */
	public abstract boolean onMenuKeyDown();

	public abstract boolean onMenuKeyUp();

	/** ポップアップ表示中か(ゲームの一時停止に使う) */
	public boolean isPopupVisible() {
		// Default for scenes without layers; GPActivity.isPopupVisible returns this for the
		// current scene.
		return false;
	}
}
