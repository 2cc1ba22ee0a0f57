/*
 * Hosts a WebView app shell. onCreate builds a query suffix from resources and the device ID, then
 * loads the server start page, or a bundled offline page if there is no connection. It sends each
 * link the user follows to an external app, to a download, or to an in-app load with the suffix
 * appended. Two ad requests go out through AsyncJob and come back in httpFinished, which builds a
 * bottom banner inside adFrame and a positioned popup WebView. Page script reaches the activity
 * through JsInterface to adjust back navigation, reload content and show or hide the banner.
 * Downloads go through DownloadManager, and a receiver registered in onCreate reports their
 * outcome.
 */
package com.lorvotec.kinenbi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint({ "SdCardPath", "SetJavaScriptEnabled" })
public class Main extends Activity {
	private WebView web;
	private String server_root;
	// The last page URL loaded in the main WebView, including link_param; reload() loads it again.
	private String url_now;
	// The history offset for the next back press. Zero is treated as -1, backMore makes it more
	// negative, and each back press resets it to -1.
	private int back_count;
	private WebView adWeb;
	private WebView adPop;
	private FrameLayout adFrame;
	// A query suffix starting with "&", built once in onCreate and appended to the start URL and
	// to every in-app link.
	private String link_param;
	// The banner height in dip, turned into pixels by scaleDipforPixel.
	private final static int AD_HEIGHT = 50;
	DownloadManager dl_manager;
	// A status filter for finished downloads. The receiver narrows it by ID, and doDownload
	// replaces it with an equivalent new query.
	DownloadManager.Query query = new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_FAILED|DownloadManager.STATUS_SUCCESSFUL);
	private BroadcastReceiver receiver;
	
	@Override
	protected void onDestroy() {
		// This pairs with the registerReceiver call at the end of onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // ロケール設定
        Locale.setDefault(Locale.JAPAN);

        // webview生成
        web = (WebView) findViewById(R.id.webview);
        
        // Server URLs are formed by appending "m=..." directly to this prefix, with no separator
        // added.
        server_root = getString(R.string.server_root);
        String app_hash = getString(R.string.app_hash);
        // The device's ANDROID_ID is sent as the did parameter.
        String did = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        
        link_param = "&bid=com.example.appsbuilder"
        			+ "&e=" + app_hash
        			+ "&did=" + did;
        
        // 設定
        settingWebView(web);

        // Web読み込み
        url_now = server_root.concat("m=appsbuilder").concat(link_param);

        // The WebViewClient set below also switches to the same offline asset when a load fails.
        if ( isConnected(getApplicationContext()) ) {
        	Log.d("###", "connected");
        	web.loadUrl(url_now);
        } else {
        	Log.d("###", "disconnected");
        	web.loadUrl("file:///android_asset/disconnected.html");
        }

        // 外部リンク
        web.setWebViewClient(new WebViewClient() {
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		// The checks run in order. A "#open" marker opens the part before it externally. A
        		// "&dl=1" link is downloaded after its last five characters, the length of
        		// "&dl=1", are dropped, so the marker is taken to end the URL. Any URL without
        		// "adam.php" goes to an external app. Only the remaining URLs load here, with
        		// link_param appended. Returning true in every case means the WebView never
        		// navigates on its own.
        		if ( -1 != url.indexOf("#open") ) {
            		Log.d("###", "open");
        			// #open 付きのリンクは外部で開く
       				view.stopLoading();
        			
        			// For example, "a/b#open" yields "a/b".
        			String tmp = url.substring(0, url.indexOf("#open"));
        			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(tmp));
       				startActivity(i);
        		} else if ( -1 != url.indexOf("&dl=1") ) {
        			// ダウンロードリンクの場合にファイルをダウンロードする
        			String s = url.substring(0, url.length() - 5);
            		Log.d("###", "dl=" + s);
        			doDownload(s);
            	} else if ( -1 == url.indexOf("adam.php")) {
            		Log.d("###", "not self=" + server_root);
            		// リンクがWebView以外で開きたい場合、intentで開く
       				view.stopLoading();
            		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            		startActivity(i);
            	} else {
            		// リンクを開く
            		url_now = url.concat(link_param);
            		// Both assignments to url_now include link_param, so reload() keeps the
            		// parameters.
            		view.loadUrl(url_now);

            		Log.d("###", "load="+url_now);
            	}

        		return true;
        	}

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
           		Log.d("###", "fail="+failingUrl);

        		// A load error shows the offline asset but leaves url_now unchanged, so reload()
        		// retries the last real page.
        		web.loadUrl("file:///android_asset/disconnected.html");
            }
        });
        

		// レイアウトリソースを設定
		FrameLayout.LayoutParams adLayout = new FrameLayout.LayoutParams(
				scaleDipforPixel(320),
				scaleDipforPixel(AD_HEIGHT)
				);
		// The banner area is 320 by AD_HEIGHT dip, pinned to the bottom centre.
		adLayout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		adLayout.setMargins(0, 0, 0, 0);
		
		// コンテンツレイアウトを設定
		adFrame = new FrameLayout(this);
		// addContentView places adFrame over the layout set by setContentView instead of replacing
		// it.
		addContentView(adFrame, adLayout);
		
		// 広告読み込み
		getAd();
		// Both requests run at once, and their replies reach httpFinished in whichever order they
		// finish.
		getPopupAd();
        
		// ダウンロード完了を受け取る
	    dl_manager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
	    receiver = new BroadcastReceiver() {

	    	@Override
	        public void onReceive(Context context, Intent intent) {
	            String action = intent.getAction();
	            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
	                // -1 is the fallback when the intent carries no ID.
	                long downloadId = intent.getLongExtra(
	                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);

	        		Log.d("#####", "End Download download Id = " + downloadId);

	    	    	// This reuses the shared query, so its status filter still applies; a download
	    	    	// in any other state returns no row, and nothing is shown.
	    	    	query.setFilterById(downloadId);
	        	    Cursor c = dl_manager.query(query);
	        	    if (c.moveToFirst()) {
	        	      int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
	        	      int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
	        	      if (status == DownloadManager.STATUS_FAILED) {
	        	          Log.d("#####", "DownloadManager.STATUS_FAILED "+reason);
	        	      } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
	            	        Log.d("#####", "DownloadManager.STATUS_SUCCESSFUL");
	            	        // Only success shows a toast; a failure is only logged, with its
	            	        // reason code.
	            	        Toast.makeText(context, "ダウンロードしました", Toast.LENGTH_LONG).show();
	        	      }
	        	    }
	        	    c.close();
	            }
	        }

	    };
	    registerReceiver(receiver, new IntentFilter(
	            DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
  
   
    // Returns true only when an active network exists and reports itself connected; with no active
    // network it returns false.
    public static boolean isConnected(Context context){
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return (ni != null) 
            ? cm.getActiveNetworkInfo().isConnected() 
            : false;
    }

     @SuppressLint("SetJavaScriptEnabled")
	private void getAd() 
    {
     	String app_hash = getString(R.string.app_hash);

     	AsyncJob task = new AsyncJob(this);
     	// The reply comes back to httpFinished under the label "bottomad".
     	task.execute("bottomad", server_root + "m=appsbuilderad&e=" + app_hash);
     }

     @SuppressLint("SetJavaScriptEnabled")
	private void getPopupAd() 
     {
      	String app_hash = getString(R.string.app_hash);

      	AsyncJob task = new AsyncJob(this);
      	// The reply comes back to httpFinished under the label "popupad".
      	task.execute("popupad", server_root + "m=appsbuilderadpop&e=" + app_hash);
      }

    // Multiplies by the display density and truncates. For example, 50 dip gives 100 px at density
    // 2.0 and 75 px at 1.5.
    private int scaleDipforPixel(int dip){
    	DisplayMetrics metrics = new DisplayMetrics();
		   getWindowManager().getDefaultDisplay().getMetrics(metrics);
	  
		return (int)(dip * metrics.density);
    }

    private void settingWebView(WebView webView) {
    	webView.setVerticalScrollbarOverlay(true);
    	
    	// プログレスバー
    	webView.setWebChromeClient(new WebChromeClient() {
    		@Override
    		public void onProgressChanged(WebView view, int newProgress) {
    			// Shows the progress wrapper while a page loads and hides it when progress reaches
    			// 100.
    			View pBarWrapper = findViewById(R.id.progress_bar_wrapper);
    			ProgressBar pBar = (ProgressBar) findViewById(R.id.progress_bar);
    			pBar.setProgress(newProgress);
    			if(newProgress == 100) {
    				pBarWrapper.setVisibility(View.GONE);
    			} else {
    				pBarWrapper.setVisibility(View.VISIBLE);
    			}
    		}
    	});

    	// 各種設定
    	WebSettings settings = webView.getSettings();
    	settings.setJavaScriptCanOpenWindowsAutomatically(false);
    	settings.setBuiltInZoomControls(true);
    	settings.setSupportZoom(true);
    	settings.setGeolocationEnabled(false);
    	settings.setLoadsImagesAutomatically(true);
    	settings.setLightTouchEnabled(false);
    	
    	// cache
    	settings.setDatabaseEnabled(false);
    	settings.setDatabasePath("/data/data/"+getPackageName()+"/database");
    	settings.setDomStorageEnabled(false);
    	settings.setAppCacheEnabled(true);
    	settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    	settings.setAppCachePath("/data/data/"+getPackageName()+"/cache");
    	settings.setAppCacheMaxSize(8*1024*1024);
    	
    	// security
    	settings.setAllowFileAccess(false);
    	
    	settings.setJavaScriptEnabled(true);
    	// Exposes JsInterface to page script as window.android; the line above enables JavaScript
    	// so script can call it.
    	webView.addJavascriptInterface(new JsInterface(), "android");
    }
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Only the back key is handled; any other key returns false, so default handling applies.
    	boolean r = false;
    	
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// An offset of zero would not move, so it becomes one step back.
    		if ( back_count == 0 ) {
    			back_count = -1;
    		}
    		web.goBackOrForward(back_count);
    		Log.d("###", "device back!"+back_count);
    		
    		// After each back press the offset returns to one step, so a later backMore call
    		// counts from there.
    		back_count = -1;
    		
    		// Returning true consumes the back key even when there is no history, so it never
    		// finishes the activity.
    		r = true;
    	}
    	return r;
    }
    
    
    // Runs on the UI thread from AsyncJob.onPostExecute. The label picks the banner or the popup
    // branch, and any other label is ignored.
    void httpFinished(final String label, final String res)
    {
      	final String app_hash = getString(R.string.app_hash);

    	if ( "bottomad".equals(label) ) {
	        // The banner reply is comma-separated. info[1] selects the branch, info[2] is the ID
	        // sent with the click report, and info[3] is either the fallback text or the URL to
	        // load. A reply with fewer than four fields leaves the banner empty and is not
	        // retried.
	        final String[] info = res.split(",", 0);
	        
	        if ( 4 <= info.length ) {
	            Log.d("###", "res:"+info[0]+","+info[1]+","+info[2]+","+info[3]+","+(4 < info.length ? info[4] : ""));
	            
	            if ( info[1].equals("1005") ) {
	            	// text
	            	int pos_s = res.indexOf(info[2]) + 6;
	            	// The body runs from six characters past the first occurrence of info[2] up to
	            	// the last ",,,,". An empty body falls back to info[3].
	            	int pos_e = res.lastIndexOf(",,,,");
	            	String body = res.substring(pos_s, pos_e);
	            	if ( body.length() <= 0 ) {
	            		body = info[3];
	            	}
	            	
	                // Each usable reply adds a new banner WebView to adFrame; reloadAd clears
	                // adFrame before asking again.
	                adWeb = new WebView(this);
	                // Color.alpha(0) evaluates to 0, which gives a fully transparent background.
	                adWeb.setBackgroundColor(Color.alpha(0));
	            	adWeb.setVerticalScrollbarOverlay(true);

	            	// viewsettings
	            	WebSettings adViewSetting = adWeb.getSettings();
	            	adViewSetting.setLoadWithOverviewMode(true);
	            	adViewSetting.setUseWideViewPort(true);
	            	adViewSetting.setJavaScriptEnabled(true);
	            	adViewSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
	            	adViewSetting.setDefaultTextEncodingName("utf-8");

	                // The body is wrapped in a transparent, centred page with a device-width
	                // viewport.
	                adWeb.loadData("<html><head><meta name='viewport' content='width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=2.0'></head><body style='padding:0;margin:0;background-color:transparent;text-align:center;'>"+body+"</body></html>", "text/html", "UTF-8");
	                adFrame.addView(adWeb);
	            } else if ( info[1].equals("1015") || info[1].equals("1200") ) {
	            	// image
	                adWeb = new WebView(this);
	                adWeb.setBackgroundColor(Color.alpha(0));
	            	adWeb.setVerticalScrollbarOverlay(true);

	            	// viewsettings
	            	WebSettings adViewSetting = adWeb.getSettings();
	            	adViewSetting.setLoadWithOverviewMode(true);
	            	adViewSetting.setUseWideViewPort(true);
	            	adViewSetting.setJavaScriptEnabled(true);
	            	adViewSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);

	                // For these codes, info[3] is loaded as a page URL.
	                adWeb.loadUrl(info[3]);
	                adFrame.addView(adWeb);
	            } else {
	            	// 広告が取得できなかったので、もう一度取得する
	            	getAd();
	            	// Any other code asks for a new banner and returns before the touch overlay is
	            	// added. This repeats until a known code or a short reply arrives.
	            	return;
	            }

	            // This transparent view is added after the banner WebView, so it sits on top and
	            // gets touches first. Returning false passes each touch through to the banner
	            // underneath.
	            View touchView = new View(this);
	            touchView.setOnTouchListener(new View.OnTouchListener() {
	            	int count=0;
	            	@Override
	            	public boolean onTouch(View v, MotionEvent event) {
	            		Log.d("###", "On Touch button["+event.getAction()+"]");
	            		// count belongs to this overlay, so only its first touch event sends a
	            		// click report; later events only pass through.
	            		if ( count++ <= 0 ) {
	            			// ad click
	            			new Thread() {
	            				// The report runs on its own thread because Android rejects
	            				// network calls on the UI thread. At most one buffer of the
	            				// response is read, and every exception is ignored.
	            				public void run(){
	            	        try {
	            	            URL url_tmp = new URL (Main.this.server_root.concat("m=appsbuilderadclick&adid=").concat(info[2]).concat("&e="+app_hash));
	            	            
	            	            // 接続
	            	            HttpURLConnection http = (HttpURLConnection) url_tmp.openConnection();
	            	            http.setRequestMethod ("POST");
	            	            http.connect ();
	            	            
	            	            InputStream in = http.getInputStream();
	            	            byte[] b = new byte[4096];
	            	            in.read(b);
	            	            in.close ();
	            	            
	            	            // 切断
	            	            http.disconnect();
	            	            
	            	        } catch (Exception e) {
	            	        }
	            				}
	            			}.start();
	            	        
	            			if ( event.getAction() == MotionEvent.ACTION_UP ) {
	            				Log.d("###", "On Touch Up button");
	            			}
	            		}
	            		return false;
	            	}
	            });
	            adFrame.addView(touchView);
	            
	        }
	    } else if ( "popupad".equals(label) ) {
	    	// Position and height default to 0, and the ad ID to 10001, when the markers are
	    	// missing from the reply.
	    	int x = 0;
	    	int y = 0;
	    	int height = 0;
	    	int popup_id_tmp=10001;
	    	
	    	// popup x y
	    	Pattern ptn = Pattern.compile("<!--popup\\[([0-9]+),([0-9]+),([0-9]+),([0-9]+)\\]-->",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	    	// The first match of <!--popup[a,b,c,d]--> supplies the left margin a, the top margin
	    	// b and the height d. For example, [10,20,300,120] gives margins of 10 and 20 px and a
	    	// height of 120 dip.
	    	Matcher mt = ptn.matcher(res);
	    	if ( mt.find() ) {
	    		x = Integer.parseInt(mt.group(1));
	    		y = Integer.parseInt(mt.group(2));
	    		height = Integer.parseInt(mt.group(4));
	    	}
	    	// An optional <!--popup_id=N--> marker sets the ID sent with the popup's click report.
	    	ptn = Pattern.compile("<!--popup_id=([0-9]+)-->",Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
	    	mt = ptn.matcher(res);
	    	if ( mt.find() ) {
	    		popup_id_tmp = Integer.parseInt(mt.group(1));
	    	}
	    	// This is a final copy, so the anonymous WebViewClient and Thread below can capture
	    	// it.
	    	final int popup_id = popup_id_tmp;
	    	
			// レイアウトリソースを設定
			FrameLayout.LayoutParams popLayout = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, 
					scaleDipforPixel(height)
					);

			// 位置を指定
			popLayout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			// The margins are used as raw pixels, while the height was converted from dip.
			popLayout.setMargins(x, y, 0, 0);
	        
	        // Any earlier popup is detached first, so reload() leaves only one popup on screen.
	        if ( adPop != null ) {
	        	((ViewGroup) adPop.getParent()).removeView(adPop);
	        }
	        adPop = new WebView(this);
	        adPop.setBackgroundColor(Color.alpha(0));
	    	adPop.setVerticalScrollbarOverlay(true);

	    	// viewsettings
	    	WebSettings adViewSetting = adPop.getSettings();
	    	adViewSetting.setDefaultTextEncodingName("utf-8");
	    	adViewSetting.setLoadWithOverviewMode(true);
	    	adViewSetting.setJavaScriptEnabled(true);
	    	adViewSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
	    	adViewSetting.setLightTouchEnabled(true);
	    	
	    	adPop.setWebViewClient(new WebViewClient() {
	    		@Override
	    		public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    			boolean r = false;
	    			
		    		// A URL containing "close:" hides the popup by posting to its handler, and the
		    		// method returns false for it.
		    		if ( -1 != url.indexOf("close:") ) {
		    	    	// close
		       			adPop.stopLoading();
		       			adPop.getHandler().post(new Runnable() {
		                    public void run() {
		                    	adPop.setVisibility(View.INVISIBLE);
		                    }
		                });
		       			
		       			r = false;
	    			} else {
	    				// link
	        			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	        			// Any other link opens in an external app and sends a click report for
	        			// popup_id; returning true keeps the popup on its current content.
	        			startActivity(i);

		    	    	// ad click
		    	    	new Thread() {
			                public void run(){
			                	try {
			        	            // The same report request as the banner's, keyed by popup_id
			        	            // instead of a field from the reply.
			        	            URL url_tmp = new URL (server_root.concat("m=appsbuilderadclick&adid="+popup_id+"&e="+app_hash));
			        	            
			        	            // 接続
			        	            HttpURLConnection http = (HttpURLConnection) url_tmp.openConnection();
			        	            http.setRequestMethod ("POST");
			        	            http.connect ();
			        	            
			        	            InputStream in = http.getInputStream();
			        	            byte[] b = new byte[4096];
			        	            in.read(b);
			        	            in.close ();
			        	            
			        	            // 切断
			        	            http.disconnect();
			        	        } catch (Exception e) {
			        	        }
			                }
		    	    	}.start();

	        			r = true;
	    			}
	    			return r;
	    		}
	    	});
	    	
	    	// The whole reply, markers included, becomes the popup's HTML; the markers are HTML
	    	// comments and do not render.
	    	adPop.loadData(res, "text/html; charset=utf-8", "utf-8");
	    	// The popup is added over the existing content at the computed margins and height.
	    	this.addContentView(adPop, popLayout);
	    	
	    }
    }

    // Page script calls these methods as window.android.*. They run on a WebView background
    // thread, which is why their view changes are posted to adFrame's handler.
    private class JsInterface {
    	public void backMore(int count)
    	{
    		if ( back_count == 0 ) {
    			back_count = -1;
    		}
    		// Adds extra steps to the next back press. For example, starting from 0, backMore(2)
    		// gives -3, so the next back key goes three pages back.
    		back_count = back_count - count;
    		Log.d("###", "backMore!"+back_count);
    	}
    	
    	public void back()
    	{
    		// Dispatches only an ACTION_DOWN back event, which reaches onKeyDown and uses
    		// back_count.
    		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    		Main.this.dispatchKeyEvent(event);
    	}
    	
    	public void reload()
    	{
    		// Reloads the last in-app URL, then requests both ads again.
    		web.loadUrl(url_now);
    		reloadAd();
    		getPopupAd();
    	}
    	
    	public void reloadAd()
    	{
    		adFrame.getHandler().post(new Runnable() {
                public void run() {
                	// Removing every child drops both the old banner and its touch overlay before
                	// the new request.
                	adFrame.removeAllViews();
                	adWeb = null;
                	
                	getAd();
                }
            });
    		Log.d("###", "reload ad");
    	}
    	
    	public void showAd()
    	{
    		Log.d("###", "show Ad");
    		// Only the visibility changes; the banner content stays loaded.
    		adFrame.getHandler().post(new Runnable() {
                public void run() {
                	adFrame.setVisibility(View.VISIBLE);
                }
            });
    	}
    	
    	public void hideAd()
    	{
    		Log.d("###", "hide Ad");
    		adFrame.getHandler().post(new Runnable() {
                public void run() {
                	// The frame keeps its place in the layout while hidden.
                	adFrame.setVisibility(View.INVISIBLE);
                }
            });
    	}
    }
    
    private void doDownload(String url)
    {
        // Fetches the service again and replaces query with an equivalent status filter, which the
        // completion receiver later narrows by ID.
        dl_manager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);   
        
        query = new DownloadManager.Query();
        query.setFilterByStatus(DownloadManager.STATUS_FAILED|DownloadManager.STATUS_SUCCESSFUL);
        
        DownloadManager.Request mRequest = new DownloadManager.Request(Uri.parse(url));
        // The download may use mobile or Wi-Fi, shows a notification that stays after it
        // completes, and is listed in the system downloads UI.
        mRequest.setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        mRequest.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        mRequest.setVisibleInDownloadsUi(true);

        // enqueue returns at once; the outcome arrives later through the ACTION_DOWNLOAD_COMPLETE
        // receiver set up in onCreate.
        long downloadId = dl_manager.enqueue(mRequest);
        Log.d("#####", "Start Download download Id = " + downloadId);
    }
}
