/*
 * Drives the launched app into its simulator screen under Robolectric and checks, through native
 * custom data and the play storage, that taps, SDK listener calls, pauses and lost GL contexts
 * reach the game engine. start() lays out the expansion and icon files the launch looks for, then
 * attach() waits for the simulator scene and the play data and hands the renderer a surface by
 * hand. There is no real GL thread, so each test advances the game with frames(), one onDrawFrame
 * per step, and feeds touches with tap(). rot() and n() then read back the results. The
 * controller's network thread is shared across the run and is ended in tearDown.
 */
package app.machine;

import static org.junit.Assert.*;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.startup.ObbConfig;
import app.startup.VersionHolder;
import app.version.AppVersion;
import jp.galletro.ps.android.control.JniFunction;
import net.galrinia.gp.androidsdk.controller.GPController;
import net.galrinia.gp.androidsdk.controller.GPControllerListenerIF;
import net.galrinia.gp.androidsdk.controller.GPControllerResponseIF;
import net.galrinia.gp.androidsdk.controller.GPItem;
import net.galrinia.gp.androidsdk.controller.GPMorningParam;
import net.galrinia.gp.androidsdk.controller.enums.*;
import net.galrinia.gp.androidsdk.storage.GPInfoStorage;
import net.galrinia.gp.androidsdk.storage.GPPlayStorage;
import net.galrinia.gp.androidsdk.storage.enums.GPPlayI;
import net.galrinia.gp.fu042001.AppRunner;
import net.galrinia.gp.fu042001.fu042001;

@RunWith(RobolectricTestRunner.class)
public class SimulatorTest {
	/**
	 * attach() fills these fields and fills them again after a recreate, so they always point at
	 * the current activity's objects.
	 */
	ActivityController<fu042001> ac;
	fu042001 act;
	SimulatorScene sc;
	SimulatorView v;
	GameRenderer r;
	GPController c;
	GPPlayStorage s;

