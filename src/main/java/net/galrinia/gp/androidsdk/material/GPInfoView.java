package net.galrinia.gp.androidsdk.material;

import android.view.View;
import android.widget.TextView;

import net.galrinia.gp.androidsdk.GPActivity;
import net.galrinia.gp.androidsdk.GPSimulatorSceneBase;
import net.galrinia.gp.androidsdk.R;
import net.galrinia.gp.androidsdk.storage.GPPlayStorage;
import net.galrinia.gp.androidsdk.storage.enums.GPPlayI;

/**
 * 遊技データのポップアップレイヤー。12001とゲームが更新するGPPlayStorageのカウンタを表示する。
 */
public class GPInfoView implements GPPopupLayerIF {

	private static final String[] LABELS = {"■本日の台データ", "総回転数", "BB", "RB", "AT", "IN", "OUT",
			"■今回の遊技", "回転数", "BB", "RB", "AT", "獲得メダル",
			"■累計", "回転数", "BB", "RB", "AT", "獲得メダル"};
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
		((TextView) v.findViewById(R.id.info_text)).setText(sb);
		v.findViewById(R.id.info_back).setOnClickListener(b -> ((GPSimulatorSceneBase) activity.getScene()).onBackKeyDown());
		return v;
	}

	@Override
	public void onPopupDestroy(GPActivity activity) {
	}
}
