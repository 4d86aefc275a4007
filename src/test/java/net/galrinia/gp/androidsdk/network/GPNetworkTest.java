/*
 * Runs the SDK network layer against a local HTTPS server. The server's key and trust material
 * come from a PKCS12 test resource; its socket factory becomes the default for HttpsURLConnection,
 * and the gp.url and gp.server system properties point at it. down() restores the factory and
 * clears the properties. answer decrypts each request and records its interface id, s_code, hash
 * check, path and arrival time in got. Once three requests have arrived, it replies from a queue
 * of scripted answers. Tests launch the app with go(), queue replies, and check queueing, retries,
 * error dialogs and where the app goes after a fatal error.
 */
package net.galrinia.gp.androidsdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Button;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import net.galrinia.gp.androidsdk.controller.GPController;
import net.galrinia.gp.androidsdk.controller.GPControllerListenerIF;
import net.galrinia.gp.fu042001.AppRunner;
import net.galrinia.gp.fu042001.fu042001;

@RunWith(RobolectricTestRunner.class)
public class GPNetworkTest {
	/**
	 * One recorded request: if_id, the s_code it sent, whether X-GPA-HASH matched the hash of the
	 * decrypted body, the request path and the arrival time in ms.
	 */
	record Q(String id, String sc, boolean hashOk, String path, long t) {
	}

	private final List<Q> got = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Each entry is {status, hash mode, if_result, err_url, optional marker}. Hash mode "ok" sends
	 * a correct hash, "none" omits the header, and any other value sends "0". A non-null fifth
	 * element makes the reply's header s_code null.
	 */
	private final Deque<String[]> script = new ConcurrentLinkedDeque<>();
	private final CountDownLatch gate = new CountDownLatch(1);
	/**
	 * Index of the request whose handler waits on gate for up to 4 s before replying; -1 holds
	 * none.
	 */
	private volatile int holdAt = -1;
	/**
	 * Hash mode of the default reply used when the script is empty or fewer than three requests
	 * have arrived.
	 */
	private volatile String hash = "ok";
	private HttpsServer srv;
	private SSLSocketFactory sf;
	private fu042001 act;
	private GPController c;

