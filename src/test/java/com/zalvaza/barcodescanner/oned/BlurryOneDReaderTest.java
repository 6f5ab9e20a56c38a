/*
 * Checks what BlurryOneDReader sends by reading its requests off a bare ServerSocket on a free
 * local port, which the decoder.host and decoder.port properties point it at. Each test starts
 * from init. decode throws NotFoundException without waiting for a reply, so a test decodes first
 * and accepts the connection afterwards; meanwhile the connection waits in the socket's backlog.
 */
package com.zalvaza.barcodescanner.oned;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.zalvaza.barcodescanner.client.android.NV21LuminanceSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlurryOneDReaderTest {

	private ServerSocket server;

	@Before
	public void listen() throws Exception {
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		// Timeouts make a missing connection or request fail the test instead of hanging it.
		server.setSoTimeout(5000);
		System.setProperty("decoder.host", "127.0.0.1");
		System.setProperty("decoder.port", String.valueOf(server.getLocalPort()));
		BlurryOneDReader.init();
	}

	@After
	public void close() throws Exception {
		server.close();
	}

	@Test
	public void sendsInitOnceAndThreeRowsAroundTheMiddle() throws Exception {
		BlurryOneDReader reader = new BlurryOneDReader();
		// A wide preview frame's three rows take more than 4096 bytes.
		BinaryBitmap frame = frame(1920, 48);

		assertThrows(NotFoundException.class, () -> reader.decode(frame));
		// ISO-8859-1 maps every byte to one char, so the raw row bytes compare exactly with
		// row(y).
		BufferedReader in = new BufferedReader(new InputStreamReader(accept().getInputStream(), StandardCharsets.ISO_8859_1));
		assertEquals("GET /init QP/1.0", request(in).get(0));
		List<String> decode = request(in);
		assertEquals("TRY-DECODE QP/1.0", decode.get(0));
		// A 48-row frame sends the middle row 24 first, then the rows ten above and ten below it;
		// entries from index 2 on are the scan lines.
		assertEquals(List.of(row(24), row(14), row(34)), decode.subList(2, decode.size()));

		// The same reader's second decode goes straight to TRY-DECODE without a new init.
		assertThrows(NotFoundException.class, () -> reader.decode(frame));
		assertEquals("TRY-DECODE QP/1.0", request(in).get(0));

		BlurryOneDReader.init();
		assertThrows(NotFoundException.class, () -> reader.decode(frame));
		assertEquals("GET /init QP/1.0", request(in).get(0));
	}

	@Test
	public void unauthorizedEndsTheConnectionAndNextDecodeReconnects() throws Exception {
		BlurryOneDReader reader = new BlurryOneDReader();
		BinaryBitmap frame = frame(64, 48);
		assertThrows(NotFoundException.class, () -> reader.decode(frame));
		Socket first = accept();
		first.getOutputStream().write("QP/1.0 401 Unauthorized\r\n\r\n".getBytes());
		// Returns once the reader has closed the connection.
		first.getInputStream().readAllBytes();

		// Each pass decodes again and waits up to 100 ms for a new connection, giving up after 50
		// passes, about five seconds.
		server.setSoTimeout(100);
		for (int i = 0; i < 50; i++) {
			assertThrows(NotFoundException.class, () -> reader.decode(frame));
			try {
				server.accept().close();
				return;
			} catch (SocketTimeoutException notYet) {
			}
		}
		throw new AssertionError("the next decode did not reconnect");
	}

	private Socket accept() throws Exception {
		Socket socket = server.accept();
		socket.setSoTimeout(5000);
		return socket;
	}

	/** A grey NV21 frame whose row y has the grey level y. */
	private static BinaryBitmap frame(int width, int height) {
		byte[] data = new byte[width * height * 3 / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i / width);
		return new BinaryBitmap(new GlobalHistogramBinarizer(new NV21LuminanceSource(data, width, height)));
	}

	/** The scan line that carries row y of frame(1920, 48). */
	private static String row(int y) {
		// Each byte y reads back as char y under ISO-8859-1, so row 24 is X-1920-24: followed by
		// 1920 chars of code 24.
		return "X-1920-" + y + ":" + String.valueOf((char) y).repeat(1920);
	}

	/** One request's lines, up to the empty line that ends it. */
	private static List<String> request(BufferedReader in) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (String line = in.readLine(); !line.isEmpty(); line = in.readLine())
			lines.add(line);
		return lines;
	}
}
