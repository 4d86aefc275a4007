/*
 * Launch activity for the machine. onCreate registers the app identity and the resource downloader
 * in GPInfoStorage, starts the controller and opens the download scene, and createSimulatorScene
 * supplies the scene that follows. Its public flags are read and written by the simulator code to
 * track leaving and returning to the app, back key presses and native loading. Save data moves
 * between the native side and Base64 strings through a fixed 1024-byte buffer.
 */
package net.galrinia.gp.fu042001;

import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;

import app.machine.ResourceDownloader;
import app.machine.SimulatorScene;
import app.machine.SimulatorView;
import app.startup.ObbConfig;
import app.startup.VersionHolder;
import app.version.AppVersion;
import jp.galletro.ps.android.control.JniFunction;
import net.galrinia.gp.androidsdk.GPActivity;
import net.galrinia.gp.androidsdk.GPScene;
import net.galrinia.gp.androidsdk.controller.GPController;
import net.galrinia.gp.androidsdk.screen.GPDownloadScene;
import net.galrinia.gp.androidsdk.storage.GPInfoStorage;

/**
 * 起動Activity。シミュレータが読む状態フラグとセーブデータを持つ
 */
public class fu042001 extends GPActivity {
	/** セーブデータのバッファサイズ */
	private static final int SAVE_DATA_SIZE = 1024;

	/** ネイティブ側の初期化(ロード)完了 */
	public static volatile boolean initDone = false;
	/** シミュレータ起動済み(InitAppの再初期化モード) */
	public static boolean running = false;
	/** ネイティブ側をスリープさせた */
	public boolean paused = false;
	/** アプリを離れている */
	public boolean userLeftApp = false;
	/** 戻るキー押下中 */
	public boolean backKeyPressed = false;
	/** 乱数の初回設定済み */
	public boolean resetDone = false;
	/** ロード完了後の初回処理済み */
	public boolean loadingDone = false;
	/** 乱数の数 */
	public int randCount;

	/** 最後にエンコードしたセーブデータ */
	private volatile String _saveData = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VersionHolder.appVersion = new AppVersion();
		// One chained assignment gives appCode and appID the same value.
		GPInfoStorage.appCode = GPInfoStorage.appID = "fu042001";
		GPInfoStorage.isUseMyreco = true;
		// GPDownLoadSpeed reads its byte counter from this object.
		GPInfoStorage.downloadIF = new ResourceDownloader(this);
		getController().start();
		randCount = getController().getRandCount();
		setScene(new GPDownloadScene(this));
	}

	@Override
	public GPScene createSimulatorScene() {
		return new SimulatorScene(this);
	}

	/** ゲームのイベント通知先 */
	public GPController getEventInterface() {
		return getController();
	}

	/** 乱数の取得元 */
	public GPController getRequestInstance() {
		return getController();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// シーン(ネイティブのスリープ)の後に立てる
		if (ObbConfig.obbFlag) {
			// paused is set only once ObbConfig.obbFlag is true, which encodeSaveData sets after
			// native loading.
			paused = true;
		}
		userLeftApp = true;
	}

	@Override
	protected void onResume() {
		// Cleared before the base class resumes, the reverse of onPause, which sets its flags
		// after super.onPause.
		userLeftApp = false;
		super.onResume();
		// スリープ待ちのタイムアウト後もフレーム処理を再開する
		if (SimulatorView.contextLost) {
			SimulatorView.contextLost = false;
			initDone = true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backKeyPressed = true;
		}
		// The flag only records the state; the key event still goes to the base handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backKeyPressed = false;
		}
		return super.onKeyUp(keyCode, event);
	}

	/** 起動時のセーブデータ(Base64)をネイティブ側へ */
	public void restoreSaveData(String saveData) {
		byte[] buf = new byte[SAVE_DATA_SIZE];
		if (saveData != null) {
			// NO_WRAP matches encodeSaveData. Data longer than 1024 bytes is cut, shorter data is
			// followed by the buffer's remaining bytes, and a null string sends the new buffer
			// unchanged.
			byte[] data = Base64.decode(saveData, Base64.NO_WRAP);
			System.arraycopy(data, 0, buf, 0, Math.min(data.length, SAVE_DATA_SIZE));
		}
		JniFunction.restoreSaveData(buf, 0);
	}

	/** ネイティブ側のセーブデータをBase64にする(ロード完了後にだけ呼ばれる) */
	public void encodeSaveData() {
		byte[] buf = new byte[SAVE_DATA_SIZE];
		JniFunction.storeSaveData(buf, 0);
		// NO_WRAP gives a single line, and 1024 bytes always encode to 1368 characters.
		_saveData = Base64.encodeToString(buf, Base64.NO_WRAP);
		// The flags are set after the string is stored. Because _saveData and initDone are
		// volatile, a reader that sees initDone true also sees the new save data.
		running = true;
		initDone = true;
		ObbConfig.obbFlag = true;
	}

	public String getSaveDataString() {
		return _saveData;
	}
}
