/*
 * Download step for item icons. onInit sends the 15005 request with this scene as listener. The
 * response starts a GPResourceItemIconDownloader with the icon URL and the regular and unique
 * versions stored in GPPlayStorage. When there is nothing to download, or when the inherited
 * progress bar ends, the activity switches to its simulator scene.
 */
package net.galrinia.gp.androidsdk.screen;

import net.galrinia.gp.androidsdk.GPActivity;
import net.galrinia.gp.androidsdk.controller.GPResourceItemIconDownloader;
import net.galrinia.gp.androidsdk.network.GPNetworkRequest;
import net.galrinia.gp.androidsdk.storage.GPPlayStorage;
import net.galrinia.gp.androidsdk.storage.enums.GPPlayS;

/**
 * アイテムアイコンのダウンロード画面 (ダウンロード画面の次。レイアウトと進捗表示はダウンロード画面のもの)
 * 15005 の応答で GPResourceItemIconDownloader を動かし、終わればシミュレータ画面へ。
 */
public class GPItemIconDownloadScene extends GPDownloadScene {

	public GPItemIconDownloadScene(GPActivity activity) {
		super(activity);
	}

	@Override
	public void onInit() {
		activity.getController().requestTransGetItemIconResource(this);
	}

	@Override
	public boolean onResponse(GPNetworkRequest request) {
		GPPlayStorage storage = GPPlayStorage.getIns();
		String url = storage.getStr(GPPlayS.ICON_URL);
		GPResourceItemIconDownloader downloader = new GPResourceItemIconDownloader(activity);
		// The same URL is passed for the regular and the unique icons, and both stored version
		// strings must be decimal integers.
		if (downloader.initialize(url, Integer.parseInt(storage.getStr(GPPlayS.REGULAR_VER)), url, Integer.parseInt(storage.getStr(GPPlayS.UNIQUE_VER)))) {
			downloader.download();
		} else {
			// When initialize returns false, the download is skipped and the scene moves straight
			// to the simulator.
			endProgressBar();
		}
		return true;
	}

	@Override
	public void endProgressBar() {
		activity.setScene(activity.createSimulatorScene());
	}
}
