/*
 * Decodes one-dimensional barcodes by sending a few grayscale rows of each camera frame to a
 * remote server over one TCP connection and reading the replies on a separate thread. decode opens
 * the socket on first use, starts run() as the reader thread, sends a one-time init request, then
 * sends up to three rows and always ends by throwing NotFoundException. run() parses each reply
 * for a barcode line and passes a Result to MultiFormatReader.handleAsyncResultAsapHack. The
 * calling thread and run() share the socket, and run() sets it to null when the connection ends so
 * the next decode reconnects.
 */
package com.zalvaza.barcodescanner.oned;

import com.zalvaza.barcodescanner.client.android.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

// Desc: A barcode reader that sends image scan lines to a remote decoding server
// using custom queries and delivers decoded barcodes asynchronously.

public class BlurryOneDReader implements Reader,Runnable {
	
	//
	// Private
	//
	
	// Data Members	
	private static byte[] NEW_LINE = new byte[] {13,10};
	/**
	 * This is static, so one init request covers every reader instance. Only init() and a failed
	 * init write set it back to true; a reconnect after run() clears the socket does not resend
	 * init on its own.
	 */
	private static boolean _initRequested = true;
	/**
	 * Created by the first constructor call and then kept for the process; it is sent as Device-ID
	 * in both the init and decode requests.
	 */
	private static String _guid = null;
	
	/**
	 * Volatile because decode threads set it on connect while the run() thread reads it and sets
	 * it to null on disconnect.
	 */
	private volatile Socket _socket = null;
	/**
	 * Frame size from the latest decode call; sendDecodeRequest sizes its buffer from _width, and
	 * run() places the result points using both values.
	 */
	private int _width = 0;
	private int _height = 0;
	
	// Data Types
	private class ScanLine {
		public int Index;
		public byte[] Data;
		public ScanLine(int index, byte[] data)
		{
			this.Index = index;
			this.Data = data;
		}
	}
	
	//
	// Public
	//
	
	// Ctor
	public BlurryOneDReader()
	{
		if(_guid == null)
			_guid = UUID.randomUUID().toString();
	}
	
	// Server Initialization
	public static void init()
	{
		_initRequested = true;
	}
	
	public Result decode(BinaryBitmap image) throws NotFoundException,FormatException {
		return this.decode(image, null);
	}

	public Result decode(BinaryBitmap image, Hashtable hints) throws NotFoundException, FormatException {

		try {
			return doDecode(image, hints);
		}
		catch(NotFoundException nfe) {
			throw nfe;
		}
	}
	
	private Result doDecode(BinaryBitmap image, Hashtable hints) throws NotFoundException
	{
		try{
			// Connects lazily, and each new connection gets its own reader thread running run().
			if(_socket == null)
			{
				// The server's address can be set with the decoder.host and decoder.port properties.
				_socket = new Socket(System.getProperty("decoder.host","decoder-dev.scanservice.example"),Integer.getInteger("decoder.port",50001));
				_socket.setTcpNoDelay(true);
				
				new Thread(this).start();
			}
		}
		catch(Exception ex)
		{
			// Any connection error is reported as no barcode found; _socket stays null, so the
			// next frame tries again.
			throw NotFoundException.getNotFoundInstance();
		}

		// Test-and-clear, so the init request goes out once; sendInitRequest sets the flag again
		// if the write fails.
		if(_initRequested)
		{
			_initRequested = false;
			sendInitRequest();
		}
		
		_width = image.getWidth();
		_height = image.getHeight();
		
		// dy is the middle row and spacing is the pixel gap between sampled rows.
		int y, dy = _height>>1, maxScans = 3, spacing = 10, scanDiff = 0;
		boolean plusOrMinus = false;
		Vector<ScanLine> scanLines = new Vector<ScanLine>();
		
		// Sample rows alternately around the middle line
		for(int i=0;i<maxScans;i++)
		{
			// Offsets run 0, -1, +1 times spacing, so a 480-row frame samples rows 240, 230 and
			// 250 in that order.
			scanDiff = (i+1)>>1;
			plusOrMinus = ((i&1) == 0);
			y = dy+(plusOrMinus?scanDiff:(-scanDiff))*spacing;
			
			// Stops at the first row outside the image, so short frames send fewer rows; with
			// height 15 the middle row is 7 and the second candidate is -3, so only one row is
			// sent.
			if(y<0 || y>=_height)
				break;
			
			// Copies the row byte by byte into a new array owned by the ScanLine.
			byte[] image_data = image.getRow(y);
			byte[] scanline_data = new byte[image_data.length];
			
			for(int j=0;j<scanline_data.length;j++)
				scanline_data[j] = image_data[j];
			
			scanLines.addElement(new ScanLine(y,scanline_data));
		}

		// Send errors are ignored because a result can only come back through run() in any case.
		try
		{
			sendDecodeRequest(scanLines);
		}
		catch(Exception ex) {}
		
		// Results arrive asynchronously through run()
		throw NotFoundException.getNotFoundInstance();
	}
	
