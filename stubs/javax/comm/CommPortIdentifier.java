// Stand-in for the Java Communications API (javax.comm), whose jar is not served: the members
// that am.Acm calls, handing on to jSerialComm.
package javax.comm;

import java.io.IOException;

public class CommPortIdentifier {
	private final com.fazecast.jSerialComm.SerialPort port;

	private CommPortIdentifier(com.fazecast.jSerialComm.SerialPort port) {
		this.port = port;
	}

	// On Linux "COM1" names /dev/COM1; a path names itself
	public static CommPortIdentifier getPortIdentifier(String portName) {
		return new CommPortIdentifier(com.fazecast.jSerialComm.SerialPort.getCommPort(portName));
	}

	// Tries to open the port until timeout ms have passed, then throws
	public SerialPort open(String appName, int timeout) throws IOException, InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		while (!port.openPort()) {
			if (System.currentTimeMillis() > end) {
				throw new IOException(appName + ": cannot open " + port.getSystemPortPath());
			}
			Thread.sleep(100);
		}
		return new SerialPort(port);
	}
}
