package net.galrinia.gp.androidsdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import net.galrinia.gp.androidsdk.R;
import net.galrinia.gp.androidsdk.controller.GPControlReq2003Thread.REQ;
import net.galrinia.gp.androidsdk.controller.enums.GPBonus;
import net.galrinia.gp.androidsdk.controller.enums.GPBonusCutView;
import net.galrinia.gp.androidsdk.network.GPNetwork;
import net.galrinia.gp.androidsdk.network.GPNetworkRequest;
import net.galrinia.gp.androidsdk.storage.GPInfoStorage;
import net.galrinia.gp.androidsdk.storage.GPPlayStorage;
import net.galrinia.gp.androidsdk.storage.GPSysStorage;
import net.galrinia.gp.androidsdk.storage.enums.GPPlayI;
import net.galrinia.gp.androidsdk.storage.enums.GPPlayS;
import net.galrinia.gp.fu042001.AppRunner;
import net.galrinia.gp.fu042001.fu042001;

@RunWith(RobolectricTestRunner.class)
public class GPControllerTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	/**
	 * The listener proxy may add calls from other threads while the test reads them, which a
	 * copy-on-write list allows without locking.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<>();
	private ActivityController<fu042001> ac;
	private GPController c;
	private GPPlayStorage s;

	@Before
	public void setUp() {
		GPPlayStorage.initIns();
		GPSysStorage.ad_bitmap = null;
		// Points the local server at this test's temporary folder.
		System.setProperty("gp.local.dir", dir.getRoot().getPath());
	}

	@After
	public void tearDown() {
		System.clearProperty("gp.local.dir");
		System.clearProperty("gp.local.bring");
		System.clearProperty("gp.local.itemtime");
		c.getNetwork().endRequest();
		ac.pause().stop().destroy();
	}

	/**
	 * Polls the app for up to 5000 ms until the condition holds, and returns false on timeout.
	 */
	private static boolean run(BooleanSupplier b) {
		return AppRunner.runUntil(b, 5000);
	}

	private void launch() {
		ac = AppRunner.launch();
		c = ac.get().getController();
		s = GPPlayStorage.getIns();
	}

	private void enter() {
		launch();
		seat();
	}

	/** The simulator screen's entry, with a listener that records the calls. */
	private void seat() {
		c.setListenerInstance((GPControllerListenerIF) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {GPControllerListenerIF.class}, (p, m, a) -> {
					// Each call is recorded as its name plus Arrays.toString of its arguments,
					// e.g. onGPChangeSetting[1] or onGPStartAppData[, true]. String-returning
					// methods get "end", which later appears as app_data in the play log.
					calls.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
					return m.getReturnType() == String.class ? "end" : null;
				}));
		c.onSimulatorScene();
		// Entry is done once the record list is loaded and setting 1 has been passed to the
		// listener.
		assertTrue(run(() -> s.getMyrecoList() != null && calls.contains("onGPChangeSetting[1]")));
	}

	private GPItem carried(int type) {
		// get() throws NoSuchElementException when no carried item has the given type.
		return s.getCarryItemList().stream().filter(i -> i.getItemType() == type).findFirst().get();
	}

	private long count(String call) {
		return calls.stream().filter(call::equals).count();
	}

	private String playlog() {
		try {
			return new String(Files.readAllBytes(new File(ac.get().getExternalFilesDir("Documents"), "playlog.txt").toPath()), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/** The network thread's queue of requests waiting to be sent. */
	@SuppressWarnings("unchecked")
	private List<GPNetworkRequest> queue() throws Exception {
		Field f = GPNetwork.class.getDeclaredField("_requestDeque");
		f.setAccessible(true);
		return (List<GPNetworkRequest>) f.get(c.getNetwork());
	}

	/** C2, C3, C11: 11000 and 15000 at launch; the ad image's GET fills ad_bitmap and the download screen. */
	@Test
	public void launchRequests() throws Exception {
		// A 3×2 PNG is served as ad.png; a bitmap width of 3 proves the image came from this file.
		try (FileOutputStream out = new FileOutputStream(new File(dir.getRoot(), "ad.png"))) {
			Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		launch();
		assertTrue(run(() -> GPSysStorage.ad_bitmap != null));
		assertEquals(3, GPSysStorage.ad_bitmap.getWidth());
		assertTrue(run(() -> ((ImageView) ac.get().findViewById(R.id.startingad_ad)).getDrawable() != null));
		assertEquals("http://localhost/ad.png", s.getStr(GPPlayS.AD_IMAGE_URL));
		assertEquals("http://localhost/hall/", s.getStr(GPPlayS.HALL_APPLI_URL));
		assertEquals("1", s.getStr(GPPlayS.BEGINNER_F));
		assertFalse(ac.get().getSharedPreferences("gpsdk", Context.MODE_PRIVATE).getBoolean("INITIAL_START_FLAG", true));
	}

	/** C4, C6, C8, C9, C10: entering sends 12001/15002/13100/13101/16000, resume 12002, leaving 12000. */
	@Test
	public void enterResumeLeave() {
		enter();
		assertEquals("onGPStartAppData[, true]", calls.get(0));
		assertEquals(10000, s.getInt(GPPlayI.GDOL));
		assertEquals(1, s.getInt(GPPlayI.SETTING));
		assertEquals("ローカルホール", s.getStr(GPPlayS.HALL_NAME));
		assertEquals(GPBonusCutView.ONOFF, GPInfoStorage.bonusCutViewType);
		assertEquals(Arrays.asList(0), s.getCustomList());
		assertEquals("http://localhost/avatar/1.png", s.getStr(GPPlayS.AVATAR1));
		assertEquals(4, s.getCarryItemList().size());
		assertTrue(s.getUsingItemList().isEmpty());
		assertEquals(4, s.getMyrecoList().size());
		assertEquals("SSS", s.getMyrecoList().get(3).getRank());
		assertEquals(4, s.getMyrecoList().get(3).getLookNo());

		// Set before the resume, so the resume's answer carries 4, seen in BRING_FLG.
		System.setProperty("gp.local.bring", "4");
		ac.pause().resume();
		assertTrue(run(() -> s.getInt(GPPlayI.BRING_FLG) == 4));
		assertEquals(5, s.getSettingNow());

		c.requestShutdown();
		assertTrue(run(() -> calls.contains("onGPEndApplication") && !c.isNetworkAlive()));
		assertTrue(ac.get().isFinishing());
	}

	/** C7: 13000 then 13001 (or the next 12001's pending sequence) buys medals. */
	@Test
	public void buyMedal() {
		enter();
		// Buying 500 takes GDOL from 10000 to 9500 and adds 500 coins. Sequence state "2" marks
		// the purchase done, and r1 waits to be flushed.
		c.requestBuyMedal("500", "r1");
		assertTrue(run(() -> calls.contains("onGPBuyMedal[true]")));
		assertEquals(9500, s.getInt(GPPlayI.GDOL));
		assertEquals(500, s.getInt(GPPlayI.USR_COIN));
		assertEquals("2", s.getStr(GPPlayS.SEQ_STAT));
		assertEquals("r1", c.flushProductIds());

		calls.clear();
		// A buy request queued on its own stops at sequence state "1". The next entry completes
		// it, bringing the coins to 500 + 300 = 800.
		c.getNetwork().setRequest(c.getNetwork().creBuyReq(r -> true, new String[] {"300", "r3"}));
		assertTrue(run(() -> "1".equals(s.getStr(GPPlayS.SEQ_STAT))));
		c.onSimulatorScene();
		assertTrue(run(() -> calls.contains("onGPBuyMedal[true]")));
		assertEquals("2", s.getStr(GPPlayS.SEQ_STAT));
		assertEquals(800, s.getInt(GPPlayI.USR_COIN));
	}

	/**
	 * C8, E2: 13200/13201 start an item's effect (the ticket's setting holds while another item is used); at their
	 * limit the items end, each with 13202, and the list in use is asked for once.
	 */
	@Test
	public void useItem() throws Exception {
		// Items last 3000 ms here, so the 4000 ms sleep below takes them past their limit.
		System.setProperty("gp.local.itemtime", "3000");
		enter();
		// Using the 1000 ticket sets setting 5 and lowers its carried count to 2.
		c.requestUseItem(carried(1000));
		assertTrue(run(() -> calls.contains("onGPChangeSetting[5]")));
		assertEquals(5, s.getInt(GPPlayI.ITEM_SETTING));
		assertEquals(5, s.getSettingNow());
		assertEquals(2, carried(1000).getCarryCount());

		// Two more items in use leave the ticket's setting at 5. Setting 1 has still been sent
		// only once, at entry.
		c.requestUseItem(carried(105));
		assertTrue(run(() -> s.getUsingItemList().size() == 2));
		c.requestUseItem(carried(106));
		assertTrue(run(() -> calls.contains("onGPBeginAutoPlay[NONSTOP]") && s.getUsingItemList().size() == 3));
		assertTrue(s.getBonusCutState().isUsing());
		assertEquals(5, s.getSettingNow());
		assertEquals(1, count("onGPChangeSetting[1]"));

		Thread.sleep(4000);
		List<Integer> ids = new ArrayList<>();
		// The network object's monitor is held while the reel stop queues its requests and the
		// queue is copied. The expected order is three 13202 item ends, then a single 13101.
		synchronized (c.getNetwork()) {
			c.onMachineReelStop(0, false, "s");
			for (GPNetworkRequest r : queue()) {
				ids.add(r.getIfId());
			}
		}
		assertEquals(Arrays.asList(13202, 13202, 13202, 13101), ids);
		assertTrue(calls.contains("onGPEndBonusCut") && calls.contains("onGPEndAutoPlay"));
		assertFalse(s.getBonusCutState().isUsing());
		// Once the ended items leave the list, the last listener call returns the setting to 1.
		assertTrue(run(() -> s.getUsingItemList().isEmpty() && calls.get(calls.size() - 1).equals("onGPChangeSetting[1]")));
		assertEquals(1, s.getSettingNow());
	}

	/** C8, C4: items in use when the machine is entered again (the activity made anew, same server) begin their effects. */
	@Test
	public void itemsInUseAtEntry() {
		enter();
		c.requestUseItem(carried(106));
		assertTrue(run(() -> s.getUsingItemList().size() == 1));
		// The old activity's network thread is ended and the activity destroyed. The new one is
		// built directly with Robolectric on the same server folder, and s is not re-read.
		c.getNetwork().endRequest();
		ac.pause().stop().destroy();
		calls.clear();
		ac = Robolectric.buildActivity(fu042001.class).setup();
		c = ac.get().getController();
		seat();
		assertTrue(calls.contains("onGPBeginAutoPlay[NONSTOP]"));
	}

	/** C5: a 12003 refused by a full queue is sent again with the purchase ids it took the first time. */
	@Test
	public void pollRetryKeepsIds() throws Exception {
		enter();
		c.requestBuyMedal("500", "r1");
		assertTrue(run(() -> calls.contains("onGPBuyMedal[true]")));
		File hold = new File(dir.getRoot(), "hold");
		// mkfifo makes a named pipe, which needs a system that has the command. A GET of the pipe
		// blocks until a writer opens it, keeping the network thread busy.
		assertEquals(0, new ProcessBuilder("mkfifo", hold.getPath()).start().waitFor());
		c.requestTransUriGet(r -> true, "http://localhost/hold");
		List<GPNetworkRequest> q = queue();
		assertTrue(run(q::isEmpty));
		// Resource requests are added until requestTransGetResource returns false, leaving the
		// queue full.
		while (c.requestTransGetResource(r -> true)) {
		}
		// The bonus start's 12003 is refused by the full queue. Opening and closing the pipe then
		// ends the held GET, and the 12003 sent again must still carry ply_bb 1 and the earlier
		// r1.
		c.onMachineBonusStart(GPBonus.BIG, "s2", 0);
		Thread.sleep(1200);
		new FileOutputStream(hold).close();
		assertTrue(run(() -> playlog().contains("\"ply_bb\":\"1\"")));
		assertTrue(playlog().contains("\"product_ids\":\"r1\""));
	}

	/** C5: 12003 regular poll, machine command -> item use, bonus events with marquee, setting change, break ends the threads. */
	@Test
	public void playingPoll() throws Exception {
		enter();
		System.setProperty("gp.local.bring", "9");
		// Readied with "s1": the poll logs it as app_data, the bring value 9 lands in
		// BRING_FLG_BACK, awakening begins and setting 1 is sent a second time.
		c.onSimulatorReadied("s1");
		assertTrue(run(() -> calls.contains("onGPBeginAwakening[ON]") && count("onGPChangeSetting[1]") == 2));
		assertTrue(playlog().contains("\"app_data\":\"s1\""));
		assertEquals(9, s.getInt(GPPlayI.BRING_FLG_BACK));
		assertTrue(s.getAwakeningState().isUsing());
		int n = calls.size();

		System.clearProperty("gp.local.bring");
		// A BIG start adds one marquee line and logs ply_bb 1, and the next listener call is
		// setting 1 again.
		c.onMachineBonusStart(GPBonus.BIG, "s2", 0);
		assertTrue(run(() -> s.getMarqueeMsg() != null && s.getMarqueeMsg().length == 1));
		assertEquals("BB 本日1回目!", s.getMarqueeMsg()[0].getMsg());
		assertTrue(playlog().contains("\"ply_bb\":\"1\""));
		assertTrue(run(() -> calls.size() > n));
		assertEquals("onGPChangeSetting[1]", calls.get(n));
		assertEquals(0, s.getOuenMessage().length);

		// The bonus end's poll logs app_data "end", the proxy's return value. Entering again
		// passes it back through onGPStartAppData.
		c.onMachineBonusEnd(GPBonus.BIG, "s3");
		assertTrue(run(() -> playlog().contains("\"app_data\":\"end\"")));
		c.onSimulatorScene();
		assertTrue(run(() -> calls.contains("onGPStartAppData[end, false]")));
		assertTrue(s.getStr(GPPlayS.DAI_BNS_HISTORYS).startsWith("BIG:"));

		// The poll thread is reached by reflection and sent a break. That stops the network, logs
		// special_play 1 and lets the thread end within 3000 ms.
		Field f = GPController.class.getDeclaredField("_req2003");
		f.setAccessible(true);
		Thread t = (Thread) f.get(c);
		((GPControlReq2003Thread) t).request(REQ.BREAK_TIME, 0, null, "", null);
		assertTrue(run(() -> !c.isNetworkAlive()));
		assertTrue(playlog().contains("\"special_play\":\"1\""));
		t.join(3000);
		assertFalse(t.isAlive());
	}
}
