/*
 * Base Activity that owns the controller and the current GPScene, and forwards pause, resume,
 * destroy and the back and menu keys to that scene. It keeps a static reference to the latest
 * instance and a main-looper Handler, so that other classes can post UI work. onCreate must run
 * before getIns, getHandlerInstance or setScene are used, because they read fields it sets. Scene
 * changes always take effect on the UI thread.
 */
package net.galrinia.gp.androidsdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import net.galrinia.gp.androidsdk.controller.GPController;
import net.galrinia.gp.androidsdk.network.GPNetworkLocal;

/**
 * SDKのActivity。コントローラと現在のシーンを持ち、ライフサイクルとキーをシーンへ渡す
 */
public abstract class GPActivity extends Activity {
	private static GPActivity _ins = null;
	private static Handler _handler = null;
	private GPController _controller = null;
	/**
	 * Volatile because the key and popup queries read it while setScene may swap it from a posted
	 * runnable.
	 */
	private volatile GPScene _scene = null;
	private static GPNetworkLocal _networkLocal = null;
	private volatile boolean _pause = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_ins = this;
		_handler = new Handler(Looper.getMainLooper());
		_controller = new GPController(this);
	}

	/** 現在のインスタンス */
	public static GPActivity getIns() {
		return _ins;
	}

	/** UIスレッドのHandler */
	public static Handler getHandlerInstance() {
		return _handler;
	}

	public GPController getController() {
		return _controller;
	}

	public GPScene getScene() {
		return _scene;
	}

	/** シミュレータ画面を作る(アプリが実装) */
	public abstract GPScene createSimulatorScene();

	/**
	 * シーンを切り替える(どのスレッドからでもよい。処理はUIスレッド)
	 */
	public void setScene(final GPScene scene) {
		// Off the UI thread the call is reposted to the main looper and returns at once, so the
		// switch happens later and the caller cannot rely on getScene right after.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			_handler.post(new Runnable() {
				public void run() {
					setScene(scene);
				}
			});
			return;
		}
		// The old scene is freed before the new content is installed, and onInit runs only after
		// setContentView, so the new scene's views exist when it initialises.
		GPScene old = _scene;
		_scene = scene;
		if (old != null) {
			old.onFree();
		}
		if (scene.existLayoutResource()) {
			setContentView(scene.getLayoutResource());
		} else {
			View view = scene.getView(this);
			// When getView returns null, the previous content stays on screen even though _scene
			// already points to the new scene.
			if (view != null) {
				setContentView(view);
			}
		}
		scene.onInit();
	}

	/** このActivityが前面にあるか */
	public boolean isCurrent() {
		return !_pause;
	}

	/** ポップアップ表示中か(現在のシーンに問い合わせる) */
	public boolean isPopupVisible() {
		GPScene scene = _scene;
		return scene != null && scene.isPopupVisible();
	}

	/** ローカルサーバー(サーバー種別5)。プロセスに1つで、Activityが作り直されても台の状態を保つ */
	public GPNetworkLocal getNetworkLocal() {
		// The class lock makes concurrent callers share one instance; it is static, so it survives
		// a recreated Activity.
		synchronized (GPActivity.class) {
			if (_networkLocal == null) {
				_networkLocal = new GPNetworkLocal(this);
			}
			return _networkLocal;
		}
	}

	/** Viewの画像を解放する */
	public static void cleanupView(View view) {
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}
		if (view != null) {
			view.setBackground(null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		_pause = true;
		if (_scene != null) {
			_scene.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		_pause = false;
		_controller.onResumeApp();
		if (_scene != null) {
			_scene.onResume();
		}
	}

	@Override
	protected void onDestroy() {
		if (_scene != null) {
			_scene.onFree();
			_scene = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		GPScene scene = _scene;
		// The key counts as consumed only when the scene handles BACK or MENU and returns true;
		// other keys, or a false result, go to the default handling.
		if (scene != null && (keyCode == KeyEvent.KEYCODE_BACK && scene.onBackKeyDown()
				|| keyCode == KeyEvent.KEYCODE_MENU && scene.onMenuKeyDown())) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		GPScene scene = _scene;
		if (scene != null && (keyCode == KeyEvent.KEYCODE_BACK && scene.onBackKeyUp()
				|| keyCode == KeyEvent.KEYCODE_MENU && scene.onMenuKeyUp())) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
