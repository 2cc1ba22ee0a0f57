/*
 * Checks Main's page WebView under Robolectric: the start URL, how links are routed, the
 * disconnected page, the progress bar, back handling and the JavaScript bridge. Links go out as a
 * view intent, load in place with the app's parameters, or start a download. start() builds Main,
 * optionally with no active network, and link() and bridge() call the WebViewClient and the
 * "android" object directly. bridge() then idles the main looper and is shared with AdTest.
 */
package com.lorvotec.kinenbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * The prefix that every app URL the tests expect begins with.
	 */
	private static final String ROOT = "http://127.0.0.1:18080/adam.php?";
	private static final String DISCONNECTED = "file:///android_asset/disconnected.html";
	private Main main;
	private WebView web;

	private void start(boolean connected) {
		if ( !connected ) {
			Context app = RuntimeEnvironment.getApplication();
			// Set before setupActivity, so Main sees no connection when it is built; the setting
			// lasts for the rest of the test.
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		}
		main = Robolectric.setupActivity(Main.class);
		web = (WebView) main.findViewById(R.id.webview);
	}

	private boolean link(String url) {
		// True when Main handled the URL itself instead of letting the WebView load it.
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	// calls a method of the bridge that the WebView holds as "android"
	static void bridge(WebView web, String name, Object... args) throws Exception {
		Object bridge = shadowOf(web).getJavascriptInterface("android");
		// Every declared method with that name is invoked with the same args, overloads included.
		for (Method method : bridge.getClass().getDeclaredMethods()) {
			if ( method.getName().equals(name) ) {
				// Lets the call go through even when the bridge class or method is not public to
				// this package.
				method.setAccessible(true);
				method.invoke(bridge, args);
			}
		}
		// Idles so that work the bridge method posted to the main looper has run on return.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void back() {
		// Calls onKeyDown directly with a down event, without dispatch through the window.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void startLoadsTheAppPageOrTheDisconnectedPage() {
		start(true);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(ROOT + "m=appsbuilder&bid=com.example.appsbuilder&e=kinenbi&did="));
		// Builds a second Main with no network, and web now points at its WebView.
		start(false);
		assertEquals(DISCONNECTED, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void linksOpenOutsideInsideOrDownload() {
		start(true);
		// A #open suffix sends the page outside with the fragment stripped.
		assertTrue(link("http://example.com/page.html#open"));
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/page.html", view.getDataString());

		// A ROOT link loads in the same WebView with bid, e and did appended after its own
		// parameters, and nothing is started outside.
		link(ROOT + "m=page&p=2");
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(ROOT + "m=page&p=2&bid=com.example.appsbuilder&e=kinenbi&did="));
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		// An outside link without #open opens outside as well.
		link("http://example.com/other.html");
		assertEquals("http://example.com/other.html", shadowOf(main).getNextStartedActivity().getDataString());

		// dl=1 turns the link into a download of the same URL with &dl=1 removed.
		link(ROOT + "m=file&name=guide.txt&dl=1");
		DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		DownloadManager.Request request = shadowOf(dm).getRequest(0);
		assertEquals(ROOT + "m=file&name=guide.txt", shadowOf(request).getUri().toString());
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// a Main made anew, as on a rotation, gets the completion too
		Robolectric.setupActivity(Main.class);
		// The completion broadcast names download id 0, which the test takes to be the request
		// queued above, now marked successful.
		main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ダウンロードしました", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedPageShowsTheDisconnectedPage() {
		start(true);
		// A connection error on a page load switches to the disconnected page.
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", ROOT + "m=page");
		assertEquals(DISCONNECTED, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void progressBarShowsUntilTheEnd() {
		start(true);
		ProgressBar bar = (ProgressBar) main.findViewById(R.id.progress_bar);
		View wrapper = main.findViewById(R.id.progress_bar_wrapper);
		// 40 shows in the bar and keeps the wrapper visible, and 100 hides it with GONE.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(40, bar.getProgress());
		assertEquals(View.VISIBLE, wrapper.getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, wrapper.getVisibility());
	}

	@Test
	public void backKeyGoesBackOneOrMore() throws Exception {
		start(true);
		// History runs p=0 to p=5, with p=5 current.
		for (int i = 0; i <= 5; i++) {
			shadowOf(web).pushEntryToHistory(ROOT + "m=page&p=" + i);
		}
		back();
		assertEquals(ROOT + "m=page&p=4", web.getUrl());
		// After backMore(2), the next back moves 1+2 entries, from p=4 to p=1, and the back after
		// that moves only one.
		bridge(web, "backMore", 2);
		back();
		assertEquals(ROOT + "m=page&p=1", web.getUrl());
		back();
		assertEquals(ROOT + "m=page&p=0", web.getUrl());
	}

	@Test
	public void bridgeGoesBackAndShowsOrHidesTheAd() throws Exception {
		start(true);
		shadowOf(web).pushEntryToHistory(ROOT + "m=page&p=1");
		shadowOf(web).pushEntryToHistory(ROOT + "m=page&p=2");
		// The bridge's back moves one entry, from p=2 to p=1.
		bridge(web, "back");
		assertEquals(ROOT + "m=page&p=1", web.getUrl());

		View adFrame = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(1);
		bridge(web, "hideAd");
		assertEquals(View.INVISIBLE, adFrame.getVisibility());
		bridge(web, "showAd");
		assertEquals(View.VISIBLE, adFrame.getVisibility());

		// The page is blanked first, so reload is seen to load the start URL rather than keep the
		// page already shown.
		web.loadUrl("about:blank");
		bridge(web, "reload");
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(ROOT + "m=appsbuilder&"));
	}
}
