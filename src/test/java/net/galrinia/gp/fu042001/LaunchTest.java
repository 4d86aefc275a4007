package net.galrinia.gp.fu042001;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import net.galrinia.gp.androidsdk.R;
import net.galrinia.gp.androidsdk.screen.GPDownloadScene;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchShowsDownloadScreen() throws Exception {
		fu042001 act = AppRunner.launch().get();
		AppRunner.runUntil(() -> false, 3000);
		assertTrue(act.getScene() instanceof GPDownloadScene);
		System.out.println("status: " + ((TextView) act.findViewById(R.id.startingad_status)).getText());
		System.out.println("dialog: " + ShadowDialog.getLatestDialog());
	}
}
