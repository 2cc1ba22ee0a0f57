package com.lorvotec.kinenbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ad jobs through the real HTTP path, against a server of the test's own on the port of server_root. */
@RunWith(RobolectricTestRunner.class)
public class AdTest {
	/**
	 * A comma-separated ad line as the tests read it: the second field is the type (1005 shows
	 * text), the third is the id sent with a click (10001), and the fourth is the content.
	 */
	private static final String TEXT_AD = "1,1005,10001,<b>sale</b>,,,,";
	private HttpServer server;
	// answers by the request's m=, served in turn; the last one stays
	private final Map<String, Deque<String>> answers = new HashMap<String, Deque<String>>();
	/**
	 * Each handled request as "METHOD rawQuery", in arrival order. The server thread appends to it
	 * while the test thread streams it in count(), hence a copy-on-write list.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private Main main;
	private ViewGroup content;

	@Before
	public void startServer() throws Exception {
		// Only the port is taken from server_root, so the app's URLs reach this server; the host
		// is fixed to 127.0.0.1.
		int port = URI.create(RuntimeEnvironment.getApplication().getString(R.string.server_root)).getPort();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/adam.php", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			requests.add(exchange.getRequestMethod() + " " + query);
			// The key is the lowercase letters after a leading m=, so m=appsbuilderad&bid=...
			// gives appsbuilderad and m=appsbuilderadclick&adid=10001 gives appsbuilderadclick. A
			// query not starting with m= stays whole as the key.
			Deque<String> queue = answers.get(query.replaceAll("^m=([a-z]*).*", "$1"));
			// With no queue the answer is empty. A queue of several hands out its head and drops
			// it, and the last answer is only peeked, so it repeats for every later request.
			String answer = queue == null ? "" : queue.size() > 1 ? queue.poll() : queue.peek();
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer that no body follows, which an empty answer needs,
			// since 0 would mean a chunked body.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		// Stopping with no delay frees the fixed port for the next test's server.
		server.stop(0);
	}

	/**
	 * Replaces any earlier queue for m, and the answers go out in the order given.
	 */
	private void answer(String m, String... inTurn) {
		answers.put(m, new ArrayDeque<String>(Arrays.asList(inTurn)));
	}

	private void start() throws Exception {
		main = Robolectric.setupActivity(Main.class);
		content = (ViewGroup) main.findViewById(android.R.id.content);
		// Main counts as ready once the content frame holds three children.
		await(() -> content.getChildCount() == 3);
	}

	private FrameLayout adFrame() {
		return (FrameLayout) content.getChildAt(1);
	}

	private long count(String prefix) {
		return requests.stream().filter(r -> r.startsWith(prefix)).count();
	}

	// runs the main looper until the background fetches have come back
	static void await(BooleanSupplier done) throws Exception {
		// Up to 200 rounds of 25 ms, about five seconds. done is checked before each sleep, so a
		// condition already true returns without idling.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the condition never came true in time.
		assertTrue(done.getAsBoolean());
	}

