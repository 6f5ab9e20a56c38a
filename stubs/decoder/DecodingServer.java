package decoder;

import com.google.zxing.LuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.oned.EAN13Reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the remote decoding server that BlurryOneDReader talks to, which can't be had here.
 * It serves the same protocol on 127.0.0.1 and decodes each scan line it is sent as EAN-13 with
 * zxing core. Run by hand: java -cp core-1.7.jar stubs/decoder/DecodingServer.java [port]
 */
public final class DecodingServer implements Runnable {

	private final ServerSocket server;
	// Device-ID -> whether its init carried a package name
	private final Map<String, Boolean> devices = new ConcurrentHashMap<String, Boolean>();

	public DecodingServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this, "decoding-server");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	public void run() {
		try {
			while (true) {
				final Socket client = server.accept();
				Thread t = new Thread(new Runnable() {
					public void run() { serve(client); }
				});
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException closed) {
		}
	}

	private void serve(Socket client) {
		try (Socket socket = client) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String requestLine;
			while ((requestLine = readUntil(in, '\n')) != null) {
				StringBuilder reply = new StringBuilder();
				String device = null, auth = "";
				int first;
				while ((first = in.read()) >= 0 && first != '\r') {
					if (first == 'X') {
						// X-<byte count>-<row index>: then that many raw bytes and CRLF
						String[] frame = readUntil(in, ':').substring(1).split("-");
						byte[] row = in.readNBytes(Integer.parseInt(frame[0]));
						in.readNBytes(2);
						String barcode = decodeRow(Integer.parseInt(frame[1]), row);
						if (barcode != null)
							reply.append("Barcode: ").append(barcode).append("\r\n");
					} else {
						String line = (char) first + readUntil(in, '\n');
						String value = line.substring(line.indexOf(':') + 1).trim();
						if (line.startsWith("Authorization:"))
							auth = value;
						else if (line.startsWith("Device-ID:"))
							device = value;
					}
				}
				in.read();
				if (requestLine.startsWith("GET /init") && device != null)
					devices.put(device, !auth.isEmpty() && !auth.equals("null"));
				if (device == null || !devices.getOrDefault(device, false)) {
					out.write("QP/1.0 401 Unauthorized\r\n\r\n".getBytes());
					return;
				}
				out.write(("QP/1.0 200 OK\r\n" + reply + "\r\n").getBytes());
				out.flush();
			}
		} catch (IOException | RuntimeException ex) {
		}
	}

	/** The EAN-13 digits in one row of grey levels, or null. */
	static String decodeRow(int rowNumber, final byte[] grey) {
		LuminanceSource row = new LuminanceSource(grey.length, 1) {
			public byte[] getRow(int y, byte[] unused) { return grey; }
			public byte[] getMatrix() { return grey; }
		};
		try {
			return new EAN13Reader().decodeRow(rowNumber, new GlobalHistogramBinarizer(row).getBlackRow(0, null), null).getText();
		} catch (ReaderException notDecoded) {
			return null;
		}
	}

	/** The bytes up to stop, without it (and without a CR before an LF), or null at end of stream. */
	private static String readUntil(InputStream in, int stop) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != stop) {
			if (b < 0)
				return null;
			bytes.write(b);
		}
		String s = bytes.toString("ISO-8859-1");
		return stop == '\n' && s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	public static void main(String[] args) throws Exception {
		DecodingServer server = new DecodingServer(args.length > 0 ? Integer.parseInt(args[0]) : 50001);
		System.out.println("Decoding server listening on 127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}
}
