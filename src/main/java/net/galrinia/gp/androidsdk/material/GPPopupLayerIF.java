package net.galrinia.gp.androidsdk.material;

import android.view.View;

import net.galrinia.gp.androidsdk.GPActivity;

/**
 * シミュレータ画面に重ねるレイヤー
 */
public interface GPPopupLayerIF {
	/** レイヤーのViewを作る */
	View onPopupCreate(GPActivity activity);

	/** レイヤーを破棄する */
	void onPopupDestroy(GPActivity activity);
}
