// Stand-in for a network kitchen printer: listens on a loopback port and keeps the bytes that each connection sends.
package demo.printdemo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class NetworkPrinter extends Thread {

	ServerSocket mServer;
	BlockingQueue<byte[]> mReceived = new LinkedBlockingQueue<byte[]>();

	/** Listen on the port, or on a free one for 0 */
	NetworkPrinter(int port) throws IOException {
		mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		setDaemon(true);
		start();
	}

	@Override
	public void run() {
		try {
			while (true) {
				Socket sock = mServer.accept();
				InputStream in = sock.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0; ) {
					out.write(buf, 0, n);
				}
				sock.close();
				mReceived.add(out.toByteArray());
			}
		} catch (IOException e) {
		}
	}
}
