/*
 * Full-screen Activity that shows the bundled help page in a WebView, choosing the Japanese or
 * English HTML asset by the default locale language. JavaScript is enabled so the page can call
 * the bridge registered as demo, whose onClick tells the page to run changeImage. ChromeClient
 * sends the page's alerts to the log.
 */
package com.evrodor.kifu.free;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Locale;

public class HelpView  extends Activity {
	String Language;
    private Handler handler;
	private WebView webView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature( Window.FEATURE_NO_TITLE );
	    this.Language = Locale.getDefault().getLanguage();
        Log.d("K", "Language=" + this.Language );
        this.handler = new Handler();
        this.webView = new WebView(this);
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setSupportZoom(false);
        // Page scripts reach this bridge as the global object demo.
        this.webView.addJavascriptInterface(new JSInterface(), "demo");
        this.webView.setWebChromeClient(new ChromeClient());
        if (Language.equals("ja")) {
            this.webView.loadUrl("file:///android_asset/help_jp.html");
        } else {
        	this.webView.loadUrl("file:///android_asset/help_en.html");
		}
        setContentView(this.webView);
        	    
	}
	
    public final class ChromeClient extends WebChromeClient{
        //JavaScriptのアラートをLogCatに流す処理
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result){
            Log.e("",message);
            // Confirming the result and returning true ends the alert without showing any dialog.
            result.confirm();
            return true;
        }  
        
}  

public final class JSInterface {

    @JavascriptInterface
    public void onClick() {
        // Bridge calls arrive on a WebView background thread, so the page call is posted to
        // handler. handler was created on the main thread in onCreate, and the WebView must be
        // used from that thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                HelpView.this.webView.loadUrl("javascript:changeImage()");
            }
        });
    }
    

}
}
