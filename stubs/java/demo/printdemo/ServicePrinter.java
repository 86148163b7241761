// Stand-in for the handheld's built-in receipt printer service: keeps what it is asked to print.
package demo.printdemo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import recieptservice.com.recieptservice.PrinterInterface;

public class ServicePrinter extends PrinterInterface.Stub {

	List<byte[]> mPrinted = new ArrayList<byte[]>();

	@Override
	public void printText(String text) {
		mPrinted.add(text.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void printEpson(byte[] data) {
		mPrinted.add(data);
	}
}
