/*
 * Builds the play data popup anew on each onPopupCreate: a text block of labelled counters from
 * GPPlayStorage, one image-and-text row per bonus history entry, and a back button that hands
 * control to the scene.
 */
package net.galrinia.gp.androidsdk.material;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.galrinia.gp.androidsdk.GPActivity;
import net.galrinia.gp.androidsdk.GPSimulatorSceneBase;
import net.galrinia.gp.androidsdk.R;
import net.galrinia.gp.androidsdk.controller.enums.GPBonus;
import net.galrinia.gp.androidsdk.storage.GPInfoStorage;
import net.galrinia.gp.androidsdk.storage.GPPlayStorage;
import net.galrinia.gp.androidsdk.storage.enums.GPPlayI;
import net.galrinia.gp.androidsdk.storage.enums.GPPlayS;

/**
 * 遊技データのポップアップレイヤー。12001とゲームが更新するGPPlayStorageのカウンタと台のボーナス履歴を表示する。
 */
public class GPInfoView implements GPPopupLayerIF {

	private static final String[] LABELS = {"■本日の台データ", "総回転数", "BB", "RB", "AT", "IN", "OUT",
			"■今回の遊技", "回転数", "BB", "RB", "AT", "獲得メダル",
			"■累計", "回転数", "BB", "RB", "AT", "獲得メダル"};
	/**
	 * Parallel to LABELS, index for index; null marks a heading printed without a value, so both
	 * arrays must change together.
	 */
	private static final GPPlayI[] KEYS = {null, GPPlayI.DAI_DAY_ROT, GPPlayI.DAI_DAY_BB, GPPlayI.DAI_DAY_RB,
			GPPlayI.DAI_DAY_AT, GPPlayI.DAI_DAY_IN, GPPlayI.DAI_DAY_OUT,
			null, GPPlayI.USR_PLY_ROT, GPPlayI.USR_PLY_BB, GPPlayI.USR_PLY_RB, GPPlayI.USR_PLY_AT, GPPlayI.USR_PLY_COIN,
			null, GPPlayI.USR_SUM_ROT, GPPlayI.USR_SUM_BB, GPPlayI.USR_SUM_RB, GPPlayI.USR_SUM_AT, GPPlayI.USR_SUM_COIN};

	public GPInfoView(GPActivity activity) {
	}

	@Override
	public View onPopupCreate(final GPActivity activity) {
		View v = View.inflate(activity, R.layout.gpsdk_info_view, null);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < LABELS.length; i++) {
			sb.append(LABELS[i]);
			if (KEYS[i] != null) {
				sb.append(" : ").append(GPPlayStorage.getIns().getInt(KEYS[i]));
			}
			sb.append('\n');
		}
		((TextView) v.findViewById(R.id.info_text)).setText(sb.append("■ボーナス履歴"));
		// 台のボーナス履歴("種別:当選までの回転数"のカンマ区切り)を、種別の画像と回転数の行で出す
		LinearLayout rows = v.findViewById(R.id.info_history);
		String history = GPPlayStorage.getIns().getStr(GPPlayS.DAI_BNS_HISTORYS);
		// A null or empty history gives no rows; e.g. "BIG:120,REG:45" gives two rows, the first
		// showing "BIG 120G".
		for (String e : history == null || history.length() == 0 ? new String[0] : history.split(",")) {
			String[] kv = e.split(":");
			LinearLayout row = new LinearLayout(activity);
			ImageView img = new ImageView(activity);
			// Images are indexed by ordinal minus one, so BIG uses bonusImage[0], REG [1] and ART
			// [2]; the kind text must be a GPBonus constant name for valueOf.
			img.setImageBitmap(GPInfoStorage.bonusImage[GPBonus.valueOf(kv[0]).ordinal() - 1]);
			TextView text = new TextView(activity);
			text.setText(kv[0] + " " + kv[1] + "G");
			text.setTextColor(Color.WHITE);
			row.addView(img);
			row.addView(text);
			rows.addView(row);
		}
		// The activity's current scene must be a GPSimulatorSceneBase, since the back press is
		// sent to its onBackKeyDown.
		v.findViewById(R.id.info_back).setOnClickListener(b -> ((GPSimulatorSceneBase) activity.getScene()).onBackKeyDown());
		return v;
	}

	@Override
	public void onPopupDestroy(GPActivity activity) {
	}
}
