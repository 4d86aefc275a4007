/*
 * Drives the in-game menu under Robolectric by starting the app through AppRunner, installing a
 * fresh simulator scene and waiting until play storage holds a myreco list, then opening the menu
 * by clicking the view whose text contains "MENU". The GPInfoStorage switches are static, so they
 * are reset before launch and after each test, and tests change them before a menu is built.
 * Helpers open the menu, read row images by resource name, press back and run pending main-thread
 * work. The tests check which rows appear, what each row opens, how the menu closes, the myreco
 * list with its detail popup, and that settings reach the native side and come back at the next
 * start.
 */
package net.galrinia.gp.androidsdk.material;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import jp.galletro.ps.android.control.JniFunction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import net.galrinia.gp.androidsdk.GPScene;
import net.galrinia.gp.androidsdk.R;
import net.galrinia.gp.androidsdk.controller.enums.GPBonus;
import net.galrinia.gp.androidsdk.storage.GPInfoStorage;
import net.galrinia.gp.androidsdk.storage.GPPlayStorage;
import net.galrinia.gp.fu042001.AppRunner;
import net.galrinia.gp.fu042001.fu042001;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	fu042001 a;

	@Before
	public void up() {
		// Reset before launch so static values left by an earlier test cannot shape the first
		// menu.
		flags(false, "0x0", false, false);
		a = AppRunner.launch().get();
		sim();
	}

	/**
	 * Resets play storage, builds and installs a new simulator scene, then waits up to 10 s for
	 * the myreco list; myreco calls it a second time to rebuild state after an item has been used.
	 */
	void sim() {
		GPPlayStorage.initIns();
		GPScene sc = a.createSimulatorScene();
		idle();
		a.setScene(sc);
		assertTrue(AppRunner.runUntil(() -> GPPlayStorage.getIns().getMyrecoList() != null, 10000));
	}

	@After
	public void down() {
		AppRunner.end();
		flags(false, "0x0", false, false);
	}

	/**
	 * Writes the four static switches that decide the menu rows, then calls
	 * GPMenuView.resetStaticVar so the next menu is built from the new values; in the tests, "0x1"
	 * adds the optionpack row and "0x0" or "0x00" leave it out.
	 */
	static void flags(boolean myreco, String opt, boolean cdn, boolean light) {
		GPInfoStorage.isUseMyreco = myreco;
		GPInfoStorage.optionPackMax = opt;
		GPInfoStorage.isCDNResourceMode = cdn;
		GPInfoStorage.isLight = light;
		GPMenuView.resetStaticVar();
	}

	/**
	 * Collects views in the decor tree whose text contains "MENU" and returns the first one;
	 * get(0) throws if the button is not on screen.
	 */
	View btn() {
		ArrayList<View> out = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(out, "MENU", View.FIND_VIEWS_WITH_TEXT);
		return out.get(0);
	}

	/**
	 * A click while the menu is open toggles it shut (see closes), so callers close the menu with
	 * back() before opening it again.
	 */
	ListView menu() {
		btn().performClick();
		return (ListView) a.findViewById(R.id.menulist_list);
	}

	/**
	 * Calls runUntil with a condition that is already true and no timeout; the tests call it after
	 * clicks and key events, before reading results.
	 */
	static void idle() {
		AppRunner.runUntil(() -> true, 0);
	}

	void back() {
		// The activity must report the back key as handled, or the assertion fails.
		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
	}

	/**
	 * Uses the drawable's shadow to recover the resource id it was created from, so images can be
	 * compared by entry name.
	 */
	String res(ImageView v) {
		return a.getResources().getResourceEntryName(shadowOf(v.getDrawable()).getCreatedFromResId());
	}

	/**
	 * Requires the popup to be visible and the button selected, then builds every adapter row and
	 * collects the menu_block image name with its first nine characters cut off, each followed by
	 * a space. back() at the end closes the menu, so the method can be called again.
	 */
	String rows() {
		ListView lv = menu();
		assertTrue(a.isPopupVisible() && btn().isSelected());
		String s = "";
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			s += res((ImageView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.menu_block)).substring(9) + " ";
		}
		back();
		return s;
	}

	@Test // F1: the menu's rows follow the myreco, option pack and CDN light flags
	public void rowsFollowFlags() {
		// The default flags give four rows. Turning on myreco with "0x1" adds myreco first and
		// optionpack before howto. Light mode with "0x00" drops optionpack and adds the row ending
		// in 008 last.
		assertEquals("playdata setting buypachidl howto ", rows());
		flags(true, "0x1", true, false);
		assertEquals("myreco playdata setting buypachidl optionpack howto ", rows());
		flags(true, "0x00", true, true);
		assertEquals("myreco playdata setting buypachidl howto 008 ", rows());
	}

	@Test // F1/F3: each row opens its layer or request; purchases answer unpaid; play data shows the bonus history
	public void rowsOpen() {
		flags(true, "0x1", true, true);
		ListView lv = menu();
		// With these flags the rows are myreco, playdata, setting, buypachidl, optionpack, howto
		// and the 008 row. Indexes 3 and 4 are the two purchases; each ends in one toast, and the
		// last toast reports that the purchase was not completed.
		int t = ShadowToast.shownToastCount();
		lv.performItemClick(null, 3, 3);
		lv.performItemClick(null, 4, 4);
		idle();
		assertEquals(t + 2, ShadowToast.shownToastCount());
		assertEquals("購入が完了しませんでした。", ShadowToast.getTextOfLatestToast());
		lv.performItemClick(null, 5, 5);
		assertEquals("遊び方", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		lv.performItemClick(null, 6, 6);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("データ容量設定", shadowOf(d).getTitle());
		// The negative button of the data size dialog stores 2 under "mode" in the "resmode"
		// preferences and leaves the menu popup open.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(2, a.getSharedPreferences("resmode", 0).getInt("mode", 0));
		assertTrue(a.isPopupVisible());
		back();
		// Rows 0 to 2 open the myreco list, the play data text and the settings. Each one replaces
		// the menu list and deselects the button, and a single back closes the whole popup.
		int[] ids = {R.id.myrecolist_list, R.id.info_text, R.id.setting_sound};
		for (int i = 0; i < 3; i++) {
			menu().performItemClick(null, i, i);
			assertNull(a.findViewById(R.id.menulist_list));
			assertNotNull(a.findViewById(ids[i]));
			assertFalse(btn().isSelected());
			back();
			assertFalse(a.isPopupVisible());
		}
		// Feeds one game: a bet of 3, one reel start and a REG bonus start. Play data then shows 1
		// spin and IN 3, plus a one-entry history "REG 1G|" whose icon is the same Bitmap as
		// bonusImage[1].
		a.getEventInterface().onMachineBet(3);
		a.getEventInterface().onMachineReelStart(false, "");
		a.getEventInterface().onMachineBonusStart(GPBonus.REG, "", 0);
		menu().performItemClick(null, 1, 1);
		String s = ((TextView) a.findViewById(R.id.info_text)).getText().toString();
		assertTrue(s, s.contains("総回転数 : 1\n") && s.contains("IN : 3\n") && s.contains("今回の遊技\n回転数 : 1\n"));
		ViewGroup h = a.findViewById(R.id.info_history);
		assertEquals("REG 1G|", AppRunner.text(h));
		assertSame(GPInfoStorage.bonusImage[1], ((BitmapDrawable) ((ImageView) ((ViewGroup) h.getChildAt(0)).getChildAt(0)).getDrawable()).getBitmap());
	}

	@Test // F1: the menu button, the back key, a tap outside and the back button close the menu
	public void closes() {
		// Two clicks on the button open the menu and close it again; the menu key then opens it.
		View b = btn();
		b.performClick();
		b.performClick();
		assertFalse(a.isPopupVisible() || b.isSelected());
		assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertTrue(a.isPopupVisible());
		back();
		// Back closes the popup without finishing the activity.
		assertFalse(a.isPopupVisible() || b.isSelected() || a.isFinishing());
		menu();
		GPMenuView m = GPMenuView.getInstance();
		// A down and an up at (5,5) on the menu view act as a tap outside and close it.
		m.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		m.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertFalse(a.isPopupVisible());
		menu();
		// The menulist_button inside the popup also closes it and removes the list from the
		// window.
		a.findViewById(R.id.menulist_button).performClick();
		assertFalse(a.isPopupVisible());
		assertNull(a.findViewById(R.id.menulist_list));
	}

	@Test // F2: the 16000 list (number, rank, title, progress that follows play), its detail popup, closed with the layer
	public void myreco() {
		// Uses the first carried item and waits until it is in use, then rebuilds the scene with
		// sim(); row 4 later shows progress 1/5.
		a.getController().requestUseItem(GPPlayStorage.getIns().getCarryItemList().get(0));
		assertTrue(AppRunner.runUntil(() -> !GPPlayStorage.getIns().getUsingItemList().isEmpty(), 10000));
		sim();
		// Flags are set after sim(), so this menu lists myreco first and row 0 opens the list.
		flags(true, "0x0", false, false);
		menu().performItemClick(null, 0, 0);
		idle();
		ListView ml = (ListView) a.findViewById(R.id.myrecolist_list);
		// Four rows are built. Row 0 shows number "01" and rank image gpsdk_10_113, with its state
		// image hidden.
		assertEquals(4, ml.getChildCount());
		View r = ml.getChildAt(0);
		assertEquals("01", ((TextView) r.findViewById(R.id.myreco2_no)).getText());
		assertEquals("BIGボーナスを1回引く", ((TextView) r.findViewById(R.id.myreco2_title)).getText());
		assertEquals("gpsdk_10_113", res((ImageView) r.findViewById(R.id.myreco2_rank)));
		assertEquals(View.GONE, r.findViewById(R.id.myreco2_stateimg).getVisibility());
		// After custom data slot 2 is set to 1, getClearState of the first entry returns 100.
		a.getController().setCustomData(2, 1);
		assertEquals(100, GPPlayStorage.getIns().getMyrecoList().get(0).getClearState(a.getController()));
		View r3 = ml.getChildAt(3);
		assertEquals("gpsdk_10_110", res((ImageView) r3.findViewById(R.id.myreco2_rank)));
		assertEquals(View.VISIBLE, r3.findViewById(R.id.myreco2_stateimg).getVisibility());
		assertEquals(View.VISIBLE, r3.findViewById(R.id.myreco2_statebase).getVisibility());
		GPMyrecoView v = GPMyrecoView.getInstance();
		// x is 600/750 of the screen width; for example, a 1080 px wide screen gives 864. The DOWN
		// event before an item click decides the outcome: at x = 5 the click opens no popup, while
		// at x it opens the detail popup.
		float x = a.getResources().getDisplayMetrics().widthPixels * 600f / 750f;
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		ml.performItemClick(r3, 3, 4);
		assertFalse(v.popup.isShowing());
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		ml.performItemClick(r3, 3, 4);
		assertTrue(v.popup.isShowing());
		assertEquals("No.4  アイテムを5回使う", v.poptitle.getText());
		assertEquals("アイテムを5回使うと達成(1/5)", v.popdetail.getText());
		// A DOWN at the left edge while the popup is shown closes it.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertFalse(v.popup.isShowing());
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		ml.performItemClick(r3, 3, 4);
		assertTrue(v.popup.isShowing());
		// Back closes the detail popup and the menu layer together and removes the list.
		back();
		assertFalse(v.popup.isShowing() || a.isPopupVisible());
		assertNull(a.findViewById(R.id.myrecolist_list));
	}

	@Test // F3: a settings change reaches the game through the controller's listener, is kept and reaches it again at the next start
	public void settings() {
		// With the default flags the rows are playdata, setting, buypachidl and howto, so index 1
		// opens the settings.
		menu().performItemClick(null, 1, 1);
		CheckBox cb = (CheckBox) a.findViewById(R.id.setting_sound);
		assertTrue(cb.isChecked());
		// Each sound toggle writes custom data slot 60 at once: 0 for off and 10 for on. The third
		// click leaves sound off.
		cb.performClick();
		assertEquals(0, JniFunction.GetGPCustomData(60));
		cb.performClick();
		assertEquals(10, JniFunction.GetGPCustomData(60));
		cb.performClick();
		((RadioGroup) a.findViewById(R.id.setting_bonuscut)).check(R.id.setting_bonuscut_super);
		assertEquals(3, JniFunction.GetGPCustomData(61));
		((RadioGroup) a.findViewById(R.id.setting_reel)).check(R.id.setting_reel_2);
		assertEquals(2, JniFunction.GetGPCustomData(62));
		back();
		// The native values are overwritten first, so onSimulatorReadied must push the kept
		// settings back: 0, 3 and 2.
		JniFunction.SetGPChangeSound(10);
		JniFunction.SetGPChangeBonusCutType(0);
		JniFunction.SetGPChangeReel(0);
		a.getController().onSimulatorReadied("");
		assertEquals(0, JniFunction.GetGPCustomData(60));
		assertEquals(3, JniFunction.GetGPCustomData(61));
		assertEquals(2, JniFunction.GetGPCustomData(62));
		// The reopened settings view reflects the kept choices, not the values written just
		// before.
		menu().performItemClick(null, 1, 1);
		assertFalse(((CheckBox) a.findViewById(R.id.setting_sound)).isChecked());
		assertEquals(R.id.setting_reel_2, ((RadioGroup) a.findViewById(R.id.setting_reel)).getCheckedRadioButtonId());
	}
}
