/*
 * Owns the GL SimulatorView for this scene and registers its renderer with the activity's
 * controller as both listener and response instance. It forwards the scene lifecycle to the view.
 * Pause and resume coordinate through the activity's paused flag: onPause skips the view while
 * that flag is set, and onResume wakes the view and clears the flag once the keyguard no longer
 * restricts input.
 */
package app.machine;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import app.startup.ObbConfig;
import net.galrinia.gp.androidsdk.GPActivity;
import net.galrinia.gp.androidsdk.GPSimulatorSceneBase;
import net.galrinia.gp.androidsdk.storage.GPInfoStorage;
import net.galrinia.gp.fu042001.R;
import net.galrinia.gp.fu042001.fu042001;

/**
 * シミュレータ
 */
public class SimulatorScene extends GPSimulatorSceneBase {
	
	private SimulatorView view = null;
	private GPActivity activity;
	
	/**
	 * シミュレータView且つレンダラーも含む view.renderer
	 */
	public SimulatorScene(GPActivity context) {
		super(context);
		this.activity = context;
		view = new SimulatorView(context);
		GPActivity game = context;
		game.getController().setListenerInstance(view.renderer);
		game.getController().setResponseInstance(view.renderer);
	}

	@Override
	public void onFree() {
		if (view != null) {
			view.release();
		}
	}

	@Override
	protected View getSimulatorView() {
		return view;
	}

    @Override
    public void onInit() {
    	super.onInit();
        onSetHistoryImg();
    }

	@Override
	public void onPause() {
		// Nothing is paused until ObbConfig.obbFlag is set.
		if(!ObbConfig.obbFlag){
			return;
		}
		// 初期化完了まで待機
		while(fu042001.initDone == false);
		// The view is paused only while the activity's paused flag is false. SimulatorView.onPause
		// can clear fu042001.initDone after a lost context, and the wait above checks that flag on
		// the next pause.
		if (view != null && !((fu042001) activity).paused) {
			view.onPause();
		}
	}

	@Override
	public void onPopupDisable() {
	}

	@Override
	public void onPopupVisible() {
	}
	@Override
	public void onResume() {
		super.onResume();
		KeyguardManager keyguardManager = (KeyguardManager)activity.getSystemService(Context.KEYGUARD_SERVICE);
		if(keyguardManager.inKeyguardRestrictedInputMode() == false){
			if (view != null && ((fu042001) activity).paused) {
				view.wake();
				((fu042001) activity).paused = false;
			}
		}
		// view.onResume runs in every case. Once wake has cleared the view's own paused state,
		// view.onResume does not call ExitSleep a second time.
		if (view != null) {
			view.onResume();
		}

	}

    @Override
    public void onSetHistoryImg() {
        // A fresh four-slot array replaces any previous one, then slots 0 to 3 are filled from
        // bonus1 to bonus4.
        GPInfoStorage.bonusImage = new Bitmap[4];
        GPInfoStorage.loadHistoryImg(activity, 0, R.drawable.bonus1);
        GPInfoStorage.loadHistoryImg(activity, 1, R.drawable.bonus2);
        GPInfoStorage.loadHistoryImg(activity, 2, R.drawable.bonus3);
        GPInfoStorage.loadHistoryImg(activity, 3, R.drawable.bonus4);
    }
}
