package com.lorvotec.kinenbi;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start on this machine, with Robolectric as its host: builds Main, lets the two ad fetches
 * come back, and prints what the screen then holds. Run by ./start, beside the stand-in server in stubs/;
 * not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		Main main = Robolectric.setupActivity(Main.class);
		ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
		AdTest.await(() -> content.getChildCount() == 3 && ((ViewGroup) content.getChildAt(1)).getChildCount() > 0);

		System.out.println("page: " + ((WebView) main.findViewById(R.id.webview)).getUrl());
		ShadowWebView ad = shadowOf((WebView) ((ViewGroup) content.getChildAt(1)).getChildAt(0));
		System.out.println("bottom ad: " + (ad.getLastLoadData() != null ? ad.getLastLoadData().data : ad.getLastLoadedUrl()));
		WebView pop = (WebView) content.getChildAt(2);
		FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) pop.getLayoutParams();
		System.out.println("popup at x=" + place.leftMargin + " y=" + place.topMargin + " height=" + place.height + ":\n"
				+ shadowOf(pop).getLastLoadData().data);
	}
}
