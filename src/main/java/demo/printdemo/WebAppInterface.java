/*
 * Bridges JavaScript in a WebView to Android. The page calls invokeAndroidAction with a command
 * string, and the method answers in one of four ways: it returns the device's ANDROID_ID, plays a
 * sound, ignores the message, or treats any other message over 100 characters as order JSON and
 * prints receipts. A receipt is built as a byte list from the small Set* builders and SetText. One
 * receipt is made per catchment area and either written over a TCP socket to that area's host:port
 * or passed to the bound PrinterInterface when the printer name is ANDROIDHANDY. The binder paths
 * use mBinder, which the two-argument constructor leaves null.
 */
package demo.printdemo;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import recieptservice.com.recieptservice.PrinterInterface;

public class WebAppInterface {

	/**
	 * Wrapped by PrinterInterface.Stub.asInterface at each local print; null when built with the
	 * two-argument constructor.
	 */
	IBinder mBinder;
	Context mContext;
    /**
     * The page loaded here receives the SetClientId2 callback.
     */
    WebView mWebView;

    /** Instantiate the interface and set the context */
    WebAppInterface(IBinder b, Context c, WebView wv) {
        this.mBinder = b;
        this.mContext = c;
        this.mWebView = wv;
    }

	/** Instantiate the interface and set the context */
	WebAppInterface(Context c, WebView wv) {
		this.mContext = c;
		this.mBinder = null;
		this.mWebView = wv;
	}