	@Before
	public void up() throws Exception {
		char[] pw = "gptest".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// The resource is MIME Base64 text decoded before loading. One password serves the store
		// and the keys, and the same store is the trust store, so the client accepts the server's
		// certificate.
		ks.load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(
				getClass().getResourceAsStream("gptest.p12.b64").readAllBytes())), pw);
		KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		km.init(ks, pw);
		TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tm.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(km.getKeyManagers(), tm.getTrustManagers(), null);
		// Port 0 lets the system choose a free port, which is read back to build gp.url.
		srv = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		srv.setHttpsConfigurator(new HttpsConfigurator(ctx));
		srv.createContext("/", this::answer);
		srv.start();
		// The previous default factory is kept so down() can put it back.
		sf = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
		System.setProperty("gp.url", "http://127.0.0.1:" + srv.getAddress().getPort() + "/gp/");
		System.setProperty("gp.server", "1");
	}

	@After
	public void down() {
		if (c != null) {
			// Interrupts the network thread before the app is ended.
			c.getNetwork().interrupt();
		}
		AppRunner.end();
		srv.stop(0);
		HttpsURLConnection.setDefaultSSLSocketFactory(sf);
		System.clearProperty("gp.url");
		System.clearProperty("gp.server");
	}

	private void answer(HttpExchange ex) throws IOException {
		try {
			// Requests 0 to 2 always get the default reply; later ones take the next scripted
			// entry, or the default when the script is empty.
			String[] s = got.size() >= 3 ? script.poll() : null;
			if (s == null) {
				s = new String[] {"200", hash, "000", ""};
			}
			String body = GPNetworkCrypt.decrypt(ex.getRequestBody().readAllBytes());
			JSONObject q = new JSONObject(body);
			// i is read before add, so it is the request's zero-based index, used for holdAt and
			// for the reply's s_code "s" + i.
			int i = got.size();
			got.add(new Q(q.getString("if_id"), q.getString("s_code"), GPNetworkCrypt.hash(body).equals(
					ex.getRequestHeaders().getFirst("X-GPA-HASH")), ex.getRequestURI().getPath(), System.currentTimeMillis()));
			// Blocks this handler, so requests the client makes meanwhile wait in its queue.
			if (i == holdAt) {
				gate.await(4, TimeUnit.SECONDS);
			}
			byte[] out = {};
			if (s[0].equals("200")) {
				JSONObject r = new JSONObject("{gdol:0,usr_coin:0,usr_ply_coin:0,bring_flg:0,hall_id:0,hall_pos:0,"
						+ "site_url:'https://site/',hall_appli_url:'gphall://h/',server_dt:'2025-01-01 00:00:00'}");
				r.put("header", new JSONObject().put("if_result", s[2]).put("s_code", s.length > 4 && s[4] != null ? null : "s" + i));
				r.put("error", new JSONObject().put("err_title", "T").put("err_msg", "M").put("err_url", s[3]));
				out = GPNetworkCrypt.encrypt(r.toString());
				if (!s[1].equals("none")) {
					ex.getResponseHeaders().add("X-GPA-HASH",
							s[1].equals("ok") ? GPNetworkCrypt.hash(new String(out, StandardCharsets.UTF_8)) : "0");
				}
			}
			// Non-200 replies carry no body; a length of -1 tells HttpExchange that no body
			// follows.
			ex.sendResponseHeaders(Integer.parseInt(s[0]), out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
		} catch (Exception e) {
			throw new IOException(e);
		}
		ex.close();
	}

	private void go() {
		got.clear();
		act = AppRunner.launch().get();
		c = act.getController();
	}

	private static void until(BooleanSupplier b) {
		assertTrue(AppRunner.runUntil(b, 12000));
	}

	/** C1 queue: six waiting requests at most, one RESUME, FIFO order; kind 4 takes replies without a hash. */
	@Test
	public void queueOfSixAndOneResume() {
		System.setProperty("gp.server", "4");
		hash = "none";
		go();
		// Waits for the first three requests, which get default replies without a hash.
		until(() -> got.size() == 3);
		// Holds request 3, the first resource request, so the following requests stay queued.
		holdAt = 3;
		AtomicInteger n = new AtomicInteger();
		GPNetworkListenerIF l = r -> n.incrementAndGet() > 0;
		assertTrue(c.requestTransGetResource(l));
		until(() -> got.size() == 4);
		GPNetwork net = c.getNetwork();
		// One resume request is accepted and a second is refused while the first still waits.
		assertTrue(net.setRequest(net.creResumeReq(c, null)));
		assertFalse(net.setRequest(net.creResumeReq(c, null)));
		// Five resource requests plus the resume fill the six waiting places, so the next request
		// is refused.
		for (int i = 0; i < 5; i++) {
			assertTrue(c.requestTransGetResource(l));
		}
		assertFalse(c.requestTransGetResource(l));
		gate.countDown();
		until(() -> n.get() == 6);
		// FIFO order: the three first requests, the held 15001, the resume 12002 queued before the
		// five resource requests, then those five.
		assertEquals("11000,15000,15001,15001,12002,15001,15001,15001,15001,15001",
				got.stream().map(Q::id).collect(Collectors.joining(",")));
	}

	/** C1 transport: status/hash/s_code checks, retries 1, 2, 4 s under dialog 7, 402 and user retry, s_code chain. */
	@Test
	public void transportRetriesAndConnError() {
		go();
		c.setListenerInstance((GPControllerListenerIF) Proxy.newProxyInstance(GPControllerListenerIF.class.getClassLoader(),
				new Class<?>[] {GPControllerListenerIF.class}, (p, m, a) -> null));
		// Request 3 gets status 500, request 4 a wrong hash, request 5 no hash, and request 6 a
		// hashed reply with a null s_code. All four count as failures, and the last retry ends in
		// the 402 dialog.
		script.add(new String[] {"500"});
		script.add(new String[] {"200", "bad", "000", ""});
		script.add(new String[] {"200", "none", "000", ""});
		script.add(new String[] {"200", "ok", "000", "", "-"});
		assertTrue(c.requestBuyMedal("10", "r"));
		until(() -> got.size() == 5);
		Dialog p = ShadowDialog.getLatestDialog();
		assertTrue(p instanceof ProgressDialog && p.isShowing());
		Dialog d = AppRunner.dialog("エラーコード：402", null);
		assertFalse(p.isShowing());
		assertEquals(7, got.size());
		assertTrue(c.isPause());
		for (int i = 0; i < 3; i++) {
			long gap = got.get(i + 4).t() - got.get(i + 3).t();
			// Retry gaps double: 1000–1999 ms, then 2000–3999 ms, then 4000–7999 ms.
			assertTrue(gap + "ms", gap >= 1000 << i && gap < 2000 << i);
		}
		List<Button> b = AppRunner.buttons(d);
		assertEquals(3, b.size());
		// The first of the three buttons retries; after it, two more requests complete and the
		// pause ends.
		b.get(0).performClick();
		until(() -> got.size() == 9 && !c.isPause());
		// Each request sends the s_code of the last good reply. Replies 3 to 6 failed, so requests
		// 4 to 7 keep sending s2, and request 8 sends s7 from reply 7.
		assertEquals("null,s0,s1,s2,s2,s2,s2,s2,s7", got.stream().map(Q::sc).collect(Collectors.joining(",")));
		for (Q q : got) {
			// Every request carried a matching hash and went to /gp/ followed by its if_id.
			assertTrue(q.hashOk() && q.path().equals("/gp/" + q.id()));
		}
	}

	/** C1 server errors: 101 retry to the cap, s_code kept, 001 site, 100/102 hall, others exit; PiP 403; kind 5. */
	@Test
	public void serverErrorDialogs() {
		go();
		for (int k = 0; k < 4; k++) {
			// Four 101 replies. The first three carry an err_url and the last none, and only the
			// first has a null s_code.
			script.add(new String[] {"200", "ok", "101", k < 3 ? "https://u/" : "", k == 0 ? "-" : null});
		}
		assertTrue(c.requestBuyMedal("10", "r"));
		Dialog d = null;
		for (int k = 0; k < 4; k++) {
			d = AppRunner.dialog("T\nエラーコード：101\nM", d);
			List<Button> b = AppRunner.buttons(d);
			// While retries remain the dialog has three buttons; at the cap it has one.
			assertEquals(k < 3 ? 3 : 1, b.size());
			b.get(0).performClick();
		}
		// After the cap the app opens the hall URL without finishing.
		ended("gphall://h/", false);
		// Request 4 follows the reply with a null s_code and still sends s2.
		assertEquals("s2", got.get(4).sc());
		// Columns: gp.server kind, if_result, err_url, PiP flag, dialog text, button count, button
		// index to press (-1 for the back key), expected started-activity URL ("" for none) and
		// finish flag ("f").
		String[][] rows = {{"1", "001", "https://site/", "", "T\nM", "2", "0", "https://site/", "f"},
			{"1", "100", "", "", "T\nM", "1", "0", "gphall://h/", ""},
			{"1", "102", "", "", "T\nエラーコード：102\nM", "1", "0", "gphall://h/", ""},
			{"1", "200", "https://u/", "", "T\nエラーコード：200\nM", "2", "1", "", "f"},
			{"1", "101", "https://u/", "p", "エラーコード：403\n", "2", "0", "gphall://h/", ""},
			{"1", "101", "", "p", "エラーコード：403\n", "2", "-1", "", ""},
			{"1", "101", "", "p", "エラーコード：403\n", "2", "1", "", "f"},
			{"5", "", "", "", "エラー\nGドルが不足しています", "1", "0", "http://localhost/hall/", ""}};
		for (String[] r : rows) {
			System.setProperty("gp.server", r[0]);
			go();
			if (r[3].length() > 0) {
				// In picture-in-picture mode the error dialogs show code 403 instead of the
				// server's text.
				act.enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
			}
			script.add(new String[] {"200", "ok", r[1], r[2]});
			assertTrue(c.requestBuyMedal("99999", "r"));
			Dialog d2 = AppRunner.dialog(r[4], null);
			List<Button> b = AppRunner.buttons(d2);
			assertEquals(r[1], Integer.parseInt(r[5]), b.size());
			if (r[6].equals("-1")) {
				d2.onBackPressed();
			} else {
				b.get(Integer.parseInt(r[6])).performClick();
			}
			ended(r[7], r[8].length() > 0);
		}
		// got is emptied by each go(), so this shows that no request reached the server after the
		// kind 5 launch.
		assertTrue(got.isEmpty());
	}

	/**
	 * Waits for the network to stop, then checks the data URL of the next started activity (""
	 * when there is none) and whether the activity is finishing.
	 */
	private void ended(String url, boolean finish) {
		until(() -> !c.isNetworkAlive());
		Intent it = shadowOf(act).getNextStartedActivity();
		assertEquals(url, it == null ? "" : it.getDataString());
		assertEquals(finish, act.isFinishing());
	}
}
