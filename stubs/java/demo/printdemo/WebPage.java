// Stand-in for the restaurant's order web page: `mvn -q test -Dtest=WebPage -Dcalls=FILE` starts MainActivity under
// Robolectric with the printer stand-ins, makes the page's calls in FILE on the bridge "Android" and prints what came back.
package demo.printdemo;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WebPage {

	ServicePrinter mServicePrinter = new ServicePrinter();
	NetworkPrinter mNetworkPrinter;
	WebView mWebView;
	WebAppInterface mBridge;
	List<ShadowMediaPlayer> mPlayers = new ArrayList<ShadowMediaPlayer>();

	/** Start MainActivity with the printer service bound or unbindable, and a network printer on the port (0: a free one) */
	void start(boolean withService, int port) throws IOException {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		if (withService) {
			app.setComponentNameAndServiceForBindService(MainActivity.PRINTER_SERVICE, mServicePrinter);
		} else {
			app.declareComponentUnbindable(MainActivity.PRINTER_SERVICE);
		}
		mNetworkPrinter = new NetworkPrinter(port);
		for (int sound : new int[] {R.raw.waitingorderfoodeasy, R.raw.getitdonefoodeasy}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://demo.printdemo/" + sound), new ShadowMediaPlayer.MediaInfo(500, 0));
		}
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				mPlayers.add(shadow);
			}
		});
		mWebView = Robolectric.setupActivity(MainActivity.class).mWebView;
		shadowOf(Looper.getMainLooper()).idle();
		mBridge = (WebAppInterface) shadowOf(mWebView).getJavascriptInterface("Android");
	}

	/** Make one call of the page on the bridge, and let the work it posts run */
	void call(String method, String argument) {
		// Only showToast is chosen by name here: any other method name, even one the bridge lacks,
		// runs invokeAndroidAction, whereas a page calling the bridge from JavaScript reaches only
		// the method it names.
		if (method.equals("showToast")) {
			mBridge.showToast(argument);
		} else {
			mBridge.invokeAndroidAction(argument);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The raw sounds started since the last look */
	List<String> sounds() {
		List<String> started = new ArrayList<String>();
		for (ShadowMediaPlayer player : mPlayers) {
			if (player.getState() == ShadowMediaPlayer.State.STARTED) {
				started.add(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(player.getSourceResId()));
			}
		}
		mPlayers.clear();
		return started;
	}

	/** Printer bytes as text, control bytes shown as <1B> and the like */
	static String show(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			text.append(b == 10 || (b >= 32 && b < 127) ? String.valueOf((char) b) : String.format("<%02X>", b & 0xFF));
		}
		return text.toString();
	}

	@Test
	public void run() throws Exception {
		start(true, 9100);
		System.out.println("page: " + shadowOf(mWebView).getLastLoadedUrl());
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty()) {
				continue;
			}
			String[] call = line.split(" ", 2);
			String javascript = shadowOf(mWebView).getLastEvaluatedJavascript();
			int toasts = ShadowToast.shownToastCount();
			System.out.println("> " + line);
			call(call[0], call.length > 1 ? call[1] : "");
			// a new string each time the app runs JavaScript
			if (shadowOf(mWebView).getLastEvaluatedJavascript() != javascript) {
				System.out.println("javascript: " + shadowOf(mWebView).getLastEvaluatedJavascript());
			}
			if (ShadowToast.shownToastCount() > toasts) {
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			for (String sound : sounds()) {
				System.out.println("sound: " + sound);
			}
			for (byte[] printed : mServicePrinter.mPrinted) {
				System.out.println("printer service:\n" + show(printed));
			}
			mServicePrinter.mPrinted.clear();
			for (byte[] printed; (printed = mNetworkPrinter.mReceived.poll(300, TimeUnit.MILLISECONDS)) != null; ) {
				System.out.println("network printer:\n" + show(printed));
			}
		}
	}
}