	/**
	 * Both expansion sizes come from VersionHolder.appVersion, so it is set before the loop. For i
	 * = 0 the loop writes the main file and the common icon resver.dat; for i = 1 it writes the
	 * patch file and the fu042001 icon resver.dat. Each resver.dat holds "1".
	 */
	void start() throws Exception {
		GPPlayStorage.initIns();
		AppRunner.mountStorage();
		Context app = RuntimeEnvironment.getApplication();
		VersionHolder.appVersion = new AppVersion();
		ObbConfig.init(app);
		for (int i = 0; i < 2; i++) {
			File f = new File(ObbConfig.getObbPath(i));
			f.getParentFile().mkdirs();
			// setLength gives the file exactly the expected size without writing any content.
			new RandomAccessFile(f, "rw").setLength(i == 0 ? VersionHolder.appVersion.getMainSize() : VersionHolder.appVersion.getPatchSize());
			f = new File(app.getFilesDir(), "Icon/" + (i == 0 ? "common" : "fu042001") + "/resver.dat");
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), "1".getBytes());
		}
		ac = AppRunner.launch();
		attach();
	}

	/** Ends the network thread, so that none of its answers reaches the next test. */
	@After
	public void tearDown() {
		// c is null when start() failed before attach(), so this guard keeps tearDown from hiding
		// that failure behind a NullPointerException.
		if (c != null) {
			c.getNetwork().endRequest();
		}
	}

	/** The launched activity's simulator screen, its 16000 answered and its GL surface made. */
	void attach() {
		act = ac.get();
		c = act.getController();
		// Each wait gives up after 5000 ms, and the assertion turns a timeout into a failure
		// rather than carrying on with a wrong scene.
		assertTrue(AppRunner.runUntil(() -> act.getScene() instanceof SimulatorScene, 5000));
		sc = (SimulatorScene) act.getScene();
		v = (SimulatorView) sc.getSimulatorView();
		r = v.renderer;
		s = GPPlayStorage.getIns();
		assertTrue(AppRunner.runUntil(() -> s.getMyrecoList() != null, 5000));
		AppRunner.runUntil(() -> true, 0);
		// With no GL thread, the renderer's surface callbacks are called directly before any frame
		// is drawn, with null GL objects and a 720×1280 portrait size.
		r.onSurfaceCreated(null, null);
		r.onSurfaceChanged(null, 720, 1280);
	}

	/**
	 * Reads native custom data slot 51 + k, so n(8) reads slot 59.
	 */
	static int n(int k) {
		return JniFunction.GetGPCustomData(51 + k);
	}

	/**
	 * Sends one event at (10, 20) with down time and event time 0. Returns whether the view
	 * consumed it, which is false while touches are cut off.
	 */
	boolean touch(int a) {
		return v.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 10, 20, 0));
	}

	boolean tap() {
		// The DOWN result is kept in b first so that the UP is always dispatched, even when the
		// DOWN is refused. The tap counts only if both were consumed.
		boolean b = touch(MotionEvent.ACTION_DOWN);
		return touch(MotionEvent.ACTION_UP) && b;
	}

	/**
	 * One onDrawFrame per step. Three frames after a tap let a game start, spin and stop;
	 * relaysSdk shows these stages frame by frame.
	 */
	void frames(int k) {
		for (int i = 0; i < k; i++) {
			r.onDrawFrame(null);
		}
	}

	int rot() {
		return s.getInt(GPPlayI.USR_PLY_ROT);
	}

	/** A5, D1, D2: loaded frame readies the SDK; taps play games whose bet, stop and bonus reach the play data. */
	@Test
	public void playsGames() throws Exception {
		// Cleared first so that the later non-null check proves the launch itself loaded the bonus
		// images.
		GPInfoStorage.bonusImage = null;
		start();
		assertSame(r, c.getListenerInstance());
		assertSame(r, c.getResponseInstance());
		assertTrue(v.isAttachedToWindow());
		assertNotNull(GPInfoStorage.bonusImage[3]);
		// The setting written to storage reaches native data after one frame, seen as 4 in n(8).
		s.setInt(GPPlayI.SETTING, 4);
		frames(1);
		assertTrue(act.loadingDone && c.isRegularStart());
		assertEquals(4, n(8));
		long seed = c.getRand(0).getSeed();
		int coin = s.getInt(GPPlayI.USR_COIN);
		assertTrue(tap());
		frames(3);
		assertEquals(1, rot());
		// The expected seed is one step of the 48-bit linear congruential update from the seed
		// read before the tap: multiply by 0x5DEECE66D, add 0xB, keep the low 48 bits. So the game
		// drew exactly one number from generator 0.
		assertEquals((seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1), c.getRand(0).getSeed());
		assertEquals(1, (int) s.getCustomList().get(1));
		// With this 1300 item in use, the next game enters a BIG bonus, which the play and sum
		// counts record.
		GPItem p = new GPItem(1, "", "", 1300, 1, "", 1, 0, 0, null, null, 0, "1", true, false);
		s.setUsingItemList(new ArrayList<>(Arrays.asList(p)));
		tap();
		frames(3);
		assertEquals(GPBonus.BIG, c.getBonusState());
		assertEquals(1, s.getInt(GPPlayI.USR_PLY_BB));
		assertEquals(1, s.getInt(GPPlayI.USR_SUM_BB));
		assertEquals(0, s.getInt(GPPlayI.DAI_BNS_ROT));
		// Three more games end the bonus. Counting the plain game, the BIG-entering game and these
		// three, rot() is 5.
		for (int i = 0; i < 3; i++) {
			tap();
			frames(3);
		}
		assertEquals(GPBonus.NONE, c.getBonusState());
		assertEquals(5, rot());
		assertEquals(0, s.getInt(GPPlayI.DAI_BNS_ROT));
		assertEquals(15, n(4));
		assertTrue(n(5) >= 45);
		// Worked check: the coin balance moved by n(5) minus the 15 held in n(4), and n(5) is at
		// least 45.
		assertEquals(n(5) - 15, s.getInt(GPPlayI.USR_COIN) - coin);
		// One more frame copies the coin count into n(20) and the game count, 5, into n(21).
		frames(1);
		assertEquals(s.getInt(GPPlayI.USR_COIN), n(20));
		assertEquals(5, n(21));
		// After the menu key and a frame, n(19) is 1, and a tap then plays no game, so rot() stays
		// 5.
		assertTrue(sc.onMenuKeyDown());
		frames(1);
		assertEquals(1, n(19));
		tap();
		frames(3);
		assertEquals(5, rot());
	}

	/** D3: the SDK's notifications reach native and its queries read native state. */
	@Test
	public void relaysSdk() throws Exception {
		start();
		frames(1);
		GPControllerListenerIF l = c.getListenerInstance();
		GPControllerResponseIF q = c.getResponseInstance();
		// Each listener call writes native data: setting 5 to n(8), sound on as 10 to n(9),
		// SUPERFAST as 3 to n(10), reel 2 to n(11), MASTER as 3 to n(12), and the BONUS and ON
		// states as 1.
		l.onGPChangeSetting(5);
		l.onGPChangeSound(true);
		l.onGPChangeBonusCutType(GPBonusCutType.SUPERFAST);
		l.onGPChangeReel(2);
		l.onGPBeginAutoPlay(GPAutoPlay.MASTER);
		l.onGPBeginBonusCut(GPBonusCut.BONUS);
		l.onGPBeginAwakening(GPAwakening.ON);
		l.onGPBeginTripleThree(GPTripleThree.ON);
		l.onGPBeginEmperor(GPEmperor.ON);
		assertEquals(Arrays.asList(5, 10, 3, 2, 3, 1, 1, 1, 1), Arrays.asList(n(8), n(9), n(10), n(11), n(12), n(13), n(15), n(16), n(17)));
		// Sound off and each End call return their slots to 0. Setting, cut type and reel keep
		// their values.
		l.onGPChangeSound(false);
		l.onGPEndAutoPlay();
		l.onGPEndBonusCut();
		l.onGPEndAwakening();
		l.onGPEndTripleThree();
		l.onGPEndEmperor();
		assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0), Arrays.asList(n(9), n(12), n(13), n(15), n(16), n(17)));
		assertFalse(q.isGPBonusItemFlag());
		assertTrue(q.isGPItemUnusable(1302, 2));
		// After the morning call with 2 and the two item uses, 1302 is usable only with 2 and 1303
		// with 1, and bonus 4 is refused while bonus 3 is not.
		l.onGPMorning(new GPMorningParam(2));
		l.onGPItemUsing(1302, 2);
		l.onGPItemUsing(1303, 1);
		assertTrue(q.isGPBonusItemFlag());
		assertFalse(q.isGPItemUnusable(1302, 2));
		assertTrue(q.isGPItemUnusable(1302, 1));
		assertFalse(q.isGPItemUnusable(1303, 1));
		assertTrue(q.isGPBonusUnusable(4) && !q.isGPBonusUnusable(3));
		// One frame after the tap the game is playing with the reels still; after two frames the
		// reels move. After three, play has ended, REG is decided, and the item flag and item
		// usability are reset.
		tap();
		frames(1);
		assertTrue(q.isGPPlaying() && !q.isGPReelMove());
		frames(1);
		assertTrue(q.isGPReelMove());
		assertFalse(q.isQuickMove() || q.isGPBonusDecision());
		frames(1);
		assertFalse(q.isGPPlaying() || q.isGPReelMove() || q.isGPBonusItemFlag());
		assertTrue(q.isGPItemUnusable(1302, 2) && q.isGPItemUnusable(1303, 1));
		assertEquals(GPBonus.REG, q.getGPBonusState());
		assertTrue(q.isGPBonusDecision() && q.isQuickMove());
	}

	/** D4: touches are cut off after leaving the app and while back is held. */
	@Test
	public void cutsTouches() throws Exception {
		start();
		frames(1);
		// While userLeftApp is set, the view refuses the tap and three frames play nothing.
		act.userLeftApp = true;
		assertFalse(tap());
		frames(3);
		act.userLeftApp = false;
		assertEquals(0, rot());
		assertTrue(touch(MotionEvent.ACTION_DOWN));
		// With back held, the UP is refused. After release a later UP is accepted, yet that press
		// still plays no game; only the fresh tap afterwards does.
		act.backKeyPressed = true;
		assertFalse(touch(MotionEvent.ACTION_UP));
		act.backKeyPressed = false;
		assertTrue(touch(MotionEvent.ACTION_UP));
		frames(3);
		assertEquals(0, rot());
		assertTrue(tap());
		frames(3);
		assertEquals(1, rot());
	}

	/** D5: pause puts native to sleep and cuts touches; resume wakes it; a lost context skips frames until resume. */
	@Test
	public void pausesAndResumes() throws Exception {
		start();
		frames(1);
		// Pausing sets the native sleep flag and paused, and taps are refused until resume.
		ac.pause();
		assertEquals(1, JniFunction.GetIsSleep());
		assertTrue(act.paused);
		assertFalse(tap());
		frames(3);
		assertEquals(0, rot());
		ac.resume();
		assertEquals(0, JniFunction.GetIsSleep());
		assertFalse(act.paused);
		assertTrue(tap());
		frames(3);
		assertEquals(1, rot());
		// With the GL context lost, the tap is taken but frames play nothing. After pause and
		// resume, that same tap's game plays and rot() becomes 2.
		destroyContext();
		tap();
		frames(3);
		assertEquals(1, rot());
		ac.pause();
		ac.resume();
		frames(3);
		assertEquals(2, rot());
	}

	/**
	 * Reaches GLSurfaceView's private context factory by reflection and ends the context as the GL
	 * thread would.
	 */
	void destroyContext() throws Exception {
		Field f = GLSurfaceView.class.getDeclaredField("mEGLContextFactory");
		f.setAccessible(true);
		// The factory gets null EGL objects, so the call ends in a NullPointerException once it
		// uses them. The tests check only what the call did before that point.
		try {
			((GLSurfaceView.EGLContextFactory) f.get(v)).destroyContext(null, null, null);
		} catch (NullPointerException noEgl) {
		}
	}

	/** D7: the GL context's end is logged to the native SD log only when debug is on. */
	@Test
	public void logsOnlyInDebug() throws Exception {
		start();
		File log = File.createTempFile("sdlog", null);
		JniFunction.SdLogInitialize(log.getPath());
		destroyContext();
		// The first destroy runs with debug off and the second with it on, so exactly one log line
		// is expected.
		ObbConfig.debugEnabled = true;
		destroyContext();
		ObbConfig.debugEnabled = false;
		JniFunction.SdLogTerminate();
		// contextLost is static, so it is cleared here to keep the destroy calls from affecting
		// later tests.
		SimulatorView.contextLost = false;
		List<String> lines = Files.readAllLines(log.toPath());
		assertEquals(1, lines.size());
		assertTrue(lines.get(0).matches("I SimulatorView.java/destroyContext::\\d+ \\[\\] EGL 2 destroy"));
	}

	/**
	 * D5, D6: the save encoded at each stop goes to the server and is restored when the machine is entered again, by an
	 * activity made anew (the old one slept the engine) on the same server, whose taps play.
	 */
	@Test
	public void restoresSave() throws Exception {
		start();
		frames(1);
		GPControllerListenerIF l = c.getListenerInstance();
		// The morning call with 1, followed by one game, sets n(1) to 1.
		l.onGPMorning(new GPMorningParam(1));
		tap();
		frames(3);
		assertEquals(1, n(1));
		String save = act.getSaveDataString();
		// The save string taken after the stop must appear among the playing parameters the
		// controller sends. The marquee wait then makes sure the server's answer has come back.
		assertTrue(AppRunner.runUntil(() -> c.getPlayingParam() != null && Arrays.asList(c.getPlayingParam()).contains(save), 5000));
		assertTrue(AppRunner.runUntil(() -> s.getMarqueeMsg() != null, 5000));
		// Starting app data with an empty string and true zeroes n(0) and n(1) and sets n(22) to
		// 1, so later 1s can only come from the server's copy.
		l.onGPStartAppData("", true);
		assertEquals(Arrays.asList(0, 0, 1), Arrays.asList(n(0), n(1), n(22)));
		// Fresh play storage plus a recreated activity means the restored values below come from
		// the server, not from memory.
		GPPlayStorage.initIns();
		ac.recreate();
		attach();
		assertEquals(Arrays.asList(1, 1), Arrays.asList(n(0), n(1)));
		frames(1);
		assertTrue(tap());
		frames(3);
		// This game takes n(0) from 1 to 2.
		assertEquals(2, n(0));
		// With one game already counted in USR_SUM_ROT, starting app data with false clears n(22).
		s.setInt(GPPlayI.USR_SUM_ROT, 1);
		c.getListenerInstance().onGPStartAppData("", false);
		assertEquals(0, n(22));
	}
}
