/*
 * A reduced bridge for the WebView page that acts only on GIVEMEID, showing a toast and then
 * passing the device's ANDROID_ID to the page's SetClientId2. Other known commands are accepted
 * silently, and unknown ones are echoed in a toast.
 */
package demo.printdemo;

import android.content.Context;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

public class WebAppInterface2 {
	Context mContext;
    WebView mWebView;

    /** Instantiate the interface and set the context */
    WebAppInterface2(Context c, WebView wv) {
        this.mContext = c;
        this.mWebView = wv;
    }

	@JavascriptInterface
	public void invokeAndroidAction(String Message) {
		if (Message.equals("GIVEMEID"))
		{
			Toast.makeText(mContext, "KÖR", Toast.LENGTH_LONG).show();
			String DEVICEID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			String json = "[\"ANDROIDHANDY\"]";
			try {
				// Called on the calling thread rather than posted to the main looper; a thrown
				// exception is shown as a toast.
				mWebView.evaluateJavascript("SetClientId2('" + DEVICEID + "','" + json + "');",null);
			} catch (Exception e) {
				Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		} else if (Message.equals("CLIENTPRINTERERROR")) {

		} else if (Message.equals("CLIENTPRINTEROK")) {

		} else if (Message.startsWith("NEWMESSAGE")) {

		} else if (Message.length() > 100) {

		} else if (Message.equals("NEWORDER")) {

		} else if (Message.equals("CLOSE")) {

		} else if (Message.equals("MINIMIZE")) {

		} else {
			Toast.makeText(mContext, "Meddelande: " + Message, Toast.LENGTH_LONG).show();
		}
	}
}