	private void sendInitRequest() {
		try
		{
			// Works on a local copy because run() may set _socket to null at any moment.
			Socket socket = _socket;
			if(socket != null) {
				// Each header line ends in CR LF, and an empty line ends the request, as in HTTP.
				ByteBuffer buffer = ByteBuffer.allocate(4096);
				buffer.put("GET /init QP/1.0".getBytes());
				buffer.put(BlurryOneDReader.NEW_LINE);
				buffer.put("Host: decoder.scanservice.example:50001".getBytes());
				buffer.put(BlurryOneDReader.NEW_LINE);
				buffer.put(("User-Agent: " + this.getUserAgent()).getBytes());
				buffer.put(BlurryOneDReader.NEW_LINE);
				buffer.put(("Authorization: " + CaptureActivity.PACKAGE_NAME).getBytes());
				buffer.put(BlurryOneDReader.NEW_LINE);
				buffer.put("Boundary-Detection: False".getBytes());
				buffer.put(BlurryOneDReader.NEW_LINE);
				buffer.put("Debug: False".getBytes());
				buffer.put(BlurryOneDReader.NEW_LINE);
				buffer.put("Format: Grayscale".getBytes());
				buffer.put(BlurryOneDReader.NEW_LINE);
				buffer.put(("Device-ID: " + _guid).getBytes());
				buffer.put(BlurryOneDReader.NEW_LINE);
				buffer.put(BlurryOneDReader.NEW_LINE);
				OutputStream stream = socket.getOutputStream();
				stream.write(buffer.array(),0,buffer.position());
			}
		}
		catch(IOException ex){
			_initRequested = true;
		}
	}

	private void sendDecodeRequest(Vector<ScanLine> scanLines){
		try
		{
			Socket socket = _socket;
			if(socket != null)
			{
				// 4096 bytes for the headers, plus room for each row of the frame's width.
				ByteBuffer buffer = ByteBuffer.allocate(4096 + (scanLines == null ? 0 : scanLines.size() * _width));
				buffer.put("TRY-DECODE QP/1.0".getBytes());
				buffer.put(BlurryOneDReader.NEW_LINE);
				buffer.put(("Device-ID: " + _guid).getBytes());
				buffer.put(BlurryOneDReader.NEW_LINE);
		
				if(scanLines != null && scanLines.size() > 0)
				{
					for(ScanLine line : scanLines)
					{
						// Each row is framed as X-, its length, -, its y and :, then the raw
						// bytes, then CR LF; a 640-pixel row at y 230 starts with X-640-230:. The
						// blank line after the last row ends the request.
						buffer.put("X-".getBytes());
						buffer.put((line.Data.length+"-").getBytes());
						buffer.put((line.Index+":").getBytes());
						buffer.put(line.Data);
						buffer.put(BlurryOneDReader.NEW_LINE);
					}
				}
				
				buffer.put(BlurryOneDReader.NEW_LINE);
				OutputStream stream = socket.getOutputStream();
				stream.write(buffer.array(),0,buffer.position());
			}
		}
		catch(IOException ex){}
	}

	
	/**
	 * Builds the User-Agent value from app and device details, removing spaces from each part so
	 * the space-separated fields stay apart, and writing null for any missing part.
	 */
	private String getUserAgent(){
		String appLabel = CaptureActivity.APPLICATION_LABEL==null?"null":CaptureActivity.APPLICATION_LABEL.replaceAll(" ", "");
		String appVersion = CaptureActivity.PACKAGE_VERSION==null?"null":CaptureActivity.PACKAGE_VERSION.replaceAll(" ", "");
		String appBuild = CaptureActivity.PACKAGE_NAME==null?"null":CaptureActivity.PACKAGE_NAME.replaceAll(" ", "");
		String platform = android.os.Build.DEVICE==null?"null":android.os.Build.DEVICE.replaceAll(" ","");
		String runtime = android.os.Build.VERSION.SDK==null?"null":android.os.Build.VERSION.SDK.replaceAll(" ","");
		String ScannerSDKVer =	CaptureActivity.SCANNER_VERSION==null?"null":CaptureActivity.SCANNER_VERSION.replaceAll(" ","");
		String AdOnsSDKVer = "0.0.0";
		
		return String.format("%s-v%s %s %s AndroidSDKv%s ScannerSDK-v%s AdOnsSDK-v%s",appLabel,appVersion,appBuild,platform,runtime,ScannerSDKVer,AdOnsSDKVer);
	}
	
	/**
	 * Does nothing, since each decode call overwrites the frame size.
	 */
	public void reset() {}

	/**
	 * Reads replies until end of stream or a 401 Unauthorized reply, and parses each read of up to
	 * 4096 bytes on its own.
	 */
	public void run() {
		try
		{
			if(_socket != null)
			{
				InputStream response = _socket.getInputStream();
				int responseSize = 1;
		
				byte[] buf = new byte[4096];
				
				while(responseSize > 0)
				{
					responseSize = response.read(buf,0,buf.length);
					
					if(responseSize > 0)
					{
						String bufstr = new String(buf,0,responseSize);
						
						if(bufstr.contains("401 Unauthorized"))
							break;
						
						int index = bufstr.indexOf("Barcode:");

						if(index >= 0)
						{
							index += "Barcode:".length();
							// The barcode is the text after Barcode: up to the next CR LF,
							// trimmed; a chunk with no line end after it yields nothing.
							int lineEnd = bufstr.indexOf("\r\n",index+1);
							
							if(lineEnd >= 0)
							{
								String barcode = bufstr.substring(index,lineEnd).trim();

								if(barcode != null && barcode.length() != 0)
								{
									// The result points lie 20 pixels in from the left and right
									// edges on the middle row, so a 640x480 frame gives (20,240)
									// and (620,240); the format is always reported as EAN_13.
									Result r = new Result(barcode,null,new ResultPoint[]{new ResultPoint(20,_height/2),new ResultPoint(_width-20,_height/2)},BarcodeFormat.EAN_13);
									MultiFormatReader.handleAsyncResultAsapHack(r);
								}
							}
						}
					}
				}

				_socket.close();
			}
		}
		catch(IOException ex)
		{
			try { _socket.close(); } catch(IOException closeEx) {}
		}
		finally
		{
			// Clearing the socket in every case makes the next doDecode open a new connection and
			// start a new reader thread.
			_socket = null;
		}
		
	}
	
	
}
