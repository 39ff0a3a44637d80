// Stand-in for the Java Communications API (javax.comm), whose jar is not served: the members
// that am.Acm calls.
package javax.comm;

public interface SerialPortEventListener {
	void serialEvent(SerialPortEvent event);
}
