/*
 * Checks that increaseSerial starts at '0' from a non-digit byte, steps '8' to '9' and wraps '9'
 * back to '0'.
 */
package am;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AcmServiceTest {
	@Test
	void serialCountsAsciiDigitsAndWraps() {
		AcmService svc = new AcmService();
		assertEquals('0', svc.increaseSerial((byte) 0));// ser 的初值
		assertEquals('9', svc.increaseSerial((byte) '8'));
		assertEquals('0', svc.increaseSerial((byte) '9'));
	}
}
