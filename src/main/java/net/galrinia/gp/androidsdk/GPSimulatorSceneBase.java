/*
 * Simulator screen that wraps the subclass's game View in a FrameLayout, with a MENU button at the
 * top right, and stacks at most one popup layer over both. The menu key or button opens a
 * GPMenuView layer. The back key closes the layer, or asks the controller to leave the machine
 * when no layer is shown. popUpRequest carries out the menu's choices: purchases, help text and
 * the resource mode preference.
 */
package net.galrinia.gp.androidsdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import net.galrinia.gp.androidsdk.billing.GPBillingStub;
import net.galrinia.gp.androidsdk.material.GPMenuView;
import net.galrinia.gp.androidsdk.material.GPPopupLayerIF;

/**
 * シミュレータ画面の基底。ゲームのViewの上にメニューボタンを置き、ポップアップレイヤー(メニュー等)を重ねて表示する。
 * レイヤー表示中はisPopupVisibleがtrueになり、ゲームはネイティブ側で一時停止する。
 */
public abstract class GPSimulatorSceneBase extends GPScene {

	/**
	 * Created in getView, so openPopup, closePopup and the menu handlers need GPActivity.setScene
	 * to have shown this scene first.
	 */
	private FrameLayout _frame;
	private Button _menuButton;
	/**
	 * Volatile because isPopupVisible may be read from threads other than the UI thread, which
	 * opens and closes layers.
	 */
	private volatile GPPopupLayerIF _layer;
	private View _layerView;

	public GPSimulatorSceneBase(GPActivity activity) {
		super(activity);
	}

	/** ゲームのView */
	protected abstract View getSimulatorView();

	/** ボーナス履歴画像の読み込み */
	public abstract void onSetHistoryImg();

	@Override
	public boolean existLayoutResource() {
		return false;
	}

	@Override
	public int getLayoutResource() {
		return 0;
	}

	@Override
	public View getView(Context context) {
		_frame = new FrameLayout(context);
		_frame.addView(getSimulatorView(), new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// メニューボタン: レイヤー表示中は閉じる、それ以外はメニューを開く
		_menuButton = new Button(context);
		_menuButton.setText("MENU");
		_menuButton.setOnClickListener(v -> {
			// onMenuKeyDown returns false only when a layer is already open; the back handler then
			// closes it, so the button toggles the menu.
			if (!onMenuKeyDown()) {
				onBackKeyDown();
			}
		});
		_frame.addView(_menuButton, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		return _frame;
	}

	@Override
	public void onInit() {
		// 12001等の送信はコントローラが行う(履歴画像はサブクラスのonInitがonSetHistoryImgで読む)
		activity.getController().onSimulatorScene();
	}

	@Override
	public void onResume() {
	}

	/**
	 * レイヤーをゲームの上に表示する
	 */
	public void openPopup(GPPopupLayerIF layer) {
		// Added after the game view and the button, so the layer draws above both and covers the
		// button while it is open.
		_layerView = layer.onPopupCreate(activity);
		_layer = layer;
		_frame.addView(_layerView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		onPopupVisible();
	}

	/**
	 * 表示中のレイヤーを閉じる(無ければ何もしない)
	 */
	public void closePopup() {
		// A local copy, so the null check and the destroy call see the same layer even if _layer
		// changes in between.
		GPPopupLayerIF layer = _layer;
		if (layer == null) {
			return;
		}
		layer.onPopupDestroy(activity);
		_frame.removeView(_layerView);
		_layerView = null;
		_layer = null;
		onPopupDisable();
	}

	@Override
	public boolean isPopupVisible() {
		return _layer != null;
	}

	/**
	 * メニューボタンをOFFに戻す
	 */
	public void onMenuCloseBySelected() {
		_menuButton.setSelected(false);
	}

	/**
	 * レイヤー表示中は閉じる、それ以外は台を離れる(12000)
	 */
	@Override
	public boolean onBackKeyDown() {
		// The button's selected state is cleared before closing, so closing a layer from any path
		// leaves the menu button off.
		if (_layer != null) {
			onMenuCloseBySelected();
			closePopup();
		} else {
			activity.getController().requestShutdown();
		}
		return true;
	}

	@Override
	public boolean onBackKeyUp() {
		return true;
	}

	/**
	 * レイヤーが無ければメニューを開く
	 */
	@Override
	public boolean onMenuKeyDown() {
		// Returning false lets the button listener fall through to closing the layer; for the
		// hardware key, GPActivity passes the key on to the default handling.
		if (_layer != null) {
			return false;
		}
		_menuButton.setSelected(true);
		openPopup(new GPMenuView(activity, this));
		return true;
	}

	@Override
	public boolean onMenuKeyUp() {
		return true;
	}

	/**
	 * メニューの要求: 6 パチドル購入, 7 オプションパック, 8 遊び方, 10 データ容量設定
	 */
	public void popUpRequest(int id) {
		switch (id) {
		case 6:
		case 7:
			// Example: id 7 buys SKU_OPTIONPACK; whenever purchase returns false, a short toast
			// reports that the purchase did not complete.
			if (!GPBillingStub.purchase(id == 6 ? GPBillingStub.SKU_PACHIDOL : GPBillingStub.SKU_OPTIONPACK)) {
				activity.getController().doToast("購入が完了しませんでした。", Toast.LENGTH_SHORT);
			}
			break;
		case 8:
			new AlertDialog.Builder(activity).setTitle("遊び方")
					.setMessage("画面をタップするとメダルを3枚ベットしてリールが回り、停止して払い出します。\nボーナスは数ゲーム続きます。\nメニューから遊技データや環境設定を確認できます。")
					.setPositiveButton("閉じる", null).show();
			break;
		case 10:
			// ダウンローダーと同じ"resmode"の"mode"(1:高画質版 2:軽量版)。次回のリソース確認から反映される
			final SharedPreferences pref = activity.getSharedPreferences("resmode", Context.MODE_PRIVATE);
			// 0 means no choice is stored yet and shows as unselected; each button writes its mode
			// with a synchronous commit.
			int mode = pref.getInt("mode", 0);
			new AlertDialog.Builder(activity).setTitle("データ容量設定")
					.setMessage("現在:" + (mode == 1 ? "高画質版" : mode == 2 ? "軽量版" : "未選択") + "\n次回起動時から反映されます。")
					.setPositiveButton("高画質版", (d, w) -> pref.edit().putInt("mode", 1).commit())
					.setNegativeButton("軽量版", (d, w) -> pref.edit().putInt("mode", 2).commit()).show();
			break;
		default:
			break;
		}
	}
}
