/*
 * Configures the base downloader with patch use, download-only mode, a visible progress bar and
 * version and size values from VersionHolder, then decides whether a download is needed by
 * checking the expansion files on disk. resourceStatus checks the main file (ObbConfig index 0)
 * and, while usePatch is set, the patch file (index 1). Any nonzero status makes checkResources
 * return 1 and isResDownload return true.
 */
package app.machine;

import java.io.File;

import app.startup.ObbConfig;
import app.startup.VersionHolder;
import net.galrinia.gp.androidsdk.GPActivity;
import net.galrinia.gp.androidsdk.controller.GPResourceDownloader;
import net.galrinia.gp.androidsdk.screen.GPDownloadScene;

public class ResourceDownloader extends GPResourceDownloader {
	GPActivity activity;
	private boolean usePatch = true;
	private boolean downloadOnly = true;

	public ResourceDownloader(GPActivity activity) {
		super(activity);
		// ObbConfig is initialised here, before initialize and before any getObbPath call in this
		// class.
		ObbConfig.init(activity);
		setPublicKey("YOUR_LICENSE_PUBLIC_KEY");
		setUsePatch(usePatch);
		setDownloadType(downloadOnly);
		setProgressBarVisible(true);

		setMainVersion(VersionHolder.appVersion.getMainVersion());//mainバージョン
		setPatchVersion(VersionHolder.appVersion.getPatchVersion());//patchバージョン
		setMainSize(VersionHolder.appVersion.getMainSize());
		setPatchSize(VersionHolder.appVersion.getPatchSize());

		// Called only after the key, patch flag, download type, versions and sizes have all been
		// set.
		initialize(activity);

		this.activity = activity;
	}

	/**
	 * リソースのステータス確認<br>
	 * 0:正常、1:パス不正、2:ファイルなし、3:ファイルサイズ不正<br>
	 */
	private int resourceStatus() {
		int errCode = 0;
		errCode = checkResourceFile(0, VersionHolder.appVersion.getMainSize());
		if (errCode != 0) {
			return errCode;
		}
		if (usePatch) {
			errCode = checkResourceFile(1,VersionHolder.appVersion.getPatchSize());
			if (errCode != 0) {
				return errCode;
			}
		}
		return errCode;
	}

	/**
	 * リソースチェック
	 */
	private int checkResourceFile(int index, long size) {
		String path = ObbConfig.getObbPath(index);
		if (path == null) {
			return 1;
		}
		File f = new File(path);
		if (f.exists() == false) {
			return 2;
		}
		long fSize = f.length();
		if (fSize != size) {
			return 3;
		}
		return 0;
	}

	@Override
	public int checkResources() {
		int ret = resourceStatus();
		if (ret > 0) {
			return 1;
		} else {
			return 0;
		}

	}

	@Override
	public void endDownload() {
	}

	@Override
	public String getResFolderPath() {
		return ObbConfig.getObbPath(2);
	}

	@Override
	public boolean isResDownload() {
		boolean needDownload;
		int ret = resourceStatus();
		if (ret > 0) {
			needDownload = true;
		} else {
			needDownload = false;
		}

		// Records the activity's current scene as the download scene. The cast assumes that scene
		// is a GPDownloadScene; any other scene makes it throw ClassCastException.
		_downLoadScene = (GPDownloadScene) (activity.getScene());
		return needDownload;
	}

}
