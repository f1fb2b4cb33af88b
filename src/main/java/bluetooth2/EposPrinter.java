/*
 * Drives a receipt printer over a Bluetooth RFCOMM serial socket and offers the same operations
 * under many method names. A session starts in one of two ways. The first is connect3, reached
 * through open, send(PrintCommand) and their aliases: it uses the device found by name in the
 * constructor and sets connected only after the printer answers a challenge with the byte expected
 * for its MAC address. The second is connectBluetooth, which looks the device up by address and
 * skips the challenge. Both paths share the socket, outputStream and connected fields, which
 * disconnect clears. Text, style and feed calls write straight to the socket's stream, so a
 * connection must be open first.
 */
package bluetooth2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Binder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

public class EposPrinter extends Binder {
	public PrintCommand printerModel ;
	public enum PrintCommand {
		TIII,T5,T8,T9
	}
	BluetoothDevice device = null;
	BluetoothSocket socket = null;
	OutputStream outputStream  = null;
	private InputStream inputStream;

	/**
	 * Standard Serial Port Profile UUID; both connect paths open their RFCOMM socket to this
	 * service record.
	 */
	final String SPP_UUID = "00001101-0000-1000-8000-00805f9b34fb";
	
	// Properties
	private String label = "";
	private String address = "";
	private boolean connected = false;
	private String version = "1.0.11";
	private String protocolId = "SPRT";
	
	public EposPrinter() {
	}

	public EposPrinter(String name) {
		// Precondition: DeviceFinder must return a device for this name, because its address is
		// read straight away.
		device = DeviceFinder.findDevice(name);
		device.getName();
		this.address = device.getAddress();
	}
	
	public int disconnect() {
		// Clears the connected flag and returns 0 even when closing the socket throws.
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		connected = false;
		return 0;		
	}
	
	public int connect3() {
		// Returns 0 when the socket opens and the printer answers the challenge correctly. Returns
		// 2 when it opens but no reply arrives or the reply byte is wrong, and the socket is
		// closed again. Returns -1 when creating or connecting the socket throws. Only a 0 result
		// sets connected.
		UUID uuid = UUID.fromString(SPP_UUID);		
		int ret = -1;
		try {
			socket = device.createRfcommSocketToServiceRecord(uuid);				
			socket.connect();
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {				
				e.printStackTrace();
			}						
			
			ret = 2;

			byte[] buff = null;			
			try {				
				outputStream = socket.getOutputStream();
				// Challenge command; the printer is expected to answer with at least one byte.
				byte[] data = new byte[] { 0x1D, 0x1F, 0x00 };
				outputStream.write(data);
				outputStream.flush();
				
				inputStream = socket.getInputStream();				
				int buffSize = inputStream.available();
				// Polls available() up to 15 times with 100 ms pauses, so the reply gets about 1.5
				// s before the attempt counts as unanswered.
				int waitLoop = 15;
				while (buffSize <= 0 && waitLoop > 0) {
					buffSize = inputStream.available();
					waitLoop --;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {				
						e.printStackTrace();
					}	
				}
			
				if (buffSize <= 0)
				{
					disconnect();  
					return 2;
				}
				buff = new byte[buffSize];      				   								
				// read may fill fewer bytes than available() reported; only buff[0] is checked
				// below. An IOException in this block is swallowed and leaves buff null, which
				// fails the check.
				inputStream.read(buff);				
			} catch (IOException e1) {				
			}
	   		   
	   		// Expected reply byte is derived from the MAC address xor'ed with "SPRT"
	   		char[] macChars = this.device.getAddress().replaceAll(":", "").toUpperCase().toCharArray();
			// Folds the 12 uppercase hex digits into four byte lanes by shifting digit i by (i %
			// 4) * 8 bits. Digits 0, 4 and 8 add into the low byte and digits 3, 7 and 11 into the
			// top byte, with carries rising into the next lane. Example: digits 3, 7 and 11 of
			// '1', '3' and '5' give 0x31 + 0x33 + 0x35 = 0x99 in the top lane.
			int chk = 0;
			for (int i = 0; i < 12; i++)
			{
				chk = chk + (macChars[i] << (((i % 4 * 8))));
			}
			
			// checksum_bytes is big-endian, so checksum_bytes[0] is bits 24-31 after the XOR. With
			// a top lane of 0x99 and no carry, it is 0x99 ^ 0x53 = 0xCA, the only byte compared
			// with the reply.
			int checksum = chk ^ 0x53505254;
			byte[] checksum_bytes = new byte[4];
			for(int i = 0; i < checksum_bytes.length; i++){
				checksum_bytes[i] = (byte) (checksum >> (checksum_bytes.length - i -1) * 8);
			}
			
			if (buff == null || buff[0] != checksum_bytes[0])			
			{
				disconnect();
			}else
			{
				ret = 0;
			}
				
		} catch (IOException e) {
			disconnect();
			ret = -1;
		}			
		
		
		if (ret == 0)
		   connected = true;
	   
		return ret;
	}
	
