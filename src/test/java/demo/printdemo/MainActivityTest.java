/*
 * Robolectric tests of MainActivity start-up and of the bridge's non-order messages. Each test
 * gets a fresh WebPage, which binds or refuses the printer service, records printed bytes, started
 * sounds and toasts, and drains the main looper after each call.
 */
package demo.printdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	WebPage mPage = new WebPage();

	@Test
	public void startLoadsThePageWithTheBridgeHoldingTheService() throws Exception {
		mPage.start(true, 0);
		assertTrue(mPage.mWebView.getSettings().getJavaScriptEnabled());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.page_url), shadowOf(mPage.mWebView).getLastLoadedUrl());
		// The registered ServicePrinter itself reaches onServiceConnected, so the bridge keeps
		// that very object.
		assertSame(mPage.mServicePrinter, mPage.mBridge.mBinder);
	}

	@Test
	public void startWithoutTheServiceStillLoadsThePageWithTheBridge() throws Exception {
		mPage.start(false, 0);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.page_url), shadowOf(mPage.mWebView).getLastLoadedUrl());
		// An unbindable component makes bindService return false, so MainActivity builds the
		// bridge without a binder.
		assertNull(mPage.mBridge.mBinder);
	}

	@Test
	public void giveMeIdRunsSetClientIdOnTheUiThread() throws Exception {
		mPage.start(true, 0);
		// The ID is set after start, so the result below shows that it is read when GIVEMEID is
		// handled, not when the page loads.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		mPage.mBridge.invokeAndroidAction("GIVEMEID");
		// The bridge is called directly, without draining the looper, so nothing has run yet: the
		// script is posted to the main thread.
		assertNull(shadowOf(mPage.mWebView).getLastEvaluatedJavascript());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("SetClientId2('a1b2c3','[\"ANDROIDHANDY\"]');", shadowOf(mPage.mWebView).getLastEvaluatedJavascript());
	}

	@Test
	public void showToastPrintsTheTestLine() throws Exception {
		mPage.start(true, 0);
		mPage.call("showToast", "hello");
		assertEquals(1, mPage.mServicePrinter.mPrinted.size());
		// The printed line is fixed, and the argument "hello" does not appear in it.
		assertEquals("TEST TEST\n", new String(mPage.mServicePrinter.mPrinted.get(0), StandardCharsets.UTF_8));
	}

	@Test
	public void newOrderAndNewMessagePlayTheirSounds() throws Exception {
		mPage.start(true, 0);
		mPage.call("invokeAndroidAction", "NEWORDER");
		assertEquals(Collections.singletonList("waitingorderfoodeasy"), mPage.sounds());
		mPage.call("invokeAndroidAction", "NEWMESSAGE 12");
		// sounds() clears what it returns, so only the second message's sound is seen here; the
		// trailing "12" still counts as NEWMESSAGE.
		assertEquals(Collections.singletonList("getitdonefoodeasy"), mPage.sounds());
	}

	@Test
	public void otherMessagesShowAToastButControlMessagesNone() throws Exception {
		mPage.start(true, 0);
		for (String message : Arrays.asList("CLIENTPRINTERERROR", "CLIENTPRINTEROK", "CLOSE", "MINIMIZE")) {
			mPage.call("invokeAndroidAction", message);
		}
		assertEquals(0, ShadowToast.shownToastCount());
		mPage.call("invokeAndroidAction", "Bordet vill betala");
		// Any other text is shown unchanged after the "Meddelande: " prefix.
		assertEquals("Meddelande: Bordet vill betala", ShadowToast.getTextOfLatestToast());
	}
}
