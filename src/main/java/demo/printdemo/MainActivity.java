/*
 * Shows the order page in a JavaScript-enabled WebView whose WebAppInterface bridge is named
 * "Android". Binding the receipt printer service comes first: the page loads from the connection
 * callback with a bridge holding the binder, or loads at once without one when binding is refused.
 */
package demo.printdemo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.WebView;

public class MainActivity extends Activity {

	static final ComponentName PRINTER_SERVICE = new ComponentName("recieptservice.com.recieptservice", "recieptservice.com.recieptservice.service.PrinterService");

	WebView mWebView;

	/** Show the order page; its bridge uses the receipt printer service when the device has one */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		setContentView(mWebView);

		boolean bound = bindService(new Intent().setComponent(PRINTER_SERVICE), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				loadPage(new WebAppInterface(service, MainActivity.this, mWebView));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// True only means the bind is under way, so in that case the page loads in
		// onServiceConnected and not here.
		if (!bound) {
			loadPage(new WebAppInterface(this, mWebView));
		}
	}

	private void loadPage(WebAppInterface bridge) {
		// The bridge must be added before loadUrl, because a WebView injects the object only on
		// the next page load.
		mWebView.addJavascriptInterface(bridge, "Android");
		mWebView.loadUrl(getString(R.string.page_url));
	}
}
