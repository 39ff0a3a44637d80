// Stand-in for the Java Communications API (javax.comm), whose jar is not served: the members
// that am.Acm calls, handing on to jSerialComm.
package javax.comm;

import java.io.InputStream;
import java.io.OutputStream;

import com.fazecast.jSerialComm.SerialPortDataListener;

public class SerialPort {
	private final com.fazecast.jSerialComm.SerialPort port;
	private boolean notifyOnDataAvailable;
	private int inputBufferSize;
	private int outputBufferSize;

	SerialPort(com.fazecast.jSerialComm.SerialPort port) {
		this.port = port;
	}

	// javax.comm stop bits 1, 2, 3 (= 1.5); parity NONE 0, ODD 1, EVEN 2, MARK 3, SPACE 4
	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) {
		int stop = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
		if (stopBits == 2) {
			stop = com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS;
		} else if (stopBits == 3) {
			stop = com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS;
		}
		int[] parities = { com.fazecast.jSerialComm.SerialPort.NO_PARITY, com.fazecast.jSerialComm.SerialPort.ODD_PARITY,
				com.fazecast.jSerialComm.SerialPort.EVEN_PARITY, com.fazecast.jSerialComm.SerialPort.MARK_PARITY,
				com.fazecast.jSerialComm.SerialPort.SPACE_PARITY };
		port.setComPortParameters(baudRate, dataBits, stop, parities[parity]);
	}

	public void setDTR(boolean dtr) {
		if (dtr) {
			port.setDTR();
		} else {
			port.clearDTR();
		}
	}

	public void setRTS(boolean rts) {
		if (rts) {
			port.setRTS();
		} else {
			port.clearRTS();
		}
	}

	public void notifyOnDataAvailable(boolean enable) {
		notifyOnDataAvailable = enable;
	}

	// jSerialComm reports again while bytes are left unread
	public void addEventListener(final SerialPortEventListener listener) {
		port.addDataListener(new SerialPortDataListener() {
			public int getListeningEvents() {
				return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
			}

			public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event) {
				if (notifyOnDataAvailable) {
					listener.serialEvent(new SerialPortEvent(SerialPortEvent.DATA_AVAILABLE));
				}
			}
		});
	}

	public InputStream getInputStream() {
		return port.getInputStream();
	}

	public OutputStream getOutputStream() {
		return port.getOutputStream();
	}

	/**
	 * Both buffer sizes are only stored and never reach the port, so each getter returns the last
	 * value set, or 0; in javax.comm the size is advisory and the getter reports what the driver
	 * uses.
	 */
	public void setInputBufferSize(int size) {
		inputBufferSize = size;
	}

	public int getInputBufferSize() {
		return inputBufferSize;
	}

	public void setOutputBufferSize(int size) {
		outputBufferSize = size;
	}

	public int getOutputBufferSize() {
		return outputBufferSize;
	}

	public void close() {
		port.closePort();
	}
}