	private void touch(View view) {
		// Sends only ACTION_DOWN at (1,1) with no UP, so each call is one separate touch.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	@Test
	public void bottomAdShowsTextAndAsksAgainForAnUnknownType() throws Exception {
		// The first answer has the unknown type 9999, so Main asks again and gets TEXT_AD; that is
		// why exactly two GETs are expected.
		answer("appsbuilderad", "1,9999,10002,x,,,,", TEXT_AD);
		start();
		await(() -> adFrame().getChildCount() == 2);
		assertEquals(2, count("GET m=appsbuilderad&"));
		WebView ad = (WebView) adFrame().getChildAt(0);
		assertTrue(shadowOf(ad).getLastLoadData().data.endsWith("text-align:center;'><b>sale</b></body></html>"));
	}

	@Test
	public void bottomAdLoadsTheImageOf1015And1200() throws Exception {
		// Each round replaces the answer and builds a fresh Main; the expected URL is the answer's
		// fourth field.
		for (String type : new String[] { "1015", "1200" }) {
			answer("appsbuilderad", "1," + type + ",10003,http://127.0.0.1/ad" + type + ".png,,,,");
			start();
			await(() -> adFrame().getChildCount() == 2);
			assertEquals("http://127.0.0.1/ad" + type + ".png", shadowOf((WebView) adFrame().getChildAt(0)).getLastLoadedUrl());
		}
	}

	@Test
	public void firstTouchOnTheAdPostsOneClick() throws Exception {
		answer("appsbuilderad", TEXT_AD);
		start();
		await(() -> adFrame().getChildCount() == 2);
		touch(adFrame().getChildAt(1));
		// A second touch on the same overlay must not post another click.
		touch(adFrame().getChildAt(1));
		await(() -> count("POST") == 1);
		// Gives a second POST, if one were sent, time to reach the server before the list is
		// checked.
		Thread.sleep(300);
		assertEquals(List.of("POST m=appsbuilderadclick&adid=10001&e=kinenbi"), requests.stream().filter(r -> r.startsWith("POST")).toList());
	}

	@Test
	public void bridgeReloadFetchesTheAdsAgain() throws Exception {
		answer("appsbuilderad", TEXT_AD, "1,1005,10004,<i>new</i>,,,,");
		start();
		await(() -> adFrame().getChildCount() == 2);
		WebView old = (WebView) adFrame().getChildAt(0);
		WebView web = (WebView) main.findViewById(R.id.webview);
		MainTest.bridge(web, "reloadAd");
		// Waits for a new WebView in slot 0, not just for two children, since the frame already
		// holds two.
		await(() -> adFrame().getChildCount() == 2 && adFrame().getChildAt(0) != old);
		assertTrue(shadowOf((WebView) adFrame().getChildAt(0)).getLastLoadData().data.contains("<i>new</i>"));

		MainTest.bridge(web, "reload");
		// Three bottom-ad GETs (start, reloadAd, reload) but only two popup GETs, so reloadAd asks
		// only for the bottom ad.
		await(() -> count("GET m=appsbuilderad&") == 3 && count("GET m=appsbuilderadpop&") == 2);
	}

	@Test
	public void popupShowsAtItsPlaceOpensLinksAndCloses() throws Exception {
		// The header gives x=10, y=20, then 300 and a height of 120, and popup_id gives the id
		// used for the click.
		String popup = "<!--popup[10,20,300,120]--><!--popup_id=20002--><a href='close:'>x</a><a href='http://example.com/ad'>ad</a>";
		answer("appsbuilderadpop", popup);
		start();
		WebView pop = (WebView) content.getChildAt(2);
		// The popup body is loaded unchanged with a trailing newline.
		assertEquals(popup + "\n", shadowOf(pop).getLastLoadData().data);
		FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) pop.getLayoutParams();
		// The margins are compared raw, while the height is 120 scaled by density, e.g. 240 at
		// density 2.
		assertEquals(10, place.leftMargin);
		assertEquals(20, place.topMargin);
		assertEquals((int) (120 * main.getResources().getDisplayMetrics().density), place.height);

		// An http link returns true, starts a view intent for it and posts a click with the
		// popup_id 20002.
		assertTrue(shadowOf(pop).getWebViewClient().shouldOverrideUrlLoading(pop, "http://example.com/ad"));
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals("http://example.com/ad", view.getDataString());
		await(() -> count("POST m=appsbuilderadclick&adid=20002&e=kinenbi") == 1);

		shadowOf(pop).getWebViewClient().shouldOverrideUrlLoading(pop, "close:");
		// Idled first, so work that the close: link posted to the main looper runs before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, pop.getVisibility());
	}

	@Test
	public void popupWithoutAnIdClicksAs10001() throws Exception {
		// Without a popup_id comment, the click id falls back to 10001.
		answer("appsbuilderadpop", "<a href='http://example.com/ad'>ad</a>");
		start();
		WebView pop = (WebView) content.getChildAt(2);
		shadowOf(pop).getWebViewClient().shouldOverrideUrlLoading(pop, "http://example.com/ad");
		await(() -> count("POST m=appsbuilderadclick&adid=10001&e=kinenbi") == 1);
	}
}