	/**
	 * Set the text style
	 * @param style  
	 * 0 - Double height
	 * 1 - Double width
	 * 2 - Emphasized 
	 * 3 - Underline
	 * 4 - Superscript
	 * 5 - Subscript
	 * 6 - Spacing
	 * 7 - Line spacing
	 * 8 - Color (Italic)
	 * 9 - Char set
	 * 10 - Char set
	 * 11 - Char set
	 * 12 - Char set
	 * @param value Byte value
	 * @return always true
	 */
	public boolean setTextStyle(int style, int value)
	{
		// Every style sends three bytes: prefix, command byte, then value cut to its low 8 bits,
		// so 300 becomes 0x2C. A style outside 0-12 leaves the first two bytes zero and sends
		// {0x00, 0x00, value}. The sendBytes result is ignored.
		byte[] data = new byte[3];
		switch(style)
		{
		  case 0:
		  {
			  data[0] = 0x1B;
			  data[1] = 0x4A; // Set double height
			  break;
		  }
		  case 1:
		  {
			  data[0] = 0x1B;
			  data[1] = 0x64; // Set double width
			  break;
		  }
		  case 2:
		  {
			  data[0] = 0x1B;
			  data[1] = 0x21; // Emphasized 
			  break;
		  }
		  case 3:
		  {
			  data[0] = 0x1B;
			  data[1] = 0x55; // Underline
			  break;
		  }
		  case 4:
		  {
			  data[0] = 0x1B;
			  data[1] = 0x56; // Superscript
			  break;
		  }
		  case 5:
		  {
			  data[0] = 0x1B;
			  data[1] = 0x57; // Subscript
			  break;
		  }
		  case 6:
		  {
			  data[0] = 0x1B;
			  data[1] = 0x2D; // Spacing
			  break;
		  }
		  case 7:
		  {
			  data[0] = 0x1B;
			  data[1] = 0x2B; // Line spacing
			  break;
		  }	
		  case 8:
		  {
			  data[0] = 0x1B;
			  data[1] = 0x69; // Color (only italic)
			  break;
		  }
		  case 9:
		  {
			  data[0] = 0x1B;
			  data[1] = 0x63; // Char set
			  break;
		  }
		  case 10:
		  {
			  data[0] = 0x1B;
			  data[1] = 0x33; // Char set
			  break;
		  }
		  case 11:
		  {
			  data[0] = 0x1B;
			  data[1] = 0x20; // Char space
			  break;
		  }
		  case 12:
		  {
			  // The only style whose prefix is 0x1C rather than 0x1B.
			  data[0] = 0x1C;
			  data[1] = 0x50; // Select CP850 chars
		  }
		}
		data[2] = (byte)value;
		sendBytes(data);	
		return true;
	}  
	
	
	/**
	 * Send string text to printer
	 * @param str String to print
	 * @return 0 on success, -2 on write error
	 */
	public int sendText(String str) {
		try {
			outputStream = socket.getOutputStream();
			// getBytes() uses the platform default charset; no conversion to the printer's code
			// page is done here.
			outputStream.write(str.getBytes());
			outputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return -2;
		}
		return 0;
	}		
	
	/**
	 * Returns 0 on success, -2 on write error.
	 */
	public int sendBytes(byte[] data)
	{
		try {
			// Fetches the stream from the current socket on every call, so it follows whichever
			// connect path opened it; socket must be non-null.
			outputStream = socket.getOutputStream();
			outputStream.write(data);
			outputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return -2;
		}
		return 0;
	}

