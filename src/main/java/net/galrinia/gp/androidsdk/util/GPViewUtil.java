/*
 * Overlays a red DEBUG label on a given container view when debug mode is on.
 */
package net.galrinia.gp.androidsdk.util;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import net.galrinia.gp.androidsdk.GPActivity;

/**
 * View関連の処理
 */
public class GPViewUtil {
	/**
	 * デバッグモード時、viewIdのレイアウトにデバッグ表記を重ねる
	 */
	public static void drawDebugText(GPActivity activity, int viewId) {
		// Does nothing unless LogUtil.isDebugMode is set.
		if (!LogUtil.isDebugMode) {
			return;
		}
		// The view found by viewId must be a ViewGroup, since the label is added to it as a child.
		TextView tv = new TextView(activity);
		tv.setText("DEBUG");
		tv.setTextColor(Color.RED);
		((ViewGroup) activity.findViewById(viewId)).addView(tv);
	}
}
