/*
 * Builds the settings popup from gpsdk_setting_view. Five check boxes and two radio groups load
 * their state from the "gpsetting" preferences. Each user change is committed there and then
 * passed to the controller's listener. applySaved replays the stored values through the same
 * listener calls, so the game gets the same notifications whether a value came from the screen or
 * from storage. KEYS, CHECKS and the switch in change are parallel by index, so a new setting must
 * be added to all three in the same order.
 */
package net.galrinia.gp.androidsdk.material;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import net.galrinia.gp.androidsdk.GPActivity;
import net.galrinia.gp.androidsdk.GPSimulatorSceneBase;
import net.galrinia.gp.androidsdk.R;
import net.galrinia.gp.androidsdk.controller.GPControllerListenerIF;
import net.galrinia.gp.androidsdk.controller.enums.GPBonusCutType;

/**
 * 環境設定のポップアップレイヤー。設定はSharedPreferences"gpsetting"に保存し、変更はコントローラのリスナーでゲームへ伝える。
 * キー: sound, se, vibration, backlight, zoom (boolean), bonuscut (0:通常 1:高速 2:爆速), reel (停止順 0-2)
 */
public class GPSettingNewView implements GPPopupLayerIF {

	private static final String[] KEYS = {"sound", "se", "vibration", "backlight", "zoom"};
	private static final int[] CHECKS = {R.id.setting_sound, R.id.setting_se, R.id.setting_vibration,
			R.id.setting_backlight, R.id.setting_zoom};
	/**
	 * Indexed by the saved bonuscut position, so position 2 selects SUPERFAST.
	 */
	private static final GPBonusCutType[] CUTS = {GPBonusCutType.OFF, GPBonusCutType.HIGHSPEED, GPBonusCutType.SUPERFAST};

	public GPSettingNewView(GPActivity activity) {
	}

	@Override
	public View onPopupCreate(final GPActivity activity) {
		View v = View.inflate(activity, R.layout.gpsdk_setting_view, null);
		final SharedPreferences pref = activity.getSharedPreferences("gpsetting", Context.MODE_PRIVATE);
		final GPControllerListenerIF l = activity.getController().getListenerInstance();
		for (int i = 0; i < KEYS.length; i++) {
			// Copied into a final local so each lambda captures its own index.
			final int n = i;
			CheckBox cb = (CheckBox) v.findViewById(CHECKS[i]);
			// Every box defaults to checked except index 4 (zoom), which starts unchecked when
			// nothing is stored. setChecked runs before the listener is attached, so restoring the
			// state neither writes nor notifies.
			cb.setChecked(pref.getBoolean(KEYS[i], n != 4));
			cb.setOnCheckedChangeListener((b, on) -> {
				// commit writes synchronously before the listener is told, so a preference read
				// inside the callback already sees the new value.
				pref.edit().putBoolean(KEYS[n], on).commit();
				change(l, n, on);
			});
		}
		RadioGroup cut = (RadioGroup) v.findViewById(R.id.setting_bonuscut);
		// The stored int is a child position and must name an existing button. check() runs before
		// the listener is set, so the restore sends nothing to the game.
		cut.check(cut.getChildAt(pref.getInt("bonuscut", 0)).getId());
		cut.setOnCheckedChangeListener((g, id) -> {
			// Turns the checked id back into its position. For example, the third button gives 2,
			// which is both saved and used to index CUTS.
			int n = g.indexOfChild(g.findViewById(id));
			pref.edit().putInt("bonuscut", n).commit();
			l.onGPChangeBonusCutType(CUTS[n]);
		});
		RadioGroup reel = (RadioGroup) v.findViewById(R.id.setting_reel);
		reel.check(reel.getChildAt(pref.getInt("reel", 0)).getId());
		reel.setOnCheckedChangeListener((g, id) -> {
			int n = g.indexOfChild(g.findViewById(id));
			pref.edit().putInt("reel", n).commit();
			// The child position itself is passed on as the stop-order value.
			l.onGPChangeReel(n);
		});
		// Delegates to the scene's back-key handling, which requires the current scene to be a
		// GPSimulatorSceneBase.
		v.findViewById(R.id.setting_back).setOnClickListener(b -> ((GPSimulatorSceneBase) activity.getScene()).onBackKeyDown());
		return v;
	}

	/** KEYS[n]の変更をゲームへ伝える */
	private static void change(GPControllerListenerIF l, int n, boolean on) {
		switch (n) {
		case 0: l.onGPChangeSound(on); break;
		case 1: l.onGPChangeSe(on); break;
		case 2: l.onGPChangeVibration(on); break;
		case 3: l.onGPChangeBackLight(on); break;
		// Any index other than 0 to 3 lands here, which is how index 4 maps to zoom.
		default: l.onGPChangeZoom(on); break;
		}
	}

	/** 保存された設定を、画面で変えた時と同じ呼び出しでゲームへ伝える(台の準備完了時) */
	public static void applySaved(GPActivity activity, GPControllerListenerIF l) {
		SharedPreferences pref = activity.getSharedPreferences("gpsetting", Context.MODE_PRIVATE);
		for (int i = 0; i < KEYS.length; i++) {
			// Uses the same defaults as onPopupCreate, so a fresh install reports every setting on
			// except zoom.
			change(l, i, pref.getBoolean(KEYS[i], i != 4));
		}
		l.onGPChangeBonusCutType(CUTS[pref.getInt("bonuscut", 0)]);
		l.onGPChangeReel(pref.getInt("reel", 0));
	}

	@Override
	public void onPopupDestroy(GPActivity activity) {
	}
}
