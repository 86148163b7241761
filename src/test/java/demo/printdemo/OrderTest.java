/*
 * Robolectric tests of order printing. An order JSON sent through invokeAndroidAction is split by
 * each product's catchment printer: the ANDROIDHANDY area goes to the bound service, and any other
 * area goes to a host:port TCP printer, here the loopback listener. Receipts are compared as text
 * from WebPage.show, where control bytes appear as hex in angle brackets.
 */
package demo.printdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {

	/** Delivery option, delivery time, address, postcode, city, and the bar's printer */
	static final String ORDER = ("{'order':{'id':'77','meta_data':[{'key':'foodeasyHow','value':'%s'},{'key':'foodeasyDistance','value':'4'},"
			+ "{'key':'foodeasyDuration','value':'15'},{'key':'foodeasyShippingInfo','value':'Port 2'},{'key':'delivery_time','value':'%s'}],"
			+ "'shipping':{'first_name':'Eva','last_name':'ÅÄÖåäö','address_1':'%s','postcode':'%s','city':'%s'},'billing':{'phone':'4670'}},"
			+ "'products':[{'name':'Pizza','quantity':'2','catchments':[{'AreaName':'Kök','printer':'ANDROIDHANDY'}],'extra':[{'prefix':'+','ingrediens':'Lök'}]},"
			+ "{'name':'Läsk','quantity':'1','catchments':[{'AreaName':'Bar','printer':'%s'}]}]}").replace('\'', '"');

	WebPage mPage = new WebPage();

	/** The page sends the order, with the bar's printer on the network printer stand-in */
	void sendOrder(String how, String time, String address, String postcode, String city) {
		mPage.call("invokeAndroidAction", String.format(ORDER, how, time, address, postcode, city, "127.0.0.1:" + mPage.mNetworkPrinter.mServer.getLocalPort()));
	}

	String serviceReceipt(String how, String time, String address, String postcode, String city) throws Exception {
		sendOrder(how, time, address, postcode, city);
		// Each order gives one service job, since only Pizza belongs to the ANDROIDHANDY area.
		assertEquals(1, mPage.mServicePrinter.mPrinted.size());
		// remove(0) empties the list, so one test can call this several times and each call sees
		// only its own receipt.
		return WebPage.show(mPage.mServicePrinter.mPrinted.remove(0));
	}

	@Test
	public void serviceGetsTheHandyAreasReceipt() throws Exception {
		mPage.start(true, 0);
		String receipt = serviceReceipt("TAKEAWAY", "12:05", "Storgatan 1", "98131", "Kiruna");
		assertTrue(receipt, receipt.contains("#77\n"));
		// Letters with marks are flattened, so Å, Ä and Ö become A, A and O ("ÅÄÖåäö" prints as
		// "AAOaao"), and the phone gets a leading +.
		assertTrue(receipt, receipt.contains("Eva AAOaao\nStorgatan 1\n98131 Kiruna\n+4670\n"));
		assertTrue(receipt, receipt.contains("2 x Pizza\n<1D>!<10>  + Lok\n"));
		assertFalse(receipt, receipt.contains("Lask"));
	}

	@Test
	public void networkPrinterGetsItsAreasReceiptThenTheCutWithoutTheService() throws Exception {
		mPage.start(false, 0);
		sendOrder("INEAT", "12:05", "", "", "");
		// The listener queues the bytes on its own thread only after the connection closes, so the
		// test waits for them rather than reading at once.
		String receipt = WebPage.show(mPage.mNetworkPrinter.mReceived.poll(10, TimeUnit.SECONDS));
		assertTrue(receipt, receipt.contains("#77\n"));
		assertTrue(receipt, receipt.contains("1 x Lask\n"));
		assertFalse(receipt, receipt.contains("Pizza"));
		// The receipt ends with the cut <1D>VA<10>, then the platform line separator.
		assertTrue(receipt, receipt.endsWith("<1D>VA<10>" + System.lineSeparator()));
	}

	@Test
	public void aPrinterWithoutPortOrAnOrderWithoutBillingIsToldAndTheOtherAreaStillPrints() throws Exception {
		mPage.start(true, 0);
		mPage.call("invokeAndroidAction", String.format(ORDER, "INEAT", "12:05", "", "", "", "127.0.0.1"));
		assertEquals(1, mPage.mServicePrinter.mPrinted.size());
		// The address without a port fails on a number parse of empty text, yet the other area's
		// service job was still printed, as checked above.
		assertEquals("127.0.0.1: For input string: \"\"", ShadowToast.getTextOfLatestToast());
		mPage.call("invokeAndroidAction", ORDER.replace("billing", "bill"));
		// With the key renamed, the toast carries the JSON library's missing-key message.
		assertEquals("No value for billing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void receiptShowsTheDeliveryOptionAndTime() throws Exception {
		mPage.start(true, 0);
		String delivery = serviceReceipt("DELIVERY", "18:30", "Storgatan 1", "98131", "Kiruna");
		// Distance 4 and duration 15 from meta_data fill the parentheses, followed by the shipping
		// info and then the delivery time.
		assertTrue(delivery, delivery.contains("Hemkorning (4km / 15 min)\nInfo till bud: Port 2\n18:30\n"));
		// A delivery time of 1970-01-01 00:00 prints Omgaende instead of the time.
		assertTrue(serviceReceipt("INEAT", "1970-01-01 00:00", "x", "1", "y").contains("Ata pa restaurangen\nOmgaende\n"));
		assertTrue(serviceReceipt("TAKEAWAY", "09:15", "x", "1", "y").contains("Hamta pa restaurangen\n09:15\n"));
	}

	@Test
	public void receiptLeavesOutAnEmptyAddressAndPostcodeWithCity() throws Exception {
		mPage.start(true, 0);
		String receipt = serviceReceipt("INEAT", "12:05", "", "", "");
		// With address, postcode and city all empty, neither line prints, so the phone follows the
		// name directly.
		assertTrue(receipt, receipt.contains("Eva AAOaao\n+4670\n"));
		receipt = serviceReceipt("INEAT", "12:05", "", "", "Kiruna");
		// With only the city set, the line is kept, and the empty postcode leaves a space before
		// Kiruna.
		assertTrue(receipt, receipt.contains("Eva AAOaao\n Kiruna\n+4670\n"));
	}
}