	/** Print a test line through the printer service */
	@JavascriptInterface
	public void showToast(String toast) {
		// Ignores its argument and prints a fixed test line through the binder; any failure,
		// including a null binder, is only logged.
		PrinterInterface pi = PrinterInterface.Stub.asInterface(this.mBinder);
		try {
			pi.printText(
					 "TEST TEST\n"
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each Set* builder returns a fresh three-byte list, so callers can addAll it into a receipt
	 * in the order the printer should apply it.
	 */
	private List<Byte> SetFont() {
		List<Byte> command = new ArrayList<Byte>();
		command.add((byte)27);
		command.add((byte)33);
		command.add((byte)1);
		return command;
	}



	private List<Byte> SetNormal() {
		List<Byte> command = new ArrayList<Byte>();
		command.add((byte)27);
		command.add((byte)69);
		command.add((byte)0);
		return command;
	}

	/**
	 * FontSize is passed through unchanged as the third byte; the receipt uses 16, 18 and 1.
	 */
	private List<Byte> SetFontSize(byte FontSize) {
		List<Byte> command = new ArrayList<Byte>();
		command.add((byte)29);
		command.add((byte)33);
		command.add(FontSize);
		return command;
	}

	private List<Byte> SetBold() {
		List<Byte> command = new ArrayList<Byte>();
		command.add((byte)27);
		command.add((byte)69);
		command.add((byte)1);

		return command;
	}

	/**
	 * Re-reads the string's Windows-1252 bytes as UTF-8; if either charset is unsupported, the
	 * input is returned unchanged.
	 */
	public static String convertToUTF8(String s) {
		String out = null;
		try {
			out = new String(s.getBytes("Windows-1252"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			out = s;
		}
		return out;
	}

	private List<Byte> SetText(String Text) {
		List<Byte> bytes = new ArrayList<Byte>();
		// Å, Ä, Ö and their lowercase forms are folded to plain letters before the ISO-8859-5
		// encoding below.
		String plainText = Text.replaceAll("Å", "A")
				.replaceAll("Ä", "A")
				.replaceAll("Ö", "O")
				.replaceAll("å", "a")
				.replaceAll("ä", "a")
				.replaceAll("ö", "o");
		try {

			byte[] textBytes = plainText.getBytes("ISO-8859-5");

			for (int b = 0; b < textBytes.length; b++) {
				bytes.add(textBytes[b]);
			}

		} catch (Exception e) {
			// On failure a toast shows the message and the returned list is empty, so that text is
			// left out of the receipt.
			Toast.makeText(mContext,e.getMessage(), Toast.LENGTH_LONG).show();
		}

		return bytes;
	}

	@JavascriptInterface
	public void invokeAndroidAction(String Message) {
		// Branches are tested in order, so a message starting with NEWMESSAGE is never parsed as
		// an order even when it is longer than 100 characters; the empty branches accept a message
		// without acting.
		if (Message.equals("GIVEMEID")) {
			try
			{
				// JavascriptInterface methods run off the main thread, so the WebView call is
				// posted to the main looper; SetClientId2 receives the ANDROID_ID and a JSON array
				// string naming ANDROIDHANDY.
				Handler mainHandler = new Handler(Looper.getMainLooper());
				Runnable myRunnable = new Runnable() {
					@Override
					public void run() {

						String json = "[\"ANDROIDHANDY\"]";
						String DEVICEID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
						mWebView.evaluateJavascript("SetClientId2('" + DEVICEID + "','" + json + "');",null);
					}
				};
				mainHandler.post(myRunnable);

			} catch (Exception e) {
				Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		} else if (Message.equals("CLIENTPRINTERERROR")) {

		} else if (Message.equals("CLIENTPRINTEROK")) {

		} else if (Message.startsWith("NEWMESSAGE")) {
			try {
				// The player releases itself when playback completes; if create fails, the
				// exception is swallowed and no sound plays.
				MediaPlayer mp = MediaPlayer.create(mContext, R.raw.getitdonefoodeasy);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}

				});

				mp.start();

			} catch (Exception e) { }

		} else if (Message.length() > 100) {
			String selectedDeliveryOption = "";
			try {
				JSONObject obj = new JSONObject(Message);
				JSONObject orderObj = obj.getJSONObject("order");
				String orderId = orderObj.getString("id");
				// Hashtable key order is unspecified, so the per-area receipts go out in no fixed
				// order.
				Hashtable<String, String> catchmentList = new Hashtable<String, String>();
				JSONArray products = obj.getJSONArray("products");

				// Collect one printer per catchment area
				for (int iProds = 0; iProds < products.length(); iProds++)
				{
					JSONObject prod = products.getJSONObject(iProds);
					JSONArray prodCatchments = prod.getJSONArray("catchments");
					for (int i = 0; i < prodCatchments.length(); i++)
					{
						JSONObject pc = prodCatchments.getJSONObject(i);
						String AreaName = pc.getString("AreaName");
						String Printer = pc.getString("printer");

						// The first printer seen for an area wins: if area Kitchen appears with P1
						// and later with P2, only P1 is kept.
						if (!catchmentList.containsKey(AreaName)) {
							catchmentList.put(AreaName, Printer);
						}

					}
				}

				JSONArray meta_data = orderObj.getJSONArray("meta_data");

				String foodeasyDistance = "";
				String foodeasyDuration = "";
				String foodeasyShippingInfo = "";
				String delivery_time = "";

				// Unrecognised keys are skipped; a key repeated later overwrites the earlier
				// value.
				for (int iMeta = 0; iMeta < meta_data.length(); iMeta++)
				{
					JSONObject meta = meta_data.getJSONObject(iMeta);
					if (meta.getString("key").equals("foodeasyHow")) {
						selectedDeliveryOption = meta.getString("value");
					} else if (meta.getString("key").equals("foodeasyDistance")) {
						foodeasyDistance = meta.getString("value");
					} else if (meta.getString("key").equals("foodeasyDuration")) {
						foodeasyDuration = meta.getString("value");
					} else if (meta.getString("key").equals("foodeasyShippingInfo")) {
						foodeasyShippingInfo = meta.getString("value");
					} else if (meta.getString("key").equals("delivery_time")) {
						delivery_time = meta.getString("value");
					}
				}

				// Matched case-insensitively and replaced by a Swedish label; delivery with
				// distance 3.2 and duration 15 becomes "Hemkörning (3.2km / 15 min)". Unknown
				// options print as sent.
				if (selectedDeliveryOption.toUpperCase().equals("DELIVERY")) {
					selectedDeliveryOption = "Hemkörning (" + foodeasyDistance + "km / " + foodeasyDuration + " min)";
					if (!foodeasyShippingInfo.equals(""))
					{
						selectedDeliveryOption += "\nInfo till bud: " + foodeasyShippingInfo;
					}
				} else if (selectedDeliveryOption.toUpperCase().equals("INEAT")) {
					selectedDeliveryOption = "Äta på restaurangen";
				} else if (selectedDeliveryOption.toUpperCase().equals("TAKEAWAY")) {
					selectedDeliveryOption = "Hämta på restaurangen";
				}

				// A value that parses as HH:mm is normalised, so 9:5 becomes 09:05; an unparseable
				// value is kept as sent.
				SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

				try {

					Date date = dateFormat.parse(delivery_time);
					delivery_time = dateFormat.format(date);
				} catch (ParseException e) {
				}

				JSONObject shipping = orderObj.getJSONObject("shipping");
				String first_name = shipping.getString("first_name");
				String last_name = shipping.getString("last_name");
				String fullName = first_name + " " + last_name;
				String address_1 = shipping.getString("address_1");
				String postcode = shipping.getString("postcode");
				String city = shipping.getString("city");

				JSONObject billing = orderObj.getJSONObject("billing");
				// The plus sign is added without checking the stored form, so 46701234567 prints
				// as +46701234567.
				String phone = "+" + billing.getString("phone");

				// One receipt per catchment area, sent to that area's printer
				Enumeration<String> e = catchmentList.keys();
				while (e.hasMoreElements()) {
					String keyAreaName = e.nextElement();
					String printerName = catchmentList.get(keyAreaName);

					// Split at ':' into host and port. With no port, printerPort stays empty and
					// Integer.parseInt throws later, which the socket branch reports in a toast.
					// ANDROIDHANDY splits to itself and never reaches the socket.
					String[] printers = printerName.split(":");
					String printerIp = printers[0];
					String printerPort = "";

					if (printers.length == 2) {
						printerPort = printers[1];
					}

					List<Byte> receipt = new ArrayList<Byte>();

					// Header: formatting commands, then a command followed by four line feeds
					// before the order number.
					receipt.addAll(SetFont());
					receipt.addAll(SetNormal());
					receipt.addAll(SetFontSize((byte)16));

					receipt.add((byte)27);
					receipt.add((byte)97);
					receipt.add((byte)49);
					receipt.add((byte)10);
					receipt.add((byte)10);
					receipt.add((byte)10);
					receipt.add((byte)10);

					receipt.addAll(SetFontSize((byte)18));
					receipt.addAll(SetText("#" + orderId));
					receipt.add((byte)10);
					receipt.add((byte)10);
					receipt.addAll(SetFontSize((byte)16));

					receipt.addAll(SetText(selectedDeliveryOption));

					receipt.add((byte)10);
					if (delivery_time.startsWith("1970") == false)
					{
						receipt.addAll(SetText(delivery_time));
					} else {
						receipt.addAll(SetText("Omgående"));
					}
					receipt.add((byte)10);

					receipt.addAll(SetFontSize((byte)16));
					receipt.addAll(SetBold());

					// Eighteen dashes form each separator line.
					for (int i = 0; i < 18; i++)
					{
						receipt.addAll(SetText("-"));
					}

					receipt.add((byte)10);
					receipt.addAll(SetNormal());
					receipt.addAll(SetFontSize((byte)1));
					receipt.addAll(SetText(fullName));
					receipt.add((byte)10);

					if (!address_1.equals("")) {
						receipt.addAll(SetText(address_1));
						receipt.add((byte)10);
					}
					if (!postcode.equals("") || !city.equals(""))
					{
						receipt.addAll(SetText(postcode + " " + city));
						receipt.add((byte)10);
					}

					receipt.addAll(SetText(phone));
					receipt.add((byte)10);

					receipt.addAll(SetFontSize((byte)16));

					for (int i = 0; i < 18; i++)
					{
						receipt.addAll(SetText("-"));
					}

					receipt.add((byte)10);

					receipt.addAll(SetNormal());

					// Products are rescanned for every area, so each receipt lists only products
					// that have a catchment with this AreaName; a product naming the same area
					// twice prints twice.
					for (int iProds = 0; iProds < products.length(); iProds++)
					{
						JSONObject prod = products.getJSONObject(iProds);
						String ProdName = prod.getString("name");
						String quantity = prod.getString("quantity");

						JSONArray prodCatchments = prod.getJSONArray("catchments");
						for (int i = 0; i < prodCatchments.length(); i++)
						{
							JSONObject pc = prodCatchments.getJSONObject(i);

							String AreaName = pc.getString("AreaName");

							if (AreaName.equals(keyAreaName)) {

								receipt.addAll(SetFontSize((byte)18));
								receipt.addAll(SetText(quantity + " x " + ProdName));
								receipt.add((byte)10);

								try
								{

									// If a product has no extra array, or an extra lacks prefix or
									// ingrediens, this throws; the remaining extras are skipped
									// while the receipt continues.
									JSONArray extra = prod.getJSONArray("extra");
									for (int iExtra = 0; iExtra < extra.length(); iExtra++)
									{

										JSONObject ex = extra.getJSONObject(iExtra);
										String prefix = ex.getString("prefix");
										String ingrediens = ex.getString("ingrediens");

										receipt.addAll(SetFontSize((byte)16));
										receipt.addAll(SetText("  " + prefix + " " + ingrediens));
										receipt.add((byte)10);
									}

								} catch (Exception e2) {

								}
							}

						}
					}

					receipt.add((byte)10);
					receipt.add((byte)10);
					receipt.add((byte)10);
					receipt.add((byte)10);

					// The byte list is copied to an array for the binder path.
					byte[] receiptBytes = new byte[receipt.size()];

					for (int i = 0; i < receipt.size(); i++)
					{
						receiptBytes[i] = receipt.get(i);
					}

					char[] receiptChars = new char[receipt.size()];

					for (int i = 0; i < receipt.size(); i++)
					{
						// Masking with 0xFF keeps each byte's 0–255 value, so byte -60 becomes
						// char 196 before the Windows-1252 writer re-encodes it.
						receiptChars[i] = (char)(receiptBytes[i] & 0xFF);
					}

					if (!printerName.equals("ANDROIDHANDY")) {
						try {
							// Connects, writes the receipt and then the cut command with println's
							// line separator, and closes. Connection or port errors show a toast
							// prefixed by the printer name, and the loop moves on to the next
							// area.
							Socket sock = new Socket(printerIp, Integer.parseInt(printerPort));
							PrintWriter oStream = new PrintWriter(new OutputStreamWriter(
									sock.getOutputStream(),"Windows-1252"),
									true);
							oStream.print(receiptChars);
							// Paper cut command
							char[] CutCommand = {29, 86, 65, 16};
							oStream.println(CutCommand);
							oStream.close();
							sock.close();
						} catch (Exception ee) {
							Toast.makeText(mContext, printerName + ": " + ee.getMessage(), Toast.LENGTH_LONG).show();
						}
					} else {
						// For ANDROIDHANDY the raw bytes go through the bound service; failures
						// are only logged.
						PrinterInterface pi = PrinterInterface.Stub.asInterface(this.mBinder);
						try {
							pi.printEpson(receiptBytes);
						} catch (Exception ee) {
							ee.printStackTrace();
						}

					}

				}

			} catch (Exception e) {
				// A missing required JSON field stops processing where it occurs, so any receipts
				// not yet sent are skipped.
				Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
			}

		} else if (Message.equals("NEWORDER")) {
				// SOUND
			try {
				MediaPlayer mp = MediaPlayer.create(mContext, R.raw.waitingorderfoodeasy);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				mp.start();
			} catch (Exception e) { }

		} else if (Message.equals("CLOSE")) {

		} else if (Message.equals("MINIMIZE")) {

		} else {
			// Unmatched short messages are echoed to the user as a toast.
			Toast.makeText(mContext, "Meddelande: " + Message, Toast.LENGTH_LONG).show();
		}
	}
}