	public boolean sendControlCode(int code) {
		
		byte[] data = null;
		switch(code)
		{
		  case 0: data = new byte[] { 0x1B, 0x40 }; break;    //Init printer
		  case 1: data = new byte[] { 0x00 }; break;
		  case 2: data = new byte[] { 0x0C }; break;
		  case 3: data = new byte[] { 0x0A }; break;   
		  case 4: data = new byte[] { 0x0D }; break;   
		  case 5: data = new byte[] { 0x09 }; break;   
		  case 6: data = new byte[2]; data[0] = 0x1B; data[1] = 0x32; break;
		  
		}
		// The write result is not checked, so true is returned even when sending fails.
		sendBytes(data);	
		return true;		
	}
	
	public void setPrinterModel(PrintCommand printerModel) {
		this.printerModel = printerModel;
	}

	/** Selects the model and opens the connection (the command set is chosen by the model). */
	public int send(PrintCommand printerModel) {
		setPrinterModel(printerModel);
		return open();
	}

	/** Returns 0 once connected, else the result of connect3. */
	public int open() {
		// Reuses an open session: connect3 runs only while connected is false.
		return connected ? 0 : connect3();
	}

	public int getStatus() {
		return connected ? 0 : -1;
	}

	public int addText(String text) {
		return sendText(text);
	}

	public int printText(String text) {
		return sendText(text + "\n");
	}

	public int addFeed(int lines) {
		// ESC d n; lines is cast to one byte, so 256 feeds 0 lines.
		return sendBytes(new byte[] { 0x1B, 0x64, (byte) lines });
	}

	public boolean setLineSpacing(int style, int value) {
		return setTextStyle(style, value);
	}

	public int send() {
		// Sends nothing; it only reports 0 when connected and -1 otherwise, like getStatus.
		return connected ? 0 : -1;
	}

	/** The binder calls of the vendor print service: connect by address, write, print a job. */
	public void connectBluetooth(String address, PrintCallbacks callbacks) {
		try {
			// Drops any earlier socket first, so a failed attempt leaves the object disconnected
			// rather than on the old link. RuntimeException is caught too, such as the
			// IllegalArgumentException getRemoteDevice throws for a malformed address. disconnect
			// then clears connected, and finish reports failure.
			disconnect();
			device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
			socket = device.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
			socket.connect();
			outputStream = socket.getOutputStream();
			connected = true;
		} catch (IOException | RuntimeException e) {
			disconnect();
		}
		finish(callbacks, connected);
	}

	public void write(byte[] data, PrintCallbacks callbacks) {
		// Short-circuits: when not connected nothing is written and onFailure is called.
		finish(callbacks, connected && sendBytes(data) == 0);
	}

	public void print(PrintCallbacks callbacks, JobDataSupplier supplier) {
		List<byte[]> jobs = supplier.getJobData();
		// Jobs are written in list order and flushed once. A null list or a closed session reports
		// failure without writing. An IOException part-way leaves the earlier jobs already sent.
		boolean ok = connected && jobs != null;
		if (ok) {
			try {
				for (byte[] job : jobs) {
					outputStream.write(job);
				}
				outputStream.flush();
			} catch (IOException e) {
				ok = false;
			}
		}
		finish(callbacks, ok);
	}

	public void disconnect(PrintCallbacks callbacks) {
		disconnect();
		// Reports success every time, since disconnect swallows close errors.
		finish(callbacks, true);
	}

	private void finish(PrintCallbacks callbacks, boolean ok) {
		if (ok) {
			callbacks.onSuccess();
		} else {
			callbacks.onFailure();
		}
	}

	// the same calls under the other names the printers use
	public int connect() { return open(); }
	/**
	 * Each alias forwards unchanged, so its return code matches its target. getResult, print and
	 * sendData send nothing and only report the connected state.
	 */
	public int begin() { return open(); }
	public int openPrinter() { return open(); }
	public int close() { return disconnect(); }
	public int closePrinter() { return disconnect(); }
	public int getResult() { return send(); }
	public int print() { return send(); }
	public int sendData() { return send(); }
	public int feed(int lines) { return addFeed(lines); }
	public int addFeedLine(int lines) { return addFeed(lines); }
	public int feedLine(int lines) { return addFeed(lines); }
	public int addCommand(byte[] data) { return sendBytes(data); }
	public int sendCommand(byte[] data) { return sendBytes(data); }
	public boolean setTextLayout(int style, int value) { return setTextStyle(style, value); }
	public boolean configure(int style, int value) { return setTextStyle(style, value); }
	/** Selects the model and opens the connection, as send(PrintCommand) does. */
	public void setPrintCommand(PrintCommand printerModel) { send(printerModel); }
}
