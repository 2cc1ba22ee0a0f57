package com.lorvotec.kinenbi;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stands in for the real WebView's provider, which hands back the view's own
 * main-thread handler from getHandler(); Robolectric's provider answers null.
 */
@Implements(WebView.class)
public class ShadowHandlerWebView extends ShadowWebView {
	@Implementation
	protected Handler getHandler() {
		return new Handler(Looper.getMainLooper());
	}
}
