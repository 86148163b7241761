// Stand-in for the receipt printer maker's service interface: only the two calls that the app makes.
package recieptservice.com.recieptservice;

interface PrinterInterface {
	void printText(String text);
	void printEpson(in byte[] data);
}
